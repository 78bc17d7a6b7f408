/*
 * Drives the app through the ticket purchase from the confirmation screen onward, on top of the
 * PruebaApp helpers and a live test server whose payment processor the tests switch between
 * approving and declining. Each test builds its own account, then uses hastaConfirmacion to search
 * and pick seats, and hastaPago to fill passenger data and reach whichever payment screen the app
 * chooses. Results are checked both in the UI (alerts, current screen, totals) and on the server:
 * estado reads the seat map through a separate observer account, and UsuarioService reads back the
 * saved phone and cards. The helpers must be called in order: account setup (cuentaNueva,
 * tarjetaGuardada, socio) happens before iniciarSesion, then hastaConfirmacion, then hastaPago.
 */
package com.obrilor.ebusphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilor.ebusphone.BottomSheetDialog.bottom_sheet_terminos_condiciones;
import com.obrilor.ebusphone.BottomSheetDialog.codigo_promocion_bs;
import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.model.PuntoAbordo.VincularSend;
import com.obrilor.ebusphone.service.AccessToken;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.FoliosBoletos;
import com.obrilor.ebusphone.service.OAuth2Service;
import com.obrilor.ebusphone.service.PuntoAbordo.PuntoAbordoService;
import com.obrilor.ebusphone.service.RegistroService;
import com.obrilor.ebusphone.service.TokenManager;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.AlertaAmexDialog;
import com.obrilor.ebusphone.utils.CCDatePicker;
import com.obrilor.ebusphone.utils.CubrebocasNotificationBroadcast;
import com.obrilor.ebusphone.utils.CustomPicker;
import com.obrilor.ebusphone.utils.NotificationBroadcast;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import servidor.ProcesadorPagos;

/**
 * La compra desde la confirmación: revisar, código promocional, pasajeros, pago con tarjeta nueva o
 * guardada, boletos comprados, y lo que sigue a una venta (Analytics y recordatorios).
 */
public class CompraTest extends PruebaApp {

    /**
     * Card numbers typed into the payment forms; AMEX has 15 digits and ends in 0005, which is why
     * the approved AMEX charge is looked up as "AMEX 0005 ...".
     */
    static final String VISA = "4111111111111111";
    static final String AMEX = "378282246310005";

    /**
     * Runs after every test and puts the processor back to declining, so a test that needs an
     * approved sale must call pagar(true) itself, while the rejection test relies on this default.
     */
    @After
    public void noPagar() {
        ProcesadorPagos.pagar(false);
    }

    // ---- Trabajos ----

    @Test
    public void laConfirmacionMuestraAmbosViajesYAlSalirLiberaLosAsientos() throws Exception {
        iniciarSesion(cuentaNueva());
        // One adult and two seats on a round trip: porTramo is 1, so seat 20 goes to the outbound
        // trip and seat 21 to the return, each priced at 250.00 for a 500.00 total.
        hastaConfirmacion(0, 0, dia(40), dia(41), "1", 20, 21);

        assertEquals("20", texto(R.id.asiento));
        assertEquals("21", texto(R.id.asientoRegreso));
        assertEquals("250.00", texto(R.id.tarifa));
        assertEquals("250.00", texto(R.id.tarifaRegreso));
        assertEquals("$500.00", texto(R.id.tx_total_sin_promo));
        String antes = texto(R.id.textTimer);
        // Advancing the main looper by five seconds must change the countdown text, which shows
        // the confirmation timer is running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotEquals(antes, texto(R.id.textTimer));

        // The trips are captured before leaving, because after going back the purchase state may
        // no longer hold them.
        CorridaInterna ida = actividad.compra.corridaIda, regreso = actividad.compra.corridaRegreso;
        clic(R.id.btn_back);
        assertEquals("Estás abandonando tu compra y tus asientos serán desbloqueados. ¿Deseas continuar?", textoAlerta());
        aceptarAlerta();

        assertTrue(pantalla() instanceof TipoCompraFragment);
        // "1-N" means free as seen by another account, so both held seats were released by the
        // exit.
        assertEquals("1-N", estado(ida, 20));
        assertEquals("1-N", estado(regreso, 21));
    }

    @Test
    public void alAgotarseElTiempoDeLaConfirmacionSeLiberanYVuelveAlInicio() throws Exception {
        iniciarSesion(cuentaNueva());
        hastaConfirmacion(0, 2, dia(42), null, "1", 22);
        CorridaInterna ida = actividad.compra.corridaIda;

        // 601 seconds of idle time lets the confirmation countdown run out; esperar then lets the
        // resulting work and alert settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
        esperar();

        assertEquals("¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.", textoAlerta());
        assertEquals("1-N", estado(ida, 22));
        aceptarAlerta();
        assertTrue(pantalla() instanceof TipoCompraFragment);
    }

    @Test
    public void unCodigoPromocionalValidoMuestraLaNuevaTarifa() throws Exception {
        iniciarSesion(cuentaNueva());
        // Two adults one way: both seats 23 and 24 go to the outbound trip, so the undiscounted
        // total is 500.00 and the code takes 10% off, giving 450.00 and -50.00.
        hastaConfirmacion(0, 0, dia(43), null, "2", 23, 24);

        codigoPromocional("ebus10");
        assertEquals("Tu código promocional ha sido aplicado con éxito. Ahora podrás ver tu nueva tarifa. \n"
                + " *Recuerda que los boletos comprados con códigos promocionales no son sujetos a cambios ni devoluciones.", textoAlerta());
        aceptarAlerta();
        // After the success alert is accepted, two more seconds pass so the screen can redraw the
        // new total before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("$450.00", texto(R.id.tx_total_sin_promo));
        assertEquals("-$50.00", texto(R.id.descuento));
        assertEquals("10% de descuento en tu viaje", actividad.compra.descripcionCodigoPromocional);

        // Continuing with a promo code first shows a warning that must be accepted before the
        // passenger screen opens, and that screen carries over the discounted total.
        clic(R.id.continuar);
        assertEquals("Los boletos comprados con código promocional no pueden ser cambiados ni cancelados.", textoAlerta());
        aceptarAlerta();
        assertTrue(pantalla() instanceof DatosPasajeroFragment);
        assertEquals("$450.00", texto(R.id.totalDinero));
    }

    @Test
    public void unCodigoQueElServidorNoTieneNoEsValido() throws Exception {
        iniciarSesion(cuentaNueva());
        hastaConfirmacion(0, 0, dia(43), null, "1", 25);

        codigoPromocional("NOEXISTE");

        assertEquals("Código no válido", texto(R.id.tx_status_envio));
        assertEquals("Código no válido", texto(R.id.tx_mensaje_error_envio));
        assertEquals("$250.00", texto(R.id.tx_total_sin_promo));
        // A rejected code leaves no promo token in the purchase, so the full fare of 250.00 stays.
        assertEquals(null, actividad.compra.tokenCodigoPromocional);
    }

    @Test
    public void losDatosDelPasajeroSeRevisanYLlevanAlPagoConTarjetaNueva() throws Exception {
        // An empty birthday leaves the account without an age, which is what makes the app ask for
        // the passenger's age further down.
        iniciarSesion(cuentaSinTelefono(""));
        hastaConfirmacion(0, 2, dia(44), null, "1", 20);
        clic(R.id.continuar);
        assertTrue(pantalla() instanceof DatosPasajeroFragment);

        // The checks fire one at a time in this order: phone length, e-mail format, terms
        // accepted, passenger age, then passenger name; each step fixes only the field just
        // reported.
        clic(R.id.continuar);
        assertEquals("Asegúrate que tu teléfono tenga 10 dígitos", cerrarAlerta());
        escribir(R.id.telefono, "2229876543");
        escribir(R.id.correo, "ana@");
        clic(R.id.continuar);
        assertEquals("Asegúrate que tu correo electronico tenga el formato correcto", cerrarAlerta());
        escribir(R.id.correo, "ana.lopez@correo.example");
        clic(R.id.continuar);
        assertEquals("Tienes que aceptar los términos y condiciones antes de continuar", cerrarAlerta());
        clic(R.id.terminosButton);
        assertTrue(actividad.getSupportFragmentManager().findFragmentByTag("TAG") instanceof bottom_sheet_terminos_condiciones);
        clic(R.id.aceptar_condiciones);
        clic(R.id.continuar);
        assertEquals("Indique edad del pasajero", cerrarAlerta());

        // Row 0 is the first passenger, prefilled with the account holder's name.
        View fila = ((ListView) pantalla().getView().findViewById(R.id.myListView)).getChildAt(0);
        EditText edad = fila.findViewById(R.id.edadPasajero);
        edad.performClick();
        esperar();
        CustomPicker picker = (CustomPicker) actividad.getFragmentManager().findFragmentByTag("EdadPicker");
        // The picker value 20 ends up as "33" in the age field; the test asserts that shown value,
        // not the raw picker value.
        picker.picker.setValue(20);
        picker.getView().findViewById(R.id.aceptar_picker).performClick();
        esperar();
        assertEquals("33", edad.getText().toString());

        EditText nombre = fila.findViewById(R.id.nombre_pasajero);
        assertEquals("Ana López", nombre.getText().toString());
        // An empty name is reported as missing fields, while a name with a digit gets its own
        // message.
        nombre.setText("");
        clic(R.id.continuar);
        assertEquals("Debe llenar todos los campos", cerrarAlerta());
        nombre.setText("Ana 2");
        clic(R.id.continuar);
        assertEquals("El nombre del pasajero no puede llevar números.", cerrarAlerta());
        nombre.setText("Luisa Pérez");
        clic(R.id.continuar);

        assertTrue(pantalla() instanceof SeleccionTarjetaFragment);
        // The edited name and picked age are copied into the selected-seat data of the outbound
        // trip.
        assertEquals("Luisa Pérez", actividad.compra.corridaIda.datosAsientosSeleccionados.get(0).nombre);
        assertEquals("33", actividad.compra.corridaIda.datosAsientosSeleccionados.get(0).edad);
    }

    @Test
    public void unaTarjetaNuevaRechazadaDejaLosAsientosApartados() throws Exception {
        iniciarSesion(cuentaNueva());
        hastaConfirmacion(0, 2, dia(45), null, "1", 21);
        hastaPago();
        assertTrue(pantalla() instanceof SeleccionTarjetaFragment);

        // No pagar(true) here, so the processor declines the charge.
        pagarConTarjetaNueva("Ana López", VISA, "123");

        assertEquals("Tu pago fue rechazado por el banco (DECLINED)", cerrarAlerta());
        assertTrue(pantalla() instanceof SeleccionTarjetaFragment);
        // After a bank decline the seat stays held ("0-S") and the user remains on the card screen
        // to try again.
        assertEquals("0-S", estado(actividad.compra.corridaIda, 21));
        // La tarjeta rechazada no se queda guardada
        assertTrue(new UsuarioService().getDatos().execute().body().valor.formasDePago.isEmpty());
    }

    @Test
    public void unaTarjetaNuevaPagadaLlevaALosBoletosYGuardaElTelefonoNuevo() throws Exception {
        iniciarSesion(cuentaSinTelefono("01/02/1990"));
        // Two adults one way, seats 22 and 23, so two tickets come back.
        hastaConfirmacion(0, 2, dia(46), null, "2", 22, 23);
        hastaPago();
        ProcesadorPagos.pagar(true);

        pagarConTarjetaNueva("Ana López", VISA, "123");

        assertEquals("Tu compra se realizó de forma correcta. ¡Disfruta tu viaje!", cerrarAlerta());
        assertTrue(pantalla() instanceof VerBoletoCompraFragment);
        ListView lista = pantalla().getView().findViewById(R.id.boletos_lista);
        assertEquals(2, lista.getAdapter().getCount());
        // Each row is built from the adapter directly and must show its ticket's preprinted folio
        // and a rendered QR bitmap.
        for (int i = 0; i < 2; i++) {
            View fila = lista.getAdapter().getView(i, null, lista);
            FoliosBoletos boleto = actividad.compra.boletosFinal.get(i);
            assertTrue(((TextView) fila.findViewById(R.id.folio)).getText().toString().contains(boleto.folioPreimpreso));
            ImageView codigo = fila.findViewById(R.id.codigo_qt);
            assertNotNull(((BitmapDrawable) codigo.getDrawable()).getBitmap());
        }
        // "0-O" marks the seat as sold.
        assertEquals("0-O", estado(actividad.compra.corridaIda, 22));
        UsuarioDatos guardados = new UsuarioService().getDatos().execute().body().valor;
        // The phone typed during the purchase is saved to the account because this account started
        // without one.
        assertEquals("2229876543", guardados.phone);
        // Sin marcar "guardar tarjeta" la tarjeta se borra tras la venta
        assertTrue(guardados.formasDePago.isEmpty());
    }

    @Test
    public void conTarjetaGuardadaAmexPideSuCodigoYSeAgregaUnaTarjetaDesdeAhi() throws Exception {
        String email = cuentaSinTelefono("01/02/1990");
        tarjetaGuardada(email, VISA, "123", "VISA");
        iniciarSesion(email);
        hastaConfirmacion(0, 2, dia(47), null, "1", 24);
        hastaPago();
        // An account with a saved card gets the saved-cards screen instead of the new-card form.
        assertTrue(pantalla() instanceof SeleccionTarjetasGuardadasFragment);
        clic(R.id.continuar);
        // Continuing without choosing a card is blocked with a reminder.
        assertEquals("No olvides seleccionar la tarjeta con la que vas a comprar", cerrarAlerta());

        clic(R.id.agregar_tarjeta);
        assertTrue(pantalla() instanceof AgregarTarjetaFragment);
        clic(R.id.amex);
        escribir(R.id.nombre_tarjeta, "Ana López");
        escribir(R.id.numero_tarjeta, AMEX);
        escribir(R.id.ccv, "1234");
        vigencia();
        // Saving from the add-card screen goes back to the saved-cards list, which now holds the
        // VISA and the new AMEX.
        clic(R.id.guardar_cambio);
        assertEquals("Su tarjeta fue añadida exitosamente", cerrarAlerta());
        assertTrue(pantalla() instanceof SeleccionTarjetasGuardadasFragment);

        ListView tarjetas = pantalla().getView().findViewById(R.id.tarjetas_lista);
        assertEquals(2, tarjetas.getAdapter().getCount());
        // Position 1 is the AMEX just added.
        tarjetas.performItemClick(tarjetas.getChildAt(1), 1, 1);
        clic(R.id.continuar);
        // AMEX asks for its security code in a dialog; a three-digit code is refused, and the sale
        // is retried only after the processor is set to approve.
        codigoAmex("123");
        assertEquals("El código debe tener 4 dígitos", cerrarAlerta());
        ProcesadorPagos.pagar(true);
        clic(R.id.continuar);
        codigoAmex("1234");

        assertEquals("Tu compra se realizó de forma correcta. ¡Disfruta tu viaje!", cerrarAlerta());
        assertTrue(pantalla() instanceof VerBoletoCompraFragment);
        // The processor records approved charges; the entry checks the brand, the card's last four
        // digits and the amount.
        assertTrue(ProcesadorPagos.cargosPagados().contains("AMEX 0005 290.00"));
        // El teléfono escrito en los datos del pasajero se guarda aunque la tarjeta se agregó en medio
        assertEquals("2229876543", new UsuarioService().getDatos().execute().body().valor.phone);
    }

    @Test
    public void enLosBoletosCompradosAtrasLlevaAlInicio() throws Exception {
        iniciarSesion(cuentaNueva());
        hastaConfirmacion(0, 2, dia(48), null, "1", 25);
        hastaPago();
        ProcesadorPagos.pagar(true);
        pagarConTarjetaNueva("Ana López", VISA, "123");
        cerrarAlerta();
        assertTrue(pantalla() instanceof VerBoletoCompraFragment);

        View raiz = pantalla().getView();
        // A full back press is a down event followed by an up event on the ticket screen's root
        // view.
        raiz.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        raiz.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        esperar();

        assertTrue(pantalla() instanceof TipoCompraFragment);
    }

    @Test
    public void trasUnaVentaSeMandanLosHitsYLosRecordatoriosSuenan() throws Exception {
        iniciarSesion(cuentaNueva());
        hastaConfirmacion(0, 1, dia(49), null, "1", 26);
        hastaPago();
        ProcesadorPagos.pagar(true);
        pagarConTarjetaNueva("Ana López", VISA, "123");
        cerrarAlerta();

        FoliosBoletos boleto = actividad.compra.boletosFinal.get(0);
        Map<String, String> compra = null;
        // Among the analytics hits, the last one whose "&cd" value is "Compra realizada" is kept;
        // it must carry the ticket folio and the "purchase" value.
        for (Map<String, String> hit : actividad.mTracker.getHits()) {
            if ("Compra realizada".equals(hit.get("&cd"))) compra = hit;
        }
        assertNotNull(compra);
        assertTrue(compra.toString(), compra.containsValue(boleto.folioPreimpreso));
        assertTrue(compra.toString(), compra.containsValue("purchase"));

        Context contexto = RuntimeEnvironment.getApplication();
        // The key uses the folio parsed as a long, which drops leading zeros (for example,
        // "000123" gives "folio123"); the default 0 means nothing was stored, so n > 0 shows a
        // code was saved for this folio.
        int n = contexto.getSharedPreferences("boletosAutobus", Context.MODE_PRIVATE)
                .getInt("folio" + Long.parseLong(boleto.folioPreimpreso), 0);
        assertTrue(n > 0);
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> programadas = new ArrayList<>(alarmas.getScheduledAlarms());
        // A sale schedules exactly three alarms.
        assertEquals(3, programadas.size());
        NotificationManager notificaciones = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titulos = new ArrayList<>();
        List<PendingIntent> operaciones = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarma : programadas) {
            Intent intent = shadowOf(alarma.operation).getSavedIntent();
            // Only alarms aimed at NotificationBroadcast carry the folio extra, and it must match
            // the ticket.
            if (intent.getComponent().getClassName().equals(NotificationBroadcast.class.getName())) {
                assertEquals(Long.parseLong(boleto.folioPreimpreso), intent.getLongExtra("Folio", 0));
            }
            operaciones.add(alarma.operation);
            // Each alarm is fired and the looper is drained, then notification 0 is read right
            // away, so each title is captured before the next alarm fires.
            alarmas.fireAlarm(alarma);
            shadowOf(Looper.getMainLooper()).idle();
            titulos.add(shadowOf(notificaciones).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(titulos.contains("¡Tu autobús ya está listo y sanitizado!"));
        assertTrue(titulos.contains("¡No lo olvides!"));
        assertTrue(titulos.contains("Estimad@ invitad@"));
        // Son las alarmas que un cambio de boleto cancela con el código guardado para su folio
        assertTrue(operaciones.contains(recordatorio(contexto, NotificationBroadcast.class, "alarmas//", n)));
        assertTrue(operaciones.contains(recordatorio(contexto, CubrebocasNotificationBroadcast.class, "cubrebocas//", n)));
    }

    // ---- Reglas y errores ----

    @Test
    public void laTarjetaNuevaSeRevisaEnLaAppYEnElServidor() throws Exception {
        iniciarSesion(cuentaNueva());
        hastaConfirmacion(0, 2, dia(50), null, "1", 27);
        hastaPago();

        // Name, card length and expiry are checked in the app before any request;
        // "4111111111111112" passes those checks and is refused only by the server.
        escribir(R.id.nombre_tarjeta, "Ana 2");
        clic(R.id.continuar);
        assertEquals("El nombre del titular no puede llevar números.", cerrarAlerta());
        escribir(R.id.nombre_tarjeta, "Ana López");
        escribir(R.id.numero_tarjeta, "411111111111");
        clic(R.id.continuar);
        assertEquals("Tu número de tarjeta debe tener 16 dígitos.", cerrarAlerta());
        escribir(R.id.numero_tarjeta, "4111111111111112");
        escribir(R.id.ccv, "123");
        clic(R.id.continuar);
        assertEquals("La vigencia esta vacia", cerrarAlerta());
        vigencia();
        clic(R.id.continuar);

        assertEquals("El número de tarjeta no es válido", cerrarAlerta());
        assertTrue(pantalla() instanceof SeleccionTarjetaFragment);
        // A server-side card rejection keeps the seat held, like a bank decline.
        assertEquals("0-S", estado(actividad.compra.corridaIda, 27));
    }

    @Test
    public void unaVentaQueFallaSinSerRechazoLiberaLosAsientos() throws Exception {
        String email = cuentaNueva();
        tarjetaGuardada(email, VISA, "123", "VISA");
        iniciarSesion(email);
        hastaConfirmacion(0, 2, dia(51), null, "1", 28);
        hastaPago();
        // La tarjeta se borra desde otro lado mientras la pantalla la ofrece
        int id = actividad.datosUsuario.formasDePago.get(0).id;
        assertTrue(new UsuarioService().deleteTarjeta(id).execute().body().exito);

        ListView tarjetas = pantalla().getView().findViewById(R.id.tarjetas_lista);
        tarjetas.performItemClick(tarjetas.getChildAt(0), 0, 0);
        clic(R.id.continuar);

        assertEquals("La forma de pago no existe", cerrarAlerta());
        // Unlike a decline, this failure releases the seat; esperar gives the release time to
        // finish before the map is read.
        esperar();
        assertEquals("1-N", estado(actividad.compra.corridaIda, 28));
    }

    @Test
    public void laMarcaElegidaSeQuedaAlSalirYVolverALaApp() throws Exception {
        String email = cuentaNueva();
        tarjetaGuardada(email, VISA, "123", "VISA");
        iniciarSesion(email);
        hastaConfirmacion(0, 2, dia(70), null, "1", 20);
        hastaPago();
        clic(R.id.agregar_tarjeta);
        // The AMEX brand is chosen before leaving the app, and the form is filled only after
        // returning, so the stored type shows the choice survived.
        clic(R.id.amex);

        salirYVolver();
        escribir(R.id.nombre_tarjeta, "Ana López");
        escribir(R.id.numero_tarjeta, AMEX);
        escribir(R.id.ccv, "1234");
        vigencia();
        clic(R.id.guardar_cambio);

        assertEquals("Su tarjeta fue añadida exitosamente", cerrarAlerta());
        assertEquals("AMEX", actividad.datosUsuario.formasDePago.get(1).tipo);
    }

    @Test
    public void unaEdadBorradaSePideAntesDePagar() throws Exception {
        String email = cuentaNueva();
        tarjetaGuardada(email, VISA, "123", "VISA");
        iniciarSesion(email);
        hastaConfirmacion(0, 2, dia(71), null, "2", 20, 21);
        clic(R.id.continuar);
        // Row 1 is the second adult; its age is cleared after a name is set, so only the missing
        // age blocks the sale.
        View fila = ((ListView) pantalla().getView().findViewById(R.id.myListView)).getChildAt(1);
        ((TextView) fila.findViewById(R.id.nombre_pasajero)).setText("Luis López");
        ((TextView) fila.findViewById(R.id.edadPasajero)).setText("");
        clic(R.id.aceptar_condiciones);
        clic(R.id.continuar);

        assertEquals("Indique edad del pasajero", cerrarAlerta());
        assertTrue(pantalla() instanceof DatosPasajeroFragment);
    }

    // Una venta que el servidor contesta con un estado HTTP de error (aquí un 401: la sesión se
    // cerró en otro lado) llega sin cuerpo; cada pantalla de pago lo avisa como una falla.

    @Test
    public void conTarjetaNuevaUnaVentaSinRespuestaSeAvisa() throws Exception {
        iniciarSesion(cuentaNueva());
        hastaConfirmacion(0, 2, dia(72), null, "1", 20);
        hastaPago();
        llenarTarjetaNueva("Ana López", VISA, "123");
        // The click is done directly rather than through clic, so the looper is left to
        // atenderSoloLaPrimeraRespuesta.
        pantalla().getView().findViewById(R.id.continuar).performClick();
        // Dada de alta la tarjeta, la app lee sus datos y después vende
        atenderSoloLaPrimeraRespuesta();
        // The session is closed only after the card registration and data read have gone through,
        // so it is the sale that gets the 401.
        sesionCerradaEnOtroLado();
        esperar();

        // Each payment path shows its own message text, and the assertions match each one exactly.
        assertEquals("Hubo un problem al procesar su pago", cerrarAlerta());
        assertTrue(pantalla() instanceof SeleccionTarjetaFragment);
    }

    @Test
    public void conTarjetaGuardadaUnaVentaSinRespuestaSeAvisa() throws Exception {
        String email = cuentaNueva();
        tarjetaGuardada(email, VISA, "123", "VISA");
        iniciarSesion(email);
        hastaConfirmacion(0, 2, dia(73), null, "1", 20);
        hastaPago();
        ListView tarjetas = pantalla().getView().findViewById(R.id.tarjetas_lista);
        tarjetas.performItemClick(tarjetas.getChildAt(0), 0, 0);
        // Here the logout comes before continuing, so the sale itself is the first call refused.
        sesionCerradaEnOtroLado();
        clic(R.id.continuar);

        assertEquals("Hubo un problema al procesar su compra", cerrarAlerta());
        assertTrue(pantalla() instanceof SeleccionTarjetasGuardadasFragment);
    }

    @Test
    public void conPuntosUnaVentaSinRespuestaSeAvisa() throws Exception {
        String email = cuentaNueva();
        // Links the account to a loyalty member so the passenger screen offers paying with points.
        socio(email, "jorge.salas@correo.example", "5550001111");
        iniciarSesion(email);
        hastaConfirmacion(0, 2, dia(74), null, "1", 20);
        clic(R.id.continuar);
        clic(R.id.punto);
        clic(R.id.aceptar_condiciones);
        sesionCerradaEnOtroLado();
        clic(R.id.continuar);

        assertEquals("Hubo un problem al procesar su pago", cerrarAlerta());
        // A failed points sale leaves the user on the passenger screen, since that path has no
        // separate payment screen.
        assertTrue(pantalla() instanceof DatosPasajeroFragment);
    }

    // ---- Ayudantes ----

    static LocalDate dia(int dias) {
        // Uses a fixed GMT-06:00 offset so the travel date does not depend on the machine's time
        // zone.
        return LocalDate.now(ZoneId.of("GMT-06:00")).plusDays(dias);
    }

    /**
     * Desde el inicio, como lo hace un usuario: busca por destino (regreso null = sencillo), elige
     * la primera corrida de cada tramo y sus asientos (los primeros para la ida, el último para el
     * regreso), que la app aparta con su propio bloquearAsientos, hasta la confirmación.
     */
    void hastaConfirmacion(int origen, int destino, LocalDate salida, LocalDate regreso, String adultos,
                           int... asientos) throws Exception {
        // Worked example: adultos "2", round trip, seats 20, 21, 22, 23 gives porTramo 2; the
        // outbound takes indexes 0 and 1 (20, 21), and the return takes indexes 2 and 3 (22, 23);
        // asientos must hold at least porTramo entries per trip.
        clic(R.id.btn_por_destino);
        elegir(R.id.txt_origen, origen);
        elegir(R.id.txt_destino, destino);
        if (regreso != null) clic(R.id.viaje_redondo);
        fecha(R.id.cuando_sales, salida);
        if (regreso != null) fecha(R.id.cuando_regresas, regreso);
        escribir(R.id.cantidad_adultos, adultos);
        clic(R.id.buscar_viaje);
        int porTramo = Integer.parseInt(adultos);
        elegirCorrida(0);
        for (int i = 0; i < porTramo; i++) asiento(asientos[i]).performClick();
        clic(R.id.continuar);
        if (regreso != null) {
            elegirCorrida(0);
            for (int i = porTramo; i < asientos.length; i++) asiento(asientos[i]).performClick();
            clic(R.id.continuar);
        }
        // The message shows the current screen if the flow stopped somewhere else.
        assertTrue(String.valueOf(pantalla()), pantalla() instanceof ConfirmacionFragment);
    }

    /** De la confirmación a la pantalla de pago que la app elige, con los datos de la cuenta. */
    void hastaPago() {
        clic(R.id.continuar);
        // An alert can appear at this point, for example the promo-code warning, and is accepted
        // so the flow can go on.
        if (alerta() != null) aceptarAlerta();
        TextView telefono = pantalla().getView().findViewById(R.id.telefono);
        // The phone is filled only when the account has none; a prefilled phone is kept.
        if (telefono.getText().length() == 0) telefono.setText("2229876543");
        ListView pasajeros = pantalla().getView().findViewById(R.id.myListView);
        // Starts at row 1 because row 0 keeps the account holder's name; the other passengers get
        // a valid name.
        for (int i = 1; i < pasajeros.getChildCount(); i++) {
            ((TextView) pasajeros.getChildAt(i).findViewById(R.id.nombre_pasajero)).setText("Luis López");
        }
        clic(R.id.aceptar_condiciones);
        clic(R.id.continuar);
        // The app picks the card form or the saved-cards list depending on whether the account has
        // saved cards; on failure the message shows the alert text or the current screen.
        assertTrue(alerta() == null ? String.valueOf(pantalla()) : textoAlerta(), pantalla() instanceof SeleccionTarjetaFragment
                || pantalla() instanceof SeleccionTarjetasGuardadasFragment);
    }

    void pagarConTarjetaNueva(String titular, String numero, String cvv) {
        llenarTarjetaNueva(titular, numero, cvv);
        clic(R.id.continuar);
    }

    /**
     * Fills the new-card form without submitting, so a caller can control when and how the sale
     * request runs.
     */
    void llenarTarjetaNueva(String titular, String numero, String cvv) {
        escribir(R.id.nombre_tarjeta, titular);
        escribir(R.id.numero_tarjeta, numero);
        escribir(R.id.ccv, cvv);
        vigencia();
    }

    void vigencia() {
        // Opens the expiry picker and accepts its preselected value without changing it.
        clic(R.id.vigencia);
        CCDatePicker picker = (CCDatePicker) actividad.getFragmentManager().findFragmentByTag("Alerta");
        picker.getView().findViewById(R.id.aceptar_vigencia).performClick();
        esperar();
    }

    void codigoPromocional(String codigo) {
        clic(R.id.btn_agregar_promo);
        // The promo sheet is found under the tag "TAG", the same tag the terms sheet uses.
        codigo_promocion_bs hoja = (codigo_promocion_bs) actividad.getSupportFragmentManager().findFragmentByTag("TAG");
        ((EditText) hoja.getView().findViewById(R.id.et_codigo_promo)).setText(codigo);
        hoja.getView().findViewById(R.id.btn_aplicar_promo).performClick();
        esperar();
    }

    void codigoAmex(String codigo) {
        // The AMEX code dialog is found under the tag "Alerta", the same tag as the expiry picker.
        AlertaAmexDialog dialogo = (AlertaAmexDialog) actividad.getFragmentManager().findFragmentByTag("Alerta");
        dialogo.textoInput.setText(codigo);
        dialogo.getDialog().findViewById(R.id.alerta_dismiss).performClick();
        esperar();
    }

    /**
     * Rebuilds the PendingIntent that the app registers for a reminder, with the same receiver, a
     * data URI of the scheme plus n, and n as the request code, so it can be compared with the
     * scheduled alarms.
     */
    static PendingIntent recordatorio(Context contexto, Class<?> receptor, String esquema, int n) {
        Intent intent = new Intent(contexto, receptor);
        intent.setData(Uri.parse(esquema + n));
        return PendingIntent.getBroadcast(contexto, n, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Una cuenta registrada sin teléfono (la compra lo pide); cumpleanos "" la deja sin edad. */
    String cuentaSinTelefono(String cumpleanos) throws Exception {
        // System.nanoTime makes each e-mail unique, so every test registers a fresh account on the
        // shared server.
        String email = "sintel" + System.nanoTime() + "@correo.example";
        assertTrue(new RegistroService().makeLogin("Ana López", email, CONTRASENA, CONTRASENA,
                cumpleanos, "", "72000", "Estudiante", "M", "No", "", "SIGNUP_FORM").execute().body().exito);
        return email;
    }

    /** Guarda una tarjeta en la cuenta antes de abrir la app, como si la hubiera dado de alta antes. */
    void tarjetaGuardada(String email, String numero, String cvv, String tipo) throws Exception {
        // Sets the global token to this account so the card is added to it; iniciarSesion must
        // come after this.
        TokenManager.setAccessToken(new OAuth2Service().getAccessToken(email, CONTRASENA).execute().body());
        // The card number is sent as a long; a 16-digit number fits in a long.
        assertTrue(new UsuarioService().agregaTarjeta(Long.parseLong(numero), cvv, "2031/01", "Ana López", tipo)
                .execute().body().exito);
    }

    /** Vincula la cuenta a un socio del programa de lealtad antes de abrir la app. */
    void socio(String email, String correoSocio, String telefonoSocio) throws Exception {
        // Like tarjetaGuardada, this swaps the global token to the given account before the call,
        // so it must run before iniciarSesion.
        TokenManager.setAccessToken(new OAuth2Service().getAccessToken(email, CONTRASENA).execute().body());
        VincularSend envio = new VincularSend();
        envio.emailPL = correoSocio;
        envio.telefonoPL = telefonoSocio;
        envio.plataforma = "APPANDROID";
        assertTrue(new PuntoAbordoService().vincular(envio).execute().body().exito);
    }

    /** La sesión de la app se cierra desde otro lado: el servidor ya contesta 401 a su token. */
    void sesionCerradaEnOtroLado() throws Exception {
        // Logs out with the app's current token, so the server refuses the app's next
        // authenticated call with 401.
        assertTrue(new UsuarioService().logout(TokenManager.getAccessToken()).execute().body().exito);
    }

    /**
     * La app atiende la respuesta a la llamada en curso sólo hasta que hace la siguiente; el
     * servidor contesta esa, pero la app aún no la atiende.
     */
    static void atenderSoloLaPrimeraRespuesta() throws Exception {
        // First waits until no request is in flight, so the count below starts from a quiet state.
        while (llamadasEnVuelo() > 0) {
            Thread.sleep(10);
        }
        long iniciadas = llamadasIniciadas();
        // Runs main-looper tasks one at a time, which lets the app handle the pending response,
        // and stops as soon as the app starts its next request.
        while (llamadasIniciadas() == iniciadas) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Waits for that next request to finish on the server without running the looper, so its
        // response stays queued and unhandled until a later esperar.
        while (llamadasEnVuelo() > 0) {
            Thread.sleep(10);
        }
    }

    /** Lee el aviso que se muestra y lo acepta. */
    String cerrarAlerta() {
        String texto = textoAlerta();
        aceptarAlerta();
        return texto;
    }

    /**
     * Built on the first estado call and reused for the rest of the test; JUnit creates a new test
     * instance for each test method, so every test starts without an observer.
     */
    BoletosService observador;

    /** El asiento en el mapa del servidor, visto por otra cuenta: "1-N" libre, "0-S" apartado, "0-O" vendido. */
    String estado(CorridaInterna corrida, int numero) throws Exception {
        // Creates a separate account and builds the service while that account's token is active;
        // the finally block puts back the previous token, even if construction throws.
        if (observador == null) {
            AccessToken propio = TokenManager.getAccessTokenObj();
            TokenManager.setAccessToken(new OAuth2Service().getAccessToken(cuentaNueva(), CONTRASENA).execute().body());
            try {
                observador = new BoletosService();
            } finally {
                TokenManager.setAccessToken(propio);
            }
        }
        // The server returns one comma-separated code per seat, starting at seat 1, so seat 20 is
        // element 19.
        return observador.asientosDisponibles(corrida.origenCorrida, corrida.claveCorrida)
                .execute().body().valor.asientosDisponibles.split(",")[numero - 1];
    }
}
