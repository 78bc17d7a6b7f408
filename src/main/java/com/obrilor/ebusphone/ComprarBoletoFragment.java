/*
 * Collects a bus search (origin, destination, one-way or round-trip dates and passenger counts per
 * fare type), queries the ticket service for runs, filters and prices them, and hands the result
 * to SeleccionaBoletoFragment. onStart resets the activity's shared Compra and a per-session
 * SharedPreferences file, then wires every view to onClick. Picker callbacks set the origin and
 * destination indexes that BuscarViaje later turns into station codes for RecuperaBoletos. For
 * round trips that response chains into BuscaCorridasRegreso, which issues a second query with the
 * stations swapped. Dialog callbacks read the flags quiereVerHorarios and hayINAPAM to decide what
 * an accept button means, and CheckCambio switches the screen into ticket-change mode from the
 * fragment arguments.
 */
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
import com.obrilor.ebusphone.model.ConjuntoCorridas;
import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.Corrida;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.AlertaDosBotnesDialog;
import com.obrilor.ebusphone.utils.CustomPicker;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.obrilor.ebusphone.utils.DatePicker;

import java.text.DecimalFormat;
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
 * Implements the dialog and picker listener interfaces because each dialog shown here is given
 * this fragment as its target and reports its buttons back through these callbacks.
 */
public class ComprarBoletoFragment extends Fragment implements View.OnClickListener, AlertaDosBotnesDialog.AlertaListener, AlertaDialog.AlertaListener, CustomPicker.PickerDialogListener {
    ImageView back, inapam_menos,inapam_mas,niños_menos,niños_mas,adultos_menos,adultos_mas,drop_origen,drop_destino,viaje_seleccion,buscar_viaje, flecha_seleccion;
    TextView viaje_sencillo,viaje_redondo,donde_sales, donde_llegas,inapam_texto,niños_texto,adultos_texto, titulo_sales,titulo_llegas, subtitulo_sales,subtitulo_llegas;
    EditText cuando_sales, cuando_regresas, cantidad_adultos, cantidad_ninos, cantidad_inapam;
    /**
     * Assigned just before each AlertaDialog is shown: true for the no-schedules alert, false for
     * plain alerts. The AlertaDialog accept callback reads it to decide whether to open the
     * schedule screen.
     */
    Boolean quiereVerHorarios;
    /**
     * Built inside the response callbacks and kept here so the INAPAM confirmation can commit it
     * later, after the user accepts.
     */
    SeleccionaBoletoFragment fragment;
    /**
     * Set only by SwitchSencillo and SwitchRedondo. It decides whether a successful outbound
     * search goes straight to seat selection or chains into the return search.
     */
    Boolean isRedondo;
    RelativeLayout layout_regresas;
    LinearLayout layoutPasajeros;
    /**
     * sharedPref points at a file whose name ends in the random number drawn in onStart, so each
     * visit writes a separate file. prefs_new is a fixed file that holds the city codes set by the
     * origin picker.
     */
    SharedPreferences sharedPref, prefs_new;
    /**
     * Same object as the activity's compra, so every assignment made here is visible to the
     * screens that follow.
     */
    Compra compra;
    /**
     * origenes and origenesCodigos are parallel: the index picked in the origin picker selects
     * both the label and the code sent to the service. Entries wrapped in asterisks are replaced
     * by MIYANA wherever a name is passed on.
     */
    String[] origenes = new String[]{"Paseo Destino", "El Ángel", "**Miyana-Polanco Nuevo**", "Santa Fe", "WTC (Hotel Bel Air)"};
    /**
     * Destination list used when the origin is index 0. destinosCodigos must keep the same order,
     * because destinoSeleccionado indexes both arrays.
     */
    String[] destinos = new String[]{"El Ángel","**Miyana-Polanco Nuevo**", "Santa Fe", "WTC (Hotel Bel Air)" };
    String[] origenesCodigos = new String[]{"PASDEST", "ELANGEL", "MIYANA", "STAFE", "WTC"};
    String[] destinosCodigos = new String[]{"ELANGEL", "MIYANA", "STAFE", "WTC"};

    /**
     * Destination list used for every origin other than index 0. It has a single entry, so the
     * picker always returns index 0.
     */
    String[] destinosCDMX = new String[]{"Paseo Destino"};
    String[] destinosCodigosCDMX = new String[]{"PASDEST"};

    /**
     * 0 selects destinos and 1 selects destinosCDMX for the destination picker. Set by
     * SeleccionDestino and by the origin picker callback.
     */
    int seleccionDestino = 0;
    /**
     * -1 until an origin is picked. Searches are blocked earlier by the "Selecciona" label check,
     * so the -1 is never used as an array index.
     */
    int seleccionOrigen = -1;
    /**
     * Index into whichever destination list seleccionDestino chose. It must be read against that
     * same list, or the code and label will not match.
     */
    int destinoSeleccionado = -1;

    /**
     * Counts per fare type: adult, child and INAPAM. The +/- buttons change them, but BuscarViaje
     * overwrites all three from the cantidad_* text fields.
     */
    int pasajeros_adulto = 1;
    int pasajeros_niño = 0;
    int pasajeros_inapam = 0;
    /**
     * True while the INAPAM credential dialog is waiting, so its accept and cancel callbacks know
     * a navigation is pending.
     */
    boolean hayINAPAM = false;
    /**
     * Tells the single picker callback whether the result is an origin (true) or a destination
     * (false). It has to be set on every path that opens a picker.
     */
    boolean buscandoOrigenes;
    /**
     * Ticket-change mode from the arguments. It is passed on to seat selection for one-way
     * searches.
     */
    boolean realizandoCambio = false;

    String tipoPersonaCambio = "";
    String folioCambio = "";
    String nombreCambio = "";
    String edadCambio = "";

    /**
     * Starts null. DismissLoading dereferences it, so it must follow a MostrarLoading call.
     */
    CustomProgressDialog loadingFragment;

    /**
     * Date string in the service's "yyyy-MM-dd 00:00:00" shape. It is recomputed from the visible
     * date field before each query.
     */
    String fechaToSend = "";
    String origen;

    /**
     * Raw runs from the last outbound response, before LlenarCorridas filters them.
     */
    List<Corrida> boletosContents = new ArrayList<>();

    DecimalFormat formater = new DecimalFormat("#");

    /**
     * Only inflates the layout. View lookups happen in onStart, where getView() is already
     * non-null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comprar_boleto, container, false);
    }

    /**
     * Runs on every start, including when the user returns from the back stack, so any previous
     * search state is discarded each time. nextInt(1001) yields 0..1000, and that number becomes
     * part of the session preferences file name.
     */
    @Override
    public void onStart(){
        super.onStart();
        ((MainActivity) getActivity()).randomNumber = new Random().nextInt(1001);

        prefs_new = getActivity().getSharedPreferences("prefs_new_skinn", Context.MODE_PRIVATE);
        sharedPref = getActivity().getSharedPreferences("corridaBusqueda" + ((MainActivity) getActivity()).randomNumber, Context.MODE_PRIVATE);
        // The file is cleared before the count is written. Both edits go through apply() on the
        // same SharedPreferences, so they take effect in order and the count survives.
        sharedPref.edit().clear().apply();
        sharedPref.edit().putInt("count", 600).apply();

        ((MainActivity) getActivity()).compra = new Compra();
        ((MainActivity) getActivity()).compra.viajeRedondo = false;
        ((MainActivity) getActivity()).compra.currentCorrida = "I";
        ((MainActivity) getActivity()).asientosBloqueadosIda = false;
        ((MainActivity) getActivity()).asientosBloqueadosRegresa = false;

        // Keeps a local alias. Writes through it update the activity's object until onStart runs
        // again and replaces it.
        compra = ((MainActivity) getActivity()).compra;
        //Llenado de variables

        niños_texto = (TextView) getView().findViewById(R.id.niños_numero);
        titulo_sales = (TextView) getView().findViewById(R.id.titulo_sales);
        titulo_llegas = (TextView) getView().findViewById(R.id.titulo_llegas);
        adultos_menos = (ImageView) getView().findViewById(R.id.adultos_menos);
        subtitulo_sales = (TextView) getView().findViewById(R.id.subtitulo_sales);
        subtitulo_llegas = (TextView) getView().findViewById(R.id.subtitulo_llegas);
        layout_regresas = (RelativeLayout) getView().findViewById(R.id.layout_regresas);
        flecha_seleccion = (ImageView) getView().findViewById(R.id.flecha_seleccion);
        viaje_seleccion = (ImageView) getView().findViewById(R.id.viaje_seleccion);
        cuando_regresas = (EditText) getView().findViewById(R.id.cuando_regresas);
        viaje_sencillo = (TextView) getView().findViewById(R.id.viaje_sencillo);
        viaje_redondo = (TextView) getView().findViewById(R.id.viaje_redondo);
        inapam_menos = (ImageView) getView().findViewById(R.id.inapam_menos);
        donde_llegas = (TextView) getView().findViewById(R.id.txt_destino);
        donde_sales = (TextView) getView().findViewById(R.id.txt_origen);
        cuando_sales = (EditText) getView().findViewById(R.id.cuando_sales);
        niños_mas = (ImageView) getView().findViewById(R.id.niños_mas);
        adultos_mas = (ImageView) getView().findViewById(R.id.adultos_mas);
        inapam_texto = (TextView) getView().findViewById(R.id.inapam_numero);
        adultos_texto = (TextView) getView().findViewById(R.id.adultos_numero);
        niños_menos = (ImageView) getView().findViewById(R.id.niños_menos);
        buscar_viaje = (ImageView) getView().findViewById(R.id.buscar_viaje);
        inapam_mas = (ImageView) getView().findViewById(R.id.inapam_mas);
        layoutPasajeros = (LinearLayout) getView().findViewById(R.id.layoutPasajeros);
        cantidad_adultos = (EditText) getView().findViewById(R.id.cantidad_adultos);
        cantidad_ninos = (EditText) getView().findViewById(R.id.cantidad_ninos);
        cantidad_inapam = (EditText) getView().findViewById(R.id.cantidad_inapam);

        back = (ImageView) getView().findViewById(R.id.btn_back);
        drop_origen = (ImageView) getView().findViewById(R.id.drop_origen);
        drop_destino = (ImageView) getView().findViewById(R.id.drop_destino);

        //LIsteners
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
        buscar_viaje.setOnClickListener(this);
        niños_menos.setOnClickListener(this);
        inapam_mas.setOnClickListener(this);
        titulo_sales.setOnClickListener(this);
        titulo_llegas.setOnClickListener(this);
        viaje_seleccion.setOnClickListener(this);
        drop_origen.setOnClickListener(this);
        drop_destino.setOnClickListener(this);

        // Starts in one-way mode. This matches SwitchSencillo, with isRedondo set to false a few
        // lines below.
        viaje_sencillo.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
        viaje_redondo.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        layout_regresas.setVisibility(View.GONE);

        // Both date fields show today in the display format "EEEE dd MMM yyyy" in the default
        // locale. FormatearFechaParaEnvio parses that same text back later.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat format_to_show = new SimpleDateFormat("EEEE dd MMM yyyy");
        cuando_sales.setText(format_to_show.format(cal.getTimeInMillis()));
        cuando_regresas.setText(format_to_show.format(cal.getTimeInMillis()));

        // Stores today's date under "fecha" in the service format. BuscarViaje recomputes the date
        // from the field, so a changed date is what actually gets sent.
        fechaToSend = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(cal.getTimeInMillis());
        sharedPref.edit().putString("fecha", fechaToSend).apply();

        isRedondo = false;
        // The on-screen back arrow pops the back stack. The hardware back key is handled
        // differently in onResume.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // Runs after the session file has been cleared, so the change-mode keys it writes belong
        // to this session's file.
        CheckCambio();

        // When buying for a boarding point, round trip is forced and the one-way button and the
        // toggle lose their listeners. The user cannot switch back, though viaje_redondo still
        // responds.
        if (((MainActivity) getActivity()).comprandoPuntoAbordo){
            SwitchRedondo();
            viaje_sencillo.setOnClickListener(null);
            viaje_seleccion.setOnClickListener(null);
        }
    }

    /**
     * One handler for every registered view, dispatched by view id. Views without a case here are
     * ignored.
     */
    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.viaje_sencillo:
                SwitchSencillo();
                break;
            case R.id.viaje_redondo:
                SwitchRedondo();
                break;
            // Opens the origin picker over the full origenes list. The result arrives later in
            // onAceptarClick(CustomPicker), so setting the flag after show() still takes effect in
            // time.
            case R.id.txt_origen:
                SeleccionaOrigen();
                CustomPicker(origenes);
                buscandoOrigenes = true;
                break;
            // Clearing the origin also clears the destination, because the destination list
            // depends on the origin. The indexes keep their old values, but BuscarViaje checks the
            // labels, so a search stays blocked until both are picked again.
            case R.id.drop_origen:
                donde_sales.setText("Selecciona");
                donde_llegas.setText("Selecciona");
                break;
            case R.id.drop_destino:
                donde_llegas.setText("Selecciona");
                break;
            // Recomputes seleccionDestino from the current origin label first, so the picker shows
            // the list that matches the origin.
            case R.id.txt_destino:
                SeleccionDestino();
                Log.d("BUSQUEDA", "Variable Destino Sel: " + destinoSeleccionado);
                if(seleccionDestino == 0){
                    CustomPicker(destinos);
                    Log.d("BUSQUEDA", "Ponemos los destinos de Puebla");
                }else{
                    CustomPicker(destinosCDMX);
                    Log.d("BUSQUEDA", "Ponemos los destinos de México");
                }
                buscandoOrigenes = false;
                break;
            // The date picker also receives the other date field and whether this is the return
            // date, so the two can be kept consistent inside DatePicker.
            case R.id.cuando_sales:
                ShowDatePicker("EEEE dd MMM yyyy", cuando_sales, cuando_regresas, false);
                break;
            case R.id.cuando_regresas:
                ShowDatePicker("EEEE dd MMM yyyy", cuando_regresas, cuando_sales, true);
                break;
            // Each count is capped at 10 and floored at 0. These buttons only change the labels
            // and fields, while the total limit of 10 is enforced in BuscarViaje.
            case R.id.niños_mas:
                if(pasajeros_niño < 10){
                    pasajeros_niño++;
                    niños_texto.setText(""+pasajeros_niño);
                }
                break;
            case R.id.adultos_mas:
                if(pasajeros_adulto < 10){
                    pasajeros_adulto++;
                    adultos_texto.setText(""+pasajeros_adulto);
                }
                break;
            case R.id.inapam_mas:
                if(pasajeros_inapam < 10){
                    pasajeros_inapam++;
                    inapam_texto.setText(""+pasajeros_inapam);
                }
                break;
            case R.id.inapam_menos:
                if(pasajeros_inapam != 0) {
                    pasajeros_inapam--;
                    inapam_texto.setText(""+pasajeros_inapam);
                }
                break;
            case R.id.adultos_menos:
                if(pasajeros_adulto != 0) {
                    pasajeros_adulto--;
                    adultos_texto.setText(""+ pasajeros_adulto);
                }
                break;
            case R.id.niños_menos:
                if(pasajeros_niño != 0) {
                    pasajeros_niño--;
                    niños_texto.setText(""+pasajeros_niño);
                }
                break;
            case R.id.buscar_viaje:
                BuscarViaje();
                break;
            // Same as tapping the origin field, except SeleccionaOrigen is skipped; the flag is
            // set directly here instead.
            case R.id.titulo_sales:
                CustomPicker(origenes);
                buscandoOrigenes = true;
                break;
            // Uses the current seleccionDestino without recomputing it from the origin label,
            // unlike the destination field.
            case R.id.titulo_llegas:
                if(seleccionDestino == 0){
                    CustomPicker(destinos);
                }else{
                    CustomPicker(destinosCDMX);
                }
                buscandoOrigenes = false;
                break;
            // Toggles between the two trip modes based on isRedondo.
            case R.id.viaje_seleccion:
                if(isRedondo){
                    SwitchSencillo();
                }else{
                    SwitchRedondo();
                }
                break;
        }
    }

    /**
     * Hides the return-date row and highlights the one-way button. compra.viajeRedondo is only set
     * once a search succeeds.
     */
    void SwitchSencillo(){
        layout_regresas.setVisibility(View.GONE);
        viaje_sencillo.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
        viaje_redondo.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        isRedondo = false;
    }

    /**
     * Shows the return-date row and highlights the round-trip button. BuscarViaje reads isRedondo
     * to decide whether to chain the return search.
     */
    void SwitchRedondo(){
        viaje_redondo.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
        viaje_sencillo.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        layout_regresas.setVisibility(View.VISIBLE);
        isRedondo = true;
    }

    /**
     * Turns service runs into priced CorridaInterna entries. A run is kept only if its type is "C"
     * and it has seats for the whole group. Fares are read as a comma-separated list in the order
     * adult, child, INAPAM, and the total price is computed from the current passenger counts. The
     * code assumes at least three fare entries and a numeric pasajerosDisponibles.
     */
    List<CorridaInterna> LlenarCorridas(List<Corrida> corridasCreadas){
        List<CorridaInterna> listaFiltrada = new ArrayList<>();
        for (Corrida corrida : corridasCreadas){
            int insendisponibles = corrida.insendisponibles;
            int disponibles = Integer.parseInt(corrida.pasajerosDisponibles);
            String tipoCorrida = corrida.tipoCorrida;
            // Example: with 2 adults, 1 child and 1 INAPAM, a run needs at least 4 available
            // seats. Runs of any other tipoCorrida are dropped whatever their capacity.
            if(tipoCorrida.equals("C") && disponibles >= pasajeros_adulto + pasajeros_niño + pasajeros_inapam) {
                Long fechaSalidaL = corrida.fechaHoraSalida;
                // This formatter only feeds the log line and uses 12-hour "hh". The stored
                // departure time uses the 24-hour formatter below.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy hh:mm");
                dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
                Date d = new Date(fechaSalidaL);
                Log.v("ER", "La fecha es: " + dateFormatter.format(new Date(fechaSalidaL)));
                List<Float> tarifas = new ArrayList<>();
                // String.split drops trailing empty strings, so an empty last fare shortens the
                // list instead of adding 0. Only empty entries in the middle, as in "150,,80",
                // become 0.
                String[] tarifasRecibidas = corrida.tarifaSencillo.split(",");

                for (String x : tarifasRecibidas) {
                    if(x.isEmpty()){
                        tarifas.add(0.0f);
                    }else {
                        tarifas.add(Float.parseFloat(x));
                    }
                }
                Log.v("ER", tarifas.toString());
                float adultoCosto = tarifas.get(0);
                float ninoCosto = tarifas.get(1);
                float inapamCosto = tarifas.get(2);
                int reajuste = 0;
                int pasajerosCalc_INAPAM = pasajeros_inapam;
                int pasajerosCalc_adulto = pasajeros_adulto;

                // Bills the INAPAM passengers who exceed the discounted seats as adults. Example:
                // 1 adult and 3 INAPAM with insendisponibles 1 gives reajuste 2, 3 adults and 1
                // INAPAM. With fares 200,100,100 that costs 3*200 + 1*100 = 700.
                if (insendisponibles < pasajeros_inapam){
                    reajuste = pasajeros_inapam - insendisponibles;
                    pasajerosCalc_INAPAM -= reajuste;
                    pasajerosCalc_adulto += reajuste;
                }
                // Children are never adjusted. Only the INAPAM excess moves to the adult fare.
                float costoFinal = pasajerosCalc_adulto * adultoCosto + pasajeros_niño * ninoCosto + pasajerosCalc_INAPAM * inapamCosto;
                List<Integer> boletosPermitidos = new ArrayList<>();
                // Every comma-separated entry must parse as an integer. An empty entry here throws
                // NumberFormatException, unlike the fare parsing above.
                String[] boletosPermitidosRecibidos = corrida.tipoPaxPermitido.split(",");
                for (String x : boletosPermitidosRecibidos) {
                    boletosPermitidos.add(Integer.parseInt(x));
                }
                Log.v("ER", boletosPermitidos.toString());

                // Departure is epoch milliseconds rendered as 24-hour time at a fixed GMT-06:00
                // offset, whatever the device's time zone.
                SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm");
                formatterTime.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));

                CorridaInterna c = new CorridaInterna();
                c.claveCorrida = corrida.claveCorrida;
                c.horaSalida = formatterTime.format(d);
                c.tarifa = tarifas;
                c.boletosDiponibles = disponibles;
                c.boletosPorTipo = boletosPermitidos;
                c.precioFinal = costoFinal;
                c.origenCorrida = corrida.origenCorrida;
                c.descripcionOrigenSolicitado = corrida.descripcionOrigeSolicitado;
                c.descripcionDestinoSolicitado = corrida.descripcionDestinoSolicitado;
                c.capacidad = corrida.capacidad;
                // The adjusted counts are stored per run, so two runs from the same search can
                // carry different adult and INAPAM splits.
                c.boletosAdulto = pasajerosCalc_adulto;
                c.boletosNino = pasajeros_niño;
                c.boletosINAPAM = pasajerosCalc_INAPAM;
                c.precioAdulto = adultoCosto;
                c.precioNino = ninoCosto;
                c.precioINAPAM = inapamCosto;
                c.fecha = fechaSalidaL;
                c.destino = corrida.destinoCorrida;
                c.origenSolicitado = corrida.origenSolicitado;
                c.destinoSolicitado = corrida.destinoSolicitado;
                c.horaLlegada = corrida.horaLlegada;


                // The adjustment fields are written only when INAPAM passengers moved to adult
                // fare. Otherwise they keep CorridaInterna's defaults.
                if (reajuste > 0){
                    c.reajusteINAPAM = reajuste;
                    c.disponiblesINAPAM = insendisponibles;
                }

                Log.v("ER", "Corrida" + c.toString());
                listaFiltrada.add(c);

            }
        }
        Log.v("ER", "Hay tantas Corridas: " + listaFiltrada.size());
        return listaFiltrada;
    }

    /**
     * Validates the form and starts the outbound query. Counts come from the cantidad_* text
     * fields: empty or a single space means 0, and any other non-numeric text makes
     * Integer.parseInt throw NumberFormatException.
     */
    void BuscarViaje(){
        String adultos_temp = cantidad_adultos.getText().toString();
        String ninos_temp = cantidad_ninos.getText().toString();
        String inapam_temp = cantidad_inapam.getText().toString();
        if(adultos_temp.equals(" ") || adultos_temp.equals("") || adultos_temp.isEmpty()){
            adultos_temp = "0";
        }
        if(ninos_temp.equals(" ") || ninos_temp.equals("") || ninos_temp.isEmpty()){
            ninos_temp = "0";
        }
        if(inapam_temp.equals(" ") || inapam_temp.equals("") || inapam_temp.isEmpty()){
            inapam_temp = "0";
        }
        pasajeros_adulto = Integer.parseInt(adultos_temp);
        pasajeros_niño = Integer.parseInt(ninos_temp);
        pasajeros_inapam = Integer.parseInt(inapam_temp);
        pasajeros_adulto = Math.round(pasajeros_adulto);
        pasajeros_niño = Math.round(pasajeros_niño);
        pasajeros_inapam = Math.round(pasajeros_inapam);

        // Checks run in this order: origin label, destination label, no passengers, children
        // without an adult or INAPAM, more than 10. Example: 0 adults, 2 children, 0 INAPAM gives
        // the children alert; 6+3+2 = 11 gives the over-10 alert.
        if(donde_sales.getText().toString().equals("Selecciona")) {
            MostrarAlerta(getString(R.string.oops), "No olvides seleccionar tu origen");
        }else if(donde_llegas.getText().toString().equals("Selecciona")){
            MostrarAlerta(getString(R.string.oops), "No olvides seleccionar tu destino");
        }else if(pasajeros_adulto == 0 && pasajeros_niño == 0 && pasajeros_inapam == 0){
            MostrarAlerta(getString(R.string.oops), "Debes seleccionar por lo menos un pasajero");
        }else if(pasajeros_adulto + pasajeros_niño + pasajeros_inapam > 0){
            if(pasajeros_niño > 0 && pasajeros_adulto + pasajeros_inapam == 0){
                MostrarAlerta(getString(R.string.oops), "Los niños deben de viajar con un adulto");
            }else if(pasajeros_adulto + pasajeros_niño + pasajeros_inapam <= 10){

                // Sends an analytics event that records which trip mode the search used.
                if(isRedondo){
                    ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Compra")
                            .setAction("El usuario busca boletos por destino para viaje redondo.")
                            .setLabel("El usuario busca boletos por destino para viaje redondo.")
                            .build());

                }else{
                    ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Compra")
                            .setAction("El usuario busca boletos por destino para viaje sencillo.")
                            .setLabel("El usuario busca boletos por destino para viaje sencillo.")
                            .build());
                }
                // The date is parsed from the visible outbound field. If parsing fails, an empty
                // string is what gets sent.
                fechaToSend = FormatearFechaParaEnvio(cuando_sales.getText().toString());
                String codigoDestino;
                // Origin index 0 pairs with the destinos codes and any other origin with
                // destinosCodigosCDMX, matching the list the destination picker showed.
                if(seleccionOrigen == 0){
                    codigoDestino = destinosCodigos[destinoSeleccionado];
                }else{
                    codigoDestino = destinosCodigosCDMX[destinoSeleccionado];
                }
                Log.d("BUSQUEDA","Selección origen: " + seleccionOrigen + " Destino Seleccionado: "+ destinoSeleccionado);
                // The query is asynchronous. Everything after a response happens in
                // RecuperaBoletos' callback.
                RecuperaBoletos(origenesCodigos[seleccionOrigen], fechaToSend, codigoDestino);
            } else {
                MostrarAlerta(getString(R.string.oops), "No puedes comprar más de 10 boletos a la vez");
            }
        } else {
            MostrarAlerta(getString(R.string.oops), "Selecciona por lo menos un boleto");
        }
    }

    /**
     * Reverses the display format back to the service format "yyyy-MM-dd 00:00:00", using the same
     * GMT-06:00 zone on both sides so the day does not shift. Both formatters use the default
     * locale, so the weekday and month names in the field must match it. On ParseException it logs
     * and returns "".
     */
    String FormatearFechaParaEnvio(String fecha){
        String result = "";
        SimpleDateFormat dateFormatReverse = new SimpleDateFormat("EEEE dd MMM yyyy");
        dateFormatReverse.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        Date date1 = null;
        try {
            date1 = dateFormatReverse.parse(fecha);
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
            format1.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            result = format1.format(date1);
        } catch (ParseException exception) {
            Log.d("BUSQUEDA", "OCurrió un error al parsear la fecha");
        }
        return result;
    }

    /**
     * Shows the loading dialog and queries outbound runs with fixed arguments "TTP1" and "G". The
     * Retrofit callback arrives on the main thread, where it filters the runs, fills compra and
     * the session file, and then navigates, asks for INAPAM confirmation or chains the return
     * search.
     */
    void RecuperaBoletos(String origen, String fecha, String destino){
        MostrarLoading("");
        BoletosService service = new BoletosService();
        String tipo_persona_recuperar = "TTP1";
        service.recuperarCorridas(origen, destino, tipo_persona_recuperar, fecha, "G")
                .enqueue(new Callback<ConjuntoCorridas>() {
                    @Override
                    public void onResponse(Call<ConjuntoCorridas> call, Response<ConjuntoCorridas> response) {

                        // The loading dialog is dismissed before the isAdded check, so it closes
                        // even when the fragment has been detached. After that point nothing
                        // touches the UI while the fragment is detached.
                        DismissLoading();
                        if (!isAdded()) return;
                        try{
                            // A null body or null valor throws NullPointerException, which the
                            // catch below turns into the connection alert.
                            if(response.body().exito) {
                                // No runs at all, or none left after filtering, shows the
                                // no-schedules alert. Its accept opens the schedule-based purchase
                                // screen.
                                if (response.body().valor.corridas.size() == 0){
                                    MostrarAlertaHorarios();
                                }else{
                                    boletosContents = new ArrayList<>();
                                    boletosContents = response.body().valor.corridas;
                                    List<CorridaInterna> conjuntoTemp = LlenarCorridas(boletosContents);
                                    if (conjuntoTemp.size() == 0){
                                        MostrarAlertaHorarios();
                                    }else {
                                        compra.corridasDisponiblesIda = conjuntoTemp;
                                        // The display names with asterisks are sent as "MIYANA".
                                        // The destination name is read from the list it was
                                        // picked from, as its code is.
                                        String tempDes = (seleccionOrigen == 0 ? destinos : destinosCDMX)[destinoSeleccionado];
                                        if (tempDes.equals("**Miyana-Polanco Nuevo**")) tempDes = "MIYANA";
                                        compra.destinoCompleto = tempDes;
                                        String tempOri = origenes[seleccionOrigen];
                                        if (tempOri.equals("**Miyana-Polanco Nuevo**")) tempOri = "MIYANA";
                                        compra.origenCompleto = tempOri;
                                        // The "original" counts are the ones the user entered,
                                        // before any per-run INAPAM adjustment made by
                                        // LlenarCorridas.
                                        compra.fechaIda = cuando_sales.getText().toString();
                                        compra.origenAbreviatura = origenesCodigos[seleccionOrigen];
                                        if (seleccionOrigen == 0) {
                                            compra.destinoAbreviatura = destinosCodigos[destinoSeleccionado];
                                        } else {
                                            compra.destinoAbreviatura = destinosCodigosCDMX[destinoSeleccionado];
                                        }
                                        compra.originalAdulto = pasajeros_adulto;
                                        compra.originalNino = pasajeros_niño;
                                        compra.originalINAPAM = pasajeros_inapam;

                                        Bundle busqueda = new Bundle();
                                        tempOri = origenes[seleccionOrigen];
                                        if (tempOri.equals("**Miyana-Polanco Nuevo**")) tempOri = "MIYANA";
                                        busqueda.putString("Origen", tempOri);
                                        tempDes = (seleccionOrigen == 0 ? destinos : destinosCDMX)[destinoSeleccionado];
                                        if (tempDes.equals("**Miyana-Polanco Nuevo**")) tempDes = "MIYANA";
                                        busqueda.putString("Destino", tempDes);
                                        // These key strings, including detinoShow and
                                        // detinoSubShow, are the names written to the session
                                        // file. Any reader has to use exactly the same keys.
                                        sharedPref.edit().putString("fechaShow", cuando_sales.getText().toString()).apply();
                                        sharedPref.edit().putString("origenShow", donde_sales.getText().toString()).apply();
                                        sharedPref.edit().putString("detinoShow", donde_llegas.getText().toString()).apply();
                                        tempOri = subtitulo_sales.getText().toString();
                                        if (tempOri.equals("**Miyana-Polanco Nuevo**")) tempOri = "MIYANA";
                                        sharedPref.edit().putString("origenSubShow", tempOri).apply();
                                        tempDes = subtitulo_llegas.getText().toString();
                                        if (tempDes.equals("**Miyana-Polanco Nuevo**")) tempDes = "MIYANA";
                                        sharedPref.edit().putString("detinoSubShow", tempDes).apply();
                                        // "pasajero" holds the total across all three fare types.
                                        // Example: 2+1+1 = 4.
                                        sharedPref.edit().putInt("pasajero", pasajeros_adulto + pasajeros_niño + pasajeros_inapam).apply();
                                        sharedPref.edit().putInt("pasajeros_adulto", pasajeros_adulto).apply();
                                        sharedPref.edit().putInt("pasajeros_niño", pasajeros_niño).apply();
                                        sharedPref.edit().putInt("pasajeros_inapam", pasajeros_inapam).apply();
                                        sharedPref.edit().putString("origen", origenesCodigos[seleccionOrigen]).apply();

                                        // The destination code again follows seleccionOrigen, so
                                        // it matches the list the destination index came from.
                                        if (seleccionOrigen == 0) {
                                            Log.d("Busqueda", "Sale de Puebla con destino a : " + destinosCodigos[destinoSeleccionado]);
                                            sharedPref.edit().putString("destino", destinosCodigos[destinoSeleccionado]).apply();
                                        } else {
                                            Log.d("Busqueda", "Sale de CDMX con destino a : " + destinosCodigos[destinoSeleccionado]);
                                            sharedPref.edit().putString("destino", destinosCodigosCDMX[destinoSeleccionado]).apply();
                                        }
                                        ((MainActivity) getActivity()).compra = compra;
                                        // For a round trip, navigation waits for the return
                                        // search, which builds its own bundle with only Origen and
                                        // Destino and no change-mode keys.
                                        if (isRedondo) {
                                            compra.currentCorrida = "I";
                                            Log.d("Regreso", "BuscarRegreso");
                                            BuscaCorridasRegreso();
                                        } else {
                                            compra.currentCorrida = "I";
                                            // For a one-way trip the change-mode data from
                                            // CheckCambio travels in the arguments to seat
                                            // selection.
                                            fragment = new SeleccionaBoletoFragment();
                                            busqueda.putString("edad", edadCambio);
                                            busqueda.putString("nombre", nombreCambio);
                                            busqueda.putString("folioPreimpreso", folioCambio);
                                            busqueda.putString("tipoBoleto", tipoPersonaCambio);
                                            busqueda.putBoolean("cambio", realizandoCambio);
                                            fragment.setArguments(busqueda);
                                            if (isRedondo) {
                                                compra.fechaRegreso = cuando_regresas.getText().toString();
                                                compra.viajeRedondo = true;
                                            } else {
                                                compra.viajeRedondo = false;
                                            }
                                            // With INAPAM passengers the transaction is deferred.
                                            // hayINAPAM and the stored fragment let the two-button
                                            // dialog's accept callback commit it.
                                            if (pasajeros_inapam > 0) {
                                                MostrarAlertaDosBotones("Alerta", "Recuerda que al abordar debes mostrar una credencial vigente. Puede ser de INAPAM, Pasaporte, INE o VISA");
                                                hayINAPAM = true;
                                            } else {
                                                Log.d("Wololo", "Buscamos por esto: " + sharedPref.getString("destino", ""));
                                                getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).addToBackStack(null).commit();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The service answered without success. The user sees the generic
                                // connection message, not the server's text.
                                Log.d("Login", "Error de conexion a la hora de cargar datos");
                                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
                            }
                        }catch (NullPointerException e) {
                            Log.d("Login", "Error de conexion a la hora de cargar datos Nullpoint: " + e.toString());
                            MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
                        }
                    }

                    // Network or parse failure: the no-runs message is shown after the loading
                    // dialog closes.
                    @Override
                    public void onFailure(Call<ConjuntoCorridas> call, Throwable t) {
                        DismissLoading();
                        if (!isAdded()) return;
                        Log.d("Login", "Error de conexion a la hora de cargar datos: " + t.toString());
                        MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                    }

                });
    }

    /**
     * Chooses the destination list from the origin label: "Paseo Destino" uses destinos (0) and
     * any other picked origin uses destinosCDMX (1). While the origin still reads "Selecciona",
     * the previous value is kept.
     */
    void SeleccionDestino(){
        buscandoOrigenes = false;
        if(!donde_sales.getText().toString().equals("Selecciona")){
            if (donde_sales.getText().toString().equals("Paseo Destino")) {
                seleccionDestino = 0;
            }else{
                seleccionDestino = 1;
            }
            Log.d("Seleccion", "Ponemos el seleccion destino en 1");
            Log.d("Seleccion", "Valor de Selecciona Destino: "+ seleccionDestino);

        }
    }

    /**
     * Only sets the flag so the next picker result is read as an origin.
     */
    void SeleccionaOrigen(){
        buscandoOrigenes = true;
    }

    /**
     * Variant without a linked date field. The click handler uses the four-argument version.
     */
    void ShowDatePicker(String date_format, TextView campo){
        Log.d("DatePicker", "Vamos a iniciar el date picker");
        DatePicker picker = new DatePicker(getActivity(), date_format, campo);
        picker.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * The DatePicker writes the chosen date into campo in date_format and receives the other field
     * and the return flag.
     */
    void ShowDatePicker(String date_format, TextView campo, TextView other, boolean isRegreso){
        Log.d("DatePicker", "Vamos a iniciar el date picker");
        DatePicker picker = new DatePicker(getActivity(), date_format, campo, other, isRegreso);
        picker.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * Shows the list as a picker over indexes 0..length-1, starting at 0. Making this fragment the
     * target routes the chosen index to onAceptarClick(CustomPicker), where buscandoOrigenes
     * decides how it is read.
     */
    void CustomPicker(String[] lista){
        FragmentManager fragmentManager = getFragmentManager();
        CustomPicker picker = new CustomPicker(this.getActivity().getApplicationContext(), 0, lista.length - 1, 0, lista, "Selecciona");
        picker.setTargetFragment(this,0);
        picker.show(fragmentManager, "EdadPicker");

    }

    /**
     * Resets quiereVerHorarios so accepting a plain alert only closes it.
     */
    void MostrarAlerta(String titulo, String mensaje){
        FragmentManager fragmentManager = getFragmentManager();
        AlertaDialog dialog = new AlertaDialog(titulo, mensaje,"ALERTA");
        dialog.setTargetFragment(this,0);
        dialog.show(fragmentManager,"Alerta");
        quiereVerHorarios = false;
    }

    /**
     * Replaces the stored dialog reference, so a second call before dismissal leaves the first
     * dialog unreachable from DismissLoading.
     */
    void MostrarLoading(String mensaje){
        FragmentManager fragmentManager = getFragmentManager();
        loadingFragment = new CustomProgressDialog(mensaje);
        loadingFragment.setTargetFragment(this,0);
        loadingFragment.show(fragmentManager,"Loading");
    }

    /**
     * Arms the schedule flow: accepting this alert opens ComprarBoletoHorarioFragment.
     */
    void MostrarAlertaHorarios(){
        FragmentManager fragmentManager = getFragmentManager();
        AlertaDialog dialog = new AlertaDialog(true);
        dialog.setTargetFragment(this,0);
        dialog.show(fragmentManager,"Alerta");
        quiereVerHorarios = true;
    }

    /**
     * Precondition: MostrarLoading has run, because loadingFragment starts null.
     */
    void DismissLoading(){loadingFragment.dismiss();}

    /**
     * Only the no-schedules alert leads anywhere. Counts are re-read from the text fields with the
     * same blank-means-0 rule as BuscarViaje and sent with the origin label and outbound date
     * text; vieneDePopUp marks where the call came from.
     */
    @Override
    public void onAceptarClick(AlertaDialog alerta, boolean seleccion) {
        if (quiereVerHorarios){
            String adultos_temp = cantidad_adultos.getText().toString();
            String ninos_temp = cantidad_ninos.getText().toString();
            String inapam_temp = cantidad_inapam.getText().toString();
            if(adultos_temp.equals(" ") || adultos_temp.equals("") || adultos_temp.isEmpty()){
                adultos_temp = "0";
            }
            if(ninos_temp.equals(" ") || ninos_temp.equals("") || ninos_temp.isEmpty()){
                ninos_temp = "0";
            }
            if(inapam_temp.equals(" ") || inapam_temp.equals("") || inapam_temp.isEmpty()){
                inapam_temp = "0";
            }
            pasajeros_adulto = Integer.parseInt(adultos_temp);
            pasajeros_niño = Integer.parseInt(ninos_temp);
            pasajeros_inapam = Integer.parseInt(inapam_temp);
            pasajeros_adulto = Math.round(pasajeros_adulto);
            pasajeros_niño = Math.round(pasajeros_niño);
            pasajeros_inapam = Math.round(pasajeros_inapam);
            Bundle bundle = new Bundle();

            bundle.putBoolean("vieneDePopUp", true);
            bundle.putInt("pasajeros_adulto", pasajeros_adulto);
            bundle.putInt("pasajeros_niño", pasajeros_niño);
            bundle.putInt("pasajeros_inapam", pasajeros_inapam);
            bundle.putString("origenCiudad", donde_sales.getText().toString());
            bundle.putString("Fecha_Salida", cuando_sales.getText().toString());

            ComprarBoletoHorarioFragment ComprarBoleto = new ComprarBoletoHorarioFragment();
            ComprarBoleto.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, ComprarBoleto).addToBackStack(null).commit();
        }
    }

    /**
     * Handles the shared picker result. For an origin, index 0 writes PUE/CDMX city codes and
     * keeps the destination list; any other index writes CDMX/PUE and auto-selects Paseo Destino,
     * the only entry in destinosCDMX, at index 0. For a destination, the index is stored against
     * the current list.
     */
    @Override
    public void onAceptarClick(CustomPicker picker) {
        if(buscandoOrigenes){

            if(picker.picker.getValue() == 0){
                Log.d("Seleccion", "Estoy en 0");
                prefs_new.edit().putString("ciudad_sales","PUE").apply();
                prefs_new.edit().putString("ciudad_llegas","CDMX").apply();
                // The destination is cleared only when the list actually changes. Example: an
                // earlier origin 2 set list 1 with Paseo Destino, so picking origin 0 clears it
                // because index 0 would now mean a different station.
                if (seleccionDestino != 0) donde_llegas.setText("Selecciona");
                seleccionDestino = 0;
                Log.d("BUSQUEDA", "SALE DE PUEBLA");
            } else{
                Log.d("Seleccion", "Mayor a  0");
                prefs_new.edit().putString("ciudad_sales","CDMX").apply();
                prefs_new.edit().putString("ciudad_llegas","PUE").apply();
                donde_llegas.setText("Selecciona");
                subtitulo_llegas.setText("Paseo Destino");
                seleccionDestino = 1;
                donde_llegas.setText("Paseo Destino");
                destinoSeleccionado = 0;
            }
            Log.d("Seleccion", "Selección origen es: "+origenes[picker.picker.getValue()]);
            Log.d("Seleccion", "Posicion origen es: "+picker.picker.getValue());
            // The label and seleccionOrigen are updated from the same picker value, which keeps
            // the label check in BuscarViaje and the code lookup in step.
            donde_sales.setText(""+origenes[picker.picker.getValue()]);
            seleccionOrigen = picker.picker.getValue();
            Log.d("BUSQUEDA", "Estabamos buscando origenes y pusimos el valor :" + picker.picker.getValue());
        }else{
            // destinosCDMX has one entry, so its branch stores index 0 directly.
            if (seleccionDestino == 0) {
                donde_llegas.setText(""+destinos[picker.picker.getValue()]);
                destinoSeleccionado = picker.picker.getValue();
                Log.d("Seleccion", "Buscando Destinos 1 ");
            } else {
                donde_llegas.setText(""+destinosCDMX[picker.picker.getValue()]);
                destinoSeleccionado = 0;
                Log.d("Seleccion", "Buscando Destinos 2 :"+ destinosCDMX[picker.picker.getValue()]);
                Log.d("Seleccion", "Buscando Destinos 2 " + picker.picker.getValue());
            }

            Log.d("BUSQUEDA", "Estabamos buscando destinos y pusimos el valor :" + picker.picker.getValue());
        }
    }

    /**
     * Queries the return leg with the stations swapped, sending the destination code as origin and
     * the origin code as destination, on the return date. Filtered results go to
     * compra.corridaDisponiblesRegreso, then it navigates or asks for INAPAM confirmation.
     */
    public void BuscaCorridasRegreso() {
        fechaToSend = FormatearFechaParaEnvio(cuando_regresas.getText().toString());
        Log.d("Regreso","La fecha seleccionada en búsqueda es : " +fechaToSend);
        // Copied into a final local so the anonymous callback can read the INAPAM count as it was
        // when the query started.
        final int numINAPAM = pasajeros_inapam;
        BoletosService service = new BoletosService();
        MostrarLoading("");
        String regreso;
        String ida;
        String fecha = fechaToSend;
        String tipo_persona_recuperar = "TTP1";
        String servicio = "G";
        if (seleccionOrigen == 0) {
            regreso = destinosCodigos[destinoSeleccionado];
        } else {
            regreso = destinosCodigosCDMX[destinoSeleccionado];
        }
        ida = origenesCodigos[seleccionOrigen];
        service.recuperarCorridas(regreso, ida, tipo_persona_recuperar, fecha, servicio)
                .enqueue(new retrofit2.Callback<ConjuntoCorridas>() {
                    @Override
                    public void onResponse(Call<ConjuntoCorridas> call, Response<ConjuntoCorridas> response) {
                        DismissLoading();
                        if (!isAdded()) return;
                        try{
                            Log.d("Busqueda", "Respuesta tiene: " + response.body().mensaje);
                            Log.d("Busqueda", "Respuesta tiene:" + response.body().exito.toString());
                        // When exito is false the server's own message is shown. The outbound path
                        // shows a generic one instead.
                        if (response.body().exito) {
                            if (response.body().valor.corridas.size()>0) {
                                List<CorridaInterna> conjuntoTemp = LlenarCorridas(response.body().valor.corridas);
                                if (conjuntoTemp.size() == 0){
                                    MostrarAlertaHorarios();
                                }else {
                                    compra.corridaDisponiblesRegreso = conjuntoTemp;
                                    fragment = new SeleccionaBoletoFragment();
                                    Bundle busqueda = new Bundle();
                                    String tempOri = origenes[seleccionOrigen];
                                    if (tempOri.equals("**Miyana-Polanco Nuevo**")) tempOri = "MIYANA";
                                    busqueda.putString("Origen", tempOri);
                                    String tempDes = (seleccionOrigen == 0 ? destinos : destinosCDMX)[destinoSeleccionado];
                                    if (tempDes.equals("**Miyana-Polanco Nuevo**")) tempDes = "MIYANA";
                                    busqueda.putString("Destino", tempDes);
                                    fragment.setArguments(busqueda);
                                    // fechaShow keeps the outbound date even on the return leg,
                                    // and the outbound runs already stored in compra are left
                                    // untouched.
                                    sharedPref.edit().putString("fechaShow", cuando_sales.getText().toString()).apply();
                                    sharedPref.edit().putString("origenShow", donde_sales.getText().toString()).apply();
                                    sharedPref.edit().putString("detinoShow", donde_llegas.getText().toString()).apply();
                                    tempOri = subtitulo_sales.getText().toString();
                                    if (tempOri.equals("**Miyana-Polanco Nuevo**")) tempOri = "MIYANA";
                                    sharedPref.edit().putString("origenSubShow", tempOri).apply();
                                    Log.d("Seleccion", "Origen SUB: "+tempOri);
                                    tempDes = subtitulo_llegas.getText().toString();
                                    if (tempDes.equals("**Miyana-Polanco Nuevo**")) tempDes = "MIYANA";
                                    sharedPref.edit().putString("detinoSubShow", tempDes).apply();
                                    sharedPref.edit().putInt("pasajero", pasajeros_adulto + pasajeros_niño + pasajeros_inapam).apply();
                                    sharedPref.edit().putInt("pasajeros_adulto", pasajeros_adulto).apply();
                                    sharedPref.edit().putInt("pasajeros_niño", pasajeros_niño).apply();
                                    sharedPref.edit().putInt("pasajeros_inapam", pasajeros_inapam).apply();
                                    sharedPref.edit().putString("origen", origenesCodigos[seleccionOrigen]).apply();
                                    // seleccionDestino is 0 exactly when the picked origin is
                                    // index 0, so this selects the same code array as the outbound
                                    // path.
                                    if (seleccionDestino == 0) {
                                        sharedPref.edit().putString("destino", destinosCodigos[destinoSeleccionado]).apply();
                                    } else {
                                        sharedPref.edit().putString("destino", destinosCodigosCDMX[destinoSeleccionado]).apply();
                                    }
                                    compra.fechaRegreso = cuando_regresas.getText().toString();
                                    if (isRedondo) {
                                        compra.fechaRegreso = cuando_regresas.getText().toString();
                                        compra.viajeRedondo = true;
                                    } else {
                                        compra.viajeRedondo = false;

                                    }
                                    // The same deferred navigation as the one-way path, driven by
                                    // hayINAPAM and the stored fragment.
                                    if (numINAPAM > 0) {
                                        MostrarAlertaDosBotones("Alerta", "Recuerda que al abordar debes mostrar una credencial vigente. Puede ser de INAPAM, Pasaporte, INE o VISA");
                                        hayINAPAM = true;
                                    } else {
                                        getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).addToBackStack(null).commit();
                                    }
                                }
                            }else{
                                MostrarAlertaHorarios();
                            }
                        } else {
                            // Reached when the service reports failure. A null body or mensaje
                            // instead lands in the NullPointerException handler below.
                            MostrarAlerta(getString(R.string.oops), response.body().mensaje);
                        }

                        }catch (NullPointerException e){
                            Log.d("Busqueda", "Null PointerA");
                            MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
                        }
                    }
                    @Override
                    public void onFailure(Call<ConjuntoCorridas> call, Throwable t) {
                        DismissLoading();
                        if (!isAdded()) return;
                        Log.d("Login", "Error de conexion a la hora de cargar datos: " + t.toString());
                        MostrarAlerta(getString(R.string.oops), getString(R.string.no_corridas));
                    }
                });

    }

    /**
     * Reads ticket-change data from the arguments. When cambio is true, the passenger section is
     * hidden, the change data is written to the session file and the count is fixed at one adult.
     * Without arguments, everything keeps its defaults.
     */
    public void CheckCambio(){
        Bundle bundle = getArguments();
        if(bundle != null){
            Log.d("ER", "Recibimos un bundle en BúsquedaCorridaFragment, pasamos a reucperar si es cambio de boleto");
            realizandoCambio = bundle.getBoolean("cambio", false);
            tipoPersonaCambio = bundle.getString("tipoBoleto","");
            folioCambio = bundle.getString("folioPreimpreso","");
            edadCambio = bundle.getString("edad","");
            nombreCambio = bundle.getString("nombre", "");
            if(realizandoCambio){
                Log.d("ER", "Estamos comenzando el proceso de realizar un cambio de boelto");
                layoutPasajeros.setVisibility(View.GONE);
                sharedPref.edit().putBoolean("cambio",true).apply();
                sharedPref.edit().putString("tipoBoletoCambio",tipoPersonaCambio).apply();
                sharedPref.edit().putString("folioPreimpreso",folioCambio).apply();
                sharedPref.edit().putString("edadCambio",edadCambio).apply();
                sharedPref.edit().putString("nombreCambio",nombreCambio).apply();
                pasajeros_adulto = 1;
            }else{
                Log.d("ER", "Deberíamos haber comenzado a hacer el cambio de boleto pero realizando cambio está en false cuando el bundle no es nulo");
            }
        }
    }


    /**
     * Commits the stored seat-selection fragment only when an INAPAM confirmation is pending.
     * Clearing the flag first stops a repeated callback from committing twice.
     */
    @Override
    public void onAceptarClick(AlertaDosBotnesDialog alerta, boolean seleccion) {
        if(hayINAPAM) {
            hayINAPAM = false;
            Log.d("Wololo", "Buscamos por esto: " + sharedPref.getString("destino", ""));
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Cancelling drops the pending navigation and stays on this screen. The next search rebuilds
     * the fragment.
     */
    @Override
    public void onCancelarClick(AlertaDosBotnesDialog alerta, boolean seleccion) {
        if(hayINAPAM){
            hayINAPAM = false;
        }
    }

    /**
     * Shows the two-button dialog targeting this fragment, so its buttons reach the onAceptarClick
     * and onCancelarClick overloads above.
     */
    void MostrarAlertaDosBotones(String titulo, String mensaje){
        FragmentManager fragmentManager = getFragmentManager();
        AlertaDosBotnesDialog dialog = new AlertaDosBotnesDialog(titulo, mensaje,"ALERTA");
        dialog.setTargetFragment(this,0);
        dialog.show(fragmentManager,"Alerta");
    }

    /**
     * Records the screen view, then takes focus so the view's key listener receives the hardware
     * back key.
     */
    @Override
    public void onResume(){
        super.onResume();
        ((MainActivity) getActivity()).mTracker.setScreenName("Pantalla Inicial Configuración Búsqueda por destino.");
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((MainActivity) getActivity()).fragmentActivo = "Pantalla Inicial Configuración Búsqueda por destino.";
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back on key-up pushes a new TipoCompraFragment onto the back stack instead of
                // popping, unlike the on-screen arrow. Returning true consumes the event.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    TipoCompraFragment fragment = new TipoCompraFragment();
                    getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).addToBackStack(null).commit();
                    return true;
                }
                return false;
            }
        });
    }

}
