package com.obrilor.ebusphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.Corrida;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.AlertaDosBotnesDialog;
import com.obrilor.ebusphone.utils.CustomPicker;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.obrilor.ebusphone.utils.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for its own views and as the target fragment of the alert, picker and
 * two-button dialogs it shows, so their results come back to the onAceptarClick and
 * onCancelarClick methods below.
 */
public class ComprarBoletoHorarioFragment extends Fragment implements View.OnClickListener,
        AlertaDialog.AlertaListener , CustomPicker.PickerDialogListener, AlertaDosBotnesDialog.AlertaListener {

    LinearLayout contenedor_sencillo_redondo;
    LinearLayout layoutPasajeros;
    RelativeLayout layout_regresas;
    ImageView back;
    TextView cuando_sales;
    TextView donde_sales;
    TextView donde_llegas;
    EditText cantidad_adultos;
    EditText cantidad_ninos;
    EditText cantidad_inapam;
    TextView adultos_texto;
    TextView niños_texto;
    TextView inapam_texto;
    ImageView flecha_seleccion;
    ImageView viaje_seleccion;
    /**
     * Per-search preferences file opened in onStart. It is cleared on each onStart and then filled
     * with the chosen route, date and passenger counts before each screen change.
     */
    SharedPreferences sharedPref;
    TextView viaje_sencillo;
    TextView viaje_redondo;
    TextView cuando_regresas;
    TextView titulo_sales;
    TextView titulo_llegas;
    ImageView drop_origen;
    ImageView drop_destino;
    ImageView adultos_menos;
    ImageView adultos_mas;
    ImageView niños_mas;
    ImageView niños_menos;
    ImageView inapam_mas;
    ImageView inapam_menos;
    ImageView buscar_viaje;
    /**
     * Last dialog shown by MostrarLoading; DismissLoading closes only this one.
     */
    CustomProgressDialog loadingFragment;
    /**
     * Next screen, built in ChecarBoletos or TerminoBoletosRegreso. When the INAPAM alert is
     * shown, the screen waits here until onAceptarClick of the two-button dialog commits it.
     */
    SeleccionaBoletoHorarioFragment fragment;
    /**
     * Same object as MainActivity.compra, set at the end of onStart. Search results are written
     * into it, and ChecarBoletos assigns it back to the activity.
     */
    Compra compra;

    /**
     * Index 0 is PUE and index 1 is CDMX. seleccionOrigen and destinoSeleccionado index this
     * array, and the picker lists these two values in the same order, so picker value 0 means PUE.
     */
    String[] origenes = new String[]{"PUE", "CDMX"};
    /**
     * 1 when the picker was opened for the origin, 2 when it was opened for the destination;
     * onAceptarClick(CustomPicker) reads it when the choice comes back.
     */
    int pickerSeleccionado;
    int seleccionOrigen = 0;
    int destinoSeleccionado = 0;
    /**
     * The plus and minus buttons keep these counts between 0 and 10 and update only the *_numero
     * labels. BuscarViaje replaces all three with the numbers typed in the cantidad_* fields.
     */
    int pasajeros_adulto = 1;
    int pasajeros_niño = 0;
    int pasajeros_inapam = 0;

    /**
     * True for a round trip. Only SwitchSencillo and SwitchRedondo change it, and onStart resets
     * it to one-way.
     */
    boolean isRedondo;
    /**
     * Keeps CheckBuscaAutomatica from searching again when onStart runs a second time on the same
     * instance, for example when the fragment comes back from the back stack.
     */
    boolean yaBusco = false;

    /**
     * Departures of type C collected for the outbound and return legs. Each list and its index are
     * reset together before a search, so the index equals the list size and add(index, item)
     * appends.
     */
    List<Corrida> boletos = new ArrayList<>();
    List<Corrida> boletosRegreso = new ArrayList<>();

    int indexBoletos = 0;
    int indexBoletosRegreso = 0;

    /**
     * Search date in yyyy-MM-dd 00:00:00 form, read again by each step of the CDMX chain.
     * BuscaCorridasRegreso overwrites it with the return date before the return search starts, so
     * the outbound value is gone by then.
     */
    String fechaEnvio = "";
    boolean error = false;
    /**
     * Set when the credential alert is shown. Both two-button callbacks clear it, and only
     * onAceptarClick then commits the pending fragment.
     */
    boolean hayINAPAM = false;
    /**
     * Chooses which list BusquedaCDMX fills and which completion runs after the last terminal:
     * true for the outbound leg (set in BuscarViaje) and false for the return leg (set in
     * BuscaCorridasRegreso).
     */
    boolean buscandoIda = false;
    boolean realizandoCambio = false;

    /**
     * Ticket-change data read from the arguments by CheckCambio. ChecarBoletos passes it on to the
     * next fragment only for a one-way trip.
     */
    String tipoPersonaCambio = "";
    String folioCambio = "";
    String nombreCambio = "";
    String edadCambio = "";
    String precioBoleto = "";

    /**
     * Only inflates the layout; the views are looked up and wired in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_comprar_boleto_horario, container, false);
    }

    /**
     * Runs on every start, so each return to this screen rebinds the views, clears the preferences
     * file, resets the trip type and both dates to one-way today, and replaces the activity's
     * Compra.
     */
    @Override
    public void onStart() {
        super.onStart();

        // nextInt(1001) gives 0 to 1000 inclusive. The number is kept on MainActivity because it
        // is the only way to rebuild the corridaBusqueda<n> file name used below.
        int randomNumber = new Random().nextInt(1001);
        ((MainActivity)getActivity()).randomNumber = randomNumber;

        sharedPref = getActivity().getSharedPreferences("corridaBusqueda" + randomNumber, Context.MODE_PRIVATE);

        // apply updates the in-memory preferences at once, so the clear takes effect before the
        // next edit and count survives it.
        sharedPref.edit().clear().apply();

        sharedPref.edit().putInt("count", 600).apply();

        seleccionOrigen = 0;
        niños_texto = (TextView)getView().findViewById(R.id.niños_numero);

        titulo_sales = (TextView)getView().findViewById(R.id.titulo_sales);
        titulo_llegas = (TextView)getView().findViewById(R.id.titulo_llegas);
        adultos_menos = (ImageView)getView().findViewById(R.id.adultos_menos);
        layout_regresas = (RelativeLayout)getView().findViewById(R.id.layout_regresas);
        flecha_seleccion = (ImageView)getView().findViewById(R.id.flecha_seleccion);
        viaje_seleccion = (ImageView)getView().findViewById(R.id.viaje_seleccion);
        cuando_regresas = (TextView)getView().findViewById(R.id.cuando_regresas);
        viaje_sencillo = (TextView)getView().findViewById(R.id.viaje_sencillo);
        viaje_redondo = (TextView)getView().findViewById(R.id.viaje_redondo);
        inapam_menos = (ImageView)getView().findViewById(R.id.inapam_menos);
        donde_llegas = (TextView)getView().findViewById(R.id.donde_llegas);
        cuando_sales = (TextView)getView().findViewById(R.id.cuando_sales);
        donde_sales = (TextView)getView().findViewById(R.id.donde_sales);
        niños_mas = (ImageView)getView().findViewById(R.id.niños_mas);
        adultos_mas = (ImageView)getView().findViewById(R.id.adultos_mas);
        inapam_texto = (TextView)getView().findViewById(R.id.inapam_numero);
        adultos_texto = (TextView)getView().findViewById(R.id.adultos_numero);
        niños_menos = (ImageView)getView().findViewById(R.id.niños_menos);
        buscar_viaje = (ImageView)getView().findViewById(R.id.buscar_viaje);
        inapam_mas = (ImageView)getView().findViewById(R.id.inapam_mas);
        layoutPasajeros = (LinearLayout) getView().findViewById(R.id.layoutPasajeros);

        cantidad_adultos = (EditText) getView().findViewById(R.id.cantidad_adultos);
        cantidad_ninos = (EditText) getView().findViewById(R.id.cantidad_ninos);
        cantidad_inapam = (EditText) getView().findViewById(R.id.cantidad_inapam);

        back = (ImageView) getView().findViewById(R.id.btn_back);
        drop_origen = (ImageView) getView().findViewById(R.id.drop_origen);
        drop_destino = (ImageView) getView().findViewById(R.id.drop_destino);
        contenedor_sencillo_redondo = (LinearLayout)getView().findViewById(R.id.contenedor_sencillo_redondo);

        // Every view registered here is handled by the switch in onClick.
        cuando_regresas.setOnClickListener(this);
        viaje_sencillo.setOnClickListener(this);
        viaje_redondo.setOnClickListener(this);
        donde_llegas.setOnClickListener(this);
        cuando_sales.setOnClickListener(this);
        donde_sales.setOnClickListener(this);
        niños_mas.setOnClickListener(this);
        adultos_mas.setOnClickListener(this);
        inapam_menos.setOnClickListener(this);
        adultos_menos.setOnClickListener(this);
        viaje_seleccion.setOnClickListener(this);
        buscar_viaje.setOnClickListener(this);
        niños_menos.setOnClickListener(this);
        inapam_mas.setOnClickListener(this);
        titulo_sales.setOnClickListener(this);
        titulo_llegas.setOnClickListener(this);
        drop_origen.setOnClickListener(this);
        drop_destino.setOnClickListener(this);

        // The screen starts one-way with the return-date row hidden, matching isRedondo = false
        // below.
        viaje_sencillo.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
        viaje_redondo.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        layout_regresas.setVisibility(View.GONE);
        isRedondo = false;

        Calendar c = Calendar.getInstance();

        // The display format uses the device locale's day and month names. FormatearFechaParaEnvio
        // parses the same pattern back, so the two patterns must stay identical.
        SimpleDateFormat mSDF = new SimpleDateFormat("EEEE dd MMM yyyy");

        cuando_sales.setText(mSDF.format(c.getTimeInMillis()));
        cuando_regresas.setText(mSDF.format(c.getTimeInMillis()));

        // Digits and colons are not pattern letters, so 00:00:00 is copied literally and the
        // stored value is today's date at midnight, as text.
        SimpleDateFormat mSDF2 = new SimpleDateFormat("yyyy-MM-dd 00:00:00");

        String valor = mSDF2.format(c.getTimeInMillis());

        sharedPref.edit().putString("fecha", valor).apply();


        // The on-screen back arrow pops the back stack, while the hardware back key handled in
        // onResume replaces the screen with TipoCompraFragment instead.
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getFragmentManager().popBackStack();
            }
        });

        // Crear objeto compra
        ((MainActivity)getActivity()).compra = new Compra();
        // Poner la compra en ida
        ((MainActivity)getActivity()).compra.viajeRedondo = false;
        ((MainActivity)getActivity()).compra.currentCorrida = "I";
        ((MainActivity)getActivity()).asientosBloqueadosIda = false;
        ((MainActivity)getActivity()).asientosBloqueadosRegresa = false;

        // Each start discards any earlier Compra and seat-block flags on the activity. compra must
        // be set before the searches below, because ChecarBoletos and TerminoBoletosRegreso write
        // into it.
        compra = ((MainActivity)getActivity()).compra;

        // Order matters. A search started by CheckBuscaAutomatica has already read the passenger
        // counts before CheckCambio forces one adult. Its result arrives asynchronously, after
        // CheckCambio has stored the change data that ChecarBoletos forwards.
        CheckBuscaAutomatica();
        CheckCambio();

    }

    @Override
    public void onClick(View v)
    {
        // Dispatches clicks from all views registered in onStart; ids that are not listed fall to
        // default and do nothing.
        switch(v.getId())
        {
            case R.id.viaje_sencillo:
                SwitchSencillo();
                break;
            case R.id.viaje_redondo:
                SwitchRedondo();
                break;
            case R.id.buscar_viaje:

                BuscarViaje();

                break;
            case R.id.viaje_seleccion:
                // The arrow toggles the trip type in either direction.
                if(isRedondo)
                {
                    SwitchSencillo();
                }
                else
                {
                    SwitchRedondo();
                }
                break;
            case R.id.cuando_sales:
                // Opens the departure date picker. The return field is passed as the other date,
                // and the false flag marks this as the departure field.
                ShowDatePicker("EEEE dd MMM yyyy", cuando_sales, cuando_regresas, false);
                break;
            case R.id.cuando_regresas:
                ShowDatePicker("EEEE dd MMM yyyy", cuando_regresas, cuando_sales, true);
                break;
            case R.id.adultos_mas:
                // The upper bound of 10 matches the limit checked in BuscarViaje, and the minus
                // cases below stop at 0.
                if(pasajeros_adulto < 10)
                {
                    pasajeros_adulto ++;
                    adultos_texto.setText(pasajeros_adulto + "");
                }
                break;
            case R.id.adultos_menos:
                if(pasajeros_adulto != 0)
                {
                    pasajeros_adulto --;
                    adultos_texto.setText(pasajeros_adulto + "");
                }
                break;
            case R.id.niños_mas:
                if(pasajeros_niño < 10)
                {
                    pasajeros_niño++;
                    niños_texto.setText(pasajeros_niño + "");
                }

                break;
            case R.id.niños_menos:
                if(pasajeros_niño != 0)
                {
                    pasajeros_niño--;
                    niños_texto.setText(pasajeros_niño + "");
                }
                break;
            case R.id.inapam_mas:
                if(pasajeros_inapam < 10)
                {
                    pasajeros_inapam++;
                    inapam_texto.setText(pasajeros_inapam + "");
                }
                break;
            case R.id.inapam_menos:
                if(pasajeros_inapam != 0)
                {
                    pasajeros_inapam--;
                    inapam_texto.setText(pasajeros_inapam + "");
                }
                break;
            case R.id.donde_sales:
                // The picker result arrives later through onAceptarClick(CustomPicker), so setting
                // pickerSeleccionado after show still happens before it is read.
                CustomPicker(origenes);
                pickerSeleccionado = 1;
                break;
            case R.id.donde_llegas:
                CustomPicker(origenes);
                pickerSeleccionado = 2;
                break;
            case R.id.titulo_sales:
                CustomPicker(origenes);
                pickerSeleccionado = 1;
                break;
            case R.id.titulo_llegas:
                CustomPicker(origenes);
                pickerSeleccionado = 2;
                break;
            case R.id.drop_origen:
                // Selecciona is the placeholder that BuscarViaje rejects. Clearing the origin also
                // clears the destination, since each one decides the other.
                donde_sales.setText("Selecciona");
                donde_llegas.setText("Selecciona");
                break;
            case R.id.drop_destino:
                donde_llegas.setText("Selecciona");
                break;
            default:
                break;
        }
    }

    /**
     * Validates the form and starts the outbound search; the results are handled asynchronously by
     * RecuperaBoletos or the BusquedaCDMX chain.
     */
    void BuscarViaje()
    {


        String textoAdultos = cantidad_adultos.getText().toString();
        String textoNinos = cantidad_ninos.getText().toString();
        String textoInapam = cantidad_inapam.getText().toString();

        String cantidadAdultos;
        String cantidadNiños;
        String cantidadINAPAM;


        // Only an empty field or exactly one space counts as zero. Any other text goes straight to
        // Integer.parseInt, so the fields must hold plain digits.
        if(textoAdultos.equals(" ") || textoAdultos.equals("") || textoAdultos.isEmpty() )
        {
            cantidadAdultos = "0";
        }
        else
        {
            cantidadAdultos = textoAdultos;
        }

        if(textoNinos.equals(" ") || textoNinos.equals("") || textoNinos.isEmpty() )
        {
            cantidadNiños = "0";
        }
        else
        {
            cantidadNiños = textoNinos;
        }

        if(textoInapam.equals(" ") || textoInapam.equals("") || textoInapam.isEmpty() )
        {
            cantidadINAPAM = "0";
        }
        else
        {
            cantidadINAPAM = textoInapam;
        }

        pasajeros_adulto = Integer.parseInt(cantidadAdultos);
        pasajeros_niño = Integer.parseInt(cantidadNiños);
        pasajeros_inapam = Integer.parseInt(cantidadINAPAM);

        pasajeros_adulto = Math.round(pasajeros_adulto);
        pasajeros_niño = Math.round(pasajeros_niño);
        pasajeros_inapam = Math.round(pasajeros_inapam);

        // The checks run in this order, and each one shows a single alert and stops: origin
        // chosen, destination chosen, at least one passenger.
        if (donde_sales.getText().toString().equals("Selecciona"))
        {
            MostrarAlerta(getString(R.string.oops),"No olvides seleccionar tu origen");
            // Dialogo seleccionar un origen
        }
        else if (donde_llegas.getText().toString().equals("Selecciona"))
        {
            MostrarAlerta(getString(R.string.oops),"No olvides seleccionar tu destino");
            // Dialogo seleccionar un destino
        }
        else if (pasajeros_adulto == 0 && pasajeros_niño == 0 && pasajeros_inapam == 0)
        {
            MostrarAlerta(getString(R.string.oops),"Debes seleccionar por lo menos un pasajero");
            // Dialogo por lo menos tienes que tener un pasajero
        }
        else
        {
            int totalTemp = 0;
            int limit = 10;
            totalTemp = pasajeros_adulto+pasajeros_niño+pasajeros_inapam;

            // Example: 0 adults, 2 children and 0 INAPAM give a total of 2, which passes here and
            // is then stopped by the child rule below.
            if(totalTemp > 0)
            {
                // Children need at least one adult or INAPAM passenger; for this rule an INAPAM
                // passenger counts as an accompanying adult.
                if(pasajeros_niño > 0 && ( pasajeros_adulto + pasajeros_inapam == 0))
                {
                    MostrarAlerta(getString(R.string.oops), "Los niños deben de viajar con un adulto");
                }
                else
                {
                    // The total of all three kinds is capped at 10. For example, 4 adults, 4
                    // children and 3 INAPAM make 11 and get the alert.
                    if(limit >= totalTemp)
                    {
                        if(isRedondo)
                        {
                            ((MainActivity)getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Compra")
                                    .setAction("El usuario busca boletos para todos los horarios para viaje redondo.")
                                    .setLabel("El usuario busca boletos para todos los horarios para viaje redondo.")
                                    .build());
                        }
                        else
                        {
                            ((MainActivity)getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Compra")
                                    .setAction("El usuario busca boletos para todos los horarios para viaje sencillo.")
                                    .setLabel("El usuario busca boletos para todos los horarios para viaje sencillo.")
                                    .build());
                        }

                        // If the date text cannot be parsed, fechaEnvio is left as an empty
                        // string, and the search still sends it.
                        fechaEnvio = FormatearFechaParaEnvio(cuando_sales.getText().toString());

                        // A PUE origin is one query for the code PASDEST; any other origin runs
                        // the four-terminal chain. The CDMX branch shows the loading dialog itself
                        // because BusquedaCDMX does not, while RecuperaBoletos shows its own.
                        if(donde_sales.getText().toString().equals("PUE"))
                        {

                            boletos = new ArrayList<>();
                            indexBoletos = 0;
                            RecuperaBoletos("PASDEST", fechaEnvio);
                        }
                        else
                        {
                            indexBoletos = 0;
                            boletos = new ArrayList<>();
                            // Marks the chain as the outbound leg, so its results go to boletos.
                            buscandoIda = true;
                            Log.d("MARCO","Mostramos loading al buscar destinos de CDMX de ida");
                            MostrarLoading("");
                            BusquedaCDMX(fechaEnvio,"STAFE");
                        }

                    }
                    else
                    {
                        MostrarAlerta(getString(R.string.oops), "No puedes comprar más de 10 boletos a la vez");
                        // Muestra que no puedes comprar mas de 10 boletos
                    }
                }

            }
            else
            {
                MostrarAlerta(getString(R.string.oops), "Selecciona por lo menos un boleto");
                // Muestra total de boletos 0
            }

            // Reached after every inner outcome, including the child and limit alerts, so the
            // preferences receive the entered route and counts even when no search was started.
            Log.d("ComprarBoletoHorario", "Vamos a intentar comprar un boleto por horario");

            sharedPref.edit().putString("fechaShow", cuando_sales.getText().toString()).apply();
            sharedPref.edit().putString("origenShow", donde_sales.getText().toString()).apply();
            sharedPref.edit().putString("detinoShow", donde_llegas.getText().toString()).apply();
            sharedPref.edit().putInt("pasajero", pasajeros_adulto+pasajeros_niño+pasajeros_inapam).apply();
            sharedPref.edit().putInt("pasajeros_adulto", pasajeros_adulto).apply();
            sharedPref.edit().putInt("pasajeros_niño", pasajeros_niño).apply();
            sharedPref.edit().putInt("pasajeros_inapam", pasajeros_inapam).apply();

            Log.d("Wololo", "Buscamos por esto: " + sharedPref.getString("destino", ""));
        }
    }

    /**
     * Queries one CDMX terminal and, from its callback, calls itself for the next one in the fixed
     * order STAFE, WTC, ELANGEL, MIYANA; after MIYANA it ends the leg chosen by buscandoIda.
     * Results accumulate in boletos or boletosRegreso. The caller must already have shown the
     * loading dialog, and only the final step or an error dismisses it.
     */
    void BusquedaCDMX(String fecha, String busqueda)
    {
        // Buscamos todas las corridas de CDMX a Puebla
        Log.d("CompraHorario", "Vamos a buscar los boletos con origen en CDMX: " + busqueda);
        BoletosService servicio = new BoletosService();

        servicio.corridasDesde(busqueda, fecha).enqueue(new Callback<RespuestaGenerica<Corrida[]>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<Corrida[]>> call, Response<RespuestaGenerica<Corrida[]>> response) {

                Log.d("MARCO","QUITAMOS LOADING DESDE BUSQUEDA CDMX onREsponse");
                // If the fragment is no longer attached, the chain stops here without querying the
                // remaining terminals.
                if(!isAdded())
                {
                    DismissLoading();
                    return;
                }

                // A null body, mensaje or valor throws a NullPointerException, which is caught
                // below and ends the whole chain with the no-routes alert.
                try {
                    if(response.body().exito) {

                        // Only logged. A reply whose mensaje contains No still adds its valor and
                        // continues the chain.
                        if(response.body().mensaje.contains("No"))
                        {
                            Log.d("MARCO", "Al parecer no hay corridas desde algún punto que es: " + busqueda);
                        }

                        // The same chain serves both legs; buscandoIda picks the target list.
                        if(buscandoIda)
                        {
                            AgregarBoletos(response.body().valor);
                        }
                        else
                        {
                            AgregarBoletosRegreso(response.body().valor);
                        }

                        // Moves on to the next terminal. fechaEnvio is read from the field rather
                        // than from the fecha parameter, and both hold the same value here.
                        if(busqueda.equals("STAFE"))
                        {
                            BusquedaCDMX(fechaEnvio,"WTC");
                        }
                        else if(busqueda.equals("WTC"))
                        {
                            BusquedaCDMX(fechaEnvio,"ELANGEL");
                        }
                        else if(busqueda.equals("ELANGEL"))
                        {
                            BusquedaCDMX(fechaEnvio,"MIYANA");
                        }
                        else if(busqueda.equals("MIYANA"))
                        {
                            // Last terminal: the leg is complete, so the loading dialog is closed
                            // before either result is handled.
                            if(buscandoIda)
                            {
                                DismissLoading();
                                if(boletos.size() == 0)
                                {
                                    Log.d("SeleccionBoletoHorario", "La lista de boletos esta vacia");
                                    MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                                    error = true;
                                }
                                else
                                {
                                    Log.d("MARCO","Terminamos de buscar boletos de IDA");
                                    // The outbound runs are ready. ChecarBoletos then either
                                    // navigates or, for a round trip, starts the return search.
                                    ChecarBoletos();
                                }
                            }
                            else // Acá buscamos el regreso si es viaje redondo
                            {
                                DismissLoading();
                                if(boletosRegreso.size() == 0)
                                {
                                    Log.d("SeleccionBoletoHorario", "La lista de boletos esta vacia");
                                    MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas_regreso));
                                    error = true;
                                }
                                else
                                {
                                    TerminoBoletosRegreso();
                                }

                            }

                        }

                    }
                    else
                    {

                        // A server reply with exito false ends the chain at this terminal with an
                        // alert, unlike onFailure below, which skips the terminal and carries on.
                        DismissLoading();

                        Log.d("SeleccionBoletoHorario","Error de conexion a la hora de cargar datos, regresó error el servidor en BúsquedaCDMX");
                        MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                        error = true;
                    }
                }
                catch (NullPointerException npe)
                {
                    DismissLoading();

                    Log.d("SeleccionBoletoHorario","Error de conexion a la hora de cargar datos con null Pointer exception: " + npe.toString());
                    MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                    error = true;
                }

            }

            // A transport failure on one terminal only skips that terminal. The chain continues,
            // and after MIYANA the leg completes with whatever the other terminals returned.
            @Override
            public void onFailure(Call<RespuestaGenerica<Corrida[]>> call, Throwable t) {
                if(!isAdded())
                {
                    DismissLoading();
                    return;
                }

                if(busqueda.equals("STAFE"))
                {
                    BusquedaCDMX(fechaEnvio,"WTC");
                }
                else if(busqueda.equals("WTC"))
                {
                    BusquedaCDMX(fechaEnvio,"ELANGEL");
                }
                else if(busqueda.equals("ELANGEL"))
                {
                    BusquedaCDMX(fechaEnvio,"MIYANA");
                }
                else if(busqueda.equals("MIYANA"))
                {

                    if(buscandoIda)
                    {
                        DismissLoading();
                        if(boletos.size() == 0)
                        {
                            Log.d("SeleccionBoletoHorario", "La lista de boletos esta vacia");
                            MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                            error = true;
                        }
                        else
                        {
                            Log.d("MARCO","Terminamos de buscar boletos de IDA");
                            ChecarBoletos();
                        }
                    }
                    else // Acá buscamos el regreso si es viaje redondo
                    {
                        DismissLoading();
                        if(boletosRegreso.size() == 0)
                        {
                            Log.d("SeleccionBoletoHorario", "La lista de boletos esta vacia");
                            // On the return leg, an empty list shows no_corridas_regreso, as on
                            // the success path above.
                            MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas_regreso));
                            error = true;
                        }
                        else
                        {
                            TerminoBoletosRegreso();
                        }

                    }

                }
            }
        });
    }

    /**
     * Appends the runs whose tipoCorrida is C, in response order, and drops the others. Example:
     * with 3 runs already stored and datos holding C, D, C, the two C runs go to positions 3 and 4
     * and indexBoletos becomes 5.
     */
    void AgregarBoletos(Corrida[] datos)
    {
        for(int i = 0; i < datos.length; i++)
        {
            if(datos[i].tipoCorrida.equals("C"))
            {
                // Es corrida directa
                boletos.add(indexBoletos, datos[i]);

                indexBoletos++;
            }
        }
    }

    /**
     * Same filter as AgregarBoletos, feeding boletosRegreso and indexBoletosRegreso for the return
     * leg.
     */
    void AgregarBoletosRegreso(Corrida[] datos)
    {
        for(int i = 0; i < datos.length; i++)
        {
            if(datos[i].tipoCorrida.equals("C"))
            {
                // Es corrida directa
                boletosRegreso.add(indexBoletosRegreso, datos[i]);

                indexBoletosRegreso++;
            }
        }
    }

    /**
     * Converts the on-screen date text back to the server format, with the time always 00:00:00.
     * Parsing uses the default locale, so the text must come from the same pattern and locale; on
     * a ParseException the method returns an empty string.
     */
    String FormatearFechaParaEnvio(String fecha)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMM yyyy");

        Date date = null;
        String strDate = "";

        try {
            date = sdf.parse(fecha);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
            strDate = sdf2.format(date);
        } catch (ParseException e) {
            Log.d("MARCO","OCurrió un error al parsear la fecha");
        }


        return strDate;
    }


    /**
     * Single query for the PUE departures. It shows its own loading dialog and closes it first in
     * either callback, before the attachment check.
     */
    void RecuperaBoletos(String lugar, String fecha)
    {
        Log.d("MARCO","Mostramos loading en recuperaBoletos");
        Log.d("MARCO","Entramos a recuperar los boletos de. " + lugar);
        MostrarLoading("");

        BoletosService servicio = new BoletosService();

        servicio.corridasDesde(lugar, fecha).enqueue(new Callback<RespuestaGenerica<Corrida[]>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<Corrida[]>> call,
                                   Response<RespuestaGenerica<Corrida[]>> response) {

                DismissLoading();
                Log.d("MARCO","Hacemos dismiss loading en recuperar boleto on response");
                if(!isAdded())
                {
                    return;
                }

                try {
                    if(response.body().exito) {

                        if(boletos == null)
                        {
                            boletos = new ArrayList<>();
                        }

                        // If a null entry or a null tipoCorrida throws partway through
                        // AgregarBoletos, the runs already added are kept, and the catch below
                        // still uses them.
                        AgregarBoletos(response.body().valor);

                        if(boletos.size() == 0)
                        {
                            Log.d("SeleccionBoletoHorario", "La lista de boletos esta vacia");
                            MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                            error = true;
                        }
                        else
                        {
                            ChecarBoletos();
                        }


                    } else {

                        // On exito false the method falls back to any runs already in boletos.
                        // BuscarViaje empties the list before calling, so in that flow this branch
                        // ends in the alert.
                        if(boletos != null)
                        {
                            if(boletos.size()>0)
                            {
                                ChecarBoletos();
                            }
                            else
                            {
                                error = true;
                                MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                            }

                        }
                        else
                        {
                            error = true;
                            MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                        }

                    }
                }
                catch (NullPointerException npe)
                {
                    if(boletos != null)
                    {
                        if(boletos.size()>0)
                        {
                            ChecarBoletos();
                        }
                        else
                        {
                            error = true;
                            MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                        }

                    }
                    else
                    {
                        error = true;
                        MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                    }
                }

            }

            @Override
            public void onFailure(Call<RespuestaGenerica<Corrida[]>> call, Throwable t) {
                DismissLoading();
                if(!isAdded())
                {
                    return;
                }

                if(boletos != null)
                {
                    if(boletos.size()>0)
                    {
                        ChecarBoletos();
                    }
                    else
                    {
                        error = true;
                        MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                    }

                }
                else
                {
                    error = true;
                    MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                }
            }
        });

    }

    /**
     * Finishes the outbound leg. It converts boletos to CorridaInterna entries and records the
     * date, origin and original counts on the Compra and in the preferences file. It then either
     * starts the return search or opens the selection screen.
     */
    void ChecarBoletos()
    {

        // LlenarCorridas can drop runs that lack enough seats, so corridasDisponiblesIda may be
        // empty even when boletos was not; navigation still goes ahead.
        compra.corridasDisponiblesIda = LlenarCorridas(boletos);
        // Uses seleccionOrigen rather than the origin text, so it relies on onAceptarClick or
        // CheckBuscaAutomatica having kept the index and the text in step.
        compra.origenCompleto = origenes[seleccionOrigen];
        compra.fechaIda = cuando_sales.getText().toString();
        compra.originalAdulto = pasajeros_adulto;
        compra.originalNino = pasajeros_niño;
        compra.originalINAPAM = pasajeros_inapam;

        Bundle args = new Bundle();
        args.putString("Origen", origenes[seleccionOrigen]);

        sharedPref.edit().putString("fechaShow", cuando_sales.getText().toString()).apply();
        sharedPref.edit().putString("origenShow", donde_sales.getText().toString()).apply();
        sharedPref.edit().putString("detinoShow", donde_llegas.getText().toString()).apply();
        sharedPref.edit().putInt("pasajero", pasajeros_adulto+pasajeros_niño+pasajeros_inapam).apply();
        sharedPref.edit().putInt("pasajeros_adulto", pasajeros_adulto).apply();
        sharedPref.edit().putInt("pasajeros_niño", pasajeros_niño).apply();
        sharedPref.edit().putInt("pasajeros_inapam", pasajeros_inapam).apply();

        ((MainActivity)getActivity()).compra = compra;

        // For a round trip the args built above are not used, because TerminoBoletosRegreso makes
        // its own empty bundle. The change data is therefore forwarded only on the one-way path,
        // and the credential alert is shown once, after the return leg.
        if(isRedondo)
        {
            // Viaje redondo: falta buscar las corridas de regreso
            compra.currentCorrida = "I";
            Log.d("Luis","BuscarRegreso");
            BuscaCorridasRegreso();
        }
        else
        {
            // No es viaje redondo, seguimos con esto de ida.
            compra.currentCorrida = "I";
            fragment = new SeleccionaBoletoHorarioFragment();

            /*
                Agregamos esto porque estamos en un cambio
             */

            args.putString("edad",edadCambio);
            args.putString("nombre",nombreCambio);
            args.putString("folioPreimpreso",folioCambio);
            args.putString("tipoBoleto",tipoPersonaCambio);
            args.putBoolean("cambio",realizandoCambio);
            args.putString("precioBoleto", precioBoleto);

            fragment.setArguments(args);

            if(isRedondo)
            {
                compra.fechaRegreso = cuando_regresas.getText().toString();
                compra.viajeRedondo = true;
                Log.d("MARCO","ES viaje redondo");
            }
            else
            {
                compra.viajeRedondo = false;
                Log.d("MARCO","Es viaje sencillo");
            }

            // With INAPAM passengers, navigation waits for the alert. The fragment field keeps the
            // screen to open, onAceptarClick(AlertaDosBotnesDialog) commits it, and cancelling
            // leaves the user here.
            if(pasajeros_inapam > 0)
            {
                MostrarAlertaDosBotones("Alerta", "Recuerda que al abordar debes mostrar una credencial vigente. Puede ser de INAPAM, Pasaporte, INE o VISA");
                hayINAPAM = true;
            }
            else
            {
                Log.d("Wololo", "Buscamos por esto: " + sharedPref.getString("destino", ""));
                // replace with addToBackStack lets back return to this instance, whose onStart
                // then resets the trip type, the dates and the Compra.
                getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).addToBackStack(null).commit();
            }
        }

    }

    /**
     * Return leg: it departs from the chosen destination on the return date. A PUE destination is
     * one PASDEST query handled here; any other destination runs the CDMX chain with buscandoIda
     * false, which ends in TerminoBoletosRegreso.
     */
    public void BuscaCorridasRegreso()
    {
        BoletosService servicio = new BoletosService();
        boletosRegreso = new ArrayList<>();
        indexBoletosRegreso = 0;

        // fechaEnvio is overwritten with the return date, and the CDMX chain reads it for every
        // terminal.
        fechaEnvio = FormatearFechaParaEnvio(cuando_regresas.getText().toString());

        Log.d("MARCO","La fecha seleccionada en búsqueda es para las corridas de regreso : " + fechaEnvio);

        if(donde_llegas.getText().toString().equals("PUE"))
        {

                Log.d("MARCO","Mostramos loading en buscarCorridasRegreso");
                MostrarLoading("");
                servicio.corridasDesde("PASDEST", fechaEnvio).enqueue(new Callback<RespuestaGenerica<Corrida[]>>() {
                    @Override
                    public void onResponse(Call<RespuestaGenerica<Corrida[]>> call, Response<RespuestaGenerica<Corrida[]>> response) {

                        Log.d("MARCO","QUitamos loading en buscarCorridasRegreso");
                        DismissLoading();
                        if(!isAdded())
                        {
                            return;
                        }

                        try {
                            if(response.body().exito) {

                                // The list is replaced again here but indexBoletosRegreso is not
                                // reset. This is harmless only because nothing has been added
                                // since the reset at the top of BuscaCorridasRegreso.
                                boletosRegreso = new ArrayList<>();

                                AgregarBoletosRegreso(response.body().valor);

                                if(boletosRegreso.size() == 0)
                                {
                                    Log.d("SeleccionBoletoHorario", "La lista de boletos esta vacia");
                                    MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas_regreso));
                                    error = true;
                                }
                                else
                                {
                                    TerminoBoletosRegreso();
                                }
                            } else {

                                Log.d("SeleccionBoletoHorario","Error de conexion a la hora de cargar datos cuando regresa exito false");
                                MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas_regreso));
                                error = true;
                            }
                        }
                        catch (NullPointerException npe)
                        {
                            Log.d("SeleccionBoletoHorario","Error de conexion a la hora de cargar datos desde Null Pointer Excepction: " + npe.toString());
                            MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas_regreso));
                            error = true;
                        }

                    }

                    // Unlike the CDMX chain, a transport failure here ends the return search with
                    // the connection-error alert, while the outbound runs already stored in compra
                    // stay there.
                    @Override
                    public void onFailure(Call<RespuestaGenerica<Corrida[]>> call, Throwable t) {
                        DismissLoading();
                        if(!isAdded())
                        {
                            return;
                        }
                        Log.d("SeleccionBoletoHorario","Error de conexion a la hora de cargar datos desde on Failure de BuscaCorridasRegreso: " + t.toString());
                        MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
                        error = true;
                    }
                });

        }
        else
        {
            // Estamos en CDMX

            buscandoIda = false;

            // buscandoIda was just set to false, so the chain fills boletosRegreso and ends in
            // TerminoBoletosRegreso. The loading dialog is shown here because BusquedaCDMX expects
            // it to be open.
            Log.d("MARCO","Mostramos loading en Busqueda CDMX de regreso");
            MostrarLoading("");
            BusquedaCDMX(fechaEnvio,"STAFE");
        }

    }

    /**
     * Completes a round trip: it stores the return runs on the Compra and opens the selection
     * screen with an empty argument bundle, behind the same INAPAM alert as ChecarBoletos.
     */
    void TerminoBoletosRegreso()
    {
        // Uses the same seat and price filtering as the outbound leg, with the same passenger
        // counts.
        List<CorridaInterna> corridasdisponibles = LlenarCorridas(boletosRegreso);
        compra.corridaDisponiblesRegreso = corridasdisponibles;
        Log.d("MARCO","De los boletos de regreso tenemos: " + corridasdisponibles.size());

                            /*
                                Hay boletos masomeno viene arriba desde donde viajamos, acá
                                mandamos a llamar otro fragment
                             */

        fragment = new SeleccionaBoletoHorarioFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        // The preferences receive the outbound date and route from cuando_sales and donde_sales,
        // the same values ChecarBoletos wrote.
        sharedPref.edit().putString("fechaShow", cuando_sales.getText().toString()).apply();
        sharedPref.edit().putString("origenShow", donde_sales.getText().toString()).apply();
        sharedPref.edit().putString("detinoShow", donde_llegas.getText().toString()).apply();
        sharedPref.edit().putInt("pasajero", pasajeros_adulto+pasajeros_niño+pasajeros_inapam).apply();
        sharedPref.edit().putInt("pasajeros_adulto", pasajeros_adulto).apply();
        sharedPref.edit().putInt("pasajeros_niño", pasajeros_niño).apply();
        sharedPref.edit().putInt("pasajeros_inapam", pasajeros_inapam).apply();

        compra.fechaRegreso = cuando_regresas.getText().toString();

        if(isRedondo)
        {
            compra.fechaRegreso = cuando_regresas.getText().toString();
            compra.viajeRedondo = true;
        }
        else
        {
            // No es viaje redondo, seguimos con esto de ida.
            compra.viajeRedondo = false;
        }

        if(pasajeros_inapam > 0)
        {
            MostrarAlertaDosBotones("Alerta", "Recuerda que al abordar debes mostrar una credencial vigente. Puede ser de INAPAM, Pasaporte, INE o VISA");
            hayINAPAM = true;
        }
        else
        {
            // Same back-stack transaction as the one-way path in ChecarBoletos.
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).addToBackStack(null).commit();
        }

    }

    void SeleccionaOrigen()
    {

    }

    /**
     * Hides the return row but leaves the cuando_regresas text unchanged; only isRedondo decides
     * whether that date is used.
     */
    void SwitchSencillo()
    {
        layout_regresas.setVisibility(View.GONE);
        viaje_sencillo.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
        viaje_redondo.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        isRedondo = false;
        Log.d("MARCO", "ES viaje sencillo - Switch Sencillo");
    }

    /**
     * Shows the return-date row. cuando_regresas keeps whatever date it had, which onStart set to
     * today.
     */
    void SwitchRedondo()
    {
        viaje_redondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
        viaje_sencillo.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        layout_regresas.setVisibility(View.VISIBLE);
        isRedondo = true;
        Log.d("MARCO","Es viaje redondo - Switch Redondo");

    }

    /**
     * Unlike the other dialogs, this one gets no target fragment here, so the TextViews passed to
     * DatePicker are its only link to this form.
     */
    void ShowDatePicker(String formato, TextView campoFecha, TextView campoOtraFecha, boolean esRegreso)
    {
        Log.d("DatePicker", "Vamos a iniciar el date picker");

        DatePicker mDatePicker = new DatePicker(getActivity(), formato, campoFecha, campoOtraFecha, esRegreso);
        mDatePicker.show(getActivity().getFragmentManager(), "datePicker");
    }

    void ShowDatePicker(String formato, TextView campoFecha)
    {
        Log.d("DatePicker", "Vamos a iniciar el date picker");
        DatePicker mDatePicker = new DatePicker(getActivity(), formato, campoFecha);
        mDatePicker.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * The picker range runs from 0 to valores.length - 1 and starts at 0, so with origenes it
     * offers 0 for PUE and 1 for CDMX. The target fragment routes the choice to
     * onAceptarClick(CustomPicker).
     */
    void CustomPicker(String[] valores)
    {
        FragmentManager fm = getFragmentManager();
        CustomPicker picker = new CustomPicker(getActivity().getApplicationContext(), 0, valores.length-1, 0, valores, "");
        picker.setTargetFragment(this, 0);
        picker.show(fm, "EdadPicker");
    }

    /**
     * Acceptance of an AlertaDialog comes back to the empty onAceptarClick(AlertaDialog) below, so
     * these alerts only inform.
     */
    void MostrarAlerta(String titulo, String mensaje)
    {
        FragmentManager fm = getFragmentManager();
        AlertaDialog dialog = new AlertaDialog(titulo, mensaje, "ALERTA");
        dialog.setTargetFragment(this, 0);
        dialog.show(fm, "Alerta");
    }

    /**
     * Shown under the same Alerta tag as MostrarAlerta. Its buttons come back to onAceptarClick
     * and onCancelarClick for AlertaDosBotnesDialog.
     */
    void MostrarAlertaDosBotones(String titulo, String mensaje)
    {
        FragmentManager fm = getFragmentManager();
        AlertaDosBotnesDialog dialog = new AlertaDosBotnesDialog(titulo, mensaje, "ALERTA");
        dialog.setTargetFragment(this, 0);
        dialog.show(fm, "Alerta");
    }

    /**
     * Only the newest dialog is kept in loadingFragment, so each MostrarLoading must be followed
     * by DismissLoading before the next call.
     */
    void MostrarLoading(String mensaje)
    {
        FragmentManager fm = getFragmentManager();
        CustomProgressDialog loading = new CustomProgressDialog(mensaje);
        loading.setTargetFragment(this, 0);
        loading.show(fm, "Loading");
        loadingFragment = loading;
    }

    /**
     * Precondition: MostrarLoading has already run on this instance; otherwise loadingFragment is
     * null and this call throws.
     */
    void DismissLoading()
    {
        loadingFragment.dismiss();
    }

    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean ok) {

    }

    /**
     * With only two cities, choosing one end fixes the other. Example: opening the destination
     * picker (pickerSeleccionado 2) and choosing value 1, CDMX, sets the origin text to PUE,
     * seleccionOrigen to 0 and destinoSeleccionado to 1.
     */
    @Override
    public void onAceptarClick(CustomPicker picker) {

        if(pickerSeleccionado == 1)
        {
            if(picker.picker.getValue() == 0)
            {
                donde_sales.setText("PUE");
                donde_llegas.setText("CDMX");
                seleccionOrigen = 0;
                destinoSeleccionado = 1;
            }
            else
            {
                donde_sales.setText("CDMX");
                donde_llegas.setText("PUE");
                seleccionOrigen = 1;
                destinoSeleccionado = 0;
            }
        }
        else
        {
            if(picker.picker.getValue() == 0)
            {
                donde_sales.setText("CDMX");
                donde_llegas.setText("PUE");
                destinoSeleccionado = 0;
                seleccionOrigen = 1;
            }
            else
            {
                donde_sales.setText("PUE");
                donde_llegas.setText("CDMX");
                destinoSeleccionado = 1;
                seleccionOrigen = 0;
            }
        }

        Log.d("Seleccionlugar", "Vamos a buscar dependiendo de esto: "+ origenes[seleccionOrigen] + " " + origenes[destinoSeleccionado]);
    }

    /**
     * Runs a search at once when the arguments carry vieneDePopUp true, after filling the form
     * from the bundle.
     */
    void CheckBuscaAutomatica()
    {

        Bundle b = getArguments();

        if(b != null)
        {
            Log.d("ER", "Recibimos un bundle en BúsquedaCorridaFragment, pasamos a reucperar si es cambio de boleto");

            boolean vieneDePopup = b.getBoolean("vieneDePopUp", false);

            Log.d("MARCO", "Viene de Popup está en: "+vieneDePopup);


            if(vieneDePopup && !yaBusco)
            {
                yaBusco = true;

                // Only the exact text Paseo Destino maps to PUE. Every other value becomes CDMX,
                // including the PUE default used when the key is missing.
                String ciudadOrigen = b.getString("origenCiudad", "PUE");

                if(ciudadOrigen.equals("Paseo Destino"))
                {
                    ciudadOrigen = "PUE";
                }
                else
                {
                    ciudadOrigen = "CDMX";
                }

                Log.d("LUIS", "Ciudad Origen es: " + ciudadOrigen);

                if(ciudadOrigen.equals("PUE"))
                {
                    donde_sales.setText("PUE");
                    donde_llegas.setText("CDMX");
                    seleccionOrigen = 0;
                    destinoSeleccionado = 1;
                }
                else
                {
                    donde_sales.setText("CDMX");
                    donde_llegas.setText("PUE");
                    destinoSeleccionado = 0;
                    seleccionOrigen = 1;
                }

                // BuscarViaje below reads the counts from the cantidad_* text fields, so the
                // bundle counts are written there.
                pasajeros_niño = b.getInt("pasajeros_niño", 0);
                pasajeros_adulto = b.getInt("pasajeros_adulto", 0);
                pasajeros_inapam = b.getInt("pasajeros_inapam", 0);
                cantidad_adultos.setText(String.valueOf(pasajeros_adulto));
                cantidad_ninos.setText(String.valueOf(pasajeros_niño));
                cantidad_inapam.setText(String.valueOf(pasajeros_inapam));

                // The date text must be in the EEEE dd MMM yyyy display format, since BuscarViaje
                // parses it back; the empty default leaves fechaEnvio empty.
                cuando_sales.setText(b.getString("Fecha_Salida", ""));

                Log.d("MARCO", "ENTRA A CHECK BUSCA AUTOMATICA");
                // onStart has just reset the trip type to one-way, so an automatic search starts
                // as a one-way search.
                BuscarViaje();
            }

        }

    }

    /**
     * On every resume, reports the screen view and sets the activity's fragmentActivo, then takes
     * focus so the root view receives key events.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Set screen name.
        ((MainActivity)getActivity()).mTracker.setScreenName("Pantalla Inicial Configuración Búsqueda por todos los horarios.");
        ((MainActivity)getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((MainActivity)getActivity()).fragmentActivo = "Pantalla Inicial Configuración Búsqueda por todos los horarios.";

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the release of the BACK key is consumed. It pushes a new TipoCompraFragment
                // onto the back stack instead of popping, and the listener works only while the
                // root view keeps focus.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                {
                // handle back button's click listener
                    TipoCompraFragment tipo = new TipoCompraFragment();

                    getFragmentManager().beginTransaction().replace(R.id.main_fragment, tipo).addToBackStack(null).commit();
                    // Back button
                    return true;
                }
        return false;
        }
        } );

    }

    /**
     * Turns server runs into CorridaInterna entries priced for the current passenger counts. Only
     * type C runs with at least as many free seats as passengers are kept.
     */
    List<CorridaInterna> LlenarCorridas(List<Corrida> datos)
    {
        List<CorridaInterna> result = new ArrayList<>();

        for(Corrida c : datos)
        {

            int insendisponibles = c.insendisponibles;
            // pasajerosDisponibles arrives as text and must parse as an integer.
            int disponibles = Integer.parseInt(c.pasajerosDisponibles);

            // Example: a run with 3 free seats is dropped for 2 adults and 2 children, since 3 is
            // less than 4.
            if(c.tipoCorrida.equals("C") && disponibles >= pasajeros_inapam + pasajeros_adulto + pasajeros_niño)
            {

                CorridaInterna tempC = new CorridaInterna();

                Long fechaHoraSalida = c.fechaHoraSalida;

                SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy hh:mm");
                // Departure times use a fixed UTC-6 offset, independent of the device time zone
                // and with no daylight saving.
                formato.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));

                Date fecha = new Date(fechaHoraSalida);
                Log.v("ER", "La fecha es: " + formato.format(new Date(fechaHoraSalida)));

                // tarifaSencillo is read as a comma list whose first three entries are the adult,
                // minor and INAPAM prices, and an empty entry between commas counts as 0.
                // String.split drops trailing empty entries, so the third price must be non-empty
                // for get(2) to succeed.
                String[] tarifas = c.tarifaSencillo.split(",");
                List<Float> precios = new ArrayList<>();

                for(String s : tarifas)
                {
                    if(s.isEmpty())
                    {
                        precios.add(0.0f);
                    }
                    else
                    {
                        precios.add(Float.parseFloat(s));
                    }
                }

                Log.v("ER", precios.toString());

                float pAdulto = precios.get(0);
                float pMenor = precios.get(1);
                float pInapam = precios.get(2);

                int tAdulto = pasajeros_adulto;
                int tMenor = pasajeros_niño;
                int tInapam = pasajeros_inapam;
                int reajusteInapam = 0;

                // Los INAPAM que no caben en los lugares disponibles se cobran como adulto
                if(insendisponibles < pasajeros_inapam)
                {
                    // Example: 1 adult and 3 INAPAM with insendisponibles 1 give reajusteInapam 2,
                    // so tInapam becomes 1 and tAdulto becomes 3.
                    reajusteInapam = pasajeros_inapam - insendisponibles;
                    tInapam = tInapam - reajusteInapam;
                    tAdulto += reajusteInapam;
                }

                // Continuing the example with prices 200, 100 and 100: 3 × 200 + 0 × 100 + 1 × 100
                // = 700. The total is computed per run, since insendisponibles can differ between
                // runs.
                float precioFinal = (tAdulto * pAdulto) + (tMenor * pMenor) + (tInapam * pInapam);

                List<Integer> boletosTotales = new ArrayList<>();

                // tipoPaxPermitido must be a comma list of integers.
                String[] tiposPermitidos = c.tipoPaxPermitido.split(",");

                for(String s : tiposPermitidos)
                {
                    boletosTotales.add(Integer.parseInt(s));
                }

                Log.v("ER", boletosTotales.toString());

                // Uses the 24-hour clock for the stored hour, unlike the hh in the log format
                // above.
                SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm");
                formatoHora.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));

                tempC.claveCorrida = c.claveCorrida;
                tempC.horaSalida = formatoHora.format(fecha);
                tempC.tarifa = precios;
                tempC.boletosDiponibles = disponibles;
                tempC.boletosPorTipo = boletosTotales;
                tempC.precioFinal = precioFinal;
                tempC.origenCorrida = c.origenCorrida;
                tempC.descripcionOrigenSolicitado = c.descripcionOrigeSolicitado;
                tempC.descripcionDestinoSolicitado = c.descripcionDestinoSolicitado;

                tempC.capacidad = c.capacidad;

                // AGREGAMOS ESTO PARA EL REAJUSTE

                tempC.boletosAdulto = tAdulto;
                // These are the counts after the INAPAM adjustment, not the entered ones, which
                // ChecarBoletos keeps separately in compra.original*.
                tempC.boletosNino = tMenor;
                tempC.boletosINAPAM = tInapam;

                tempC.precioAdulto = pAdulto;
                tempC.precioNino = pMenor;
                tempC.precioINAPAM = pInapam;

                tempC.fecha = c.fechaHoraSalida;
                tempC.destino = c.destinoCorrida;

                tempC.origenSolicitado = c.origenSolicitado;
                tempC.destinoSolicitado = c.destinoSolicitado;

                tempC.horaLlegada = c.horaLlegada;


                // reajusteINAPAM and disponiblesINAPAM are set only when some INAPAM passengers
                // were moved; otherwise they keep CorridaInterna's initial values.
                if(reajusteInapam > 0)
                {
                    tempC.reajusteINAPAM = reajusteInapam;
                    tempC.disponiblesINAPAM = insendisponibles;
                }

                Log.v("ER", "Corrida" + tempC.toString());

                result.add(tempC);

            }


        }

        Log.v("ER", "Hay tantas Corridas: " + result.size());


        return result;
    }

    /**
     * Commits the pending fragment only when the alert was the INAPAM credential notice; the ok
     * argument is not consulted.
     */
    @Override
    public void onAceptarClick(AlertaDosBotnesDialog dialog, boolean ok) {

        if(hayINAPAM)
        {
            hayINAPAM = false;
            Log.d("Wololo", "Buscamos por esto: " + sharedPref.getString("destino", ""));
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).addToBackStack(null).commit();
        }


    }

    /**
     * Dismissing the notice clears the flag and stays on this screen, and the search results
     * already written to compra remain.
     */
    @Override
    public void onCancelarClick(AlertaDosBotnesDialog dialog, boolean cancelar)
    {
        if(hayINAPAM)
        {
            hayINAPAM = false;
        }
    }

    /**
     * Whenever a bundle is present, reads the ticket-change arguments and stores them for
     * ChecarBoletos. When cambio is true, it also hides the passenger and trip-type controls and
     * copies the data into the preferences file.
     */
    public void CheckCambio()
    {
        Bundle b = getArguments();

        if(b != null)
        {
            Log.d("ER", "Recibimos un bundle en BúsquedaCorridaFragment, pasamos a reucperar si es cambio de boleto");

            realizandoCambio = b.getBoolean("cambio", false);
            tipoPersonaCambio = b.getString("tipoBoleto","");

            folioCambio = b.getString("folioPreimpreso","");
            edadCambio = b.getString("edad","");
            nombreCambio = b.getString("nombre","");
            // A missing price defaults to the text 0; the other missing fields default to empty
            // strings.
            precioBoleto = b.getString("precioBoleto","0");

            if(realizandoCambio)
            {
                Log.d("ER", "Estamos comenzando el proceso de realizar un cambio de boelto");
                // Hiding the trip-type switch keeps the search one-way, as onStart set it, and
                // one-way is the only path on which ChecarBoletos forwards the change data.
                layoutPasajeros.setVisibility(View.GONE);
                contenedor_sencillo_redondo.setVisibility(View.GONE);
                sharedPref.edit().putBoolean("cambio", true).apply();
                sharedPref.edit().putString("tipoBoletoCambio", tipoPersonaCambio).apply();

                sharedPref.edit().putString("folioPreimpreso", folioCambio).apply();
                sharedPref.edit().putString("edadCambio",edadCambio).apply();
                sharedPref.edit().putString("nombreCambio",nombreCambio).apply();
                sharedPref.edit().putString("precioBoleto", precioBoleto).apply();

                // A change covers a single ticket, so the count is forced to one adult, also in
                // the hidden field BuscarViaje reads.
                pasajeros_adulto = 1;
                cantidad_adultos.setText("1");

            }
            else
            {
                Log.d("ER","Deberíamos haber comenzado a hacer el cambio de boleto pero realizando cambio está en false cuando el bundle no es nulo");
            }

        }


    }

}
