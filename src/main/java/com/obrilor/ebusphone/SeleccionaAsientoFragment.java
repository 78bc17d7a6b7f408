/*
 * Shows a 32-seat bus map for the current leg of a purchase, lets the user pick exactly as many
 * seats as there are tickets, and asks the server to block them. onStart reads the fragment
 * arguments and this search's shared preferences file, restores and starts the countdown, then
 * fetches the leg's availability; the reply is checked against the ticket counts, stored on the
 * leg and drawn by ConfiguracionAsientos and ColocaAsientosViews. Seat taps update bloqueados and
 * asientosSeleccionados, and Continuar hands the selection to BloqueAsientos, which on success
 * opens the return-leg ticket screen or the confirmation screen and passes along the remaining
 * seconds and ticket-change data. MainActivity's compra is shared state, and its currentCorrida
 * ("I" or "V") picks the leg. The error and tiempo flags decide whether accepting an alert sends
 * the user back to TipoCompraFragment.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.obrilor.ebusphone.model.AsientosDisponibles;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.RespuestaAsientos;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.CustomFontTextView;
import com.obrilor.ebusphone.utils.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles its own clicks for continuar and the free seats, and receives alert acceptance through
 * AlertaDialog.AlertaListener, because every alert sets this fragment as its target.
 */
public class SeleccionaAsientoFragment extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener {

    ImageView back, continuar;
    CustomProgressDialog loadingFragment;
    int numAsientos, pasajerosShared;
    String origenShared, destinoShared, fechaShow, precioBoleto = "";
    /**
     * Cap on how many seats may be selected, and the exact count Continuar requires. It starts at
     * 1, but ConfiguracionAsientos overwrites it with the total tickets bought.
     */
    int asientosDisponibles = 1;
    TextView numero_asientos, asientos_seleccionados;
    /**
     * Set when loading or blocking seats fails, so that accepting the resulting alert leaves for
     * TipoCompraFragment instead of staying on the map.
     */
    boolean error = false;
    /**
     * Remaining seconds of the purchase countdown. setupTimer replaces it with the value saved in
     * preferences, every tick updates it, and BloqueAsientos forwards it so the next screen
     * continues the same countdown.
     */
    public int count = 600;
    SharedPreferences sharedPref;
    /**
     * Guards against onStart running again on the same instance and starting a second
     * CountDownTimer over the first.
     */
    private boolean timerStarted = false;
    /**
     * Ticket-change data read from the arguments. This fragment never uses it and copies it
     * unchanged into the arguments of whichever fragment comes next.
     */
    boolean realizandoCambio = false;
    String tipoPersonaCambio = "", folioCambio = "", nombreCambio = "", edadCambio = "";

    ProgressBar barTimer;
    CustomFontTextView textTimer;
    CountDownTimer countDownTimer;
    /**
     * Reference to this fragment, used from inside the CountDownTimer's anonymous class to reach
     * count, sharedPref, compra and visibility.
     */
    SeleccionaAsientoFragment myself;

    Compra compra;
    /**
     * Indexed directly by seat number: onStart fills 33 entries so seats 1 to 32 map to indexes 1
     * to 32, and index 0 is never touched. True means the user has the seat selected.
     */
    List<Boolean> bloqueados;
    /**
     * Seat numbers in the order they were tapped. Its text form fills asientos_seleccionados, and
     * BloqueAsientos stores it on the current leg.
     */
    List<Integer> asientosSeleccionados;
    List<String> seleccionadosText;

    private int maxAsientos;
    private int currentAsientos;
    /**
     * Becomes true when the countdown is found at 00:00, and makes onAceptarClick return to
     * TipoCompraFragment.
     */
    private boolean tiempo;

    /**
     * Origin and key of the leg, read from the arguments and sent as-is to the availability
     * request.
     */
    String origenCorrida = "";
    String claveCorrida = "";
    CustomFontTextView texto1, texto2, texto3, texto4, texto5, texto6, texto7, texto8, texto9, texto10;
    CustomFontTextView texto11, texto12, texto13, texto14, texto15, texto16, texto17, texto18, texto19, texto20;
    CustomFontTextView texto21, texto22, texto23, texto24, texto25, texto26, texto27, texto28, texto29, texto30;
    CustomFontTextView texto31, texto32;
    CustomFontTextView etiquetaAsientos;

    ImageView asiento1, asiento2, asiento3, asiento4, asiento5, asiento6, asiento7, asiento8, asiento9, asiento10;
    ImageView asiento11, asiento12, asiento13, asiento14, asiento15, asiento16, asiento17, asiento18, asiento19, asiento20;
    ImageView asiento21, asiento22, asiento23, asiento24, asiento25, asiento26, asiento27, asiento28, asiento29, asiento30;
    ImageView asiento31, asiento32;

    /**
     * Leg chosen by ConfiguracionAsientos from compra.currentCorrida. The availability callback
     * uses its own local variable with the same name.
     */
    public CorridaInterna corrida;

    /**
     * Picks which ticket-selection fragment opens for the return leg. It is also forwarded to
     * ConfirmacionFragment.
     */
    boolean desdeBoletosHorario = false;


    @Override
    public void onDestroy() {
        // If onStart never reached setupTimer, countDownTimer is still null and the catch absorbs
        // the NullPointerException. Otherwise the countdown is stopped so onTick and onFinish no
        // longer touch this fragment's views.
        try {
            countDownTimer.cancel();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.fragment_selecciona_asiento, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Preferences file for this search session, named with MainActivity's randomNumber. It
        // must be set before setupTimer and AsientosDisponibles, which both read from it.
        sharedPref = getActivity().getSharedPreferences(
                "corridaBusqueda" + ((MainActivity) getActivity()).randomNumber, Context.MODE_PRIVATE);

        numero_asientos = (TextView) getView().findViewById(R.id.numero_asientos);
        asientos_seleccionados = (TextView) getView().findViewById(R.id.asientos_seleccionados);
        back = (ImageView) getView().findViewById(R.id.btn_back);
        continuar = (ImageView) getView().findViewById(R.id.continuar);
        etiquetaAsientos = (CustomFontTextView) getView().findViewById(R.id.lol);

        continuar.setOnClickListener(this);

        // Reset on every start. The real value arrives with the availability reply through
        // ConfiguracionAsientos.
        asientosDisponibles = 1;
        numero_asientos.setText("" + asientosDisponibles);

        bloqueados = new ArrayList<>();
        seleccionadosText = new ArrayList<>();

        // Builds 33 false entries (indexes 0 to 32) so SeleccionDeAsientos can index by seat
        // number without subtracting one. The list is rebuilt from scratch on each onStart.
        for(int i = 0; i < 33; i ++){
            bloqueados.add(i, false);
            Log.d("Asientos", "Bloqueados: "+i+" "+bloqueados.get(i).toString()) ;
        }

        Bundle extras = getArguments();

        // Without arguments, every change field stays at its empty default, origenCorrida and
        // claveCorrida stay empty, and desdeBoletosHorario and realizandoCambio stay false.
        if (extras != null) {
            desdeBoletosHorario = extras.getBoolean("DesdeBoletoHorario", false);
            realizandoCambio = extras.getBoolean("cambio",false);
            tipoPersonaCambio = extras.getString("tipoBoleto","");
            folioCambio = extras.getString("folioPreimpreso","");
            precioBoleto = extras.getString("precioBoleto","");
            edadCambio = extras.getString("edad","");
            nombreCambio = extras.getString("nombre","");
            origenCorrida = extras.getString("origenCorrida","");
            claveCorrida = extras.getString("claveCorrida","");
            Log.d("Lalo","El cambio es: "+String.valueOf(realizandoCambio));
            Log.d("ER","Tipo boleto es: "+tipoPersonaCambio);
        }

        // The purchase object lives in MainActivity, so legs, ticket counts and currentCorrida set
        // here are visible to the other purchase fragments.
        compra = ((MainActivity) getActivity()).compra;

        // Runs before the network request, so the countdown is visible and running while the seat
        // map loads.
        setupTimer();

        AsientosDisponibles();
        // Asynchronous. The seat map is drawn only when the reply arrives, and until then no seat
        // has a click listener.
        RecuperarAsientosActuales();

        // Pops one back-stack entry. The hardware back key does the same through the key listener
        // set in onResume.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

    }

    /**
     * Loads passenger count, origin, destination and display date from the search preferences.
     * Missing keys give 1 passenger and empty strings.
     */
    void AsientosDisponibles(){
        pasajerosShared = sharedPref.getInt("pasajero", 1);
        origenShared = sharedPref.getString("origen", "");
        destinoShared = sharedPref.getString("destino", "");
        fechaShow = sharedPref.getString("fechaShow", "");
    }

    /**
     * Fetches the leg's seat map and makes sure it still has room for every ticket. Each path of
     * the callback first dismisses the loading dialog opened here.
     */
    void RecuperarAsientosActuales(){

        MostrarLoading("PREPARANDO TU ASIENTO");
        // Retrofit on Android runs these callbacks on the main thread, so they can update views
        // and show dialogs directly.
        new BoletosService().asientosDisponibles(origenCorrida, claveCorrida).enqueue(new Callback<RespuestaGenerica<RespuestaAsientos>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<RespuestaAsientos>> call, Response<RespuestaGenerica<RespuestaAsientos>> response) {

                // Dismissed before any alert, so the loading dialog never stays over the error
                // message.
                DismissLoading();

                try {

                    // A null body, or a null valor on success, throws NullPointerException, which
                    // the catch below turns into a connection alert.
                    if(response.body().exito){

                        Log.d("BRUNO", "Los asientos libres son: "+response.body().valor.asientosDisponibles);

                        // Each comma-separated entry is split at the dash. For a reply of
                        // "1-A,0-S" the loop below gives asientos [1, 0] and tipo ["A", "S"]. An
                        // entry without a dash, or with a non-numeric first part, throws an
                        // exception that this try does not catch.
                        String[] data = response.body().valor.asientosDisponibles.split(",");

                        List<Integer> asientos = new ArrayList<>();
                        List<String> tipo = new ArrayList<>();

                        for(int a = 0; a < data.length; a ++){
                            String[] value = data[a].split("-");
                            int numero = Integer.valueOf(value[0]);
                            asientos.add(a, numero);
                            tipo.add(a, value[1]);
                        }

                        long asientosSenectud = response.body().valor.asientosSenectud;

                        // Counts entries whose part before the dash parses to 1. For the "1-A,0-S"
                        // example, libres is 1.
                        int libres = 0;
                        for(int i : asientos){
                            if(i == 1){
                                libres ++;
                            }
                        }

                        // Local variable that shadows the corrida field. The field is set later by
                        // ConfiguracionAsientos.
                        CorridaInterna corrida;
                        if(compra.currentCorrida.equals("I")){
                            corrida = compra.corridaIda;
                        }
                        else{
                            corrida = compra.corridaRegreso;
                        }

                        // Tickets of every kind on this leg, compared with libres below. It uses
                        // the leg's counters, while ConfiguracionAsientos sizes the selection from
                        // compra's original counters.
                        int required = corrida.boletosAdulto + corrida.boletosINAPAM + corrida.boletosNino;

                        // Both conditions must hold: there must be enough senectud seats for every
                        // INAPAM ticket, and enough free seats for all tickets. With 2 adults, 1
                        // INAPAM and 0 children, required is 3, so this needs libres >= 3 and
                        // asientosSenectud >= 1. Only then is the corrida's seat data replaced.
                        if(asientosSenectud >= corrida.boletosINAPAM && libres >= required) {

                            // Only a reply that passes the check replaces the leg's parsed list
                            // and raw string. Otherwise the leg keeps whatever it held before.
                            AsientosDisponibles disponibles = new AsientosDisponibles();
                            disponibles.asientosSenectud = asientosSenectud;
                            disponibles.asientos = asientos;
                            corrida.asientosDisponibles = disponibles;

                            corrida.stringAsientosDisponibles = response.body().valor.asientosDisponibles;
                        }
                        else{
                            // Shown without setting error, so accepting this alert leaves the user
                            // on the seat map.
                            MostrarAlerta(getString(R.string.oops),"Esta corrida ya no cuenta con boletos suficientes.");
                        }

                        // Runs whether or not the check passed, and draws from the leg's stored
                        // raw string.
                        ConfiguracionAsientos();
                    }

                    else{

                        Log.d("SeleccionAsientos", "Error de conexion a la hora de recuperar los asientos bloqueados");
                        // error is set so that accepting the alert returns to TipoCompraFragment,
                        // because there is no seat map to work with.
                        MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
                        error = true;

                    }
                } catch (NullPointerException e) {
                    // Nested try: showing the alert can itself fail, for example when the fragment
                    // is no longer attached and getString throws. That failure is only logged.
                    try {

                        Log.d("SeleccionAsientos", "Error de conexion a la hora de recuperar los asientos bloqueados Nullpoint: " + e.toString());
                        MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
                        error = true;


                    } catch (Exception e1) {
                        Log.d("BRUNO", "En SeleccionaBoletoFragment hay un problema en  la acción de continuar y dice: " + e1.toString());
                    }
                }
            }

            // Network failure or unreadable reply. It is handled like an unsuccessful reply:
            // dismiss, alert, and return to TipoCompraFragment once the alert is accepted.
            @Override
            public void onFailure(Call<RespuestaGenerica<RespuestaAsientos>> call, Throwable t) {
                DismissLoading();
                Log.d("SeleccionAsientos", "Error de conexion a la hora de recuperar los asientos bloqueados onFailure: " + t.toString());
                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
                error = true;
            }
        });

    }

    /**
     * Sets the selection limit from the purchase and draws the map of the current leg. The list of
     * selected seats is recreated empty, so each call drops any earlier selection from the list.
     */
    void ConfiguracionAsientos(){

        maxAsientos = 2;
        currentAsientos = 0;
        asientosSeleccionados = new ArrayList<>();

        // Example: 2 adults, 1 INAPAM and 0 children give 3, so exactly three seats must be picked
        // before Continuar proceeds.
        int numero = compra.originalAdulto + compra.originalINAPAM + compra.originalNino;
        maxAsientos = numero;
        asientosDisponibles = numero;
        numero_asientos.setText(String.valueOf(numero));

        // The label is singular only when a single seat is to be picked.
        if (maxAsientos == 1) {
            etiquetaAsientos.setText("Asiento seleccionado:");
        } else {
            etiquetaAsientos.setText("Asientos seleccionados:");
        }

        // "I" selects the outbound leg. Any other value, such as the "V" set after the outbound
        // seats are blocked, selects the return leg.
        if (compra.currentCorrida.equals("I")) {
            corrida = compra.corridaIda;
        } else {
            corrida = compra.corridaRegreso;
        }

        // Draws from the raw availability string stored on the leg by RecuperarAsientosActuales.
        ColocaAsientos(corrida.stringAsientosDisponibles);

    }

    /**
     * Seat views get this listener only when ColocaAsientosViews finds them free, so an occupied
     * seat never reaches SeleccionDeAsientos.
     */
    @Override
    public void onClick(View v) {
        // Checamos la accion para cada elemento
        switch (v.getId()) {
            case R.id.continuar:
                Continuar();
                break;
            // Each layout id maps to the seat number printed on the map, which is also the index
            // into bloqueados.
            case R.id.asiento_1:
                SeleccionDeAsientos(1);
                break;
            case R.id.asiento_2:
                SeleccionDeAsientos(2);
                break;
            case R.id.asiento_3:
                SeleccionDeAsientos(3);
                break;
            case R.id.asiento_4:
                SeleccionDeAsientos(4);
                break;
            case R.id.asiento_5:
                SeleccionDeAsientos(5);
                break;
            case R.id.asiento_6:
                SeleccionDeAsientos(6);
                break;
            case R.id.asiento_7:
                SeleccionDeAsientos(7);
                break;
            case R.id.asiento_8:
                SeleccionDeAsientos(8);
                break;
            case R.id.asiento_9:
                SeleccionDeAsientos(9);
                break;
            case R.id.asiento_10:
                SeleccionDeAsientos(10);
                break;
            case R.id.asiento_11:
                SeleccionDeAsientos(11);
                break;
            case R.id.asiento_12:
                SeleccionDeAsientos(12);
                break;
            case R.id.asiento_13:
                SeleccionDeAsientos(13);
                break;
            case R.id.asiento_14:
                SeleccionDeAsientos(14);
                break;
            case R.id.asiento_15:
                SeleccionDeAsientos(15);
                break;
            case R.id.asiento_16:
                SeleccionDeAsientos(16);
                break;
            case R.id.asiento_17:
                SeleccionDeAsientos(17);
                break;
            case R.id.asiento_18:
                SeleccionDeAsientos(18);
                break;
            case R.id.asiento_19:
                SeleccionDeAsientos(19);
                break;
            case R.id.asiento_20:
                SeleccionDeAsientos(20);
                break;
            case R.id.asiento_21:
                SeleccionDeAsientos(21);
                break;
            case R.id.asiento_22:
                SeleccionDeAsientos(22);
                break;
            case R.id.asiento_23:
                SeleccionDeAsientos(23);
                break;
            case R.id.asiento_24:
                SeleccionDeAsientos(24);
                break;
            case R.id.asiento_25:
                SeleccionDeAsientos(25);
                break;
            case R.id.asiento_26:
                SeleccionDeAsientos(26);
                break;
            case R.id.asiento_27:
                SeleccionDeAsientos(27);
                break;
            case R.id.asiento_28:
                SeleccionDeAsientos(28);
                break;
            case R.id.asiento_29:
                SeleccionDeAsientos(29);
                break;
            case R.id.asiento_30:
                SeleccionDeAsientos(30);
                break;
            case R.id.asiento_31:
                SeleccionDeAsientos(31);
                break;
            case R.id.asiento_32:
                SeleccionDeAsientos(32);
                break;
        }

    }


    /**
     * Resets the 32 seat views to free, then applies the availability entries in order: entry j
     * describes seat j + 1. Views are looked up again on every call, so the texto and asiento
     * fields are null until this runs.
     */
    void ColocaAsientosViews(List<String> datos) {

        // Each seat image is reset to the free drawable first, so a seat occupied on a previous
        // draw shows as free again if the new data says so.
        texto1 = (CustomFontTextView) getView().findViewById(R.id.texto_1);
        asiento1 = (ImageView) getView().findViewById(R.id.asiento_1);
        asiento1.setImageResource(R.drawable.asiento_libre);

        texto2 = (CustomFontTextView) getView().findViewById(R.id.texto_2);
        asiento2 = (ImageView) getView().findViewById(R.id.asiento_2);
        asiento2.setImageResource(R.drawable.asiento_libre);

        texto3 = (CustomFontTextView) getView().findViewById(R.id.texto_3);
        asiento3 = (ImageView) getView().findViewById(R.id.asiento_3);
        asiento3.setImageResource(R.drawable.asiento_libre);

        texto4 = (CustomFontTextView) getView().findViewById(R.id.texto_4);
        asiento4 = (ImageView) getView().findViewById(R.id.asiento_4);
        asiento4.setImageResource(R.drawable.asiento_libre);

        texto5 = (CustomFontTextView) getView().findViewById(R.id.texto_5);
        asiento5 = (ImageView) getView().findViewById(R.id.asiento_5);
        asiento5.setImageResource(R.drawable.asiento_libre);

        texto6 = (CustomFontTextView) getView().findViewById(R.id.texto_6);
        asiento6 = (ImageView) getView().findViewById(R.id.asiento_6);
        asiento6.setImageResource(R.drawable.asiento_libre);

        texto7 = (CustomFontTextView) getView().findViewById(R.id.texto_7);
        asiento7 = (ImageView) getView().findViewById(R.id.asiento_7);
        asiento7.setImageResource(R.drawable.asiento_libre);

        texto8 = (CustomFontTextView) getView().findViewById(R.id.texto_8);
        asiento8 = (ImageView) getView().findViewById(R.id.asiento_8);
        asiento8.setImageResource(R.drawable.asiento_libre);

        texto9 = (CustomFontTextView) getView().findViewById(R.id.texto_9);
        asiento9 = (ImageView) getView().findViewById(R.id.asiento_9);
        asiento9.setImageResource(R.drawable.asiento_libre);

        texto10 = (CustomFontTextView) getView().findViewById(R.id.texto_10);
        asiento10 = (ImageView) getView().findViewById(R.id.asiento_10);
        asiento10.setImageResource(R.drawable.asiento_libre);

        texto11 = (CustomFontTextView) getView().findViewById(R.id.texto_11);
        asiento11 = (ImageView) getView().findViewById(R.id.asiento_11);
        asiento11.setImageResource(R.drawable.asiento_libre);

        texto12 = (CustomFontTextView) getView().findViewById(R.id.texto_12);
        asiento12 = (ImageView) getView().findViewById(R.id.asiento_12);
        asiento12.setImageResource(R.drawable.asiento_libre);

        texto13 = (CustomFontTextView) getView().findViewById(R.id.texto_13);
        asiento13 = (ImageView) getView().findViewById(R.id.asiento_13);
        asiento13.setImageResource(R.drawable.asiento_libre);

        texto14 = (CustomFontTextView) getView().findViewById(R.id.texto_14);
        asiento14 = (ImageView) getView().findViewById(R.id.asiento_14);
        asiento14.setImageResource(R.drawable.asiento_libre);

        texto15 = (CustomFontTextView) getView().findViewById(R.id.texto_15);
        asiento15 = (ImageView) getView().findViewById(R.id.asiento_15);
        asiento15.setImageResource(R.drawable.asiento_libre);

        texto16 = (CustomFontTextView) getView().findViewById(R.id.texto_16);
        asiento16 = (ImageView) getView().findViewById(R.id.asiento_16);
        asiento16.setImageResource(R.drawable.asiento_libre);

        texto17 = (CustomFontTextView) getView().findViewById(R.id.texto_17);
        asiento17 = (ImageView) getView().findViewById(R.id.asiento_17);
        asiento17.setImageResource(R.drawable.asiento_libre);

        texto18 = (CustomFontTextView) getView().findViewById(R.id.texto_18);
        asiento18 = (ImageView) getView().findViewById(R.id.asiento_18);
        asiento18.setImageResource(R.drawable.asiento_libre);

        texto19 = (CustomFontTextView) getView().findViewById(R.id.texto_19);
        asiento19 = (ImageView) getView().findViewById(R.id.asiento_19);
        asiento19.setImageResource(R.drawable.asiento_libre);

        texto20 = (CustomFontTextView) getView().findViewById(R.id.texto_20);
        asiento20 = (ImageView) getView().findViewById(R.id.asiento_20);
        asiento20.setImageResource(R.drawable.asiento_libre);

        texto21 = (CustomFontTextView) getView().findViewById(R.id.texto_21);
        asiento21 = (ImageView) getView().findViewById(R.id.asiento_21);
        asiento21.setImageResource(R.drawable.asiento_libre);

        texto22 = (CustomFontTextView) getView().findViewById(R.id.texto_22);
        asiento22 = (ImageView) getView().findViewById(R.id.asiento_22);
        asiento22.setImageResource(R.drawable.asiento_libre);

        texto23 = (CustomFontTextView) getView().findViewById(R.id.texto_23);
        asiento23 = (ImageView) getView().findViewById(R.id.asiento_23);
        asiento23.setImageResource(R.drawable.asiento_libre);

        texto24 = (CustomFontTextView) getView().findViewById(R.id.texto_24);
        asiento24 = (ImageView) getView().findViewById(R.id.asiento_24);
        asiento24.setImageResource(R.drawable.asiento_libre);

        texto25 = (CustomFontTextView) getView().findViewById(R.id.texto_25);
        asiento25 = (ImageView) getView().findViewById(R.id.asiento_25);
        asiento25.setImageResource(R.drawable.asiento_libre);

        texto26 = (CustomFontTextView) getView().findViewById(R.id.texto_26);
        asiento26 = (ImageView) getView().findViewById(R.id.asiento_26);
        asiento26.setImageResource(R.drawable.asiento_libre);

        texto27 = (CustomFontTextView) getView().findViewById(R.id.texto_27);
        asiento27 = (ImageView) getView().findViewById(R.id.asiento_27);
        asiento27.setImageResource(R.drawable.asiento_libre);

        texto28 = (CustomFontTextView) getView().findViewById(R.id.texto_28);
        asiento28 = (ImageView) getView().findViewById(R.id.asiento_28);
        asiento28.setImageResource(R.drawable.asiento_libre);

        texto29 = (CustomFontTextView) getView().findViewById(R.id.texto_29);
        asiento29 = (ImageView) getView().findViewById(R.id.asiento_29);
        asiento29.setImageResource(R.drawable.asiento_libre);

        texto30 = (CustomFontTextView) getView().findViewById(R.id.texto_30);
        asiento30 = (ImageView) getView().findViewById(R.id.asiento_30);
        asiento30.setImageResource(R.drawable.asiento_libre);

        texto31 = (CustomFontTextView) getView().findViewById(R.id.texto_31);
        asiento31 = (ImageView) getView().findViewById(R.id.asiento_31);
        asiento31.setImageResource(R.drawable.asiento_libre);

        texto32 = (CustomFontTextView) getView().findViewById(R.id.texto_32);
        asiento32 = (ImageView) getView().findViewById(R.id.asiento_32);
        asiento32.setImageResource(R.drawable.asiento_libre);


        // Index 0 holds seat 1, so entry j of datos and index j of these lists describe the same
        // seat.
        List<TextView> textos = new ArrayList<>();
        textos.add(texto1);
        textos.add(texto2);
        textos.add(texto3);
        textos.add(texto4);
        textos.add(texto5);
        textos.add(texto6);
        textos.add(texto7);
        textos.add(texto8);
        textos.add(texto9);
        textos.add(texto10);
        textos.add(texto11);
        textos.add(texto12);
        textos.add(texto13);
        textos.add(texto14);
        textos.add(texto15);
        textos.add(texto16);
        textos.add(texto17);
        textos.add(texto18);
        textos.add(texto19);
        textos.add(texto20);
        textos.add(texto21);
        textos.add(texto22);
        textos.add(texto23);
        textos.add(texto24);
        textos.add(texto25);
        textos.add(texto26);
        textos.add(texto27);
        textos.add(texto28);
        textos.add(texto29);
        textos.add(texto30);
        textos.add(texto31);
        textos.add(texto32);

        List<ImageView> imagenes = new ArrayList<>();
        imagenes.add(asiento1);
        imagenes.add(asiento2);
        imagenes.add(asiento3);
        imagenes.add(asiento4);
        imagenes.add(asiento5);
        imagenes.add(asiento6);
        imagenes.add(asiento7);
        imagenes.add(asiento8);
        imagenes.add(asiento9);
        imagenes.add(asiento10);
        imagenes.add(asiento11);
        imagenes.add(asiento12);
        imagenes.add(asiento13);
        imagenes.add(asiento14);
        imagenes.add(asiento15);
        imagenes.add(asiento16);
        imagenes.add(asiento17);
        imagenes.add(asiento18);
        imagenes.add(asiento19);
        imagenes.add(asiento20);
        imagenes.add(asiento21);
        imagenes.add(asiento22);
        imagenes.add(asiento23);
        imagenes.add(asiento24);
        imagenes.add(asiento25);
        imagenes.add(asiento26);
        imagenes.add(asiento27);
        imagenes.add(asiento28);
        imagenes.add(asiento29);
        imagenes.add(asiento30);
        imagenes.add(asiento31);
        imagenes.add(asiento32);

        for (int j = 0; j < datos.size(); j++) {

            // Entries past the 32nd have no view and are skipped.
            if(j < 32){

                // Any entry containing the character 1 counts as free and becomes tappable. The
                // check looks at the whole entry, including the part after the dash.
                if (datos.get(j).contains("1")) {
                    imagenes.get(j).setOnClickListener(this);
                }
                else{
                    // The listener is cleared explicitly, because a listener set on an earlier
                    // draw would otherwise stay on a seat that is now occupied.
                    imagenes.get(j).setImageResource(R.drawable.asiento_ocupado);
                    textos.get(j).setTextColor(getResources().getColor(R.color.azulMarino));
                    imagenes.get(j).setOnClickListener(null);

                    // Among non-free entries, one containing S uses the bloqueado drawable with
                    // white text instead of the occupied look.
                    if(datos.get(j).contains("S")){
                        imagenes.get(j).setImageResource(R.drawable.asiento_bloqueado);
                        textos.get(j).setTextColor(getResources().getColor(R.color.colorBlanco));
                    }
                }
            }

        }


        // With fewer entries than 32, the extra seats are hidden and unlabeled. For example, 28
        // entries hide seats 29 to 32 (indexes 28 to 31). INVISIBLE keeps their space in the
        // layout.
        if(datos.size() < 32){

            int libre = datos.size();

            while (libre < 32){

                imagenes.get(libre).setVisibility(View.INVISIBLE);
                textos.get(libre).setText("");
                libre++;
            }

        }

    }

    /**
     * Toggles one seat. A selected seat is cleared. An unselected seat is added only while fewer
     * than asientosDisponibles are selected, otherwise it is just repainted as free and the list
     * is unchanged. With a limit of 2 and seats 4 and 9 picked, tapping 12 changes nothing.
     */
    void SeleccionDeAsientos(int asiento) {


        // bloqueados has 33 entries, so seat numbers 1 to 32 index it directly.
        if (bloqueados.get(asiento) || asientosDisponibles <= asientosSeleccionados.size()) {
            SetGraficoLibre(asiento);
            SetTextoLibre(asiento);
            bloqueados.set(asiento, false);
            RemoveAsiento(asiento);
            // The list's text form without brackets: [3, 7] becomes "3, 7", and an empty list
            // becomes an empty string.
            asientos_seleccionados.setText("" + asientosSeleccionados.toString().replace("[", "").replace("]", ""));
        }else{
            // Marks the seat in the image, the text color, bloqueados and the list together.
            // SeleccionDeAsientos relies on these four agreeing.
            SetGraficoSeleccionado(asiento);
            SetTextoSeleccionado(asiento);
            bloqueados.set(asiento,true);
            asientosSeleccionados.add(asiento);
            asientos_seleccionados.setText("" + asientosSeleccionados.toString().replace("[", "").replace("]", ""));
        }
    }

    /**
     * Selected seats get white text. SetTextoLibre restores the free color.
     */
    void SetTextoSeleccionado(int asiento) {
        TextView texto = getTextView(asiento);
        texto.setTextColor(getResources().getColor(R.color.colorBlanco));
    }

    void SetTextoLibre(int asiento) {
        TextView texto = getTextView(asiento);
        texto.setTextColor(getResources().getColor(R.color.verdoso));
    }

    void SetGraficoSeleccionado(int asiento) {
        ImageView imagen = getImageView(asiento);
        imagen.setImageResource(R.drawable.asiento_seleccionado);
    }

    void SetGraficoLibre(int asiento) {
        ImageView imagen = getImageView(asiento);
        imagen.setImageResource(R.drawable.asiento_libre);
    }

    /**
     * Maps a seat number to its label field. Any number outside 1 to 32 falls back to seat 1's
     * label.
     */
    TextView getTextView(int index) {

        TextView texto;

        switch (index) {
            case 1:
                texto = texto1;
                break;
            case 2:
                texto = texto2;
                break;
            case 3:
                texto = texto3;
                break;
            case 4:
                texto = texto4;
                break;
            case 5:
                texto = texto5;
                break;
            case 6:
                texto = texto6;
                break;
            case 7:
                texto = texto7;
                break;
            case 8:
                texto = texto8;
                break;
            case 9:
                texto = texto9;
                break;
            case 10:
                texto = texto10;
                break;
            case 11:
                texto = texto11;
                break;
            case 12:
                texto = texto12;
                break;
            case 13:
                texto = texto13;
                break;
            case 14:
                texto = texto14;
                break;
            case 15:
                texto = texto15;
                break;
            case 16:
                texto = texto16;
                break;
            case 17:
                texto = texto17;
                break;
            case 18:
                texto = texto18;
                break;
            case 19:
                texto = texto19;
                break;
            case 20:
                texto = texto20;
                break;
            case 21:
                texto = texto21;
                break;
            case 22:
                texto = texto22;
                break;
            case 23:
                texto = texto23;
                break;
            case 24:
                texto = texto24;
                break;
            case 25:
                texto = texto25;
                break;
            case 26:
                texto = texto26;
                break;
            case 27:
                texto = texto27;
                break;
            case 28:
                texto = texto28;
                break;
            case 29:
                texto = texto29;
                break;
            case 30:
                texto = texto30;
                break;
            case 31:
                texto = texto31;
                break;
            case 32:
                texto = texto32;
                break;
            // Seat 1 is the fallback. onClick only passes numbers 1 to 32, so this case is not
            // reached from taps.
            default:
                texto = texto1;
        }

        return texto;

    }

    /**
     * Same mapping as getTextView, for the seat images, with seat 1 again as the fallback.
     */
    ImageView getImageView(int index) {

        ImageView imagen;

        switch (index) {
            case 1:
                imagen = asiento1;
                break;
            case 2:
                imagen = asiento2;
                break;
            case 3:
                imagen = asiento3;
                break;
            case 4:
                imagen = asiento4;
                break;
            case 5:
                imagen = asiento5;
                break;
            case 6:
                imagen = asiento6;
                break;
            case 7:
                imagen = asiento7;
                break;
            case 8:
                imagen = asiento8;
                break;
            case 9:
                imagen = asiento9;
                break;
            case 10:
                imagen = asiento10;
                break;
            case 11:
                imagen = asiento11;
                break;
            case 12:
                imagen = asiento12;
                break;
            case 13:
                imagen = asiento13;
                break;
            case 14:
                imagen = asiento14;
                break;
            case 15:
                imagen = asiento15;
                break;
            case 16:
                imagen = asiento16;
                break;
            case 17:
                imagen = asiento17;
                break;
            case 18:
                imagen = asiento18;
                break;
            case 19:
                imagen = asiento19;
                break;
            case 20:
                imagen = asiento20;
                break;
            case 21:
                imagen = asiento21;
                break;
            case 22:
                imagen = asiento22;
                break;
            case 23:
                imagen = asiento23;
                break;
            case 24:
                imagen = asiento24;
                break;
            case 25:
                imagen = asiento25;
                break;
            case 26:
                imagen = asiento26;
                break;
            case 27:
                imagen = asiento27;
                break;
            case 28:
                imagen = asiento28;
                break;
            case 29:
                imagen = asiento29;
                break;
            case 30:
                imagen = asiento30;
                break;
            case 31:
                imagen = asiento31;
                break;
            case 32:
                imagen = asiento32;
                break;
            default:
                imagen = asiento1;
        }

        return imagen;

    }

    /**
     * Removes the first occurrence of the seat number. Nothing happens if it is not in the list,
     * which is the case when SeleccionDeAsientos repaints a seat it never added.
     */
    void RemoveAsiento(int asiento) {

        for (int i = 0; i < asientosSeleccionados.size(); i++) {
            if (asientosSeleccionados.get(i).equals(asiento)) {
                // Called with the int index i, so List.remove(int) runs. Passing the seat number
                // itself would also pick remove(int) and remove by position instead of by value.
                asientosSeleccionados.remove(i);
                break;
            }
        }

    }

    /**
     * Splits the raw string on commas, trimming surrounding whitespace. For example, "1-A , 0-S"
     * gives ["1-A", "0-S"]. The list is a fresh ArrayList rather than the fixed-size view from
     * Arrays.asList.
     */
    void ColocaAsientos(String asientos) {

        List<String> datos = new ArrayList<>(Arrays.asList(asientos.split("\\s*,\\s*")));
        Log.d("Asientos", "Lista con los asientos: " + datos.size());
        ColocaAsientosViews(datos);

    }






    /**
     * Saves the selection on the current leg, builds the block request from MainActivity helpers,
     * and sends it. On success it records the block and moves the purchase forward. On failure it
     * shows the server's reason.
     */
    void BloqueAsientos() {

        Log.d("BRUNO", "Los asientos seleccionados dicen: " + asientosSeleccionados);
        String asientos, origen, clave, tipo;
        if (compra.currentCorrida.equals("I")) {
            Log.d("BRUNO", "Checando boletos de IDA");
            // The leg keeps the same list object, so later edits to asientosSeleccionados would
            // show on the leg too.
            compra.corridaIda.asientosSeleccionados = asientosSeleccionados;
            asientos = ((MainActivity) getActivity()).arregloAsientosDesbloquear(compra.corridaIda);
            origen = compra.corridaIda.origenCorrida;
            clave = compra.corridaIda.claveCorrida;
            ((MainActivity) getActivity()).llenarArregloTipo(compra.corridaIda);
            // Runs right after llenarArregloTipo has processed the same leg.
            tipo = ((MainActivity) getActivity()).tipoAsientosDesbloquear(compra.corridaIda);
        } else {
            Log.d("BRUNO", "Checando boletos de regreso");
            compra.corridaRegreso.asientosSeleccionados = asientosSeleccionados;
            asientos = ((MainActivity) getActivity()).arregloAsientosDesbloquear(compra.corridaRegreso);

            // Both branches send the return leg's own origin and key, so desdeBoletosHorario does
            // not change this request.
            if (desdeBoletosHorario) {
                origen = compra.corridaRegreso.origenCorrida;
                clave = compra.corridaRegreso.claveCorrida;
            } else {
                origen = compra.corridaRegreso.origenCorrida;
                clave = compra.corridaRegreso.claveCorrida;
            }

            ((MainActivity) getActivity()).llenarArregloTipo(compra.corridaRegreso);
            tipo = ((MainActivity) getActivity()).tipoAsientosDesbloquear(compra.corridaRegreso);
        }

        ((MainActivity)getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Compra")
                .setAction("El usuario selecciona sus asientos y solicita el bloqueo de los mismos.")
                .setLabel("El usuario selecciona sus asientos y solicita el bloqueo de los mismos.")
                .build());

        // An empty id passes no text to the loading dialog. The callbacks below dismiss it before
        // anything else.
        MostrarLoading("");
        // asientos and tipo are the strings built by MainActivity for the current leg. origen and
        // clave come from the leg itself, not from the arguments.
        new BoletosService().bloquearAsientos(origen, clave, asientos, tipo).enqueue(new Callback<RespuestaGenerica<RespuestaAsientos>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<RespuestaAsientos>> call, Response<RespuestaGenerica<RespuestaAsientos>> response) {

                DismissLoading();

                try {

                    Bundle argumentos;

                    // A null body throws NullPointerException, which the catch turns into the
                    // connection alert with error set.
                    if (response.body().exito) {

                        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Compra")
                                .setAction("Los asientos del usuario se bloquean exitosamente.")
                                .setLabel("Los asientos del usuario se bloquean exitosamente.")
                                .build());

                        argumentos = new Bundle();

                        // Saves the displayed seat list and sets canLiberar in the search
                        // preferences, where other code can read them.
                        sharedPref.edit().putString("asientoSeleccionado", asientos_seleccionados.getText().toString()).apply();
                        sharedPref.edit().putBoolean("canLiberar", true).apply();

                        // Round trip with the outbound leg just blocked: go and choose the return
                        // leg. Return leg just blocked: confirm. One-way: confirm.
                        if (compra.viajeRedondo) {

                            Log.d("BRUNO", "Estamos buscando un viaje redondo");

                            if (compra.currentCorrida.equals("I")) {

                                ((MainActivity) getActivity()).asientosBloqueadosIda = true;
                                // Switches the shared purchase to the return leg, so the next
                                // ConfiguracionAsientos and BloqueAsientos work on corridaRegreso.
                                // The timer code also uses "V" to know the outbound seats are
                                // already held.
                                compra.currentCorrida = "V";
                                Bundle extras = new Bundle();
                                // Passes the remaining seconds so the next screen keeps counting
                                // from where this one stopped.
                                extras.putInt("count", count);
                                extras.putString("edad",edadCambio);
                                extras.putString("nombre",nombreCambio);
                                extras.putString("folioPreimpreso",folioCambio);
                                extras.putString("tipoBoleto",tipoPersonaCambio);
                                extras.putBoolean("cambio",realizandoCambio);
                                extras.putString("precioBoleto",precioBoleto);

                                if (desdeBoletosHorario) {

                                    SeleccionaBoletoHorarioFragment selecciona = new SeleccionaBoletoHorarioFragment();
                                    Log.d("ER", "Todo salió cool y se hizo el bloqueo de asientos");
                                    selecciona.setArguments(extras);
                                    // Adds two back-stack names in one transaction, "confirmacion"
                                    // and null.
                                    getFragmentManager().beginTransaction().replace(R.id.main_fragment, selecciona).addToBackStack("confirmacion").addToBackStack(null).commit();

                                } else {

                                    SeleccionaBoletoFragment selecciona = new SeleccionaBoletoFragment();
                                    Log.d("ER", "Todo salió cool y se hizo el bloqueo de asientos");
                                    selecciona.setArguments(extras);
                                    getFragmentManager().beginTransaction().replace(R.id.main_fragment, selecciona).addToBackStack("confirmacion").addToBackStack(null).commit();

                                }

                            } else {

                                ((MainActivity) getActivity()).asientosBloqueadosRegresa = true;
                                // Confirmation gets the same change data plus DesdeBoletoHorario
                                // and the remaining seconds.
                                ConfirmacionFragment confirmacion = new ConfirmacionFragment();
                                Log.d("ER", "Todo salió cool y se hizo el bloqueo de asientos Lalo");
                                argumentos.putBoolean("DesdeBoletoHorario", desdeBoletosHorario);
                                argumentos.putInt("count", count);
                                argumentos.putString("edad",edadCambio);
                                argumentos.putString("nombre",nombreCambio);
                                argumentos.putString("folioPreimpreso",folioCambio);
                                argumentos.putString("tipoBoleto",tipoPersonaCambio);
                                argumentos.putString("precioBoleto",precioBoleto);
                                argumentos.putBoolean("cambio",realizandoCambio);
                                confirmacion.setArguments(argumentos);
                                getFragmentManager().beginTransaction().replace(R.id.main_fragment, confirmacion).addToBackStack("confirmacion").addToBackStack(null).commit();

                            }

                        } else {

                            // A one-way trip has only the outbound leg, so asientosBloqueadosIda
                            // is the flag that gets set.
                            Log.d("BRUNO", "Estamos buscando viaje sencillo");

                            ((MainActivity) getActivity()).asientosBloqueadosIda = true;
                            ConfirmacionFragment confirmacion = new ConfirmacionFragment();
                            Log.d("ER", "Todo salió cool y se hizo el bloqueo de asientos TOY");
                            argumentos.putBoolean("DesdeBoletoHorario", desdeBoletosHorario);
                            argumentos.putInt("count", count);
                            argumentos.putString("edad",edadCambio);
                            argumentos.putString("nombre",nombreCambio);
                            argumentos.putString("folioPreimpreso",folioCambio);
                            argumentos.putString("tipoBoleto",tipoPersonaCambio);
                            argumentos.putBoolean("cambio",realizandoCambio);
                            argumentos.putString("precioBoleto",precioBoleto);
                            confirmacion.setArguments(argumentos);
                            getFragmentManager().beginTransaction().replace(R.id.main_fragment, confirmacion).addToBackStack("confirmacion").addToBackStack(null).commit();

                        }

                    } else {

                        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Compra")
                                .setAction("Ocurrió un problema al bloquear los asientos del usuario.")
                                .setLabel("Ocurrió un problema al bloquear los asientos del usuario.")
                                .build());

                        // A null valor or errorMsg throws NullPointerException here and ends in
                        // the connection alert. Otherwise, a message mentioning Bloqueados gets a
                        // fixed text and any other failure shows the server's mensaje.
                        if(response.body().valor.errorMsg.contains("Bloqueados")){
                            MostrarAlerta(getString(R.string.oops), "Asientos ya bloqueados intenta con otros");
                        }else{
                            MostrarAlerta(getString(R.string.oops), response.body().mensaje);
                        }

                    }
                } catch (NullPointerException e) {


                    // error is set, so accepting this alert returns to TipoCompraFragment.
                    Log.d("Login", "Error de conexion a la hora de cargar datos: " + e.toString());
                    MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                    error = true;

                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<RespuestaAsientos>> call, Throwable t) {
                // Same handling as a null reply: the user returns to TipoCompraFragment after
                // accepting the alert.
                DismissLoading();
                Log.d("Login", "Error de conexion a la hora de cargar datos: " + t.toString());
                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                error = true;
            }
        });

    }



    /**
     * Only an exact match proceeds. With 3 tickets and 2 seats picked, the user gets an alert and
     * nothing is sent. SeleccionDeAsientos never lets the count go above the limit.
     */
    void Continuar() {
        // asientosSeleccionados is created by ConfiguracionAsientos. Before the availability reply
        // has been handled it is still null.
        if (asientosDisponibles == asientosSeleccionados.size()) {
            BloqueAsientos();
        } else {
            MostrarAlerta(getString(R.string.oops), "Selecciona todos tus asientos", "ALERTA");
        }
    }

    // Para las alertas
    void MostrarAlerta(String titulo, String mensaje, String id) {
        // Setting this fragment as target lets AlertaDialog report acceptance through
        // onAceptarClick. The id is passed to the dialog as given.
        FragmentManager fm = getFragmentManager();
        AlertaDialog alerta = new AlertaDialog(titulo, mensaje, id);
        alerta.setTargetFragment(this, 0);
        alerta.show(fm, "Alerta");
    }

    // Mostrar loading
    void MostrarLoading(String id) {
        // Only the most recent dialog is kept in loadingFragment, so every call should be matched
        // by one DismissLoading before the next call.
        FragmentManager fm = getFragmentManager();
        loadingFragment = new CustomProgressDialog(id);
        loadingFragment.setTargetFragment(this, 0);
        loadingFragment.show(fm, "Loading");
    }

    // Esconder loading
    void DismissLoading() {
        // Dismisses whatever MostrarLoading stored last. It throws if MostrarLoading never ran.
        loadingFragment.dismiss();
    }

    /**
     * Accepting any alert lands here. Without error or tiempo the alert simply closes and the user
     * stays on the seat map.
     */
    @Override
    public void onAceptarClick(AlertaDialog objeto, boolean boleano) {
        // Leaves for TipoCompraFragment after a load or block failure.
        if (error) {
            TipoCompraFragment tipoCompra = new TipoCompraFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, tipoCompra).addToBackStack(null).commit();
        }

        // También si no hay más tiempo
        if (tiempo) {
            TipoCompraFragment tipoCompra = new TipoCompraFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, tipoCompra).addToBackStack(null).commit();
        }
    }

    /**
     * Restores the countdown saved in preferences and shows it, then starts the CountDownTimer
     * only once per instance. Needs sharedPref and the inflated view.
     */
    void setupTimer() {

        myself = this;
        tiempo = false;

        textTimer = (CustomFontTextView) getView().findViewById(R.id.textTimer);
        barTimer = (ProgressBar) getView().findViewById(R.id.barTimer);
        // Progress is in seconds, so a full bar is 600 seconds.
        barTimer.setMax(600);

        // With no saved value the countdown starts at 10 seconds.
        count = sharedPref.getInt("count", 10);
        int segundos = count;
        barTimer.setProgress(segundos);
        // Minutes and seconds padded to two digits. For example, 125 seconds shows "02:05".
        textTimer.setText(String.format("%02d", segundos / 60) + ":" + String.format("%02d", segundos % 60));

        if (!timerStarted) {
            // Comenzamos la llamada al timer que se desea
            timerStarted = true;
            startTimer(count);
        }

    }

    /**
     * Counts down from the given seconds, ticking every 500 ms. Each tick writes the remaining
     * seconds back to preferences, so another screen opened during the countdown can continue from
     * them.
     */
    private void startTimer(int segundos) {

        countDownTimer = new CountDownTimer(segundos * 1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Integer division truncates: 125400 ms left gives 125 and shows "02:05".
                int sec = (int) (millisUntilFinished / 1000);
                myself.count = sec;

                barTimer.setProgress(sec);
                textTimer.setText(String.format("%02d", sec / 60) + ":" + String.format("%02d", sec % 60));

                // Saved every tick, which is twice a second. setupTimer of the next fragment reads
                // this key.
                myself.sharedPref.edit().putInt("count", myself.count).apply();

            }

            // Acts only when the label already reads "00:00". tiempo is set so that accepting the
            // alert goes back to TipoCompraFragment.
            @Override
            public void onFinish() {
                if (textTimer.getText().equals("00:00")) {
                    tiempo = true;

                    try {
                        // Touches the fragment manager inside the outer try, so a failure here
                        // skips the release step below and is only logged.
                        myself.getFragmentManager();

                        try {
                            // The alert is shown only while the fragment is visible. A failure
                            // while showing it is logged and the release below still runs.
                            if(myself.isVisible()){
                                MostrarAlerta(getString(R.string.oops), "¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.");
                            }
                        } catch (Exception e) {
                            Log.d("ER", "En ListadoCorridasFragment si se queda corriendo la app crashea, aquí el tema. " + e.toString());
                        }

                        // "V" means the outbound seats were blocked before coming here, so they
                        // are released through MainActivity.
                        if(myself.compra.currentCorrida.equals("V")) {
                            ((MainActivity) getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ida);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("ER", "El timer seguía corriendo pero ya se había destruido el objeto.");
                    }

                }
            }
        }.start();
    }

    // Para las alertas
    void MostrarAlerta(String titulo, String mensaje) {
        // Two-argument form that always uses the id "ALERTA". Otherwise it behaves the same as the
        // three-argument overload.
        FragmentManager fm = getFragmentManager();
        AlertaDialog alerta = new AlertaDialog(titulo, mensaje, "ALERTA");
        alerta.setTargetFragment(this, 0);
        alerta.show(fm, "Alerta");
    }

    /**
     * Repeats the expiry handling of onFinish in case the countdown ended while the fragment was
     * paused, then records the screen view and installs the back-key handler.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Same rule as onFinish: tiempo is set only when the label reads "00:00", and the outbound
        // seats are released when currentCorrida is "V".
        if (textTimer.getText().equals("00:00")) {
            tiempo = true;

            try {

                myself.getFragmentManager();

                try {
                    if(myself.isVisible()){
                        MostrarAlerta(getString(R.string.oops), "¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.");
                    }
                } catch (Exception e) {
                    Log.d("ER", "En ListadoCorridasFragment si se queda corriendo la app crashea, aquí el tema. " + e.toString());
                }

                // The outbound seats are held only after the outbound block succeeded and
                // currentCorrida became "V".
                if(compra.currentCorrida.equals("V")) {
                    ((MainActivity) getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ida);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("ER", "El timer seguía corriendo pero ya se había destruido el objeto.");
            }

        }

        ((MainActivity) getActivity()).mTracker.setScreenName("Pantalla Selección de Asientos");

        // Send a screen view.
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ((MainActivity) getActivity()).fragmentActivo = "Pantalla Selección de Asientos";

        // The root view must be focusable in touch mode and hold focus, or it receives no key
        // events and the listener below never runs.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Reacts on key release only, so one press pops a single entry. Returning true
                // consumes the event so the activity's own back handling does not also run.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    getFragmentManager().popBackStack();
                    return true;
                }

                return false;

            }
        });

    }
}
