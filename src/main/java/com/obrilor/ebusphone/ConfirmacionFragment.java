/*
 * Shows the summary of a bus ticket purchase, or of a ticket change, and sends the user on to
 * passenger data, card selection or a direct change request. onStart reads the shared Compra held
 * by MainActivity and a per-search SharedPreferences file. ColocaDatos fills the labels from that
 * file, and ColocarDatosNuevo then overwrites most of them from Compra and the fragment arguments.
 * A CountDownTimer stores its remaining seconds in the same file and releases the held seats when
 * it runs out. Promo codes entered in a bottom sheet are quoted through PromocionesService, and
 * the result is written back into Compra. Flags such as tiempo, cambioExitoso, confirmandoPromo
 * and abandonandoCompra tell the dialog callbacks which alert the user is answering.
 */
package com.obrilor.ebusphone;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.obrilor.ebusphone.BottomSheetDialog.codigo_promocion_bs;
import com.obrilor.ebusphone.Interface.Interface_bottomsheet_promo;
import com.obrilor.ebusphone.model.AsientoBuilder;
import com.obrilor.ebusphone.model.BoletoCotizacion;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.model.PagosBuilder;
import com.obrilor.ebusphone.model.TransaccionBuilder;
import com.obrilor.ebusphone.model.VentaRequestBuilder;
import com.obrilor.ebusphone.service.Asiento;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.FolioBoletos;
import com.obrilor.ebusphone.service.Pagos;
import com.obrilor.ebusphone.service.PromocionesService;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.RespuestaVenta;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.VentaRequest;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.AlertaDosBotnesDialog;
import com.obrilor.ebusphone.utils.CubrebocasNotificationBroadcast;
import com.obrilor.ebusphone.utils.CustomFontTextView;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.obrilor.ebusphone.utils.NotificationBroadcast;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfirmacionFragment extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener, AlertaDosBotnesDialog.AlertaListener, Interface_bottomsheet_promo {

    ImageView continuar, back;
    TextView origen, origen_subtitulo, destino, destino_subtitulo, fecha, pasajeros, tipo_viaje, horario, tarifa, total, asiento, tipoBoletoIda;
    CustomFontTextView labelAsientosIda;
    TextView origenRegreso, destinoRegreso, destino_subTituloRegreso, origen_subTituloRegreso, fechaRegreso, pasajeros_regreso, tipoBoletoRegreso, horarioRegreso, tarifaRegreso, asientoRegreso, labelAsientosRegreso, customInvitadosRegreso;
    TextView pasajeros_text, pasajeros_text_regreso, customFontTextView;
    TextView tx_total_sin_promo, tx_descuento, tx_mensaje_error_envio, tx_status_envio, tx_enviar_promo, descuento;
    LinearLayout bt_agregar_promo, layout_agregar_codigo, layout_confirmacion, layout_desglose_total_promocion, regresoLayout;

    /**
     * sharedPref is the search file named "corridaBusqueda" plus MainActivity.randomNumber; it
     * supplies the display labels and change data and also receives the timer's "count".
     * sharedCodigos is the "codes" file, from which the promo code is read under "code_promo".
     */
    SharedPreferences sharedPref, sharedCodigos;
    UsuarioDatos datosUsuario;

    /**
     * Reference to this fragment that the timer callbacks use to reach count, sharedPref,
     * getFragmentManager and isVisible.
     */
    ConfirmacionFragment myself;
    ImageView viaje_fondo;

    CountDownTimer countDownTimer;

    ProgressBar barTimer;
    /**
     * Remaining seconds of the purchase window. setupTimer replaces the 600 default with the
     * stored "count", and every tick then overwrites it.
     */
    public int count = 600;
    CustomFontTextView textTimer;
    /**
     * Set to true once the clock reads 00:00; onAceptarClick checks it before any other flag, so
     * after a timeout any single-button alert leads back to TipoCompraFragment.
     */
    private boolean tiempo;
    /**
     * Guards this instance against starting a second CountDownTimer if onStart runs again, for
     * example after the fragment returns from the back stack.
     */
    private boolean timerStarted = false;
    /**
     * Ticket being replaced in change mode, taken from MainActivity; its date, seat, passenger
     * type and total fill the first card.
     */
    FolioBoletos boletoCambiar;
    /**
     * realizandoCambio switches the whole screen to change mode. The other three flags record
     * which dialog is open: the abandon prompt, or the promo warning. desdeBoletosHorario only
     * chooses where the one-way labels come from.
     */
    boolean realizandoCambio = false, abandonandoCompra = false, desdeBoletosHorario = false, confirmandoPromo = false;
    boolean aceptandoOrigenPaseoDestino = false;
    /**
     * Passenger data for the ticket being changed, read from the arguments or from sharedPref.
     * CambiarBoleto and the bundle built in DecidirFlujo pass them on.
     */
    String folioCambio = "", nombreCambio = "", edadCambio = "";
    String tipoPersonaCambio ="", precioBoleto = "";
    /**
     * Old ticket total minus the new fare. Negative means the user pays the difference, positive
     * means it is credited, and zero means the change is sent at once without a card.
     */
    float tarifaCambio;
    CustomProgressDialog loadingFragment;

    /**
     * Set only after the change service reports success, so accepting the next alert opens the
     * ticket viewer.
     */
    boolean cambioExitoso = false;
    TextView preciotachado, txt_total, txt_total_promo;

    ImageView im_confirmacion;

    RelativeLayout layout_promo;

    RelativeLayout layout_btn_agregar_promo, layout_boton_accion_promo;

    TextView txt_viaje_correcto, fecha_viaje1, fecha_viaje2, tipo_viaje_regreso;

    EditText et_promo, et_promo_get;

    Button btn_agregar_promo;

    TextView cantidad;

    /**
     * The same Compra object MainActivity holds, so promo results written here are visible to
     * later screens through MainActivity.compra.
     */
    Compra compra;

    /**
     * Undiscounted total: the outbound precioFinal plus the return precioFinal on round trips.
     * ColocarDatosPromoción shows it struck through and takes the discount from it.
     */
    float dineroTotal;

    /**
     * Promo code last read from the "codes" preferences by capturar_codigo_promo; EnviaCodigo
     * sends this field, not the text typed into et_promo.
     */
    String code;

    /**
     * This fragment, stored under its bottom-sheet interface so it can be handed to
     * codigo_promocion_bs as the delegate.
     */
    private Interface_bottomsheet_promo my_self;

    @Override
    public void onDestroy() {
        // countDownTimer is only assigned inside startTimer, which runs from onStart, so the
        // exception from cancelling a timer that was never created is swallowed here.
        try {
            countDownTimer.cancel();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirmacion, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both preference files are opened before any view is filled, because ColocaDatos and
        // setupTimer read sharedPref right away.
        sharedPref = getActivity().getSharedPreferences("corridaBusqueda"+((MainActivity)getActivity()).randomNumber, Context.MODE_PRIVATE);
        sharedCodigos = getActivity().getSharedPreferences("codes", Context.MODE_PRIVATE);

        // The user's email and phone feed the change bundle and every Asiento built here, and the
        // saved payment methods decide which card screen opens.
        datosUsuario = ((MainActivity)getActivity()).datosUsuario;

        my_self = this;

        tx_total_sin_promo = (TextView) getView().findViewById(R.id.tx_total_sin_promo);
        tx_descuento = (TextView) getView().findViewById(R.id.tx_descuento);
        bt_agregar_promo = (LinearLayout) getView().findViewById(R.id.bt_agregar_promo);
        layout_agregar_codigo = (LinearLayout) getView().findViewById(R.id.layout_agregar_codigo);
        layout_boton_accion_promo = (RelativeLayout) getView().findViewById(R.id.layout_boton_accion_promo);
        layout_confirmacion = (LinearLayout) getView().findViewById(R.id.layout_confirmacion);
        layout_desglose_total_promocion = (LinearLayout) getView().findViewById(R.id.layout_desglose_total_promocion);
        tx_enviar_promo = (TextView) getView().findViewById(R.id.tx_enviar_promo);
        et_promo = (EditText) getView().findViewById(R.id.et_promo);
        im_confirmacion = (ImageView) getView().findViewById(R.id.im_confirmacion);
        tx_status_envio = (TextView) getView().findViewById(R.id.tx_status_envio);
        tx_mensaje_error_envio = (TextView) getView().findViewById(R.id.tx_mensaje_error_envio);
        cantidad = getView().findViewById(R.id.cantidad);
        back = (ImageView) getView().findViewById(R.id.btn_back);
        btn_agregar_promo = getView().findViewById(R.id.btn_agregar_promo);
        et_promo_get = getView().findViewById(R.id.et_promo_2);
        layout_promo = getView().findViewById(R.id.layout_promocion);
        preciotachado = getView().findViewById(R.id.precio_tachado);
        txt_total_promo = getView().findViewById(R.id.txt_total_promo);
        descuento = getView().findViewById(R.id.descuento);
        layout_btn_agregar_promo = getView().findViewById(R.id.layout_btn_agregar_promo);
        txt_viaje_correcto = (TextView) getView().findViewById(R.id.txt_viaje_correcto);
        fecha_viaje1 = getView().findViewById(R.id.fecha_viaje1);
        fecha_viaje2 = getView().findViewById(R.id.fecha_viaje2);
        txt_total = getView().findViewById(R.id.txt_total);
        tipo_viaje_regreso = getView().findViewById(R.id.tipo_viaje_regreso);

        // Blocks newline input in the promo field; see filtroPromociones at the end of the class.
        et_promo.setFilters(new InputFilter[]{filtroPromociones});


        continuar = (ImageView) getView().findViewById(R.id.continuar);
        origen = (TextView) getView().findViewById(R.id.origen);
        origen_subtitulo = (TextView) getView().findViewById(R.id.origen_subTitulo);
        destino_subtitulo = (TextView) getView().findViewById(R.id.destino_subTitulo);
        destino = (TextView) getView().findViewById(R.id.destino);
        fecha = (TextView) getView().findViewById(R.id.fecha);
        pasajeros = (TextView) getView().findViewById(R.id.pasajeros);
        tipo_viaje = (TextView) getView().findViewById(R.id.tipo_viaje);
        horario = (TextView) getView().findViewById(R.id.horario);
        tarifa = (TextView) getView().findViewById(R.id.tarifa);
        total = (TextView) getView().findViewById(R.id.total);
        asiento = (TextView) getView().findViewById(R.id.asiento);
        viaje_fondo = (ImageView) getView().findViewById(R.id.viaje_fondo);
        tipoBoletoIda = (TextView) getView().findViewById(R.id.tipoBoletoIda);
        labelAsientosIda = (CustomFontTextView) getView().findViewById(R.id.labelAsientosIda);
        origenRegreso = (TextView) getView().findViewById(R.id.origenRegreso);
        destinoRegreso = (TextView) getView().findViewById(R.id.destinoRegreso);
        destino_subTituloRegreso = (TextView) getView().findViewById(R.id.destino_subTituloRegreso);
        origen_subTituloRegreso = (TextView) getView().findViewById(R.id.origen_subTituloRegreso);
        tarifaRegreso = (TextView) getView().findViewById(R.id.tarifaRegreso);
        horarioRegreso = getView().findViewById(R.id.horarioRegreso);
        tipoBoletoRegreso = (TextView) getView().findViewById(R.id.tipoBoletoRegreso);
        asientoRegreso = (TextView) getView().findViewById(R.id.asientoRegreso);
        labelAsientosRegreso = getView().findViewById(R.id.labelAsientosRegreso);
        fechaRegreso = getView().findViewById(R.id.fechaRegreso);
        pasajeros_regreso = getView().findViewById(R.id.pasajeros_regreso);
        pasajeros_text = (CustomFontTextView) getView().findViewById(R.id.pasajeros_text);
        pasajeros_text_regreso = (CustomFontTextView) getView().findViewById(R.id.pasajeros_text_regreso);
        customFontTextView = (CustomFontTextView) getView().findViewById(R.id.customFontTextView);
        customInvitadosRegreso = (TextView) getView().findViewById(R.id.customInvitadosRegreso);
        regresoLayout = getView().findViewById(R.id.layout_3);

        continuar.setOnClickListener(this);

        btn_agregar_promo.setOnClickListener(this);

        // compra must be set before ColocaDatos, which reads compra.destinoSolicitado to choose
        // the background image.
        compra = ((MainActivity)getActivity()).compra;


        // Order matters here. ColocaDatos writes labels from preferences, setupTimer starts the
        // clock, and ColocarDatosNuevo then overwrites most of those labels from Compra and the
        // arguments. When arguments are present, ColocarDatosNuevo also replaces the change flag
        // that ColocaDatos read from preferences.
        ColocaDatos();
        setupTimer();

        ColocarDatosNuevo();
        // The on-screen back arrow does not navigate directly. It asks for confirmation, and only
        // onAceptarClick of the two-button dialog releases the seats and leaves.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MostrarAlertaDosBotones("¡Un momento!", "Estás abandonando tu compra y tus asientos serán desbloqueados. ¿Deseas continuar?");
                abandonandoCompra = true;
            }
        });

        bt_agregar_promo.setOnClickListener(this);
        tx_enviar_promo.setOnClickListener(this);
        et_promo.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the continue button, the promo field, the inline apply text and the
        // add-promo button. The same listener was registered on each of those views in onStart.
        switch (v.getId()) {
            case R.id.continuar:
                Continuar();
                break;
            case R.id.et_promo:
                ResetCodigo();
                break;
            case R.id.tx_enviar_promo:
                ComprobarPromo(et_promo.getText().toString());
                break;
            case R.id.btn_agregar_promo:

                // The bottom sheet collects the code and calls capturar_codigo_promo on its
                // delegate, which reads the code back from the "codes" preferences.
                codigo_promocion_bs bottomSheetDialog = new codigo_promocion_bs();
                bottomSheetDialog.delegate = my_self;
                bottomSheetDialog.show(((MainActivity)getActivity()).getSupportFragmentManager(),
                        "TAG");
                break;
        }
    }
    void ColocarDatosNuevo(){
        // Arguments are optional. Without them, the change fields keep what ColocaDatos read from
        // preferences, and the screen is built only from Compra.
        Bundle extras = getArguments();
        dineroTotal = 0f;
        if (extras != null){
            desdeBoletosHorario = extras.getBoolean("DesdeBoletoHorario",false);
            count = extras.getInt("count", 10);
            realizandoCambio = extras.getBoolean("cambio", false);
            tipoPersonaCambio = extras.getString("tipoBoleto", "");
            folioCambio = extras.getString("folioPreimpreso", "");
            edadCambio = extras.getString("edad", "");
            nombreCambio = extras.getString("nombre", "");
            precioBoleto = extras.getString("precioBoleto", "");
        }
        //Ponemos la informacion de ida
        horario.setText(compra.corridaIda.horaSalida+" hrs.");
        // Builds the passenger mix and the head count. For example, 2 adults and 1 child give "2
        // Adultos 1 Niño " and a count of 3. Each later category rewrites the count with the
        // running sum, and if every count is zero the count view keeps its layout text.
        String boletosTexto;
        if (compra.corridaIda.boletosAdulto>0){
            if (compra.corridaIda.boletosAdulto>1){
                boletosTexto= String.valueOf(compra.corridaIda.boletosAdulto)+" Adultos ";
            } else {
                boletosTexto= String.valueOf(compra.corridaIda.boletosAdulto)+" Adulto ";
            }
            cantidad.setText(compra.corridaIda.boletosAdulto+"");
        } else {
            boletosTexto="";
        }
        if (compra.corridaIda.boletosNino>0){
            if (compra.corridaIda.boletosNino>1){
                boletosTexto+=String.valueOf(compra.corridaIda.boletosNino)+" Niños ";
            } else {
                boletosTexto+=String.valueOf(compra.corridaIda.boletosNino)+" Niño ";
            }

            cantidad.setText((compra.corridaIda.boletosAdulto+compra.corridaIda.boletosNino)+"");

        }
        if (compra.corridaIda.boletosINAPAM>0){
            boletosTexto+=String.valueOf(compra.corridaIda.boletosINAPAM)+" INAPAM";
            cantidad.setText((compra.corridaIda.boletosAdulto+compra.corridaIda.boletosNino+compra.corridaIda.boletosINAPAM)+"");
        }
        tipoBoletoIda.setText(boletosTexto);
        // List.toString gives a form such as "[12, 13]". Removing the first and last character
        // leaves "12, 13", and the space inside it marks more than one seat, so the label becomes
        // plural. A single seat "[7]" becomes "7".
        String asientoCompleto = compra.corridaIda.asientosSeleccionados.toString();
        String finalAsientos = asientoCompleto.substring(1, asientoCompleto.length()-1);
        if (finalAsientos.contains(" ")){
            labelAsientosIda.setText("Asientos:");
        } else {
            labelAsientosIda.setText("Asiento:");
        }
        asiento.setText(finalAsientos);

        // Locale.US keeps a dot as the decimal separator whatever the device locale, so 350.5 is
        // shown as "350.50".
        String totalText = String.format(Locale.US,"%.2f", compra.corridaIda.precioFinal);
        dineroTotal = compra.corridaIda.precioFinal;
        tarifa.setText(totalText);
        tx_total_sin_promo.setText("$"+totalText);

        // The singular is chosen from the original counts stored in Compra, not from the outbound
        // counts used above.
        if(compra.originalAdulto + compra.originalINAPAM + compra.originalNino == 1){
            pasajeros_text.setText("Invitado");
            pasajeros_text_regreso.setText("Invitado");
            customFontTextView.setText("Invitado");
            customInvitadosRegreso.setText("Invitado");
        }else {
            pasajeros_text.setText("Invitados");
            pasajeros_text_regreso.setText("Invitados");
            customFontTextView.setText("Invitados");
            customInvitadosRegreso.setText("Invitados");
        }


        // A one-way trip hides the whole return card. When the screen was opened from the schedule
        // list, the labels come from the requested outbound origin and the requested destination
        // in Compra.
        if (!compra.viajeRedondo){
            regresoLayout.setVisibility(View.GONE);
            total.setText(totalText);

            if (desdeBoletosHorario){
                Log.d("SAMIR","Ponemos los datos de los subtitulos en confirmación fragment, estos datos vienen desde Boletos Horario");
                origen_subtitulo.setText(compra.corridaIda.origenSolicitado);
                ColocaOrigen(compra.corridaIda.origenSolicitado);
                destino_subtitulo.setText(compra.destinoSolicitado);
                ColocaDestino(compra.destinoSolicitado);
            }


        } else {

            // For example, an outbound total of 300.00 and a return of 280.00 make dineroTotal
            // 580.00, shown as "$580.00".
            regresoLayout.setVisibility(View.VISIBLE);
            tipo_viaje.setText("REDONDO");
            fechaRegreso.setText(compra.fechaRegreso);
            // Provisional text; it is replaced a few lines below by the text built from the return
            // counts.
            tipoBoletoRegreso.setText(tipoBoletoIda.getText().toString());

            origenRegreso.setText(compra.corridaRegreso.origenSolicitado);
            destinoRegreso.setText(compra.corridaRegreso.destinoSolicitado);
            String asientoCompleto2 = compra.corridaRegreso.asientosSeleccionados.toString();
            String finalAsientos2 = asientoCompleto2.substring(1, asientoCompleto2.length() - 1);
            asientoRegreso.setText(finalAsientos2);
            if (finalAsientos2.contains(" ")){
                labelAsientosRegreso.setText("Asientos:");
            } else {
                labelAsientosRegreso.setText("Asiento:");
            }
            dineroTotal += compra.corridaRegreso.precioFinal;
            tx_total_sin_promo.setText("$"+String.format(Locale.US,"%.2f", dineroTotal));
            tarifaRegreso.setText(String.format(Locale.US,"%.2f", compra.corridaRegreso.precioFinal));
            horarioRegreso.setText(compra.corridaRegreso.horaSalida + " hrs.");
            String boletosTextoRegreso;
            if (compra.corridaRegreso.boletosAdulto > 0) {
                if (compra.corridaRegreso.boletosAdulto > 1) {
                    boletosTextoRegreso = String.valueOf(compra.corridaRegreso.boletosAdulto) + " Adultos ";
                } else {
                    boletosTextoRegreso = String.valueOf(compra.corridaRegreso.boletosAdulto) + " Adulto ";
                }
            } else {
                boletosTextoRegreso = "";
            }
            if (compra.corridaRegreso.boletosNino > 0) {
                if (compra.corridaRegreso.boletosNino > 1) {
                    boletosTextoRegreso = boletosTextoRegreso + String.valueOf(compra.corridaRegreso.boletosNino) + " Niños ";
                } else {
                    boletosTextoRegreso = boletosTextoRegreso + String.valueOf(compra.corridaRegreso.boletosNino) + " Niño ";
                }
            }
            if (compra.corridaRegreso.boletosINAPAM > 0) {
                boletosTextoRegreso = boletosTextoRegreso + String.valueOf(compra.corridaRegreso.boletosINAPAM) + " INAPAM";
            }
            tipoBoletoRegreso.setText(boletosTextoRegreso);
            getActivity().getSharedPreferences("prefs_new_skinn", Context.MODE_PRIVATE);
            // On the return card the stored labels swap places, so the outbound destination
            // becomes the return origin. The keys "origenShow" and "detinoShow" are used exactly
            // as stored.
            origen_subtitulo.setText(""+sharedPref.getString("origenShow", ""));
            destino_subtitulo.setText(""+sharedPref.getString("detinoShow", ""));
            origen_subTituloRegreso.setText(""+sharedPref.getString("detinoShow", ""));
            destino_subTituloRegreso.setText(""+sharedPref.getString("origenShow", ""));

            // Abbreviations chosen by comparing the stored label with "Paseo Destino". The
            // ColocaOrigen and ColocaDestino calls below write to the same views again, so the
            // final text comes from Compra.
            if (sharedPref.getString("origenShow", "").equals("Paseo Destino")){
                origen.setText("PUE");
                origenRegreso.setText("CDMX");
            } else {
                origen.setText("CDMX");
                origenRegreso.setText("PUE");
            }

            if (sharedPref.getString("detinoShow", "").equals("Paseo Destino")){
                destino.setText("PUE");
                destinoRegreso.setText("CDMX");
            } else {
                destino.setText("CDMX");
                destinoRegreso.setText("PUE");
            }

            ColocaOrigen(compra.corridaIda.origenSolicitado);
            ColocaDestino(compra.corridaIda.destinoSolicitado);
            ColocaOrigenRegreso(compra.corridaRegreso.origenSolicitado);
            ColocaDestinoRegreso(compra.corridaRegreso.destinoSolicitado);
        }



        // Change mode reuses both cards. The first shows the current ticket from boletoCambiar,
        // the second shows the new one from corridaIda, so the return card is forced visible even
        // for one-way purchases.
        if(realizandoCambio){
            // hacemos los textos pertinentes, y ocultamos vista no necesarias.
            layout_btn_agregar_promo.setVisibility(View.GONE);
            txt_viaje_correcto.setText("¿Tu cambio es correcto?");
            regresoLayout.setVisibility(View.VISIBLE);
            tipo_viaje_regreso.setVisibility(View.GONE);



            TextView cambio = (CustomFontTextView)getView().findViewById(R.id.textoViajeRegreso);

            boletoCambiar = ((MainActivity) getActivity()).boletoCambiar;


            // boletoCambiar.fechaViaje must be in dd/MM/yyyy form; getFecha turns it into a
            // weekday, day, month and year label.
            fecha.setText(""+ getFecha(boletoCambiar.fechaViaje));

            fecha_viaje1.setText("Boleto Actual");

            origen_subtitulo.setText(boletoCambiar.origenSolicitado);
            ColocaOrigen(boletoCambiar.origenSolicitado);

            ColocaDestino(boletoCambiar.destino);
            horario.setText(""+boletoCambiar.horaViaje+" hrs.");
            tipoBoletoIda.setText(""+getTipoPasajero(boletoCambiar.tipoPasajero));
            asiento.setText(""+boletoCambiar.noAsiento);
            String precioBoletoActual = ""+String.format(Locale.US,"%.2f",boletoCambiar.total);
            tarifa.setText(precioBoletoActual);

            fecha_viaje2.setText("Nuevo Boleto");
            fechaRegreso.setText(""+sharedPref.getString("fechaShow", ""));
            cambio.setText("Sencillo");
            horarioRegreso.setText(compra.corridaIda.horaSalida + " hrs.");
            String cantidadPasajeros;
            if (compra.corridaIda.boletosAdulto>0){
                if (compra.corridaIda.boletosAdulto>1){
                    cantidadPasajeros=compra.corridaIda.boletosAdulto+" Adultos ";
                } else {
                    cantidadPasajeros=compra.corridaIda.boletosAdulto+" Adulto ";
                }
            } else
                cantidadPasajeros="";

            if (compra.corridaIda.boletosNino>0){
                if (compra.corridaIda.boletosNino>1){
                    cantidadPasajeros+=compra.corridaIda.boletosNino+" Niños ";
                } else {
                    cantidadPasajeros+=compra.corridaIda.boletosNino+" Niño ";
                }
            }
            if (compra.corridaIda.boletosINAPAM>0){
                cantidadPasajeros+=compra.corridaIda.boletosINAPAM+" INAPAM";
            }

            tipoBoletoRegreso.setText(cantidadPasajeros);
            String asientoCompletoCambio = compra.corridaIda.asientosSeleccionados.toString();
            String finalAsientosCambio = asientoCompletoCambio.substring(1, asientoCompletoCambio.length() - 1);
            if (finalAsientosCambio.contains(" ")){
                labelAsientosRegreso.setText("Asientos:");
            } else {
                labelAsientosRegreso.setText("Asiento:");
            }
            asientoRegreso.setText(finalAsientosCambio);
            String precioNuevo = ""+String.format(Locale.US,"%.2f",compra.corridaIda.precioFinal);
            tarifaRegreso.setText(precioNuevo);

            // Example: old total 300.00 and new fare 350.00 give -50, so the label reads "TOTAL A
            // PAGAR" and shows a red "$50.00". Old 350.00 and new 300.00 give +50, shown in green
            // as "TOTAL A ABONAR". Equal fares show "$0.00" and keep the layout's label.
            tarifaCambio = (float)(boletoCambiar.total - compra.corridaIda.precioFinal);
            TextView totalLabel = (TextView)getView().findViewById(R.id.totalLabel);

            ColocaOrigenRegreso(compra.corridaIda.origenSolicitado);
            ColocaDestinoRegreso(compra.corridaIda.destinoSolicitado);

            if(tarifaCambio < 0){
                txt_total.setText("TOTAL A\nPAGAR");
                tx_total_sin_promo.setTextColor(Color.parseColor("#d63031"));
                tx_total_sin_promo.setText("$"+String.format(Locale.US,"%.2f", Math.abs(tarifaCambio)));
            }else if(tarifaCambio > 0) {
                txt_total.setText("TOTAL A\nABONAR");
                tx_total_sin_promo.setTextColor(getResources().getColor(R.color.verdoso));
                tx_total_sin_promo.setText("$"+String.format(Locale.US,"%.2f", Math.abs(tarifaCambio)));
            }else{
                tx_total_sin_promo.setText("$"+String.format(Locale.US,"%.2f", Math.abs(tarifaCambio)));

            }
        }

        // Redraws the discount when Compra already holds a promo token, for example when a new
        // instance of this screen opens after the code was applied. A null token throws on
        // isEmpty, and the catch then skips the redraw.
        try {
            if (!compra.tokenCodigoPromocional.isEmpty()){
                ColocarDatosPromoción();
            }
        } catch (Exception e) {

        }




    }

    /**
     * Fills the first version of the labels from the search preferences and loads the change
     * details stored there. ColocarDatosNuevo runs after this and replaces most of what is written
     * here.
     */
    void ColocaDatos(){
        Calendar c= Calendar.getInstance();

        // Builds the current time in a fixed GMT-06:00 offset, with "kk" giving hours 1 to 24; it
        // is only the fallback for the stored "fecha".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        String hoy = dateFormat.format(c.getTimeInMillis());

        String fechaViaje = sharedPref.getString("fecha", hoy);
        String origenViaje = sharedPref.getString("origen", "");
        String destinoViaje = sharedPref.getString("destino", "");

        if (sharedPref.getString("origenShow", "").equals("Paseo Destino")){
            origen.setText("PUE");
        } else {
            origen.setText("CDMX");
        }

        if (sharedPref.getString("detinoShow", "").equals("Paseo Destino")){
            destino.setText("PUE");
        } else {
            destino.setText("CDMX");
        }

        fecha.setText(""+sharedPref.getString("fechaShow", ""));
        pasajeros.setText(""+ sharedPref.getInt("pasajero", 1));
        pasajeros_regreso.setText(""+ sharedPref.getInt("pasajero", 1));
        origen_subtitulo.setText(""+sharedPref.getString("origenShow", ""));
        destino_subtitulo.setText(""+sharedPref.getString("detinoShow", ""));
        horario.setText(""+sharedPref.getString("horario", ""));
        tarifa.setText(""+sharedPref.getString("tarifa", ""));
        total.setText("$"+sharedPref.getString("tarifa", ""));
        Log.d("SAMIR", "En colocar datos ponemos el total: "+sharedPref.getString("tarifa", ""));
        asiento.setText(""+sharedPref.getString("asientoSeleccionado", ""));


        // The change flag and passenger details may live in preferences instead of arguments;
        // ColocarDatosNuevo reads the arguments afterwards and they take precedence.
        realizandoCambio = sharedPref.getBoolean("cambio", false);

        if(realizandoCambio){
            tipoPersonaCambio = sharedPref.getString("tipoBoletoCambio", "");
            folioCambio = sharedPref.getString("folioPreimpreso", "");
            edadCambio= sharedPref.getString("edadCambio", "");
            nombreCambio = sharedPref.getString("nombreCambio", "");
            Log.d("EBUS","Realizando Cambio es true");
        }


        // When no destination was explicitly requested, the background is chosen from the
        // destination abbreviation instead.
        if (compra.destinoSolicitado.isEmpty()){
            ColocaFondo(compra.destinoAbreviatura);
        } else {
            ColocaFondo(compra.destinoSolicitado);
            Log.d("SAMIR", "Ponemos el fondo del destino solicitado");
        }


    }

    void ColocaFondo(String destinoCadena){
        // Maps destination keys to background images. A key not listed here leaves whatever image
        // the layout already shows.
        switch (destinoCadena){
            case "ELANGEL":
                viaje_fondo.setImageResource(R.drawable.destino_elangel);
                break;
            case "WTC":
                viaje_fondo.setImageResource(R.drawable.destino_wtc);
                break;
            case "4PTE":
                viaje_fondo.setImageResource(R.drawable.destino_terminal4pte);
                break;
            case "PANTARA":
                viaje_fondo.setImageResource(R.drawable.destino_antara);
                break;
            case "STAFE":
                viaje_fondo.setImageResource(R.drawable.destino_patiosantafe);
                break;
            case "PSNDIEGO":
                viaje_fondo.setImageResource(R.drawable.destino_plazasandiego);
                break;
            case "MIYANA":
                viaje_fondo.setImageResource(R.drawable.destino_miyana);
                break;
            case "PASDEST":
                viaje_fondo.setImageResource(R.drawable.fondo_selecciona_destino);
                break;
        }
    }

    void Continuar(){

        DecidirFlujo();

    }

    /**
     * In change mode, any nonzero difference sends the bundle to a card screen: the new-card form
     * when the user has no saved payment methods, otherwise the saved-card list. A zero difference
     * calls CambiarBoleto directly. In a purchase, a promo token first shows a warning, and
     * accepting it reaches IrDatos through confirmandoPromo.
     */
    void DecidirFlujo(){

        if (realizandoCambio){
            Bundle args = new Bundle();
            args.putBoolean("promo",realizandoCambio);
            args.putBoolean("cambio",realizandoCambio);
            args.putString("tipoBoleto",tipoPersonaCambio);
            args.putString("folioPreimpreso", folioCambio);
            args.putString("nombre", nombreCambio);
            args.putString("edad", edadCambio);
            args.putFloat("tarifaCambio", tarifaCambio);
            // precioBoleto carries the old ticket's total as text; CambiarBoleto later parses this
            // same kind of value with Float.parseFloat.
            args.putString("precioBoleto", boletoCambiar.total+"");
            args.putString("correo", datosUsuario.email);
            args.putString("telefono", datosUsuario.phone);
            args.putBoolean("actualizarCorreo", false);
            args.putBoolean("actualizarTelefono", false);
            args.putBoolean("actualizarTelefono", false);
            // Two float comparisons, so only an exact 0 difference skips payment.
            if(tarifaCambio > 0 || tarifaCambio < 0) {
                if(datosUsuario.formasDePago.size() == 0){
                    SeleccionTarjetaFragment compraDatos = new SeleccionTarjetaFragment();
                    compraDatos.setArguments(args);

                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main_fragment, compraDatos)
                            .addToBackStack(null).commit();
                }else{
                    SeleccionTarjetasGuardadasFragment compraDatos = new SeleccionTarjetasGuardadasFragment();
                    compraDatos.setArguments(args);

                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main_fragment, compraDatos)
                            .addToBackStack(null).commit();
                }
            }else{
                CambiarBoleto();
            }
        } else {
            if (compra.tokenCodigoPromocional!=null){
                confirmandoPromo = true;
                MostrarAlerta("¡Aviso!", "Los boletos comprados con código promocional no pueden ser cambiados ni cancelados.", "CP", "CONTINUAR");
            } else {
                IrDatos();
            }

        }
    }

    /**
     * Records the confirmation event in analytics, then replaces this screen with passenger data.
     * The back stack entry lets the user return here.
     */
    void IrDatos(){
        ((MainActivity)getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Compra")
                .setAction("El usuario confirma sus boletos.")
                .setLabel("El usuario confirma sus boletos.")
                .build());
        DatosPasajeroFragment compraDatos = new DatosPasajeroFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.main_fragment, compraDatos)
                .addToBackStack(null).commit();
    }

    public void MostrarAlerta(String titulo, String descripcion){
        FragmentManager fm = getFragmentManager();
        // This fragment is set as the dialog's target, and the "ALERTA" type selects the dialog's
        // plain alert style.
        AlertaDialog dialogFragment = new AlertaDialog(titulo, descripcion, "ALERTA");
        dialogFragment.setTargetFragment(this,0);
        dialogFragment.show(fm, "Alerta");
    }

    /**
     * Keeps the dialog in loadingFragment so DismissLoading can close it. A second call replaces
     * the reference, so only the most recent dialog can be dismissed.
     */
    void MostrarLoading(String texto){
        FragmentManager fm = getFragmentManager();
        loadingFragment = new CustomProgressDialog(texto);
        loadingFragment.setTargetFragment(this,0);
        loadingFragment.show(fm, "Loading");
    }

    void DismissLoading(){
        // Any exception is ignored, including the one thrown when no loading dialog was ever shown
        // and loadingFragment is still null.
        try{
            loadingFragment.dismiss();
        }catch (Exception e){

        }
    }

    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean hayInternet) {

        // Branches are checked in this order, and the first flag that is set wins. An alert raised
        // with none of them set, such as the promo success message, falls through to the last
        // branch, which opens a fresh ConfirmacionFragment.
        if (tiempo){
            TipoCompraFragment compraDatos = new TipoCompraFragment();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_fragment, compraDatos)
                    .addToBackStack(null).commit();
        } else if (cambioExitoso){

            VerBoletoCompraFragment verBoletoCompra = new VerBoletoCompraFragment();
            FragmentManager manager = getFragmentManager();

            Bundle args = new Bundle();
            args.putString("origenText", ""+origen.getText().toString());
            args.putString("destinoText",""+destino.getText().toString());
            args.putString("origen_subTituloText",compra.corridaIda.origenSolicitado);
            // The destination subtitle comes from the stored "detinoSubShow" when no destination
            // was requested, otherwise from Compra's description of the requested destination.
            if (compra.destinoSolicitado.isEmpty()) {
                args.putString("destino_subTituloText", ""+sharedPref.getString("detinoSubShow", ""));
            } else {
                args.putString("destino_subTituloText",compra.descripcionDestinoSolicitado);
            }
            verBoletoCompra.setArguments(args);

            manager.beginTransaction().replace(R.id.main_fragment, verBoletoCompra).addToBackStack(null).commit();
        } else if (confirmandoPromo){

            confirmandoPromo = false;
            IrDatos();

        } else if (aceptandoOrigenPaseoDestino){
            aceptandoOrigenPaseoDestino = false;
            DecidirFlujo();
        } else {
            ConfirmacionFragment confirmacion = new ConfirmacionFragment();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_fragment, confirmacion)
                    .addToBackStack(null).commit();
        }
    }

    void setupTimer() {
        myself = this;
        tiempo = false;
        textTimer = (CustomFontTextView) getView().findViewById(R.id.textTimer);
        barTimer = (ProgressBar) getView().findViewById(R.id.barTimer);
        // The bar always spans 600 seconds. A stored count of 125 shows as "02:05" with the bar at
        // 125 of 600.
        barTimer.setMax(600);

        // Reading the stored count means each new instance of this screen continues the existing
        // countdown instead of restarting it. The default of 10 applies only when nothing has been
        // stored yet.
        count = sharedPref.getInt("count", 10);
        long currentProgressSeconds = count;
        barTimer.setProgress((int)currentProgressSeconds);
        textTimer.setText(String.format("%02d", currentProgressSeconds/60) + ":" + String.format("%02d", currentProgressSeconds%60));

        if (!timerStarted) {
            timerStarted = true;
            startTimer(count);
        }
    }

    private void startTimer(int segundos){
        // Ticks every 500 ms. Integer division truncates, so 124600 ms remaining shows "02:04".
        // Each tick writes count back to sharedPref, so the next instance resumes from that point.
        countDownTimer = new CountDownTimer(1000 * segundos, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                long currentProgressSeconds = millisUntilFinished/1000;
                myself.count = (int)currentProgressSeconds;
                barTimer.setProgress((int)currentProgressSeconds);
                textTimer.setText(String.format("%02d", currentProgressSeconds/60) + ":" + String.format("%02d", currentProgressSeconds%60));
                myself.sharedPref.edit().putInt("count", myself.count).apply();
            }

            @Override
            public void onFinish() {
                // Lógica para diálogo
                boolean relojEnCero =  textTimer.getText().equals("00:00");
                // Only acts if the last tick left the label at "00:00". If it still reads, for
                // example, "00:01", onFinish does nothing, and onResume makes the same check again
                // later.
                if (relojEnCero)
                {
                    // tiempo is set before the alert is shown, so accepting it leads to
                    // TipoCompraFragment.
                    tiempo = true;
                    try{

                        FragmentManager fragmentManager  = myself.getFragmentManager();
                        try{
                            // The alert is shown only while the fragment is visible, but the seats
                            // are released either way. Round trips release both runs and one-way
                            // trips only the outbound run. The outer catch covers the fragment
                            // being detached, when getActivity() returns null.
                            if (myself.isVisible()){
                                MostrarAlerta(getString(R.string.oops), "¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.");
                            }
                        } catch (Exception e){
                            Log.d("ER","En ListadoCorridasFragment si se queda corriendo la app crashea, aquí el tema. "+e.toString());
                        }


                        // Liberar asientos
                        if (compra.viajeRedondo){
                            ((MainActivity) getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ambas);
                        } else {
                            ((MainActivity) getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ida);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.d("ER","El timer seguía corriendo pero ya se había destruido el objeto.");
                    }
                }
            }
        };
        countDownTimer.start();
    }

    void CambiarBoleto() {

        // Builds one Asiento for the first selected seat of the new run, using the age, name and
        // old ticket price kept from the change request. Integer.valueOf and Float.parseFloat
        // require edadCambio and precioBoleto to hold numbers.
        Long tiempoActual = System.currentTimeMillis();
        Log.d("ER", "Al hacer el cambio recibimos el tipo pasajero: "+tipoPersonaCambio);
        float precio = Float.parseFloat(precioBoleto);
        Asiento asiento = CreadorDeAsientos(compra.corridaIda.claveCorrida, compra.corridaIda.origenSolicitado, compra.corridaIda.destinoSolicitado, Integer.valueOf(edadCambio), tiempoActual, precio, compra.corridaIda.asientosSeleccionados.get(0), nombreCambio, compra.corridaIda.origenCorrida, "I", "S", "A");
        Log.d("Abner","Datos cambio "+nombreCambio+"   "+compra.corridaIda.origenSolicitado+" "+compra.corridaIda.destinoSolicitado);
        // The loading dialog stays up until a callback dismisses it; both onResponse and onFailure
        // do so first.
        MostrarLoading("CAMBIANDO...\nEste proceso puede tardar hasta 2 minutos.\nEspere por favor.");
        List<Asiento> lista = new ArrayList<>();
        lista.add(asiento);
        BoletosService servicio = new BoletosService();
        // folioCambio identifies the ticket being replaced, and the single Asiento describes its
        // new seat and run.
        servicio.cambiar(folioCambio, asiento).enqueue(new Callback<RespuestaGenerica<RespuestaVenta>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<RespuestaVenta>> call, Response<RespuestaGenerica<RespuestaVenta>> response) {
                DismissLoading();
                try {
                    if(response.body().exito){

                        // Quitar la notificación antes generada.
                        Log.d("Notificaciones","Estos son los datos que tenemos: "+folioCambio);
                        Log.d("Notificaciones","Estos son los datos que tenemos: "+compra.fechaIda);
                        // Parsing to long and back drops leading zeros, so "000123" becomes "123".
                        // The key "folio123" then finds the notification id stored for that
                        // ticket, or 0 if none was stored.
                        String folioBoletoBuscar = ""+Long.parseLong(folioCambio);
                        int idNotificacion = getActivity().getSharedPreferences("boletosAutobus", Context.MODE_PRIVATE).getInt("folio"+folioBoletoBuscar, 0);
                        AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                        // To cancel an alarm, the PendingIntent must match the one that was
                        // scheduled: same receiver, same data Uri and same request code. That is
                        // why the "alarmas//" and "cubrebocas//" Uris and idNotificacion are
                        // rebuilt exactly here.
                        Intent intent = new Intent(getActivity(), NotificationBroadcast.class);
                        intent.setData(Uri.parse("alarmas//" + idNotificacion));
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        // FLAG_IMMUTABLE is added on SDK levels newer than M; the same flags are
                        // reused for the second reminder.
                        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) flags = flags | PendingIntent.FLAG_IMMUTABLE;
                        PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), idNotificacion,
                                intent, flags);
                        alarmMgr.cancel(alarmIntent);
                        alarmIntent.cancel();

                        Intent intent2 = new Intent(getActivity(), CubrebocasNotificationBroadcast.class);
                        intent2.setData(Uri.parse("cubrebocas//" + idNotificacion));
                        PendingIntent alarmIntent2 = PendingIntent.getBroadcast(getActivity(), idNotificacion,
                                intent2, flags);
                        alarmMgr.cancel(alarmIntent2);
                        alarmIntent2.cancel();

                        // Stores the new folios in Compra for the ticket viewer, then sets
                        // cambioExitoso so that the "Ver Boleto" button opens
                        // VerBoletoCompraFragment.
                        compra.boletosFinal = response.body().valor.foliosBoletos;
                        cambioExitoso = true;
                        MostrarAlerta("Felicidades", "Tu cambio se realizó de forma correcta. ¡Disfruta tu viaje!", "EXITO", "Ver Boleto", false);
                    } else {

                        // A response with exito false shows the server's own message.
                        MostrarAlerta(getString(R.string.oops), response.body().mensaje, "ALERTA");
                    }
                }
                catch(NullPointerException e) {
                    // A null body, or a null field inside it, ends here with a generic connection
                    // message.
                    MostrarAlerta(getString(R.string.oops), "Ocurrió un problema, verifica tu conexión", "ALERTA");
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<RespuestaVenta>> call, Throwable t) {
                // Network or parsing failure: the loading dialog is closed and the user is told to
                // retry later.
                DismissLoading();
                MostrarAlerta(getString(R.string.oops), "Ocurrió un problema al cambiar su boleto, intentelo nuevamente más tarde.", "ALERTA");
            }
        });
    }

    /**
     * Maps the given values onto AsientoBuilder. Email comes from datosUsuario and the passenger's
     * gender from the stored "sexo". Company, service and sale type are fixed codes, the extra
     * charge is zero, and cash-desk, reservation and payment fields stay null. The age is wrapped
     * in a BigInteger.
     */
    Asiento CreadorDeAsientos(String claveCorrida, String origen, String destino, int edad, long fechaHoraVenta, float importeBoleto,
                              int noAsiento, String nombreTitular, String origenCorrida, String sentidoViaje,
                              String tipoBoleto, String tipoPasajero){
        return new AsientoBuilder()
                .setAutorizadoPor(0)
                .setCaja(null)
                .setClaveCorrida(claveCorrida)
                .setClaveReservacion(null)
                .setClienteId(0)
                .setDestino(destino)
                .setEdad(BigInteger.valueOf(edad))
                .setEmail(datosUsuario.email)
                .setEmpresa("TTP1")
                .setFechaHoraVenta(fechaHoraVenta)
                .setFolioPreimpreso(null)
                .setGeneroPasajero(sharedPref.getString("sexo", ""))
                .setImporteBoleto(importeBoleto)
                .setImporteCargo(BigDecimal.valueOf(0))
                .setNoAsiento(noAsiento)
                .setNombrePasajero(nombreTitular)
                .setOrigen(origen)
                .setOrigenCorrida(origenCorrida)
                .setReferenciaPago(null)
                .setSentidoViaje(sentidoViaje)
                .setSerieBoleto(null)
                .setServicio("G")
                .setSucursalClave(null)
                .setTipoBoleto(tipoBoleto)
                .setTipoPago(null)
                .setTipoPasajero(tipoPasajero)
                .setTipoVenta("N")
                .setUsuarioNumero(null)
                .createAsientos();
    }

    void MostrarAlerta(String titulo, String descripcion, String tipoAlerta, String textoBoton){
        FragmentManager fm = getFragmentManager();
        // Variant with a custom alert type and button text; "CP" with "CONTINUAR" is used for the
        // promo notices.
        AlertaDialog dialogFragment = new AlertaDialog(titulo, descripcion, tipoAlerta, textoBoton);
        dialogFragment.setTargetFragment(this,0);
        dialogFragment.show(fm, "Alerta");
    }

    void MostrarAlerta(String titulo, String descripcion, String tipoAlerta, String textoBoton, boolean mostrarImagen){
        FragmentManager fm = getFragmentManager();
        // Variant that can also hide the dialog image; the successful change passes false.
        AlertaDialog dialogFragment = new AlertaDialog(titulo, descripcion, tipoAlerta, textoBoton, mostrarImagen);
        dialogFragment.setTargetFragment(this,0);
        dialogFragment.show(fm, "Alerta");
    }

    void MostrarAlerta(String titulo, String descripcion, String tipoAlerta){
        FragmentManager fm = getFragmentManager();
        // Variant with a custom alert type and the dialog's default button.
        AlertaDialog dialogFragment = new AlertaDialog(titulo, descripcion, tipoAlerta);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(fm, "Alerta");
    }

    @Override
    public void onAceptarClick(AlertaDosBotnesDialog dialog, boolean hayInternet) {

        // Seats are released and the app goes home only when this dialog came from the back action.
        // The flag is cleared first so a later dialog does not release them again.
        if (abandonandoCompra){
            // Clearing the flag before releasing means a later two-button dialog cannot release
            // the seats again.
            abandonandoCompra = false;
            if (compra.viajeRedondo){
                ((MainActivity) getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ambas);
            } else {
                ((MainActivity) getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ida);
            }
            // Returns to TipoCompraFragment with a back stack entry, so the user does not come
            // back to this summary without pressing back.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_fragment, new TipoCompraFragment())
                    .addToBackStack(null).commit();
        }

    }

    @Override
    public void onCancelarClick(AlertaDosBotnesDialog dialog, boolean hayInternet) {
        // Cancelling keeps the purchase: the abandon flag is cleared, and if the promo flag
        // happens to be set, the flow still continues to passenger data.
        if (abandonandoCompra){
            abandonandoCompra = false;
        }
        if (confirmandoPromo){

            confirmandoPromo = false;
            IrDatos();

        }
    }

    void MostrarAlertaDosBotones(String titulo, String descripcion){
        FragmentManager fm = getFragmentManager();
        // Used only for the abandon prompt; the caller sets abandonandoCompra so the answer is
        // handled by the AlertaDosBotnesDialog callbacks.
        AlertaDosBotnesDialog dialogFragment = new AlertaDosBotnesDialog(titulo, descripcion, "ALERTA");
        dialogFragment.setTargetFragment(this,0);
        dialogFragment.show(fm, "Alerta");
    }

    @Override
    public void onResume() {
        // Reports the screen to analytics and records it as the active fragment in MainActivity.
        super.onResume();

        ((MainActivity)getActivity()).mTracker.setScreenName("Pantalla de Confirmación de Boletos");
        ((MainActivity)getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((MainActivity)getActivity()).fragmentActivo = "Pantalla de Confirmación de Boletos";

        // Repeats the timeout check in case the clock reached 00:00 while the screen was paused.
        // Here seats are released only when Compra's current run is "V", and only the outbound
        // run.
        boolean relojEnCero =  textTimer.getText().equals("00:00");
        if (relojEnCero)
        {
            tiempo = true;
            try{

                FragmentManager fragmentManager  =myself.getFragmentManager();
                try{
                    if (myself.isVisible()){
                        MostrarAlerta(getString(R.string.oops), "¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.");
                    }
                } catch (Exception e){
                    Log.d("ER","En ListadoCorridasFragment si se queda corriendo la app crashea, aquí el tema. "+e.toString());
                }


                // Liberar asientos
                if (compra.currentCorrida.equals("V")){
                    ((MainActivity) getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ida);
                }
            }catch(Exception e){
                e.printStackTrace();
                Log.d("ER","El timer seguía corriendo pero ya se había destruido el objeto.");
            }
        }

        // Obtener el Back button presionado desde el teclado siempre que se abra este Fragment.
        getView().setFocusableInTouchMode(true);
        // The root view must be focusable in touch mode and focused to receive key events. The
        // hardware back key, on release, shows the abandon prompt and returns true so the default
        // back navigation is consumed; other keys return false.
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                    Log.e("BotonBack","Precionamos el boton de back en la pantalla de confirmacion fragment");
                    MostrarAlertaDosBotones("¡Un momento!", "Estás abandonando tu compra y tus asientos serán desbloqueados. ¿Deseas continuar?");
                    abandonandoCompra = true;
                    return true;
                }else{
                    return false;
                }
            }
        });

        // While the promo field has focus, it receives key events instead of the root view, so the
        // same back key handling is repeated on it.
        et_promo.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                    Log.e("BotonBack","Precionamos el boton de back en la pantalla de confirmacion fragment");
                    MostrarAlertaDosBotones("¡Un momento!", "Estás abandonando tu compra y tus asientos serán desbloqueados. ¿Deseas continuar?");
                    abandonandoCompra = true;
                    return true;
                }else{
                    return false;
                }
            }
        });

    }



    void ColocaOrigen(String origen){
        // Compra supplies both strings: nombreLugar for the subtitle and ciudadLugar for the
        // title. The parameter shadows the field, hence this.origen.
        origen_subtitulo.setText(compra.nombreLugar(origen));
        this.origen.setText(compra.ciudadLugar(origen));
    }

    void ColocaDestino(String destino){
        // Same lookup as ColocaOrigen, for the outbound destination.
        destino_subtitulo.setText(compra.nombreLugar(destino));
        this.destino.setText(compra.ciudadLugar(destino));
    }

    void ColocaOrigenRegreso(String origen){
        // Same lookup, applied to the return card's origin.
        origen_subTituloRegreso.setText(compra.nombreLugar(origen));
        this.origenRegreso.setText(compra.ciudadLugar(origen));
    }

    void ColocaDestinoRegreso(String destino){
        // Same lookup, applied to the return card's destination.
        destino_subTituloRegreso.setText(compra.nombreLugar(destino));
        this.destinoRegreso.setText(compra.ciudadLugar(destino));
    }

    String getFecha(String fecha){

        String mCurrentDate="", fecha_str="";
        Date nueva= null;
        // Reads a dd/MM/yyyy date and returns the weekday abbreviation and day, then " de ", then
        // the full month and year, using the device's default locale. If parsing fails, both parts
        // stay empty and the result is just " de ".
        SimpleDateFormat f=new SimpleDateFormat("dd/MM/yyyy");
        try {
            nueva = f.parse(fecha);
            SimpleDateFormat ndf= new SimpleDateFormat("EEE dd");
            fecha_str =ndf.format(nueva);
            SimpleDateFormat mdf= new SimpleDateFormat("MMMM yyyy");
            mCurrentDate=mdf.format(nueva);

        } catch (ParseException e) {
            Log.d("VerBoletos", "Error al parsear la fecha: "+e.toString());
            e.printStackTrace();
        }
        return fecha_str+" de "+mCurrentDate;
    }

    String getTipoPasajero(String tipoPasa){
        // "A" maps to Adulto and "S" to INAPAM; every other code, including an empty one, is shown
        // as Menor.
        if (tipoPasa.equals("A")){
            return "Adulto";
        } else if (tipoPasa.equals("S")){
            return "INAPAM";
        } else {
            return "Menor";
        }

    }

    //*--------------------Code Promo ----------------------
    void AgregarPromo(){
        // Hides the add button and reveals the inline code-entry layout.
        bt_agregar_promo.setVisibility(View.GONE);
        layout_agregar_codigo.setVisibility(View.VISIBLE);
    }

    void ComprobarPromo(String codigo){

        // The argument decides only the empty check. EnviaCodigo sends the field code, which
        // capturar_codigo_promo assigns just before calling here.
        if (codigo.isEmpty()){
            MostrarAlerta("¡Aviso!", "Agrega un código", "CP", "CONTINUAR");
        } else {
            tx_enviar_promo.setText("Comprobando...");
            EnviaCodigo();
        }

    }

    void EnviaCodigo(){

        // Builds a quote request from the selected seats: one Asiento per seat, priced by its
        // type, and one payment entry holding the combined total. The service then returns the
        // discounted price of each seat.
        Long tiempoActual = System.currentTimeMillis();

        List<Asiento> listaAsientos = new ArrayList<>();


        // Starts with the outbound precioFinal and adds the return precioFinal on round trips.
        // This sum becomes the payment amount, not the sum of the per-seat prices.
        float cantidad = compra.corridaIda.precioFinal;
        String tipoViaje = "S";
        for (int i = 0; i < compra.corridaIda.asientosSeleccionados.size(); i++) {
            // Tomamos el tipo del asiento
            String tipo = compra.corridaIda.asientosSeleccionadosTipo.get(i);
            float precioNuevo;
            switch (tipo) {
                case "A":
                    precioNuevo = compra.corridaIda.precioAdulto;
                    break;
                case "M":
                    precioNuevo = compra.corridaIda.precioNino;
                    break;
                case "S":
                    precioNuevo = compra.corridaIda.precioINAPAM;
                    break;
                default:
                    precioNuevo = 0;
                    break;
            }
            if (compra.viajeRedondo){
                tipoViaje = "R";
            }
            // The quote uses a fixed age of 30 and a fixed passenger name. The outbound direction
            // is "I", and the trip type is "R" on round trips and "S" otherwise.
            Asiento asiento = CreadorDeAsientos(compra.corridaIda.claveCorrida, compra.corridaIda.origenSolicitado, compra.corridaIda.destino, 30, tiempoActual, precioNuevo, compra.corridaIda.asientosSeleccionados.get(i), "Un nombre de prueba", compra.corridaIda.origenCorrida, "I", tipoViaje, tipo);
            listaAsientos.add(asiento);
        }


        // Asiento de regreso
        if (compra.viajeRedondo) {

            cantidad += compra.corridaRegreso.precioFinal;

            for (int i = 0; i < compra.corridaRegreso.asientosSeleccionados.size(); i++) {
                // Tomamos el tipo del asiento
                String tipo = compra.corridaRegreso.asientosSeleccionadosTipo.get(i);
                float precioNuevo;
                switch (tipo) {
                    case "A":
                        precioNuevo = compra.corridaRegreso.precioAdulto;
                        break;
                    case "M":
                        precioNuevo = compra.corridaRegreso.precioNino;
                        break;
                    case "S":
                        precioNuevo = compra.corridaRegreso.precioINAPAM;
                        break;
                    default:
                        precioNuevo = 0;
                        break;
                }
                // Return seats carry direction "V" and reuse the trip type set in the outbound
                // loop.
                Asiento asiento = CreadorDeAsientos(compra.corridaRegreso.claveCorrida, compra.corridaRegreso.origenSolicitado, compra.corridaRegreso.destino, 30, tiempoActual, precioNuevo, compra.corridaRegreso.asientosSeleccionados.get(i), "Un nombre de prueba", compra.corridaRegreso.origenCorrida, "V", tipoViaje, tipo);
                listaAsientos.add(asiento);
            }
        }

        // Request


        List<Pagos> pagos = Arrays.asList(new PagosBuilder()
                .setImportePago(cantidad)
                .setNombreBanco("PayU")
                .setNumAutorizacion("100001")
                .setNumOperacion("10001")
                .setNumReferencia("ABCDE001")
                .setNumTarjeta("************1234")
                .setTipoPago("BBV")
                .createPagos());

        // Client, session and card-brand ids are zero, the transaction number is null, and the
        // travel date is taken from the outbound run.
        VentaRequest request = new VentaRequestBuilder()
                .setClienteId(0)
                .setSesionId(0)
                .setAmexCode(0)
                .setTransaccion(new TransaccionBuilder()
                        .setNumeroTransaccion(null)
                        .setFechaViaje(compra.corridaIda.fecha)
                        .setPagos(pagos)
                        .setAsientos(listaAsientos)
                        .createTransaccion())
                .createVentaRequest();

        // Shown before the request is queued; every callback path closes it.
        MostrarLoading("");

        PromocionesService servicio = new PromocionesService();
        servicio.cotizarBoleto(code, request).enqueue(new Callback<RespuestaGenerica<ArrayList<BoletoCotizacion>>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<ArrayList<BoletoCotizacion>>> call, Response<RespuestaGenerica<ArrayList<BoletoCotizacion>>> response) {

                DismissLoading();

                try {
                    // Splits the quoted seats by leg. Entries whose destino matches the outbound
                    // destination go to the outbound map, keyed by seat number, and the rest to
                    // the return map. Example: outbound seats 5 and 6 at 250.00 and return seat 7
                    // at 240.00 give {5=250.0, 6=250.0}, {7=240.0} and a total of 740.00. A
                    // repeated seat number in one leg replaces the earlier price in that map, but
                    // both prices still count toward the total.
                    if (response.body().exito){

                        float total = 0;
                        // Tenemos las promociones.
                        ArrayList<BoletoCotizacion> promocionesDisponibles = response.body().valor;

                        HashMap<Integer, Float> promosIda = new HashMap<>();
                        HashMap<Integer, Float> promosRegreso = new HashMap<>();

                        // Sumamos los totales
                        for (int i = 0; i < promocionesDisponibles.size(); i++) {
                            if (compra.corridaIda.destino.equals(promocionesDisponibles.get(i).destino)){
                                promosIda.put(promocionesDisponibles.get(i).noAsiento, promocionesDisponibles.get(i).total);
                            } else {
                                promosRegreso.put(promocionesDisponibles.get(i).noAsiento, promocionesDisponibles.get(i).total);
                            }
                            total += promocionesDisponibles.get(i).total;
                        }

                        compra.codigoIngresado = code;
                        // The token and description are taken from the first entry. An empty list
                        // throws here, and the catch below shows the invalid-code state.
                        compra.tokenCodigoPromocional = promocionesDisponibles.get(0).tokenCodigoPromocional;
                        compra.totalConCodigoPromocional = total;
                        compra.descripcionCodigoPromocional = promocionesDisponibles.get(0).codigoDescripcion;
                        compra.corridaIda.preciosPromocional = promosIda;
                        if (compra.viajeRedondo){
                            compra.corridaRegreso.preciosPromocional = promosRegreso;
                        }


                        MostrarAlerta("¡FELICIDADES!", "Tu código promocional ha sido aplicado con éxito. Ahora podrás ver tu nueva tarifa. \n *Recuerda que los boletos comprados con códigos promocionales no son sujetos a cambios ni devoluciones.");
                        // Switches the promo area to its success state and hides every way to add
                        // another code.
                        im_confirmacion.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.exito));
                        tx_mensaje_error_envio.setVisibility(View.GONE);
                        layout_boton_accion_promo.setVisibility(View.GONE);
                        btn_agregar_promo.setVisibility(View.GONE);
                        txt_total_promo.setVisibility(View.VISIBLE);
                        preciotachado.setVisibility(View.VISIBLE);
                        layout_promo.setVisibility(View.VISIBLE);
                        tx_status_envio.setText("¡Tu código se agregó con éxito!");
                        tx_descuento.setText("Descuento: ");

                        ((MainActivity)getActivity()).compra.promo = true;

                        // Waits 1800 ms before drawing the discount so the success alert appears
                        // first. If the view is gone by then, ColocarDatosPromoción catches the
                        // failure.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                ColocarDatosPromoción();
                            }
                        }, 1800L);

                    }else{
                        // exito false: shows the error icon and "Código no válido". The server
                        // message is added only when it is not empty.
                        DismissLoading();
                        Log.d("SAMIR", "No hay promociones para estos boletos");
                        MostrarAlerta("¡Oops!", "No hay promociones para estos boletos", "CP", "CONTINUAR");
                        layout_boton_accion_promo.setVisibility(View.GONE);
                        layout_confirmacion.setVisibility(View.VISIBLE);
                        im_confirmacion.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.error));
                        tx_status_envio.setText("Código no válido");
                        if (!response.body().mensaje.isEmpty()){
                            tx_mensaje_error_envio.setText(response.body().mensaje);
                            tx_mensaje_error_envio.setVisibility(View.VISIBLE);
                        } else {
                            tx_mensaje_error_envio.setText("");
                            tx_mensaje_error_envio.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e){
                    // Any exception while reading the response, such as a null body or an empty
                    // list, ends here. The message fields are null-checked because the body itself
                    // may be the cause.
                    DismissLoading();
                    Log.d("SAMIR", "Encontramos error  al validar código");
                    layout_boton_accion_promo.setVisibility(View.GONE);
                    im_confirmacion.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.error));
                    tx_status_envio.setText("Código no válido");
                    if (response.body() != null && response.body().mensaje != null && !response.body().mensaje.isEmpty()){
                        tx_mensaje_error_envio.setText(response.body().mensaje);
                        tx_mensaje_error_envio.setVisibility(View.VISIBLE);
                    } else {
                        tx_mensaje_error_envio.setText("");
                        tx_mensaje_error_envio.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<ArrayList<BoletoCotizacion>>> call, Throwable t) {
                // Network failure: the promo area is left as it was, and only an alert is shown.
                Log.d("Promos", "Ocurrió un error: "+t.getLocalizedMessage());
                DismissLoading();
                MostrarAlerta("¡Oops!", "Ocurrió un error al procesar tu código. Intenta nuevamente más tarde.");
            }
        });


    }

    void ResetCodigo(){
        // Tapping the promo field again restores the "Aplicar" action and hides the previous
        // result, so a new code can be checked.
        tx_enviar_promo.setText("Aplicar");
        layout_boton_accion_promo.setVisibility(View.VISIBLE);
        layout_confirmacion.setVisibility(View.GONE);
    }

    void ColocarDatosPromoción() {

        try {
            Log.d("Abner","Aqui ando");
        TextView totalLabel = (TextView)getView().findViewById(R.id.totalLabel);

        layout_btn_agregar_promo.setVisibility(View.GONE);
        layout_promo.setVisibility(View.VISIBLE);
        Log.d("SAMIR", "Antes de poner el texto en el boelto vemos que dice: " + dineroTotal);

        // Example: dineroTotal 580.00 and a promo total of 500.00 show a struck-through "580.00",
        // a discount of "-$80.00" and a new total of "$500.00".
        String importeOriginal = "" + String.format(Locale.US, "%.2f", dineroTotal);
        preciotachado.setText(importeOriginal);
        // OR-ing the flag adds the strike-through while keeping the paint flags the view already
        // had.
        preciotachado.setPaintFlags(preciotachado.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        descuento.setText("-$" + String.format(Locale.US, "%.2f", (dineroTotal - compra.totalConCodigoPromocional)));
        tx_total_sin_promo.setText("$" + String.format(Locale.US, "%.2f", compra.totalConCodigoPromocional));
        }catch (Exception e){
            Log.d("SAMIR", "El usuario tenía prisa y no se quedo a ver el mensaje de cuánto fue su promoción");
        }
    }



    @Override
    public void capturar_codigo_promo() {
        Log.d("Abner","capturar_funcionando");
        // An empty stored code reaches ComprobarPromo, which then only shows the "Agrega un
        // código" notice.
        code = sharedCodigos.getString("code_promo","");
        ComprobarPromo(code);
    }

    //*--------------------------Filtro Promociones-------------------------*
    private String blockCharacterSet = "\n";

    /**
     * Returning "" drops the inserted text, and returning null accepts it unchanged. The check
     * asks whether blockCharacterSet contains the whole inserted text, so a single typed "\n" is
     * dropped, while pasted text such as "AB\n" does not match and is kept.
     */
    private InputFilter filtroPromociones = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };


}
