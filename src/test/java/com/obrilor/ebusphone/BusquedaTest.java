/*
 * Covers the home screen, searching by destination and by schedule, seat selection with
 * server-side holds, and releasing those holds when the timer runs out. The UI is driven through
 * the inherited helpers, while a second account built by servicioDe makes conflicting holds and
 * reads seat maps through estado. Each test searches on its own day offset, so holds left by one
 * test do not fill the runs another test sees. The estado map uses "0-S" for a held seat and "1-N"
 * for a free one.
 */
package com.obrilor.ebusphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.service.AccessToken;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.Corrida;
import com.obrilor.ebusphone.service.OAuth2Service;
import com.obrilor.ebusphone.service.TokenManager;
import com.obrilor.ebusphone.utils.CustomPicker;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Inicio, búsqueda por destino y por horario, selección y bloqueo de asientos, y su liberación. */
public class BusquedaTest extends PruebaApp {

    // ---- Trabajos ----

    @Test
    public void elInicioOfreceAmbasBusquedasYAbreElMenu() throws Exception {
        iniciarSesion(cuentaNueva());
        assertTrue(pantalla() instanceof TipoCompraFragment);

        clic(R.id.menuButton);
        // La animación del menú avanza al dibujar; aquí se le da su tiempo y un paso de dibujo
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        actividad.drawer_menu.computeScroll();
        assertTrue(actividad.drawer_menu.isDrawerVisible(Gravity.START));
        // The flag is set by hand so the test can check that the menu's home item clears it.
        actividad.comprandoPuntoAbordo = true;
        actividad.findViewById(R.id.menu_inicio).performClick();
        esperar();
        assertTrue(pantalla() instanceof TipoCompraFragment);
        assertFalse(actividad.comprandoPuntoAbordo);

        clic(R.id.btn_por_destino);
        assertTrue(pantalla() instanceof ComprarBoletoFragment);
        // The back stack returns to the home screen so the second search button can be tried.
        actividad.getFragmentManager().popBackStack();
        esperar();
        clic(R.id.btn_por_horario);
        assertTrue(pantalla() instanceof ComprarBoletoHorarioFragment);
    }

    @Test
    public void buscarPorDestinoListaLasCorridas() throws Exception {
        iniciarSesion(cuentaNueva());
        // Origin 0 and destination 2 in the pickers resolve to PASDEST and STAFE. The search is
        // one way, with two adults and one child.
        buscarPorDestino(0, 2, dia(31), null, "2", "1", "");

        assertTrue(pantalla() instanceof SeleccionaBoletoFragment);
        Compra compra = actividad.compra;
        assertEquals("PASDEST", compra.origenAbreviatura);
        assertEquals("STAFE", compra.destinoAbreviatura);
        assertEquals("Santa Fe", compra.destinoCompleto);
        assertEquals("Santa Fe", pantalla().getArguments().getString("Destino"));
        assertFalse(compra.viajeRedondo);
        ListView lista = pantalla().getView().findViewById(R.id.lista_corridas);
        assertEquals(4, lista.getAdapter().getCount());
        CorridaInterna primera = compra.corridasDisponiblesIda.get(0);
        assertEquals("06:00", primera.horaSalida);
        // 725 is two adult fares of 290 plus one fare of 145, which is half of 290.
        assertEquals(2 * 290 + 145, primera.precioFinal, 0.01);
    }

    @Test
    public void sinCorridasElAvisoLlevaALaBusquedaPorHorario() throws Exception {
        String otra = cuentaNueva();
        LocalDate dia = dia(32);
        BoletosService servicio = servicioDe(otra);
        // The other account lists that day's runs and then holds seats 1 through 32 on every one
        // of them.
        Corrida[] corridas = servicio.recuperarCorridas("PASDEST", "STAFE", "TTP1", dia + " 00:00:00", "G")
                .execute().body().valor.corridas.toArray(new Corrida[0]);
        for (Corrida c : corridas) {
            assertTrue(servicio.bloquearAsientos(c.origenCorrida, c.claveCorrida, "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,"
                    + "17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32", "A").execute().body().exito);
        }

        iniciarSesion(cuentaNueva());
        buscarPorDestino(0, 2, dia, null, "1", "", "");
        // Accepting the no-runs alert moves the search to the schedule flow.
        aceptarAlerta();

        assertTrue(pantalla() instanceof SeleccionaBoletoHorarioFragment);
        // Desde Paseo Destino salen 21 corridas; las 4 llenas a Santa Fe no se ofrecen
        assertEquals(17, actividad.compra.corridasDisponiblesIda.size());
        for (CorridaInterna c : actividad.compra.corridasDisponiblesIda) {
            assertNotEquals("STAFE", c.destino);
        }
    }

    @Test
    public void buscarPorHorarioDesdeCdmxRecorreLasCuatroParadas() throws Exception {
        iniciarSesion(cuentaNueva());
        clic(R.id.btn_por_horario);
        // Origin index 1 in this picker is the departure whose runs come from four stops, all
        // heading to PASDEST.
        elegir(R.id.donde_sales, 1);
        escribir(R.id.cantidad_adultos, "1");
        fecha(R.id.cuando_sales, dia(33));
        clic(R.id.buscar_viaje);

        assertTrue(pantalla() instanceof SeleccionaBoletoHorarioFragment);
        ListView lista = pantalla().getView().findViewById(R.id.lista_corridas);
        // One row per run: 4 + 5 + 7 + 5 = 21.
        assertEquals(4 + 5 + 7 + 5, lista.getAdapter().getCount());
        Set<String> origenes = new HashSet<>();
        for (CorridaInterna c : actividad.compra.corridasDisponiblesIda) {
            origenes.add(c.origenCorrida);
            assertEquals("PASDEST", c.destino);
        }
        assertEquals(new HashSet<>(Arrays.asList("STAFE", "WTC", "ELANGEL", "MIYANA")), origenes);
        // Una fila del WTC dice su duración, también en la fila ya usada por una de Santa Fe
        assertEquals("WTC", actividad.compra.corridasDisponiblesIda.get(4).origenCorrida);
        // Row 0's view is passed in as the recycled view, so the WTC row must overwrite the
        // duration left in it.
        View fila = lista.getAdapter().getView(4, lista.getAdapter().getView(0, null, lista), lista);
        assertEquals("3 h 0m", ((TextView) fila.findViewById(R.id.duracion_viaje)).getText().toString());
    }

    @Test
    public void asientosDeIdaYVueltaSeBloqueanYLlevanALaConfirmacion() throws Exception {
        String otra = cuentaNueva();
        iniciarSesion(cuentaNueva());
        LocalDate ida = dia(34);
        // A round trip with the return two days after the outbound, for two adults.
        buscarPorDestino(0, 0, ida, ida.plusDays(2), "2", "", "");
        assertTrue(actividad.compra.viajeRedondo);
        CorridaInterna corridaIda = actividad.compra.corridasDisponiblesIda.get(1);
        BoletosService servicio = servicioDe(otra);
        // Seat 1 on the second outbound run is held by the other account before this user opens
        // the seat map.
        servicio.bloquearAsientos(corridaIda.origenCorrida, corridaIda.claveCorrida, "1", "A").execute();

        elegirCorrida(1);
        assertTrue(pantalla() instanceof SeleccionaAsientoFragment);
        // A held seat has no click listener, so it cannot be chosen.
        assertFalse(asiento(1).hasOnClickListeners());
        assertTrue(asiento(2).hasOnClickListeners());
        // Otro usuario aparta el 2 mientras este lo elige: el servidor lo rechaza
        servicio.bloquearAsientos(corridaIda.origenCorrida, corridaIda.claveCorrida, "2", "A").execute();
        asiento(2).performClick();
        asiento(3).performClick();
        clic(R.id.continuar);
        // The server refuses the whole request because seat 2 is now held, and the user stays on
        // the seat map.
        assertEquals("Asientos ya bloqueados intenta con otros", textoAlerta());
        aceptarAlerta();
        assertTrue(pantalla() instanceof SeleccionaAsientoFragment);
        // Tapping 2 again deselects it, so the selection becomes seats 3 and 4, which the checks
        // below find held.
        asiento(2).performClick();
        asiento(4).performClick();
        clic(R.id.continuar);

        assertTrue(pantalla() instanceof SeleccionaBoletoFragment);
        // "V" means the outbound is done and the list now offers return runs.
        assertEquals("V", actividad.compra.currentCorrida);
        assertEquals(Arrays.asList("A", "A"), actividad.compra.corridaIda.asientosSeleccionadosTipo);
        assertEquals("0-S", estado(corridaIda, 3));
        assertEquals("0-S", estado(corridaIda, 4));
        // The countdown is shown and changes after five seconds on the main looper.
        TextView reloj = pantalla().getView().findViewById(R.id.textTimer);
        assertEquals(View.VISIBLE, pantalla().getView().findViewById(R.id.layout_timer).getVisibility());
        String antes = reloj.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotEquals(antes, reloj.getText().toString());

        elegirCorrida(0);
        assertTrue(pantalla() instanceof SeleccionaAsientoFragment);
        asiento(7).performClick();
        asiento(8).performClick();
        clic(R.id.continuar);

        assertTrue(pantalla() instanceof ConfirmacionFragment);
        CorridaInterna corridaRegreso = actividad.compra.corridaRegreso;
        assertEquals("ELANGEL", corridaRegreso.origenCorrida);
        assertEquals("0-S", estado(corridaRegreso, 7));
        assertEquals("0-S", estado(corridaRegreso, 8));
    }

    @Test
    public void alAgotarseElTiempoSeLiberanAmbasCorridas() throws Exception {
        String otra = cuentaNueva();
        iniciarSesion(cuentaNueva());
        LocalDate ida = dia(35);
        // Outbound and return on the same day, for one adult. The return is the last run offered.
        buscarPorDestino(0, 3, ida, ida, "1", "", "");
        elegirCorrida(0);
        asiento(5).performClick();
        clic(R.id.continuar);
        elegirCorrida(actividad.compra.corridaDisponiblesRegreso.size() - 1);
        asiento(6).performClick();
        clic(R.id.continuar);
        assertTrue(pantalla() instanceof ConfirmacionFragment);
        Compra compra = actividad.compra;
        assertEquals("0-S", estado(compra.corridaIda, 5));
        assertEquals("0-S", estado(compra.corridaRegreso, 6));

        // A little over ten minutes of main-looper time lets the countdown run out after both legs
        // have been held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
        esperar();

        assertEquals("¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.", textoAlerta());
        // Both held seats are free again, not just the outbound one.
        assertEquals("1-N", estado(compra.corridaIda, 5));
        assertEquals("1-N", estado(compra.corridaRegreso, 6));
        // Ya libres, otra cuenta los puede apartar
        assertTrue(servicioDe(otra).bloquearAsientos(compra.corridaIda.origenCorrida, compra.corridaIda.claveCorrida,
                "5", "A").execute().body().exito);
    }

    // ---- Reglas ----

    @Test
    public void enElRegresoAgotadoSeLiberaLaIda() throws Exception {
        iniciarSesion(cuentaNueva());
        // Origin 1 with destination 0 is Paseo Destino. The timer expires while the return list is
        // showing, after only the outbound seat is held.
        buscarPorDestino(1, 0, dia(36), dia(36), "1", "", "");
        assertEquals("Paseo Destino", actividad.compra.destinoCompleto);
        assertEquals("Paseo Destino", pantalla().getArguments().getString("Destino"));
        elegirCorrida(0);
        asiento(9).performClick();
        clic(R.id.continuar);
        assertTrue(pantalla() instanceof SeleccionaBoletoFragment);
        CorridaInterna corridaIda = actividad.compra.corridaIda;
        assertEquals("0-S", estado(corridaIda, 9));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
        esperar();

        // The outbound hold is released even though no return seat was ever chosen, and accepting
        // the alert returns home.
        assertEquals("1-N", estado(corridaIda, 9));
        aceptarAlerta();
        assertTrue(pantalla() instanceof TipoCompraFragment);
    }

    @Test
    public void losInapamSinLugarSeCobranComoAdultoYSeBloqueanPorTipo() throws Exception {
        String otra = cuentaNueva();
        LocalDate dia = dia(37);
        BoletosService servicio = servicioDe(otra);
        Corrida primera = servicio.recuperarCorridas("PASDEST", "MIYANA", "TTP1", dia + " 00:00:00", "G")
                .execute().body().valor.corridas.get(0);
        // The other account takes three seats with type S on the first PASDEST to MIYANA run of
        // that day.
        servicio.bloquearAsientos(primera.origenCorrida, primera.claveCorrida, "1,2,3", "S,S,S").execute();

        iniciarSesion(cuentaNueva());
        // One adult, one child and two INAPAM passengers. An alert about the INAPAM credential
        // comes up first.
        buscarPorDestino(0, 1, dia, null, "1", "1", "2");
        aceptarAlerta(); // el aviso de la credencial INAPAM
        CorridaInterna corrida = actividad.compra.corridasDisponiblesIda.get(0);
        // Only one INAPAM ticket fits, so the other counts as an adult: 1 + 1 = 2 adults, 1
        // INAPAM, and 1 reassigned.
        assertEquals(2, corrida.boletosAdulto);
        assertEquals(1, corrida.boletosINAPAM);
        assertEquals(1, corrida.reajusteINAPAM);
        // 810 is two adult fares of 270 plus two fares of 135.
        assertEquals(2 * 270 + 135 + 135, corrida.precioFinal, 0.01);

        elegirCorrida(0);
        for (int n = 10; n <= 13; n++) {
            asiento(n).performClick();
        }
        clic(R.id.continuar);

        assertTrue(pantalla() instanceof ConfirmacionFragment);
        // The four seats are held with one type each, in this order.
        assertEquals(Arrays.asList("A", "A", "M", "S"), corrida.asientosSeleccionadosTipo);
        // After this hold, the server reports no asientosSenectud left on that run.
        assertEquals(0, servicio.asientosDisponibles(primera.origenCorrida, primera.claveCorrida)
                .execute().body().valor.asientosSenectud);
    }

    @Test
    public void laBusquedaRevisaLosDatosComoEstanEscritos() throws Exception {
        iniciarSesion(cuentaNueva());
        clic(R.id.btn_por_destino);

        // The checks run in a fixed order, one alert at a time: origin, destination, at least one
        // passenger, children with an adult, and the ticket limit.
        clic(R.id.buscar_viaje);
        assertEquals("No olvides seleccionar tu origen", textoAlerta());
        aceptarAlerta();
        elegir(R.id.txt_origen, 0);
        clic(R.id.buscar_viaje);
        assertEquals("No olvides seleccionar tu destino", textoAlerta());
        aceptarAlerta();
        elegir(R.id.txt_destino, 0);
        clic(R.id.buscar_viaje);
        assertEquals("Debes seleccionar por lo menos un pasajero", textoAlerta());
        aceptarAlerta();
        escribir(R.id.cantidad_ninos, "2");
        clic(R.id.buscar_viaje);
        assertEquals("Los niños deben de viajar con un adulto", textoAlerta());
        aceptarAlerta();
        // 2 children plus 9 INAPAM makes 11 tickets, one more than the limit of 10.
        escribir(R.id.cantidad_inapam, "9");
        clic(R.id.buscar_viaje);
        assertEquals("No puedes comprar más de 10 boletos a la vez", textoAlerta());
        aceptarAlerta();
        assertTrue(pantalla() instanceof ComprarBoletoFragment);
    }

    @Test
    public void alCambiarElOrigenAPaseoDestinoSePideOtraVezElDestino() throws Exception {
        iniciarSesion(cuentaNueva());
        clic(R.id.btn_por_destino);
        // Choosing origin 1 fills the destination with Paseo Destino by itself.
        elegir(R.id.txt_origen, 1);
        assertEquals("Paseo Destino", texto(R.id.txt_destino));
        // Switching back to origin 0 clears that automatic destination, so the search asks for one
        // again.
        elegir(R.id.txt_origen, 0);
        escribir(R.id.cantidad_adultos, "1");
        clic(R.id.buscar_viaje);

        assertEquals("No olvides seleccionar tu destino", textoAlerta());
    }

    @Test
    public void cerrarElSelectorDeOrigenSinAceptarConservaElOrigen() throws Exception {
        iniciarSesion(cuentaNueva());
        clic(R.id.btn_por_destino);
        elegir(R.id.txt_origen, 1);
        // Reopens the origin picker and cancels it; the origin chosen before, ELANGEL, must
        // survive.
        clic(R.id.txt_origen);
        ((CustomPicker) actividad.getFragmentManager().findFragmentByTag("EdadPicker")).getView()
                .findViewById(R.id.cancelar_picker).performClick();
        esperar();
        escribir(R.id.cantidad_adultos, "1");
        fecha(R.id.cuando_sales, dia(38));
        clic(R.id.buscar_viaje);

        assertTrue(pantalla() instanceof SeleccionaBoletoFragment);
        assertEquals("ELANGEL", actividad.compra.origenAbreviatura);
        assertEquals("PASDEST", actividad.compra.destinoAbreviatura);
    }

    @Test
    public void alVolverALaAppLaBusquedaPorHorarioEsSencillaComoSeVe() throws Exception {
        iniciarSesion(cuentaNueva());
        clic(R.id.btn_por_horario);
        clic(R.id.viaje_redondo);
        // After leaving and coming back, the return date is hidden and the search must also be one
        // way, so the screen and the purchase agree.
        salirYVolver();
        assertEquals(View.GONE, pantalla().getView().findViewById(R.id.layout_regresas).getVisibility());
        elegir(R.id.donde_sales, 0);
        escribir(R.id.cantidad_adultos, "1");
        fecha(R.id.cuando_sales, dia(39));
        clic(R.id.buscar_viaje);

        assertTrue(pantalla() instanceof SeleccionaBoletoHorarioFragment);
        assertFalse(actividad.compra.viajeRedondo);
    }

    @Test
    public void volverMientrasBuscaNoCierraLaApp() throws Exception {
        iniciarSesion(cuentaNueva());
        clic(R.id.btn_por_destino);
        elegir(R.id.txt_origen, 0);
        elegir(R.id.txt_destino, 2);
        escribir(R.id.cantidad_adultos, "1");
        // The click is not followed by a wait, so the back press happens while the search request
        // is still pending.
        pantalla().getView().findViewById(R.id.buscar_viaje).performClick();
        volverSinEsperar();
        assertTrue(pantalla() instanceof TipoCompraFragment);
        assertNull(actividad.getFragmentManager().findFragmentByTag("Loading"));

        clic(R.id.btn_por_horario);
        elegir(R.id.donde_sales, 0);
        escribir(R.id.cantidad_adultos, "1");
        pantalla().getView().findViewById(R.id.buscar_viaje).performClick();
        volverSinEsperar();
        assertTrue(pantalla() instanceof TipoCompraFragment);
        assertNull(actividad.getFragmentManager().findFragmentByTag("Loading"));
    }

    // ---- Ayudantes ----

    /** Un día a partir de hoy en la zona del servidor; cada prueba usa el suyo. */
    static LocalDate dia(int dias) {
        // GMT-06:00 is a fixed offset, the same one AvisosTest uses for its run keys.
        return LocalDate.now(ZoneId.of("GMT-06:00")).plusDays(dias);
    }

    /** Desde el inicio: origen, destino, fechas (regreso null = sencillo), pasajeros, y buscar. */
    void buscarPorDestino(int origen, int destino, LocalDate salida, LocalDate regreso,
                          String adultos, String ninos, String inapam) {
        clic(R.id.btn_por_destino);
        elegir(R.id.txt_origen, origen);
        elegir(R.id.txt_destino, destino);
        // Round trip is switched on before the dates because the return-date field only appears
        // after that.
        if (regreso != null) {
            clic(R.id.viaje_redondo);
        }
        fecha(R.id.cuando_sales, salida);
        if (regreso != null) {
            fecha(R.id.cuando_regresas, regreso);
        }
        // An empty string leaves a count blank, but escribir still requires the field to be
        // visible.
        escribir(R.id.cantidad_adultos, adultos);
        escribir(R.id.cantidad_ninos, ninos);
        escribir(R.id.cantidad_inapam, inapam);
        clic(R.id.buscar_viaje);
    }

    /** Toca la flecha de regreso y la pantalla se va antes de que llegue respuesta alguna. */
    void volverSinEsperar() {
        // The back press is applied at once by executePendingTransactions; esperar then lets the
        // late response arrive after the screen has already gone.
        pantalla().getView().findViewById(R.id.btn_back).performClick();
        actividad.getFragmentManager().executePendingTransactions();
        esperar();
    }

    /** Solo escribe en un campo que el usuario ve. */
    @Override
    protected void escribir(int id, String texto) {
        // Fails the test if the field is hidden, so no test can fill in something the user could
        // not see.
        EditText campo = pantalla().getView().findViewById(id);
        assertTrue(campo.isShown());
        campo.setText(texto);
    }

    /** Un servicio de boletos con el token de otra cuenta (se lee al construirlo). */
    static BoletosService servicioDe(String email) throws Exception {
        // The current token is saved and swapped for the other account's only while the service is
        // built. The finally block restores it even if login fails, so the app's signed-in session
        // keeps its own token.
        AccessToken propio = TokenManager.getAccessTokenObj();
        TokenManager.setAccessToken(new OAuth2Service().getAccessToken(email, CONTRASENA).execute().body());
        try {
            return new BoletosService();
        } finally {
            TokenManager.setAccessToken(propio);
        }
    }

    /**
     * Created on first use from its own fresh account and then reused for every estado call within
     * the same test.
     */
    BoletosService observador;

    /** El estado de un asiento en el mapa del servidor: "1-N" libre, "0-S" apartado. */
    String estado(CorridaInterna corrida, int numero) throws Exception {
        if (observador == null) {
            observador = servicioDe(cuentaNueva());
        }
        String mapa = observador.asientosDisponibles(corrida.origenCorrida, corrida.claveCorrida)
                .execute().body().valor.asientosDisponibles;
        // The map is comma-separated and seat n is entry n - 1; for example, seat 5 is index 4. A
        // number beyond the map's length throws.
        return mapa.split(",")[numero - 1];
    }
}
