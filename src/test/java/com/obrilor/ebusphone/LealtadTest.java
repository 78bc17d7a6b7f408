/*
 * Tests Punto a Bordo through the app screens. Each test registers an app account with a member's
 * email through cuentaDeSocio. Most tests link it on the server with vincularAntes before the app
 * starts, then open drawer entries with menu and check three things: the screens, the activity's
 * isSocio and datosUsuario.userPL, and which drawer entries show. The two purchase tests walk
 * search, seats, confirmation and passengers with hastaLosPasajeros. assertBoletosPagadosConPuntos
 * then checks the remaining points and the sold tickets against the server.
 */
package com.obrilor.ebusphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilor.ebusphone.PuntoAbordo.Baja;
import com.obrilor.ebusphone.PuntoAbordo.Desvincular;
import com.obrilor.ebusphone.PuntoAbordo.MiSaldoPunto;
import com.obrilor.ebusphone.PuntoAbordo.MisDatosPunto;
import com.obrilor.ebusphone.PuntoAbordo.Vincular;
import com.obrilor.ebusphone.model.PuntoAbordo.VincularSend;
import com.obrilor.ebusphone.service.AccessToken;
import com.obrilor.ebusphone.service.FoliosBoletos;
import com.obrilor.ebusphone.service.FormaDePago;
import com.obrilor.ebusphone.service.OAuth2Service;
import com.obrilor.ebusphone.service.PuntoAbordo.PuntoAbordoService;
import com.obrilor.ebusphone.service.RegistroService;
import com.obrilor.ebusphone.service.RespuestaBoletosContent;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.TokenManager;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.SharedPreferencesHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Punto a Bordo: link, balance, paying with points, unlink, the programme's web page and the drawer
 * entries. Each test links its own member of stubs/datos/lealtad.json (ids 101 to 109), because a
 * member can be linked to only one account and the server lives for the whole run.
 */
public class LealtadTest extends PruebaApp {

    @Test
    public void vinculaLaCuentaDesdeElMenu() throws Exception {
        iniciarSesion(cuentaDeSocio("rosa.vincula@lealtad.example"));
        menu(R.id.menu_punto_vincular);
        Vincular vincular = (Vincular) pantalla();
        // The link screen first shows the benefits; bt_vincular2 reveals the form with the email
        // and phone fields.
        assertEquals(View.VISIBLE, vista(R.id.rl_beneficios).getVisibility());
        vista(R.id.bt_vincular2).performClick();
        assertEquals(View.VISIBLE, vista(R.id.rl_vincular).getVisibility());

        ((EditText) vista(R.id.et_correo)).setText("rosa.vincula@lealtad.example");
        ((EditText) vista(R.id.et_telefono)).setText("2225550101");
        vista(R.id.bt_vincular).performClick();
        esperar();

        // Linking makes the activity a member with the programme's name in userPL and swaps the
        // drawer entries before the alert is accepted.
        assertEquals("¡FELICIDADES!", textoAlerta(R.id.titulo));
        assertTrue(actividad.isSocio);
        assertEquals("Rosa", actividad.datosUsuario.userPL.nombre);
        assertEntradasDeSocio(true);
        aceptarAlerta();
        assertTrue(pantalla() instanceof MiSaldoPunto);
        // Accepting the alert opens the balance screen.
        assertEquals("1500", texto(R.id.tx_puntos));
    }

    @Test
    public void vincularRevisaCorreoTelefonoYSocio() throws Exception {
        iniciarSesion(cuentaNueva());
        menu(R.id.menu_punto_vincular);
        vista(R.id.bt_vincular).performClick();

        vista(R.id.bt_vincular).performClick();
        // The fields are checked in order: an empty email toast first, then an empty phone toast,
        // and only with both filled does the test wait for the server.
        assertEquals("No olvides llenar el campo de correo", ShadowToast.getTextOfLatestToast());
        ((EditText) vista(R.id.et_correo)).setText("nadie@lealtad.example");
        vista(R.id.bt_vincular).performClick();
        assertEquals("No olvides llenar el campo de teléfono", ShadowToast.getTextOfLatestToast());
        ((EditText) vista(R.id.et_telefono)).setText("2220000000");
        vista(R.id.bt_vincular).performClick();
        esperar();

        assertEquals("No encontramos una cuenta del programa con ese correo y teléfono", textoAlerta(R.id.mensaje));
        aceptarAlerta();
        // A failed link leaves the account a non-member on the link screen.
        assertFalse(actividad.isSocio);
        assertTrue(pantalla() instanceof Vincular);
    }

    @Test
    public void cuentaSinCorreoVaAMisDatos() throws Exception {
        long twitterId = System.nanoTime();
        // The Twitter registration takes no email, so the account has none when the app opens with
        // its token.
        RespuestaGenerica registro = new RegistroService()
                .registroTwitterProvisional(twitterId, "tk" + twitterId, "secreto", "Sin Correo").execute().body();
        assertTrue(registro.mensaje, registro.exito);
        String token = new OAuth2Service().getTokenTwitterProvisional(twitterId).execute().body().getAccessToken();
        new SharedPreferencesHandler(RuntimeEnvironment.getApplication()).savePreset("TOKEN_ER", token);
        iniciarApp();

        menu(R.id.menu_punto_vincular);
        assertEquals("Para enrolarte en el programa de lealtad tienes que poner un correo en tu cuenta",
                textoAlerta(R.id.mensaje));
        aceptarAlerta();
        // Accepting the alert sends the user to the account-data screen to add an email.
        assertTrue(pantalla() instanceof MisDatosFragment);
    }

    @Test
    public void muestraElSaldo() throws Exception {
        String email = cuentaDeSocio("pedro.saldo@lealtad.example");
        vincularAntes(email, "2225550102");
        iniciarSesion(email);

        menu(R.id.menu_punto_mis_datos);
        assertTrue(pantalla() instanceof MisDatosPunto);
        assertEquals("Pedro", texto(R.id.tx_nombre));
        assertEquals(email, texto(R.id.tx_correo));
        // The data screen shows the balance with " PTS" and the total earned, while the balance
        // screen shows the bare number.
        assertEquals("930 PTS", texto(R.id.tx_puntos));
        assertEquals("1130", texto(R.id.tx_puntos_acumulados));
        assertEquals(View.VISIBLE, vista(R.id.bt_usar).getVisibility());

        menu(R.id.menu_punto_saldo);
        assertTrue(pantalla() instanceof MiSaldoPunto);
        assertEquals("Pedro", texto(R.id.tx_nombre));
        assertEquals(email, texto(R.id.tx_correo));
        assertEquals("930", texto(R.id.tx_puntos));
        assertEquals(View.VISIBLE, vista(R.id.bt_usar).getVisibility());
    }

    @Test
    public void pocosPuntosDanAnimoSinCanje() throws Exception {
        String email = cuentaDeSocio("elena.poco@lealtad.example");
        vincularAntes(email, "2225550103");
        iniciarSesion(email);

        // Both points screens show the encouragement text and hide the use-points button for a low
        // balance.
        for (int entrada : new int[] {R.id.menu_punto_mis_datos, R.id.menu_punto_saldo}) {
            menu(entrada);
            assertEquals("¡Ánimo!", texto(R.id.tx_puntos_suficientes));
            assertEquals("Viaja más y obtén un viaje gratis.", texto(R.id.tx_viaja_hoy_mismo));
            assertEquals(View.GONE, vista(R.id.bt_usar).getVisibility());
        }
    }

    @Test
    public void desvinculaDesdeElMenu() throws Exception {
        String email = cuentaDeSocio("sofia.baja@lealtad.example");
        vincularAntes(email, "2225550105");
        iniciarSesion(email);

        menu(R.id.menu_punto_desvincular);
        assertTrue(pantalla() instanceof Desvincular);
        assertEquals(email, texto(R.id.tx_correo));
        vista(R.id.bt_desvincular).performClick();
        esperar();

        assertEquals("¡FELICIDADES!", textoAlerta(R.id.titulo));
        // After unlinking, userPL is cleared, the drawer returns to the non-member entries and the
        // server's consultar reports no link.
        assertNull(actividad.datosUsuario.userPL);
        assertFalse(actividad.isSocio);
        assertEntradasDeSocio(false);
        aceptarAlerta();
        assertTrue(pantalla() instanceof TipoCompraFragment);
        assertFalse(new PuntoAbordoService().consultar().execute().body().exito);
    }

    /** The activity comes back on the unlink screen without the account: it is fetched and unlinking works. */
    @Test
    public void desvinculaTrasRecrearLaActividad() throws Exception {
        String email = cuentaDeSocio("hugo.gira@lealtad.example");
        vincularAntes(email, "2225550109");
        iniciarSesion(email);
        menu(R.id.menu_punto_desvincular);
        girar();

        // The email shown after rotation means the account was loaded again before unlinking.
        assertEquals(email, texto(R.id.tx_correo));
        vista(R.id.bt_desvincular).performClick();
        esperar();
        assertEquals("¡FELICIDADES!", textoAlerta(R.id.titulo));
    }

    /** The activity comes back on the link screen without the account loaded: the screen stays up. */
    @Test
    public void vincularTrasRecrearLaActividad() throws Exception {
        iniciarSesion(cuentaNueva());
        menu(R.id.menu_punto_vincular);
        girar();
        assertTrue(pantalla() instanceof Vincular);
    }

    /** Leaving the app while either points screen loads: the late answers find no screen and nothing fails. */
    @Test
    public void salirMientrasCargaUnaPantallaDePuntos() throws Exception {
        String email = cuentaDeSocio("lucia.sale@lealtad.example");
        vincularAntes(email, "2225550108");
        for (int entrada : new int[] {R.id.menu_punto_mis_datos, R.id.menu_punto_saldo}) {
            // The activity is destroyed at the end of each pass, so every pass starts a new
            // session.
            iniciarSesion(email);
            vista(R.id.menuButton).performClick();
            actividad.findViewById(entrada).performClick();
            // Runs the fragment transaction so the screen is attached and its request sent, then
            // destroys the activity before esperar lets the answers arrive; the test passes if
            // nothing throws.
            actividad.getFragmentManager().executePendingTransactions();
            controlador.pause().stop().destroy();
            esperar();
        }
    }

    @Test
    public void registrateAbreLaPaginaDelPrograma() throws Exception {
        iniciarSesion(cuentaNueva());
        menu(R.id.menu_punto_vincular);
        vista(R.id.tx_registrate).performClick();
        esperar();

        assertTrue(pantalla() instanceof Baja);
        // The programme's address appears both as the subtitle and as the page loaded in the web
        // view.
        assertEquals("http://rewards.example", texto(R.id.sub_titulo));
        assertEquals("http://rewards.example", shadowOf((WebView) vista(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void elMenuSigueAlSocioAlEntrar() throws Exception {
        String socio = cuentaDeSocio("tomas.menu@lealtad.example");
        vincularAntes(socio, "2225550106");
        iniciarSesion(socio);
        assertTrue(actividad.isSocio);
        vista(R.id.menuButton).performClick();
        assertEntradasDeSocio(true);
        // The member's activity is destroyed before the second session, so the non-member is
        // checked on a new activity.
        controlador.pause().stop().destroy();

        iniciarSesion(cuentaNueva());
        assertFalse(actividad.isSocio);
        vista(R.id.menuButton).performClick();
        assertEntradasDeSocio(false);
    }

    @Test
    public void pagaUnViajeRedondoConPuntosDesdeElSaldo() throws Exception {
        String email = cuentaDeSocio("mario.canje@lealtad.example");
        vincularAntes(email, "2225550104");
        iniciarSesion(email);
        boolean pagaConPuntos = false;
        for (FormaDePago forma : actividad.datosUsuario.formasDePago) {
            // Login gives a member the "PROGRAMADELEALTAD" payment type among the account's
            // payment methods.
            pagaConPuntos |= "PROGRAMADELEALTAD".equals(forma.tipo);
        }
        assertTrue(pagaConPuntos);

        menu(R.id.menu_punto_saldo);
        assertEquals("1240", texto(R.id.tx_puntos));
        vista(R.id.bt_usar).performClick();
        esperar();
        assertEquals("Confirmación", textoAlerta(R.id.titulo));
        // Confirming use of points sets comprandoPuntoAbordo before the purchase screen opens.
        assertTrue(actividad.comprandoPuntoAbordo);
        aceptarAlerta();
        assertTrue(pantalla() instanceof ComprarBoletoFragment);
        // The one-way option has no listener in this mode, so the trip stays round.
        assertFalse(vista(R.id.viaje_sencillo).hasOnClickListeners());

        hastaLosPasajeros(60);
        clic(R.id.aceptar_condiciones);
        clic(R.id.continuar);

        // Worked number: 1240 points less two tickets of 310 each (620) leaves 620.
        assertBoletosPagadosConPuntos(620);
    }

    @Test
    public void elegirPuntoEnLosPasajerosPagaConPuntos() throws Exception {
        String email = cuentaDeSocio("raul.pasajeros@lealtad.example");
        vincularAntes(email, "2225550107");
        iniciarSesion(email);
        vista(R.id.btn_por_destino).performClick();
        esperar();
        clic(R.id.viaje_redondo);

        hastaLosPasajeros(62);
        // The purchase starts as a normal one; only tapping the punto option on the passengers
        // screen switches it to points.
        assertFalse(actividad.comprandoPuntoAbordo);
        assertEquals(View.VISIBLE, vista(R.id.punto).getVisibility());
        clic(R.id.punto);
        assertTrue(actividad.comprandoPuntoAbordo);
        clic(R.id.aceptar_condiciones);
        clic(R.id.continuar);

        assertBoletosPagadosConPuntos(80);
    }

    // ---- helpers ----

    /**
     * On the search screen (round trip): one adult, the first run each way (return the next day)
     * and seats 30 and 31, through the confirmation to the passengers screen.
     */
    private void hastaLosPasajeros(int enDias) throws Exception {
        // The date is taken in GMT-06:00 so it follows Mexico's calendar whatever the JVM zone is;
        // the return is one day later.
        LocalDate salida = LocalDate.now(ZoneId.of("GMT-06:00")).plusDays(enDias);
        elegir(R.id.txt_origen, 0);
        elegir(R.id.txt_destino, 0);
        fecha(R.id.cuando_sales, salida);
        fecha(R.id.cuando_regresas, salida.plusDays(1));
        ((TextView) vista(R.id.cantidad_adultos)).setText("1");
        clic(R.id.buscar_viaje);
        // One pass per leg: first run, then seat 30 for the outbound leg and seat 31 for the
        // return.
        for (int asiento : new int[] {30, 31}) {
            ListView corridas = (ListView) vista(R.id.lista_corridas);
            corridas.performItemClick(corridas.getAdapter().getView(0, null, corridas), 0, 0);
            clic(R.id.continuar);
            // The seat view id is read by reflection from the R.id field named asiento_30 or
            // asiento_31; a missing field throws and fails the test.
            clic(R.id.class.getField("asiento_" + asiento).getInt(null));
            clic(R.id.continuar);
        }
        // The current screen is the failure message, which shows where the walk stopped.
        assertTrue(String.valueOf(pantalla()), pantalla() instanceof ConfirmacionFragment);
        clic(R.id.continuar);
        assertTrue(String.valueOf(pantalla()), pantalla() instanceof DatosPasajeroFragment);
    }

    /** The sale's alert, the tickets screen, the points left and the tickets in GET /v7/boletos. */
    private void assertBoletosPagadosConPuntos(int saldo) throws Exception {
        assertEquals("Tu compra se realizó de forma correcta. ¡Disfruta tu viaje!", textoAlerta(R.id.mensaje));
        aceptarAlerta();
        assertTrue(pantalla() instanceof VerBoletoCompraFragment);
        // Two tickets are listed, one for each leg.
        assertEquals(2, ((ListView) vista(R.id.boletos_lista)).getAdapter().getCount());
        // The server's balance is a string, so the expected number is compared as text.
        assertEquals(String.valueOf(saldo), new PuntoAbordoService().consultar().execute().body().valor.saldo);
        List<String> comprados = new ArrayList<>();
        // The account is new, so every ticket the server lists for it is from this sale and each
        // must carry 310 points.
        for (RespuestaBoletosContent boleto : new UsuarioService().getBoletos().execute().body().content) {
            assertEquals("310", boleto.contenido.puntosRedSOC);
            comprados.add(boleto.contenido.folioPreimpreso);
        }
        // Each ticket the activity holds for the purchase must match a server ticket by preprinted
        // folio.
        for (FoliosBoletos boleto : actividad.compra.boletosFinal) {
            assertTrue(comprados.contains(boleto.folioPreimpreso));
        }
    }

    /** Registers an app account with a member's email, as cuentaNueva does. */
    private String cuentaDeSocio(String email) throws Exception {
        // Registers through the same signup call as the form, with fixed data and the phone other
        // tests read back.
        RespuestaGenerica respuesta = new RegistroService().makeLogin("Socio Prueba", email, CONTRASENA, CONTRASENA,
                "01/02/1990", "2221234567", "72000", "Estudiante", "M", "No", "", "SIGNUP_FORM").execute().body();
        // The server's message becomes the failure text if registration is refused.
        assertTrue(respuesta.mensaje, respuesta.exito);
        return email;
    }

    /** Links the account to its member through the app's PuntoAbordoService before the app starts. */
    private void vincularAntes(String email, String telefono) throws Exception {
        // Logs in directly for a token and puts it in TokenManager before calling vincular with
        // the member's email and phone.
        AccessToken token = new OAuth2Service().getAccessToken(email, CONTRASENA).execute().body();
        TokenManager.setAccessToken(token);
        VincularSend envio = new VincularSend();
        envio.emailPL = email;
        envio.telefonoPL = telefono;
        envio.plataforma = "APPANDROID";
        RespuestaGenerica respuesta = new PuntoAbordoService().vincular(envio).execute().body();
        assertTrue(respuesta.mensaje, respuesta.exito);
    }

    /** Opens the drawer with the current screen's menu button and taps a shown entry. */
    private void menu(int entrada) {
        // Opens the drawer with the screen's own menu button and asserts the entry is visible, so
        // a hidden member entry cannot be tapped unnoticed.
        vista(R.id.menuButton).performClick();
        View opcion = actividad.findViewById(entrada);
        assertEquals(View.VISIBLE, opcion.getVisibility());
        opcion.performClick();
        esperar();
    }

    private void assertEntradasDeSocio(boolean socio) {
        // The link entry and the three member entries are always in opposite states.
        assertEquals(socio ? View.GONE : View.VISIBLE, actividad.findViewById(R.id.menu_punto_vincular).getVisibility());
        for (int entrada : new int[] {R.id.menu_punto_mis_datos, R.id.menu_punto_saldo, R.id.menu_punto_desvincular}) {
            assertEquals(socio ? View.VISIBLE : View.GONE, actividad.findViewById(entrada).getVisibility());
        }
    }

    private View vista(int id) {
        return pantalla().getView().findViewById(id);
    }

    private String textoAlerta(int id) {
        // Reads one TextView of the current alert by id, such as the title or the message.
        return ((TextView) alerta().getDialog().findViewById(id)).getText().toString();
    }

}
