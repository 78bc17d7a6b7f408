/*
 * Checks the inbox, surveys, push banners, trip reminders and the rate prompt end to end against
 * ServidorEbus. Tests usually create a fresh account and buy tickets through the app's own HTTP
 * service classes before signing in, so the server already holds the notifications that a purchase
 * produces. Payment authorization is switched on only inside vender and switched off again after
 * every test. Tests that move the server clock restore it in a finally block, so a failed
 * assertion cannot shift the clock for later tests. The helpers at the end read the current inbox
 * screen through its ListView adapter and drive it by title rather than by position.
 */
package com.obrilor.ebusphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obrilor.ebusphone.CalificarViaje.CalificarViajeFragment;
import com.obrilor.ebusphone.Notificaciones.InicioEncuestaFragment;
import com.obrilor.ebusphone.Notificaciones.Notificaciones;
import com.obrilor.ebusphone.model.CalificacionRequest;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.model.Notificaciones.NotificacionesSort;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaNotificacionesArray;
import com.obrilor.ebusphone.service.Asiento;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.FormaDePago;
import com.obrilor.ebusphone.service.Notificaciones.EncuestasService;
import com.obrilor.ebusphone.service.Notificaciones.NotificationPushService;
import com.obrilor.ebusphone.service.OAuth2Service;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.RespuestaVenta;
import com.obrilor.ebusphone.service.TokenManager;
import com.obrilor.ebusphone.service.Transaccion;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.service.VenderService;
import com.obrilor.ebusphone.service.VentaRequest;
import com.obrilor.ebusphone.utils.CubrebocasNotificationBroadcast;
import com.obrilor.ebusphone.utils.MyFirebaseMessagingService;
import com.obrilor.ebusphone.utils.NotificationBroadcast;
import com.obrilor.ebusphone.utils.SharedPreferencesHandler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import servidor.ProcesadorPagos;
import servidor.ServidorEbus;

/** Notifications, surveys, push messages, trip reminders and the rate prompt (issue 7). */
public class AvisosTest extends PruebaApp {

    /**
     * JUnit builds a new instance for each test, so the counter is static to keep rising across
     * the whole class. Each vender call takes the next seat (1, 2, 3, ...) and never reuses one
     * that an earlier purchase already blocked.
     */
    private static int asientos = 0;

    @After
    public void pagosSinAutorizar() {
        // vender already resets this in its finally block; this also covers a test that turns
        // authorization on some other way or stops before vender gets the chance.
        ProcesadorPagos.pagar(false);
    }

    // ---------- jobs ----------

    @Test
    public void bandejaJuntaNotificacionesYEncuestasConSuConteo() throws Exception {
        String email = cuentaNueva();
        comprar(email, corrida(20));
        iniciarSesion(email);
        abrirBandeja();

        // A new account already holds the two surveys, and the purchase adds one notification,
        // which is listed ahead of them. The badge counts all three.
        assertEquals(List.of("Compra exitosa", "Tu opinión sobre la app", "Servicio a bordo"), titulos());
        assertEquals("3", ((TextView) actividad.findViewById(R.id.menu_badge)).getText().toString());
        // Nothing has been opened yet, so the read filter is empty while the unread filter still
        // shows all three entries.
        clic(R.id.botonLeidos);
        assertEquals(List.of(), titulos());
        clic(R.id.botonNoLeidos);
        assertEquals(3, titulos().size());

        comprar(email, corrida(20));
        // refrescar fires the pull-to-refresh listener, so the second purchase appears without
        // reopening the inbox, and the badge rises from 3 to 4.
        refrescar();
        assertEquals(List.of("Compra exitosa", "Compra exitosa", "Tu opinión sobre la app", "Servicio a bordo"), titulos());
        assertEquals("4", ((TextView) actividad.findViewById(R.id.menu_badge)).getText().toString());
    }

    @Test
    public void abrirNotificacionLaMarcaLeidaYBorrarLaQuita() throws Exception {
        String email = cuentaNueva();
        comprar(email, corrida(20));
        iniciarSesion(email);
        abrirBandeja();

        tocar("Compra exitosa");
        assertTrue(pantalla() instanceof InicioEncuestaFragment);
        assertEquals("Compra exitosa", texto(R.id.tx_titulo));
        // Opening the detail is enough to mark it read on the server; the test checks the server's
        // list, not just the screen.
        assertTrue(notificacionesDelServidor().get(0).isRead);

        // Deleting removes the notification on the server and returns to the inbox with the two
        // surveys left.
        clic(R.id.tx_borrar);
        assertTrue(pantalla() instanceof Notificaciones);
        assertTrue(notificacionesDelServidor().isEmpty());
        assertEquals(List.of("Tu opinión sobre la app", "Servicio a bordo"), titulos());
    }

    @Test
    public void notificacionDeCalificacionAbreCalificarViaje() throws Exception {
        String email = cuentaNueva();
        String folio = comprar(email, corrida(1));
        // The trip is one day out, so moving the server clock three days ahead puts it in the
        // past, which is what brings the rating notification.
        ServidorEbus.actual().avanzarReloj(Duration.ofDays(3));
        try {
            iniciarSesion(email);
            abrirBandeja();
            tocar("¿Cómo fue tu viaje?");

            assertTrue(pantalla() instanceof CalificarViajeFragment);
            // The rating screen gets the ticket whose folio matches the one bought above.
            assertEquals(folio, actividad.boletoCalificar.contenido.folioPreimpreso);
        } finally {
            ServidorEbus.actual().avanzarReloj(Duration.ofDays(-3));
        }
    }

    @Test
    public void contestarEncuestaSiguiendoSusPreguntas() throws Exception {
        iniciarSesion(cuentaNueva());
        abrirBandeja();
        // Tapping contestar starts the questions. The answers steer the flow: "Difícil" leads to a
        // follow-up question before the last one.
        tocar("Tu opinión sobre la app");
        clic(R.id.tx_contestar);

        assertEquals("¿Qué tan fácil fue comprar tu boleto?", texto(R.id.tx_pregunta));
        responder("Difícil");
        assertEquals("¿Qué fue lo más difícil?", texto(R.id.tx_pregunta));
        responder("Pagar");
        assertEquals("¿Recomendarías Ebus?", texto(R.id.tx_pregunta));
        responder("Sí");

        // After the last answer a thank-you alert appears; dismissing it returns to the inbox,
        // where the answered survey is gone.
        assertEquals("¡Gracias por contestar la encuesta!", textoAlerta());
        alerta().getDialog().findViewById(R.id.alerta_dismiss).performClick();
        esperar();
        assertTrue(pantalla() instanceof Notificaciones);
        assertEquals(List.of("Servicio a bordo"), titulos());
    }

    @Test
    public void mensajePushLlegaAlAvisoYTocarloAbreNotificaciones() throws Exception {
        String email = cuentaNueva();
        iniciarSesion(email);
        String dispositivo = FirebaseMessaging.getInstance().getToken().getResult();
        ServidorEbus.mensajesPara(dispositivo);

        comprar(email, corrida(20));
        // The purchase made after sign-in yields exactly one message for this device's token, and
        // delivering it to the activity shows the in-app banner.
        assertEquals(1, FirebaseMessaging.getInstance().entregarMensajes(actividad));
        esperar();
        View aviso = actividad.getWindow().getDecorView().findViewById(R.id.titulo_text);
        assertEquals("Compra exitosa", ((TextView) aviso).getText().toString());
        aviso.performClick();
        esperar();
        assertTrue(pantalla() instanceof Notificaciones);

        // After sign-out, a purchase for the same account must send nothing to this device.
        actividad.findViewById(R.id.menu_cerrar_sesion).performClick();
        esperar();
        comprar(email, corrida(20));
        assertTrue(ServidorEbus.mensajesPara(dispositivo).isEmpty());
    }

    @Test
    public void recordatorioAbreElBoletoDeSuFolio() throws Exception {
        String email = cuentaNueva();
        String folio = comprar(email, corrida(20));
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("boletosAutobus", Context.MODE_PRIVATE).edit().putLong("time", 0).commit();
        NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Both receivers post their notification under id 0. The second call replaces the first,
        // which is why getNotification(0) returns the reminder afterwards.
        new CubrebocasNotificationBroadcast().onReceive(app, new Intent());
        assertEquals("¡No lo olvides!", shadowOf(avisos).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        // The folio travels as a long extra named "Folio", the same key that the onNewIntent test
        // sends.
        new NotificationBroadcast().onReceive(app, new Intent().putExtra("Folio", Long.parseLong(folio)));
        Notification recordatorio = shadowOf(avisos).getNotification(0);
        assertEquals("¡Tu autobús ya está listo y sanitizado!", recordatorio.extras.getString(Notification.EXTRA_TITLE));

        // The last saved intent is the one the activity receives when the user taps the
        // notification.
        Intent[] pila = shadowOf(recordatorio.contentIntent).getSavedIntents();
        Intent toque = pila[pila.length - 1];
        // The token is stored under TOKEN_ER so that the activity built next starts already signed
        // in as the buyer.
        String token = new OAuth2Service().getAccessToken(email, CONTRASENA).execute().body().getAccessToken();
        new SharedPreferencesHandler(app).savePreset("TOKEN_ER", token);
        // A fresh activity replaces the inherited controlador and actividad fields, so later
        // helpers act on the activity opened from the tap.
        controlador = Robolectric.buildActivity(MainActivity.class, toque).setup();
        actividad = controlador.get();
        esperar();

        assertTrue(pantalla() instanceof VerBoletoFragment);
        // idBoleto is an index into boletoSeleccionado, not a folio.
        int idBoleto = pantalla().getArguments().getInt("idBoleto");
        assertEquals(folio, actividad.boletoSeleccionado.get(idBoleto).contenido.folioPreimpreso);
    }

    @Test
    public void trasUnaCompraPreguntaCalificarLaAppCadaTreintaDiasHastaTresVeces() throws Exception {
        String email = cuentaNueva();
        RespuestaVenta venta = vender(email, corrida(20));
        iniciarSesion(email);
        SharedPreferences rate = actividad.getSharedPreferences("RateApp", Context.MODE_PRIVATE);

        verBoletosComprados(venta);
        // Accepting the prompt starts an ACTION_VIEW intent pointing at the app's store page.
        alerta().getDialog().findViewById(R.id.aceptar_alerta).performClick();
        Intent tienda = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals("market://details?id=com.obrilor.ebusphone", tienda.getDataString());
        esperar();
        assertNull(alerta());

        // Right after the first prompt, a second visit to the tickets screen shows nothing,
        // because fewer than thirty days have passed.
        verBoletosComprados(venta);
        assertNull(alerta());
        for (int intento = 2; intento <= 4; intento++) {
            // Moves the first-launch time back 31 days, which is 2,678,400 seconds, so that each
            // pass is past the thirty-day gap.
            rate.edit().putLong("date_firstlaunch", System.currentTimeMillis() / 1000 - 31L * 24 * 60 * 60).commit();
            verBoletosComprados(venta);
            // The prompt appears on the second and third passes and not on the fourth, which is
            // the cap of three.
            assertEquals(intento <= 3, alerta() != null);
            if (alerta() != null) alerta().dismiss();
            esperar();
        }
        // All three shown prompts count toward the total, including the first one, which was
        // accepted.
        assertEquals(3, rate.getInt("attempts", 0));
    }

    // ---------- the rules and error paths the jobs rest on ----------

    @Test
    public void encuestaPideUnaRespuestaAntesDeSeguir() throws Exception {
        iniciarSesion(cuentaNueva());
        abrirBandeja();
        tocar("Servicio a bordo");
        clic(R.id.tx_contestar);

        // Pressing siguiente with no option checked is refused with an alert.
        clic(R.id.tx_siguiente);
        assertEquals("Elige una respuesta para continuar.", textoAlerta());
        alerta().dismiss();
        // Once the question is answered "Sí", a free-text question follows and the text field
        // becomes visible. An empty text is then refused with its own alert.
        responder("Sí");
        assertEquals("¿Algún comentario adicional?", texto(R.id.tx_pregunta));
        assertEquals(View.VISIBLE, pantalla().getView().findViewById(R.id.et_respuesta).getVisibility());
        clic(R.id.tx_siguiente);
        assertEquals("Escribe tu respuesta para continuar.", textoAlerta());
    }

    @Test
    public void encuestaYaContestadaNoSeAbreOtraVez() throws Exception {
        iniciarSesion(cuentaNueva());
        abrirBandeja();
        tocar("Servicio a bordo");
        // Answered meanwhile (e.g. on another device) through the same endpoint.
        assertTrue(new EncuestasService().responderEncuesta(2, respuestas("21:211", "23:231:Todo bien")).execute().body().exito);

        // The survey was answered through the service after its detail opened, so contestar shows
        // an alert and hides the question view instead of starting the questions.
        clic(R.id.tx_contestar);
        assertEquals("Ya contestaste esta encuesta", textoAlerta());
        assertEquals(View.GONE, pantalla().getView().findViewById(R.id.tx_pregunta).getVisibility());
    }

    @Test
    public void viajeYaCalificadoAbreElAvisoYNoLaCalificacion() throws Exception {
        String email = cuentaNueva();
        String folio = comprar(email, corrida(1));
        ServidorEbus.actual().avanzarReloj(Duration.ofDays(3));
        try {
            CalificacionRequest calificacion = new CalificacionRequest(9, false, false, new String[0], new String[0], false, "", "", "", null, "");
            iniciarSesion(email);
            // Rating the trip through the service before opening the inbox makes the rating
            // notification open the plain detail screen instead of the rating screen.
            assertTrue(new BoletosService().calificar(Long.parseLong(folio), calificacion).execute().body().exito);
            abrirBandeja();
            tocar("¿Cómo fue tu viaje?");

            assertTrue(pantalla() instanceof InicioEncuestaFragment);
            assertEquals("¿Cómo fue tu viaje?", texto(R.id.tx_titulo));
        } finally {
            ServidorEbus.actual().avanzarReloj(Duration.ofDays(-3));
        }
    }

    @Test
    public void recordatorioLlegaConLaAppAbiertaPorOnNewIntent() throws Exception {
        String email = cuentaNueva();
        String folio = comprar(email, corrida(20));
        iniciarSesion(email);

        // newIntent delivers the reminder to the activity that is already running, through
        // onNewIntent, rather than through a new launch.
        controlador.newIntent(new Intent(actividad, MainActivity.class).putExtra("Folio", Long.parseLong(folio)).putExtra("notis", "notis"));
        esperar();
        assertTrue(pantalla() instanceof VerBoletoFragment);

        // Already shown: a refresh of the inbox does not open it again.
        abrirBandeja();
        assertTrue(pantalla() instanceof Notificaciones);
    }

    @Test
    public void todasMuestraTambienLasYaLeidas() throws Exception {
        String email = cuentaNueva();
        comprar(email, corrida(20));
        iniciarSesion(email);
        abrirBandeja();
        tocar("Compra exitosa");

        // The inbox opens without a read filter, so the notification opened above is still listed.
        abrirBandeja();
        assertEquals(List.of("Compra exitosa", "Tu opinión sobre la app", "Servicio a bordo"), titulos());
    }

    @Test
    public void borrarConLaAppEnSegundoPlanoVuelveALaBandeja() throws Exception {
        String email = cuentaNueva();
        comprar(email, corrida(20));
        iniciarSesion(email);
        abrirBandeja();
        tocar("Compra exitosa");

        // The delete is tapped and the activity is then stopped before the result is handled; the
        // server's answer arrives while the app is in the background.
        pantalla().getView().findViewById(R.id.tx_borrar).performClick();
        controlador.pause().stop().saveInstanceState(new Bundle());
        esperar();
        controlador.restart().resume();
        esperar();

        assertTrue(pantalla() instanceof Notificaciones);
        assertEquals(List.of("Tu opinión sobre la app", "Servicio a bordo"), titulos());
    }

    @Test
    public void mensajePushSoloDeDatosLlegaAlAviso() throws Exception {
        iniciarSesion(cuentaNueva());

        RemoteMessage soloDatos = new RemoteMessage("ebus", null, Map.of("title", "Compra exitosa", "body", "Gracias por tu compra"));
        // The message has no notification payload, only a data map; the service still builds the
        // banner from the data's title.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(soloDatos);
        esperar();
        View aviso = actividad.getWindow().getDecorView().findViewById(R.id.titulo_text);
        assertEquals("Compra exitosa", ((TextView) aviso).getText().toString());
    }

    // ---------- helpers ----------

    /** Clave of the ELANGEL-PASDEST 22:00 run, dias days from today in the server's zone. */
    private static String corrida(int dias) {
        // Uses a fixed offset of six hours behind UTC, with no daylight-saving changes. The date
        // is written in BASIC_ISO_DATE form (eight digits: year, month, day) between the route
        // prefix and the -2200 suffix.
        return "ELANGEL-PASDEST-" + LocalDate.now(ZoneOffset.ofHours(-6)).plusDays(dias).format(DateTimeFormatter.BASIC_ISO_DATE) + "-2200";
    }

    /** One adult seat bought through the server's HTTP API with the app's own services; its folio. */
    private String comprar(String email, String claveCorrida) throws Exception {
        return vender(email, claveCorrida).foliosBoletos.get(0).folioPreimpreso;
    }

    /**
     * Buys one adult seat on the given run as the given account and returns the server's sale
     * result.
     */
    private RespuestaVenta vender(String email, String claveCorrida) throws Exception {
        // Replaces the process-wide token with the buyer's, so the services built below act for
        // that account.
        TokenManager.setAccessToken(new OAuth2Service().getAccessToken(email, CONTRASENA).execute().body());
        // Payments are authorized only for the duration of this sale; the finally block turns them
        // off again even if an assertion fails.
        ProcesadorPagos.pagar(true);
        try {
            // Each call registers a card and pays with that card's id.
            FormaDePago tarjeta = new UsuarioService().agregaTarjeta(4111111111111111L, "123", "12/2035", "Ana López", "VISA").execute().body().valor;
            // The pre-increment makes the first call use seat 1. The same counter value is used
            // for the block here and for setNoAsiento below, so the seat blocked is the seat sold.
            String asiento = String.valueOf(++asientos);
            // The seat is held before the sale request; if the hold is refused, the test stops
            // here.
            assertTrue(new BoletosService().bloquearAsientos("ELANGEL", claveCorrida, asiento, "A").execute().body().exito);
            Asiento boleto = new Asiento();
            boleto.setClaveCorrida(claveCorrida);
            boleto.setNoAsiento(asientos);
            boleto.setTipoPasajero("A");
            boleto.setNombrePasajero("Ana López");
            boleto.setOrigen("ELANGEL");
            boleto.setDestino("PASDEST");
            boleto.setSentidoViaje("I");
            boleto.setTipoBoleto("S");
            VentaRequest venta = new VentaRequest(0, 0, new Transaccion(List.of(boleto), 0L, BigInteger.ONE, new ArrayList<>()), 0, email);
            RespuestaGenerica<RespuestaVenta> vendida = new VenderService().vender((long) tarjeta.id, venta).execute().body();
            // The server's own message becomes the assertion's failure text.
            assertTrue(vendida.mensaje, vendida.exito);
            return vendida.valor;
        } finally {
            ProcesadorPagos.pagar(false);
        }
    }

    /** Opens the bought tickets as the payment screens do after a sale: compra.boletosFinal, then VerBoletoCompraFragment. */
    private void verBoletosComprados(RespuestaVenta venta) {
        // Fills in only the Compra fields this test needs: the sold tickets and the outbound
        // origin and destination.
        Compra compra = new Compra();
        compra.boletosFinal = venta.foliosBoletos;
        compra.corridaIda = new CorridaInterna();
        compra.corridaIda.origenCorrida = "ELANGEL";
        compra.corridaIda.destino = "PASDEST";
        actividad.compra = compra;
        // addToBackStack keeps the previous screen underneath, as a normal navigation would.
        actividad.getFragmentManager().beginTransaction().replace(R.id.main_fragment, new VerBoletoCompraFragment()).addToBackStack(null).commit();
        esperar();
    }

    /** "preguntaId:respuestaId[:texto]" for each answered question. */
    private static com.obrilor.ebusphone.model.Notificaciones.ResponderEncuestaRequest respuestas(String... dadas) {
        com.obrilor.ebusphone.model.Notificaciones.ResponderEncuestaRequest request = new com.obrilor.ebusphone.model.Notificaciones.ResponderEncuestaRequest();
        request.preguntas = new ArrayList<>();
        for (String dada : dadas) {
            // Only the third part is kept as the text, so a text containing a colon would be cut
            // at that colon.
            String[] partes = dada.split(":");
            com.obrilor.ebusphone.model.Notificaciones.Respuesta respuesta = new com.obrilor.ebusphone.model.Notificaciones.Respuesta();
            respuesta.respuestaId = partes[1];
            respuesta.respuestaString = partes.length > 2 ? partes[2] : "";
            com.obrilor.ebusphone.model.Notificaciones.Pregunta pregunta = new com.obrilor.ebusphone.model.Notificaciones.Pregunta();
            pregunta.preguntaId = Integer.parseInt(partes[0]);
            pregunta.respuestas = new ArrayList<>(List.of(respuesta));
            request.preguntas.add(pregunta);
        }
        return request;
    }

    private List<RespuestaNotificacionesArray> notificacionesDelServidor() throws Exception {
        // Reads the inbox of whichever account the current token belongs to.
        return new NotificationPushService().listaNotificaciones().execute().body().valor;
    }

    private void abrirBandeja() {
        actividad.findViewById(R.id.menu_notificaciones).performClick();
        esperar();
    }

    private ListView lista() {
        return (ListView) pantalla().getView().findViewById(R.id.lv_notis);
    }

    /**
     * Titles come from the adapter in its display order, so they reflect the current filter and
     * sorting.
     */
    private List<String> titulos() {
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < lista().getAdapter().getCount(); i++) {
            titulos.add(((NotificacionesSort) lista().getAdapter().getItem(i)).titulo);
        }
        return titulos;
    }

    /**
     * Picks the first entry with that title; if none matches, the failure message lists the titles
     * present.
     */
    private void tocar(String titulo) {
        int posicion = titulos().indexOf(titulo);
        assertTrue(titulo + " en " + titulos(), posicion >= 0);
        // A fresh row view is built for the click, and the position doubles as the id.
        lista().performItemClick(lista().getAdapter().getView(posicion, null, lista()), posicion, posicion);
        esperar();
    }

    /**
     * SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
     * reflection lets the test fire onRefresh exactly as a pull gesture would, without simulating
     * the touch. If the library renames that field, this throws.
     */
    private void refrescar() throws ReflectiveOperationException {
        Field campo = SwipeRefreshLayout.class.getDeclaredField("mListener");
        campo.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) campo.get(pantalla().getView().findViewById(R.id.swipe_refresh))).onRefresh();
        esperar();
    }

    private void responder(String respuesta) {
        RadioGroup grupo = (RadioGroup) pantalla().getView().findViewById(R.id.rg_respuestas);
        for (int i = 0; i < grupo.getChildCount(); i++) {
            RadioButton opcion = (RadioButton) grupo.getChildAt(i);
            // Every option whose label matches gets checked; if none matches, nothing is checked
            // and siguiente shows the choose-an-answer alert.
            if (opcion.getText().toString().equals(respuesta)) opcion.setChecked(true);
        }
        clic(R.id.tx_siguiente);
    }

}
