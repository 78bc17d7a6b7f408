/*
 * Robolectric tests that drive the boarding-points screens and the privacy and terms web pages,
 * starting either logged out or signed in with a fresh account. The helpers look views up in
 * whichever fragment sits in main_fragment at that moment. After each tap they call esperar so
 * that pending HTTP callbacks and posted work finish before anything is asserted. The points tests
 * follow the list, the detail page's arrows, the photo/map toggle and the maps intent. The page
 * tests check the URL each WebView loaded and whether the menu or the back button is visible.
 */
package com.obrilor.ebusphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;

import java.time.Duration;

/** Boarding points, privacy and terms pages, reached from the login screen and from the drawer. */
public class PaginasTest extends PruebaApp {

    /**
     * Resolves against pantalla() on each call, so after a tap that replaces the fragment, look
     * views up again rather than reuse earlier ones.
     */
    private View ver(int id) {
        return pantalla().getView().findViewById(id);
    }

    private void tocar(int id) {
        ver(id).performClick();
        // esperar runs the main looper until no OkHttp call is in flight on three passes in a row,
        // so assertions see the screen after its callbacks.
        esperar();
    }

    /** Opens a drawer entry of the signed-in app. */
    private void menu(int id) {
        // Drawer entries belong to the activity's layout, not the fragment's, hence actividad
        // rather than ver.
        actividad.findViewById(id).performClick();
        esperar();
    }

    private void entrar() throws Exception {
        // A new account per test keeps tests apart on the shared server; iniciarSesion saves its
        // token and starts the app already signed in.
        iniciarSesion(cuentaNueva());
    }

    /** Titles of the rows the list shows on screen, after the activity is laid out. */
    private String filas() {
        ListView lista = (ListView) ver(R.id.myListView);
        StringBuilder titulos = new StringBuilder();
        // Only laid-out children are counted, so rows scrolled off screen are absent; each title
        // ends with '|', e.g. "Paseo Destino|".
        for (int i = 0; i < lista.getChildCount(); i++) {
            titulos.append(((TextView) lista.getChildAt(i).findViewById(R.id.tituloText)).getText()).append('|');
        }
        return titulos.toString();
    }

    /** The image view shows the given resource (cached drawables share their constant state). */
    private void muestra(int recurso, int id) {
        ImageView imagen = (ImageView) ver(id);
        assertNotNull(imagen.getDrawable());
        assertTrue(imagen.getDrawable().getIntrinsicWidth() > 0);
        // Two drawables loaded from the same resource share one ConstantState, so assertSame
        // proves which resource is shown without comparing pixels.
        assertSame(ContextCompat.getDrawable(actividad, recurso).getConstantState(),
                imagen.getDrawable().getConstantState());
    }

    @Test
    public void puntosDeAbordajeDesdeElMenu() throws Exception {
        entrar();
        menu(R.id.menu_puntos_abordaje);
        assertTrue(pantalla() instanceof PuntosAbordajeFragment);
        // The list opens on CDMX with its four points in this order.
        assertEquals("El Ángel CDMX|Miyana|Centro Comercial Patio Santa Fe|WTC (Hotel Bel Air)|", filas());
        tocar(R.id.pueblaBoton);
        assertEquals("Paseo Destino|", filas());
        tocar(R.id.cdmxBoton);

        ListView lista = (ListView) ver(R.id.myListView);
        // Position 3 is the last CDMX row, WTC, so the detail should receive index 3 and isCDMX
        // true.
        lista.performItemClick(lista.getChildAt(3), 3, 3);
        esperar();
        assertTrue(pantalla() instanceof DetalleAbordajeFragment);
        assertEquals(3, pantalla().getArguments().getInt("index"));
        assertTrue(pantalla().getArguments().getBoolean("isCDMX"));
        assertEquals("WTC (Hotel Bel Air)", texto(R.id.tituloText));
        muestra(R.drawable.wtc_punto, R.id.iconoImage);
        muestra(R.drawable.mapa_wtc, R.id.mapa_icon);

        // Next from index 3 wraps to index 0 (El Ángel); two taps on prev then go 0 → 3 → 2,
        // landing on Santa Fe.
        tocar(R.id.nextFlecha);
        assertEquals("El Ángel CDMX", texto(R.id.tituloText));
        tocar(R.id.prevFlecha);
        tocar(R.id.prevFlecha);
        assertEquals("Centro Comercial Patio Santa Fe", texto(R.id.tituloText));
        assertTrue(texto(R.id.dirText).startsWith("Calle Isaac Costero Tudanca"));

        // botonVer toggles the same image view between the point's photo and its map, and flips
        // its label between "Regresar" and "Ver Foto".
        tocar(R.id.botonVer);
        assertEquals("Regresar", texto(R.id.boton_text));
        muestra(R.drawable.foto_santafe, R.id.mapa_icon);
        tocar(R.id.botonVer);
        assertEquals("Ver Foto", texto(R.id.boton_text));
        muestra(R.drawable.mapa_santafe, R.id.mapa_icon);

        // The map intent carries the coordinates of the point shown now, Santa Fe, not WTC, which
        // was opened first.
        tocar(R.id.mapa_icon);
        Intent mapa = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        assertEquals("https://www.google.com/maps/search/?api=1&query=19.377610,-99.253489", mapa.getDataString());

        tocar(R.id.btn_back);
        assertTrue(pantalla() instanceof PuntosAbordajeFragment);
    }

    /** Back from a Puebla point the list is CDMX's again, and its rows open CDMX points. */
    @Test
    public void deVueltaDePueblaLaListaAbrePuntosDeCDMX() throws Exception {
        entrar();
        menu(R.id.menu_puntos_abordaje);
        tocar(R.id.pueblaBoton);
        ListView lista = (ListView) ver(R.id.myListView);
        // The Puebla list has a single row, so position 0 is Paseo Destino.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        esperar();
        assertEquals("Paseo Destino", texto(R.id.tituloText));
        tocar(R.id.btn_back);

        // After returning from a Puebla detail, the list must have switched back to CDMX and its
        // rows must open CDMX points.
        assertEquals("El Ángel CDMX|Miyana|Centro Comercial Patio Santa Fe|WTC (Hotel Bel Air)|", filas());
        lista = (ListView) ver(R.id.myListView);
        lista.performItemClick(lista.getChildAt(1), 1, 1);
        esperar();
        assertTrue(pantalla().getArguments().getBoolean("isCDMX"));
        assertEquals("Miyana", texto(R.id.tituloText));
    }

    /** Draws the screen for a second of frames: the drawer slides in from draw() (computeScroll). */
    private void dibujarAnimacion() {
        View raiz = actividad.getWindow().getDecorView();
        // The bitmap matches the decor view's size, so draw() covers the whole window, drawer
        // included.
        Canvas lienzo = new Canvas(Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            // Each pass advances the looper clock about one frame; 60 passes of 17 ms make roughly
            // one second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            raiz.draw(lienzo);
        }
    }

    /** The page's WebView asked for the url, and which of menu / back the screen shows. */
    private void pagina(Class<? extends Fragment> clase, String url, boolean iniciado) {
        assertTrue(clase.isInstance(pantalla()));
        assertEquals(url, shadowOf((WebView) ver(R.id.webView)).getLastLoadedUrl());
        // The button that is not in use is INVISIBLE rather than GONE, so the exact value is
        // checked.
        assertEquals(iniciado ? View.VISIBLE : View.INVISIBLE, ver(R.id.menuButton).getVisibility());
        assertEquals(iniciado ? View.INVISIBLE : View.VISIBLE, ver(R.id.back).getVisibility());
    }

    @Test
    public void avisoDePrivacidadDesdeElLoginYElMenu() throws Exception {
        iniciarApp();
        tocar(R.id.btn_privacidad_datos);
        pagina(PrivacidadFragment.class, "https://transit-operator.example/privacidad", false);
        tocar(R.id.back);
        assertTrue(pantalla() instanceof LoginFragment);

        // entrar starts a new activity with a saved token, which replaces the logged-out one used
        // above.
        entrar();
        menu(R.id.menu_privacidad);
        pagina(PrivacidadFragment.class, "https://transit-operator.example/privacidad", true);
        tocar(R.id.menuButton);
        dibujarAnimacion();
        // isDrawerOpen only turns true once the slide-in has been drawn to the end, which is why
        // dibujarAnimacion runs first.
        assertTrue(actividad.drawer_menu.isDrawerOpen(Gravity.START));

        // A second page is opened straight from the drawer while another page is still shown.
        menu(R.id.menu_privacidad_datos);
        pagina(PrivacidadDatosFragment.class, "https://privacy-portal.example/user-data-app", true);
    }

    @Test
    public void terminosDesdeElLoginYElMenu() throws Exception {
        iniciarApp();
        tocar(R.id.btn_terminos);
        pagina(TerminosCondicionesFragment.class, "https://transit-operator.example/terminos-y-condiciones", false);
        tocar(R.id.back);
        assertTrue(pantalla() instanceof LoginFragment);

        entrar();
        menu(R.id.menu_terminos);
        pagina(TerminosCondicionesFragment.class, "https://transit-operator.example/terminos-y-condiciones", true);
    }
}
