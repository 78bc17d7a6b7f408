/*
 * End-to-end tests of the my-tickets and my-cards screens, in two groups: full tasks, and the
 * rules that hide buttons or refuse actions. Each test creates a fresh account, prepares server
 * state through the app's own service classes (purchases, cards, changes), logs in, drives the
 * screens with clicks, and then checks both the UI and what the server reports. Setup helpers swap
 * the TokenManager token to the buyer's and restore the previous one in finally, so the logged-in
 * session stays as it was. ProcesadorPagos.pagar(true) is set only around charging calls and reset
 * in finally. Seat states are read through a second account kept in the observador field.
 */
package com.obrilor.ebusphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrilor.ebusphone.CalificarViaje.CalificarViajeFragment;
import com.obrilor.ebusphone.model.AsientoBuilder;
import com.obrilor.ebusphone.model.BoletoCotizacion;
import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.model.PagosBuilder;
import com.obrilor.ebusphone.model.TransaccionBuilder;
import com.obrilor.ebusphone.model.VentaRequestBuilder;
import com.obrilor.ebusphone.service.AccessToken;
import com.obrilor.ebusphone.service.Asiento;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.Corrida;
import com.obrilor.ebusphone.service.FormaDePago;
import com.obrilor.ebusphone.service.OAuth2Service;
import com.obrilor.ebusphone.service.PromocionesService;
import com.obrilor.ebusphone.service.RespuestaBoletosContent;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.RespuestaVenta;
import com.obrilor.ebusphone.service.TokenManager;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.service.VenderService;
import com.obrilor.ebusphone.service.VentaRequest;
import com.obrilor.ebusphone.utils.CubrebocasNotificationBroadcast;
import com.obrilor.ebusphone.utils.NotificationBroadcast;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import servidor.ProcesadorPagos;
import servidor.ServidorEbus;

/** Mis boletos: ver, cancelar, cambiar y calificar un viaje; mis tarjetas. */
public class MisBoletosTest extends PruebaApp {

    // ---- Trabajos ----

    @Test
    public void misBoletosSeparaVigentesDePasados() throws Exception {
        // One ticket is bought 51 days ahead and one against a server clock set back (see
        // comprarPasado), so each tab must list exactly one folio.
        String email = cuentaNueva();
        String vigente = comprar(email, dia(51), "STAFE", 1, null);
        String pasado = comprarPasado(email, "ELANGEL", 1);
        iniciarSesion(email);

        abrirMisBoletos();
        assertEquals(Collections.singletonList(vigente), foliosEnLista());
        clic(R.id.tv_no_vigentes);
        assertEquals(Collections.singletonList(pasado), foliosEnLista());
        // Switching back to the current tab must show the current ticket alone again, not both
        // lists.
        clic(R.id.tv_vigentes);
        assertEquals(Collections.singletonList(vigente), foliosEnLista());
    }

    @Test
    public void sinBoletosElEnlaceLlevaAlInicio() throws Exception {
        // A fresh account has no tickets, so the empty-state link is shown instead of rows.
        iniciarSesion(cuentaNueva());
        abrirMisBoletos();

        TextView sinBoletos = pantalla().getView().findViewById(R.id.sin_boletos_activos);
        assertEquals(View.VISIBLE, sinBoletos.getVisibility());
        assertTrue(sinBoletos.getText().toString().startsWith("Aún no tienes ningún boleto."));
        clic(R.id.sin_boletos_activos);
        assertTrue(pantalla() instanceof TipoCompraFragment);
    }

    @Test
    public void verUnBoletoMuestraSusDatosYSuCodigo() throws Exception {
        String email = cuentaNueva();
        String folio = comprar(email, dia(52), "STAFE", 2, null);
        iniciarSesion(email);
        abrirMisBoletos();
        tocarBoleto(0);

        assertTrue(pantalla() instanceof VerBoletoFragment);
        // Origin PASDEST is shown as code PUE with its terminal name, and the destination as CDMX
        // with the STAFE terminal name.
        assertEquals("PUE", texto(R.id.origen));
        assertEquals("Paseo Destino", texto(R.id.origen_subTitulo));
        assertEquals("CDMX", texto(R.id.destino));
        assertEquals("Santa Fe", texto(R.id.destino_subTitulo));
        // Only the trailing year and the zero-padded day are checked, e.g. day 5 must appear as
        // "05 de "; the month wording is left unchecked.
        assertTrue(texto(R.id.fecha).endsWith(" " + dia(52).getYear()));
        assertTrue(texto(R.id.fecha).contains(String.format("%02d de ", dia(52).getDayOfMonth())));
        // comprar takes the first trip the server lists for that day, which is expected to leave
        // at 06:00.
        assertEquals("06:00 hrs.", texto(R.id.horario));
        assertEquals("2", texto(R.id.asientos));
        assertEquals("Ana López", texto(R.id.nombre));
        assertEquals(folio, texto(R.id.folio));
        assertEquals("$290.00", texto(R.id.total));
        ImageView codigo = pantalla().getView().findViewById(R.id.codigo_qt);
        // The cast requires the code view to hold a BitmapDrawable; the check is that a bitmap was
        // actually rendered.
        assertNotNull(((BitmapDrawable) codigo.getDrawable()).getBitmap());
    }

    @Test
    public void cancelarLiberaElAsientoYQuitaLosRecordatorios() throws Exception {
        String email = cuentaNueva();
        String folio = comprar(email, dia(53), "STAFE", 3, null);
        iniciarSesion(email);
        // Plants the preference entry and the two alarms under id 77, so cancelling must find and
        // remove them.
        programarRecordatorios(folio, 77);
        AlarmManager alarmas = (AlarmManager) actividad.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarmas).getScheduledAlarms().size());
        abrirMisBoletos();
        tocarBoleto(0);

        clic(R.id.btn_cancelar);
        assertEquals("¿Seguro que deseas cancelar tu boleto? Esta acción no se puede deshacer.", textoAlerta());
        // Accepting the first alert confirms; the second alert reports the result.
        aceptarAlerta();

        assertEquals("Tu boleto se canceló correctamente.", textoAlerta());
        // "1-N" means the seat is free again on the server (see estadoAsiento).
        assertEquals("1-N", estadoAsiento(corridaDe(dia(53), "STAFE"), 3));
        // Cancelling must remove both alarms, which the app can only match by rebuilding the same
        // intents from the stored id.
        assertTrue(shadowOf(alarmas).getScheduledAlarms().isEmpty());
        aceptarAlerta();
        assertTrue(pantalla() instanceof MisBoletosFragment);
        assertTrue(foliosEnLista().isEmpty());
        assertEquals(View.VISIBLE, pantalla().getView().findViewById(R.id.sin_boletos_activos).getVisibility());
    }

    @Test
    public void cambiarAbreLaBusquedaEnModoCambio() throws Exception {
        String email = cuentaNueva();
        String folio = comprar(email, dia(54), "STAFE", 4, null);
        iniciarSesion(email);
        abrirMisBoletos();
        tocarBoleto(0);

        clic(R.id.btn_cambiar);

        assertTrue(pantalla() instanceof ComprarBoletoHorarioFragment);
        // The activity keeps the ticket being changed; its origin is the PASDEST terminal used by
        // comprar.
        assertEquals(folio, actividad.boletoCambiar.folioPreimpreso);
        assertEquals("PASDEST", actividad.boletoCambiar.origenSolicitado);
        Bundle args = pantalla().getArguments();
        assertTrue(args.getBoolean("cambio"));
        assertEquals("A", args.getString("tipoBoleto"));
        assertEquals(folio, args.getString("folioPreimpreso"));
        assertEquals("Ana López", args.getString("nombre"));
        // Age is "0" because asientoVenta sells with edad zero; the price is the double fare
        // turned into a string, so 290 reads "290.0".
        assertEquals("0", args.getString("edad"));
        assertEquals("290.0", args.getString("precioBoleto"));
        // The passenger section stays hidden in change mode, since the passenger comes from the
        // arguments.
        assertEquals(View.GONE, pantalla().getView().findViewById(R.id.layoutPasajeros).getVisibility());
    }

    @Test
    public void cambioSinDiferenciaLiberaElAsientoViejo() throws Exception {
        String email = cuentaNueva();
        String folio = comprar(email, dia(55), "STAFE", 5, null);
        iniciarSesion(email);
        programarRecordatorios(folio, 78);
        abrirMisBoletos();
        tocarBoleto(0);
        clic(R.id.btn_cambiar);

        // Same origin and destination as the old ticket, so the fare is the same and no payment
        // screen appears between confirmation and the success alert.
        elegir(R.id.donde_sales, 0);
        fecha(R.id.cuando_sales, dia(56));
        clic(R.id.buscar_viaje);
        assertTrue(pantalla() instanceof SeleccionaBoletoHorarioFragment);
        // posicionDe finds the STAFE 10:00 trip in the list the app loaded; seat 6 replaces the
        // old seat 5.
        elegirCorrida(posicionDe("STAFE", "10:00"));
        asiento(6).performClick();
        clic(R.id.continuar);
        assertTrue(pantalla() instanceof ConfirmacionFragment);
        clic(R.id.continuar);

        assertEquals("Tu cambio se realizó de forma correcta. ¡Disfruta tu viaje!", textoAlerta());
        // The old seat on the old day is freed, and the reminders planted under id 78 are removed.
        assertEquals("1-N", estadoAsiento(corridaDe(dia(55), "STAFE"), 5));
        AlarmManager alarmas = (AlarmManager) actividad.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarmas).getScheduledAlarms().isEmpty());
        List<RespuestaBoletosContent> boletos = new UsuarioService().getBoletos().execute().body().content;
        assertEquals(1, boletos.size());
        // The account still holds a single ticket, now on seat 6 and marked as changed.
        assertEquals(6, boletos.get(0).contenido.noAsiento);
        assertTrue(boletos.get(0).cambiado);
    }

    @Test
    public void cambioConDiferenciaSeCobraConLaTarjetaGuardada() throws Exception {
        String email = cuentaNueva();
        String folio = comprar(email, dia(57), "ELANGEL", 7, null);
        iniciarSesion(email);
        abrirMisBoletos();
        tocarBoleto(0);
        clic(R.id.btn_cambiar);
        elegir(R.id.donde_sales, 0);
        fecha(R.id.cuando_sales, dia(57));
        clic(R.id.buscar_viaje);
        // The old ticket goes to ELANGEL and the new one to STAFE on the same day, so a fare
        // difference exists and the second continuar leads to card selection.
        elegirCorrida(posicionDe("STAFE", "13:30"));
        asiento(8).performClick();
        clic(R.id.continuar);
        clic(R.id.continuar);
        assertTrue(pantalla() instanceof SeleccionTarjetasGuardadasFragment);
        ListView tarjetas = pantalla().getView().findViewById(R.id.tarjetas_lista);
        // Picks the card that comprar added for this account.
        tarjetas.performItemClick(tarjetas.getChildAt(0), 0, 0);

        // Payments are enabled only for the click that triggers the charge, and reset in finally
        // even if the click throws.
        ProcesadorPagos.pagar(true);
        try {
            clic(R.id.continuar);
        } finally {
            ProcesadorPagos.pagar(false);
        }

        assertEquals("Tu cambio se realizó de forma correcta. ¡Disfruta tu viaje!", textoAlerta());
        // The saved card is charged 40.00, the difference the app computed, while the new ticket
        // totals 290.
        assertTrue(ProcesadorPagos.cargosPagados().contains("VISA 1111 40.00"));
        assertEquals("1-N", estadoAsiento(corridaDe(dia(57), "ELANGEL"), 7));
        RespuestaBoletosContent nuevo = new UsuarioService().getBoletos().execute().body().content.get(0);
        assertEquals("STAFE", nuevo.destinoSolicitado);
        assertEquals(290, nuevo.contenido.total, 0.001);
        // A change that is paid for yields a ticket with a new folio.
        assertFalse(folio.equals(nuevo.contenido.folioPreimpreso));
    }

    @Test
    public void calificarUnViajeQuitaElBotonDeCalificar() throws Exception {
        String email = cuentaNueva();
        // Only past tickets offer rating; unaCalificacionBajaConContactoExigeSusDatos checks that
        // a current ticket hides calificarLayout.
        String folio = comprarPasado(email, "ELANGEL", 2);
        iniciarSesion(email);
        abrirMisBoletos();
        clic(R.id.tv_no_vigentes);
        View renglon = renglon(0);
        assertEquals(View.VISIBLE, renglon.findViewById(R.id.calificarLayout).getVisibility());
        renglon.findViewById(R.id.calificarLayout).performClick();
        esperar();
        assertTrue(pantalla() instanceof CalificarViajeFragment);

        // Rating 9 with the first answer to the third question lets the accept button show at
        // once.
        calificar(9, 0);
        assertEquals(View.VISIBLE, pantalla().getView().findViewById(R.id.boton_aceptar).getVisibility());
        clic(R.id.boton_aceptar);

        assertEquals("Gracias por tus comentarios, nos ayudan a mejorar nuestro servicio", textoAlerta());
        aceptarAlerta();
        // After the thanks alert the app returns to the start screen, so the list is reopened to
        // see the change.
        assertTrue(pantalla() instanceof TipoCompraFragment);
        assertEquals(9, boletoDelServidor(folio).calificacionViaje.calificacion);
        abrirMisBoletos();
        clic(R.id.tv_no_vigentes);
        renglon = renglon(0);
        // A rated row swaps the rate link for the rated badge showing the stored score.
        assertEquals(View.GONE, renglon.findViewById(R.id.calificarLayout).getVisibility());
        assertEquals(View.VISIBLE, renglon.findViewById(R.id.calificadoLayout).getVisibility());
        assertEquals("9", ((TextView) renglon.findViewById(R.id.califNumber)).getText().toString());
    }

    @Test
    public void misTarjetasBorraTrasConfirmarYAgregaOtra() throws Exception {
        String email = cuentaNueva();
        // Cards are added through the service in this order, and the list must keep it.
        agregarTarjeta(email, 4111111111111111L);
        agregarTarjeta(email, 5555555555554444L);
        iniciarSesion(email);
        actividad.findViewById(R.id.menu_mis_tarjetas).performClick();
        esperar();
        assertTrue(pantalla() instanceof MisTarjetasFragment);
        assertEquals(Arrays.asList("1111", "4444"), ultimos4EnLista());

        ListView lista = pantalla().getView().findViewById(R.id.tarjetas_list);
        // Tapping the first row asks for confirmation before anything is deleted.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        esperar();
        assertEquals("¿Deseas borrar tu tarjeta de crédito?", textoAlerta());
        aceptarAlerta();
        assertEquals(Collections.singletonList("4444"), ultimos4EnLista());
        // The deletion is checked on the server too, not only in the list.
        assertEquals(1, new UsuarioService().getDatos().execute().body().valor.formasDePago.size());

        clic(R.id.agregar_tarjeta);
        assertTrue(pantalla() instanceof AgregarTarjetaFragment);
        escribir(R.id.nombre_tarjeta, "Ana López");
        escribir(R.id.numero_tarjeta, "4012888888881881");
        escribir(R.id.ccv, "123");
        // Three years ahead keeps the expiry in the future.
        vigencia(3);
        clic(R.id.guardar_cambio);
        assertEquals("Su tarjeta fue añadida exitosamente", textoAlerta());
        aceptarAlerta();
        assertTrue(pantalla() instanceof MisTarjetasFragment);
        // The new card is appended after the remaining one.
        assertEquals(Arrays.asList("4444", "1881"), ultimos4EnLista());
    }

    // ---- Reglas ----

    @Test
    public void losBoletosConPromocionOCambiadosNoSeVuelvenACambiar() throws Exception {
        String email = cuentaNueva();
        // One ticket is bought with promo code EBUS10 and another without, on different
        // destinations so the two seat 9 purchases land on different trips.
        comprar(email, dia(58), "STAFE", 9, "EBUS10");
        String folio = comprar(email, dia(58), "MIYANA", 9, null);
        Corrida otra = corridaDe(dia(59), "MIYANA");
        iniciarSesion(email);
        // The second ticket is changed directly through the service, so it carries the changed
        // mark before the screen opens.
        assertTrue(new BoletosService().cambiar(folio, asientoVenta(otra, "MIYANA", 10, email)).execute().body().exito);
        abrirMisBoletos();
        // Row 0 is the promo ticket, flagged by layout_promo.
        assertEquals(View.VISIBLE, renglon(0).findViewById(R.id.layout_promo).getVisibility());

        tocarBoleto(0);
        // A promo ticket can be neither changed nor cancelled.
        assertEquals(View.GONE, pantalla().getView().findViewById(R.id.btn_cambiar).getVisibility());
        assertEquals(View.GONE, pantalla().getView().findViewById(R.id.btn_cancelar).getVisibility());
        clic(R.id.btn_back);
        tocarBoleto(1);
        // A changed ticket can't be changed again but can still be cancelled.
        assertEquals(View.GONE, pantalla().getView().findViewById(R.id.btn_cambiar).getVisibility());
        assertEquals(View.VISIBLE, pantalla().getView().findViewById(R.id.btn_cancelar).getVisibility());
    }

    @Test
    public void cancelarPideConfirmacionYMuestraLaNegativaDelServidor() throws Exception {
        String email = cuentaNueva();
        String folio = comprarPasado(email, "ELANGEL", 3);
        iniciarSesion(email);
        abrirMisBoletos();
        clic(R.id.tv_no_vigentes);
        tocarBoleto(0);

        clic(R.id.btn_cancelar);
        // Declining the confirmation must close it with no further alert.
        cancelarAlerta();
        assertNull(alerta());
        clic(R.id.btn_cancelar);
        aceptarAlerta();

        // The server refuses to cancel a trip that has already left; the message is shown as is.
        assertEquals("El viaje ya salió; el boleto no se puede cancelar", textoAlerta());
        aceptarAlerta();
        assertTrue(pantalla() instanceof VerBoletoFragment);
        // The ticket is still on the server after the refusal.
        assertNotNull(boletoDelServidor(folio));
    }

    @Test
    public void unaCalificacionBajaConContactoExigeSusDatos() throws Exception {
        String email = cuentaNueva();
        // A current ticket sits in the first tab; its row must not offer rating.
        comprar(email, dia(58), "ELANGEL", 11, null);
        String folio = comprarPasado(email, "ELANGEL", 4);
        iniciarSesion(email);
        abrirMisBoletos();
        assertEquals(View.GONE, renglon(0).findViewById(R.id.calificarLayout).getVisibility());
        clic(R.id.tv_no_vigentes);
        renglon(0).findViewById(R.id.calificarLayout).performClick();
        esperar();

        // Rating 3 with the second answer to the third question hides accept until the contact
        // choice is made.
        calificar(3, 1);
        assertEquals(View.GONE, pantalla().getView().findViewById(R.id.boton_aceptar).getVisibility());
        clic(R.id.contact_si);
        escribir(R.id.phone, "");
        // An empty phone is rejected on the field itself, and nothing is stored on the server.
        clic(R.id.boton_aceptar);
        assertEquals("No puede estar vacío", ((EditText) pantalla().getView().findViewById(R.id.phone)).getError().toString());
        assertNull(boletoDelServidor(folio).calificacionViaje);

        // With a phone given, the rating is sent and the longer follow-up message appears.
        escribir(R.id.phone, "2229876543");
        clic(R.id.boton_aceptar);
        assertEquals("Gracias por tus comentarios. En un lapso máximo de 24 horas un asesor de atención al cliente "
                + "te estará contactando para conocer más de tu caso", textoAlerta());
        assertEquals(3, boletoDelServidor(folio).calificacionViaje.calificacion);
    }

    @Test
    public void calificarTrasSalirYVolverALaAppEnviaLasRespuestas() throws Exception {
        String email = cuentaNueva();
        String folio = comprarPasado(email, "ELANGEL", 6);
        iniciarSesion(email);
        abrirMisBoletos();
        clic(R.id.tv_no_vigentes);
        renglon(0).findViewById(R.id.calificarLayout).performClick();
        esperar();
        calificar(8, 0);

        // The rating screen must keep the chosen answers across leaving and returning to the app.
        salirYVolver();
        assertEquals(View.VISIBLE, pantalla().getView().findViewById(R.id.layout_respuestas).getVisibility());
        clic(R.id.boton_aceptar);

        assertEquals("Gracias por tus comentarios, nos ayudan a mejorar nuestro servicio", textoAlerta());
        assertEquals(8, boletoDelServidor(folio).calificacionViaje.calificacion);
        // The request logged under tag CALIFICAR must still carry the motive picked before
        // leaving.
        assertTrue(ShadowLog.getLogsForTag("CALIFICAR").stream().anyMatch(l -> l.msg.contains("\"motivo\":\"Trabajo\"")));
    }

    @Test
    public void misTarjetasNoBorraSinConfirmarYAgregarRevisaLosDatos() throws Exception {
        String email = cuentaNueva();
        agregarTarjeta(email, 4111111111111111L);
        iniciarSesion(email);
        actividad.findViewById(R.id.menu_mis_tarjetas).performClick();
        esperar();
        ListView lista = pantalla().getView().findViewById(R.id.tarjetas_list);
        // The confirmation is declined below, so the card must survive in the list and on the
        // server.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        esperar();
        cancelarAlerta();
        assertEquals(Collections.singletonList("1111"), ultimos4EnLista());
        assertEquals(1, new UsuarioService().getDatos().execute().body().valor.formasDePago.size());

        clic(R.id.agregar_tarjeta);
        escribir(R.id.nombre_tarjeta, "Ana López");
        // A 15-digit number with the default card type is refused with the 16-digit message.
        escribir(R.id.numero_tarjeta, "401288888888188");
        clic(R.id.guardar_cambio);
        assertEquals("Tu número de tarjeta debe tener 16 dígitos.", textoAlerta());
        aceptarAlerta();
        // After switching card type, a 4-digit code and an expiry one year ahead are sent; the
        // server refuses and the screen stays open with no card added.
        clic(R.id.amex);
        escribir(R.id.ccv, "1234");
        vigencia(1);
        clic(R.id.guardar_cambio);
        assertEquals("Ocurrió un problema al agregar tu tarjeta, revisa los datos", textoAlerta());
        aceptarAlerta();
        assertTrue(pantalla() instanceof AgregarTarjetaFragment);
        assertEquals(1, new UsuarioService().getDatos().execute().body().valor.formasDePago.size());
    }

    @Test
    public void misTarjetasAceptarElErrorNoVuelveABorrar() throws Exception {
        String email = cuentaNueva();
        agregarTarjeta(email, 4111111111111111L);
        iniciarSesion(email);
        actividad.findViewById(R.id.menu_mis_tarjetas).performClick();
        esperar();
        // Borrada mientras tanto, p. ej. desde otro dispositivo.
        int id = new UsuarioService().getDatos().execute().body().valor.formasDePago.get(0).id;
        assertTrue(new UsuarioService().deleteTarjeta(id).execute().body().exito);

        ListView lista = pantalla().getView().findViewById(R.id.tarjetas_list);
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        esperar();
        // Confirming now fails on the server; accepting the error must not reopen the confirmation
        // or retry.
        aceptarAlerta();
        assertEquals("Ocurrió un problema de conexión. Revisa tu internet e inténtalo de nuevo.", textoAlerta());
        aceptarAlerta();
        assertNull(alerta());
    }

    @Test
    public void salirMientrasCarganBoletosOTarjetasNoCierraLaApp() throws Exception {
        String email = cuentaNueva();
        agregarTarjeta(email, 4111111111111111L);
        iniciarSesion(email);

        actividad.findViewById(R.id.menu_mis_boletos).performClick();
        // Leaves while the ticket list request is still pending; the late reply must not close the
        // app.
        irAlInicioAntesDeLaRespuesta();

        actividad.findViewById(R.id.menu_mis_tarjetas).performClick();
        esperar();
        ListView lista = pantalla().getView().findViewById(R.id.tarjetas_list);
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        esperar();
        // Tapping alerta_dismiss on the confirmation starts the delete, and the screen is left
        // before the reply comes.
        alerta().getDialog().findViewById(R.id.alerta_dismiss).performClick();
        irAlInicioAntesDeLaRespuesta();
        // The delete still reaches the server even though its screen is gone.
        assertTrue(new UsuarioService().getDatos().execute().body().valor.formasDePago.isEmpty());
    }

    // ---- Ayudantes ----

    static LocalDate dia(int dias) {
        // Dates are taken in a fixed GMT-06:00 offset, not the device zone: at 03:00 UTC the local
        // time there is 21:00 on the previous day, so dia(0) returns that previous date.
        return LocalDate.now(ZoneId.of("GMT-06:00")).plusDays(dias);
    }

    /**
     * Compra por los servicios de la app (como SeleccionTarjetasGuardadasFragment arma la venta)
     * un boleto de adulto en la primera corrida de Paseo Destino a ese destino; con código
     * promocional si se da. Devuelve el folio.
     */
    String comprar(String email, LocalDate dia, String destino, int numero, String codigo) throws Exception {
        // The caller's token is saved and put back in finally, so buying as email leaves the
        // current session as it was.
        AccessToken propio = TokenManager.getAccessTokenObj();
        TokenManager.setAccessToken(new OAuth2Service().getAccessToken(email, CONTRASENA).execute().body());
        ProcesadorPagos.pagar(true);
        try {
            BoletosService boletos = new BoletosService();
            // LocalDate.toString gives yyyy-MM-dd, so the query asks for trips from midnight of
            // that day; the first trip returned is used.
            Corrida corrida = boletos.recuperarCorridas("PASDEST", destino, "TTP1", dia + " 00:00:00", "G")
                    .execute().body().valor.corridas.get(0);
            // The seat is blocked before the sale, as the app does; a failed block fails the test
            // here.
            assertTrue(boletos.bloquearAsientos(corrida.origenCorrida, corrida.claveCorrida, "" + numero, "A")
                    .execute().body().exito);
            // Each purchase adds a new card to the account and pays with its id.
            int tarjeta = new UsuarioService().agregaTarjeta(4111111111111111L, "123", "2035/12", "Ana López", "VISA")
                    .execute().body().valor.id;
            Asiento asiento = asientoVenta(corrida, destino, numero, email);
            VentaRequest venta = new VentaRequestBuilder().setCliente("APPMOVIL").setTransaccion(new TransaccionBuilder()
                    .setFechaViaje(corrida.fechaHoraSalida).setAsientos(new ArrayList<>(Collections.singletonList(asiento)))
                    .setPagos(Collections.singletonList(new PagosBuilder().setImportePago(0).setNombreBanco("PayU")
                            .setNumTarjeta("************1111").createPagos()))
                    .createTransaccion()).createVentaRequest();
            RespuestaGenerica<RespuestaVenta> respuesta;
            // Without a code the sale goes straight to VenderService; with one, the sale is quoted
            // first and the returned promo token is passed to PromocionesService.vender.
            if (codigo == null) {
                respuesta = new VenderService().vender((long) tarjeta, venta).execute().body();
            } else {
                PromocionesService promociones = new PromocionesService();
                BoletoCotizacion cotizado = promociones.cotizarBoleto(codigo, venta).execute().body().valor.get(0);
                respuesta = promociones.vender((long) tarjeta, cotizado.tokenCodigoPromocional, venta).execute().body();
            }
            // The server message becomes the failure text.
            assertTrue(respuesta.mensaje, respuesta.exito);
            // Returns the folio of the single ticket sold.
            return respuesta.valor.foliosBoletos.get(0).folioPreimpreso;
        } finally {
            ProcesadorPagos.pagar(false);
            TokenManager.setAccessToken(propio);
        }
    }

    /** Un asiento de adulto como lo arma la app para vender o cambiar. */
    static Asiento asientoVenta(Corrida corrida, String destino, int numero, String email) {
        // Shared by comprar and the direct change in
        // losBoletosConPromocionOCambiadosNoSeVuelvenACambiar; only trip, destination, seat and
        // email vary.
        return new AsientoBuilder().setClaveCorrida(corrida.claveCorrida).setDestino(destino)
                .setEdad(BigInteger.ZERO).setEmail(email).setEmpresa("TTP1")
                .setFechaHoraVenta(System.currentTimeMillis()).setImporteBoleto(0).setImporteCargo(BigDecimal.ZERO)
                .setNoAsiento(numero).setNombrePasajero("Ana López").setOrigen("PASDEST")
                .setOrigenCorrida(corrida.origenCorrida).setSentidoViaje("I").setServicio("G")
                .setTipoBoleto("S").setTipoPasajero("A").setTipoVenta("N").createAsientos();
    }

    /** Un boleto de ayer: se compra con el reloj del servidor tres días atrás. */
    String comprarPasado(String email, String destino, int numero) throws Exception {
        // With the server clock three days back, a trip one day in the past is two days ahead, so
        // the sale is accepted; restoring the clock in finally leaves it a day old.
        ServidorEbus.actual().avanzarReloj(Duration.ofDays(-3));
        try {
            return comprar(email, dia(-1), destino, numero, null);
        } finally {
            ServidorEbus.actual().avanzarReloj(Duration.ofDays(3));
        }
    }

    /**
     * Adds a card for email under that account's token, restoring the caller's token afterwards.
     */
    void agregarTarjeta(String email, long numero) throws Exception {
        AccessToken propio = TokenManager.getAccessTokenObj();
        TokenManager.setAccessToken(new OAuth2Service().getAccessToken(email, CONTRASENA).execute().body());
        try {
            // Numbers below 5000000000000000 (16 digits starting with 4) get the first type
            // string, others the second.
            assertTrue(new UsuarioService().agregaTarjeta(numero, "123", "2035/12", "Ana López",
                    numero < 5000000000000000L ? "VISA" : "MASTERCARD").execute().body().exito);
        } finally {
            TokenManager.setAccessToken(propio);
        }
    }

    /** Los recordatorios de un folio como los agenda la compra: id en prefs y las dos alarmas. */
    void programarRecordatorios(String folio, int id) {
        // Long.parseLong drops leading zeros, so folio "000123" is stored under "folio123"; commit
        // writes before the screen reads it.
        actividad.getSharedPreferences("boletosAutobus", Context.MODE_PRIVATE).edit()
                .putInt("folio" + Long.parseLong(folio), id).commit();
        AlarmManager alarmas = (AlarmManager) actividad.getSystemService(Context.ALARM_SERVICE);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Both alarms share request code id, but differing components and data URIs keep them as
        // two separate PendingIntents.
        Intent salida = new Intent(actividad, NotificationBroadcast.class).setData(Uri.parse("alarmas//" + id));
        // One alarm is due in 3600000 ms (60 min), the other in 3000000 ms (50 min).
        alarmas.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600_000L,
                PendingIntent.getBroadcast(actividad, id, salida, flags));
        Intent cubrebocas = new Intent(actividad, CubrebocasNotificationBroadcast.class).setData(Uri.parse("cubrebocas//" + id));
        alarmas.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000_000L,
                PendingIntent.getBroadcast(actividad, id, cubrebocas, flags));
    }

    /** El boleto con ese folio en GET /v7/boletos, o null. */
    static RespuestaBoletosContent boletoDelServidor(String folio) throws Exception {
        // Searches the ticket list of the account whose token is current and returns null when no
        // folio matches.
        for (RespuestaBoletosContent b : new UsuarioService().getBoletos().execute().body().content) {
            if (folio.equals(b.contenido.folioPreimpreso)) {
                return b;
            }
        }
        return null;
    }

    /** Va al inicio desde el menú mientras la petición de la pantalla sigue en vuelo. */
    void irAlInicioAntesDeLaRespuesta() {
        // Pending fragment transactions are run before the click so the loading screen is
        // attached, and again after it so the start screen is current when the reply is handled.
        actividad.getFragmentManager().executePendingTransactions();
        actividad.findViewById(R.id.menu_inicio).performClick();
        actividad.getFragmentManager().executePendingTransactions();
        esperar();
        assertTrue(pantalla() instanceof TipoCompraFragment);
    }

    void abrirMisBoletos() {
        // Waits for the list request before checking the screen.
        actividad.findViewById(R.id.menu_mis_boletos).performClick();
        esperar();
        assertTrue(pantalla() instanceof MisBoletosFragment);
    }

    List<String> foliosEnLista() {
        // Reads the adapter, not the visible children, so rows not yet laid out are included.
        ListView lista = pantalla().getView().findViewById(R.id.boletos_lista);
        List<String> folios = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            folios.add(((RespuestaBoletosContent) lista.getAdapter().getItem(i)).contenido.folioPreimpreso);
        }
        return folios;
    }

    View renglon(int posicion) {
        ListView lista = pantalla().getView().findViewById(R.id.boletos_lista);
        // Builds a fresh row from the adapter with no view to recycle, so its visibility reflects
        // the adapter's data, not the on-screen child.
        return lista.getAdapter().getView(posicion, null, lista);
    }

    /** En la pantalla de calificar: la calificación, la primera casilla de motivos, la primera respuesta de la segunda pregunta y la indicada de la tercera. */
    void calificar(int calificacion, int terceraRespuesta) {
        ((SeekBar) pantalla().getView().findViewById(R.id.seekBar)).setProgress(calificacion);
        // The score is set on the seekbar before boton_setCalif; terceraRespuesta indexes the
        // children of q3_groupradio from 0, so 1 picks the second option.
        clic(R.id.boton_setCalif);
        ((CheckBox) pantalla().getView().findViewById(1002)).performClick();
        ((RadioButton) pantalla().getView().findViewById(R.id.q2_a1)).performClick();
        ((RadioButton) ((RadioGroup) pantalla().getView().findViewById(R.id.q3_groupradio)).getChildAt(terceraRespuesta)).performClick();
    }

    void tocarBoleto(int posicion) {
        ListView lista = pantalla().getView().findViewById(R.id.boletos_lista);
        // The row built by renglon is passed as the clicked view, with the position used as both
        // position and id.
        lista.performItemClick(renglon(posicion), posicion, posicion);
        esperar();
    }

    List<String> ultimos4EnLista() {
        ListView lista = pantalla().getView().findViewById(R.id.tarjetas_list);
        List<String> ultimos = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Reads the last four digits of each card from the adapter, in list order.
            ultimos.add(((FormaDePago) lista.getAdapter().getItem(i)).last4);
        }
        return ultimos;
    }

    /** Vigencia en el selector de la pantalla de tarjeta: este mes, tantos años adelante. */
    void vigencia(int anios) {
        // Opens the expiry picker and adds anios to the year it starts on; the month stays as
        // shown.
        clic(R.id.vigencia);
        DialogFragment selector = alerta();
        android.widget.NumberPicker anio = selector.getView().findViewById(R.id.anio_picker);
        anio.setValue(anio.getValue() + anios);
        selector.getView().findViewById(R.id.aceptar_vigencia).performClick();
        esperar();
    }

    int posicionDe(String destino, String hora) {
        // Looks up the trip among the outbound trips the app loaded, so its index matches the list
        // shown.
        List<CorridaInterna> corridas = actividad.compra.corridasDisponiblesIda;
        for (int i = 0; i < corridas.size(); i++) {
            if (destino.equals(corridas.get(i).destino) && hora.equals(corridas.get(i).horaSalida)) {
                return i;
            }
        }
        // An absent trip fails the test with destination and time in the message.
        throw new AssertionError("No se ofrece la corrida a " + destino + " de las " + hora);
    }

    Corrida corridaDe(LocalDate dia, String destino) throws Exception {
        // Same query as comprar, run through the observer account, so it returns the trip comprar
        // bought on.
        return observador().recuperarCorridas("PASDEST", destino, "TTP1", dia + " 00:00:00", "G")
                .execute().body().valor.corridas.get(0);
    }

    /**
     * Created on first use; JUnit builds a new test instance per test method, so each test gets
     * its own observer account.
     */
    BoletosService observador;

    /** Servicio de boletos con el token de otra cuenta, para ver el mapa de asientos del servidor. */
    BoletosService observador() throws Exception {
        if (observador == null) {
            String otra = cuentaNueva();
            AccessToken propio = TokenManager.getAccessTokenObj();
            // The other account's token is active only while the service is constructed; the
            // caller's token is restored in finally.
            TokenManager.setAccessToken(new OAuth2Service().getAccessToken(otra, CONTRASENA).execute().body());
            try {
                observador = new BoletosService();
            } finally {
                TokenManager.setAccessToken(propio);
            }
        }
        return observador;
    }

    /** "1-N" libre, "0-S" apartado, "0-O" vendido. */
    String estadoAsiento(Corrida corrida, int numero) throws Exception {
        // The seat map is a comma-separated string with seat n at index n-1, e.g. seat 3 is the
        // third entry.
        return observador().asientosDisponibles(corrida.origenCorrida, corrida.claveCorrida)
                .execute().body().valor.asientosDisponibles.split(",")[numero - 1];
    }
}
