/*
 * Collects each passenger's name, age and gender, the buyer's phone and email, acceptance of the
 * terms and a payment choice, then either opens a card screen or submits the sale directly.
 * onStart binds the views, reads the shared `compra` and `datosUsuario` from MainActivity, starts
 * the booking countdown and fills the form through ColocaDatosUsuario. Continuar validates the
 * form and copies the rows into `compra` through LlenarDatosUsuario. When MainActivity's
 * `comprandoPuntoAbordo` flag is set, RealizarCompra builds a VentaRequest, covers the screen with
 * a timed loading overlay and sends it through VenderService. Alert results come back through
 * onAceptarClick, which moves to the next screen depending on `tiempo` and `compraExitosa`.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrilor.ebusphone.BottomSheetDialog.bottom_sheet_terminos_condiciones;
import com.obrilor.ebusphone.model.AsientoBuilder;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.model.DatosUser;
import com.obrilor.ebusphone.model.PagosBuilder;
import com.obrilor.ebusphone.model.PuntoAbordo.PuntoAbordoUsuario;
import com.obrilor.ebusphone.model.TransaccionBuilder;
import com.obrilor.ebusphone.model.VentaRequestBuilder;
import com.obrilor.ebusphone.service.Asiento;
import com.obrilor.ebusphone.service.FormaDePago;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.RespuestaVenta;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.service.VenderService;
import com.obrilor.ebusphone.service.VentaRequest;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.CustomFontEditText;
import com.obrilor.ebusphone.utils.CustomFontTextView;
import com.obrilor.ebusphone.utils.CustomPicker;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.obrilor.ebusphone.utils.DatosPasajeroAdapter;
import com.obrilor.ebusphone.utils.TarjetasAdapter;
import com.obrilor.ebusphone.utils.UIUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DatosPasajeroFragment extends Fragment implements View.OnClickListener, CustomPicker.PickerDialogListener, AlertaDialog.AlertaListener
{
    /**
     * Holds the literal text "null" until SeleccionSexo sets H or M; Continuar saves whatever it
     * holds under the "sexo" preference key.
     */
    String sexoPasajero = "null";
    /**
     * Card brand stored under "tarjetaTipo" by Continuar; SeleccionTarjeta changes it only for
     * codes 1 to 3, so choosing code 4 or 5 keeps the last brand.
     */
    String tipoTarjeta = "VISA";
    /**
     * Picker index used as the starting position by EdadPicker and overwritten by
     * onAceptarClick(CustomPicker).
     */
    int seleccionEdad = 0;
    /**
     * Gate checked by both Continuar and RealizarCompra; only the aceptar_condiciones click sets
     * it, and nothing in this class clears it again.
     */
    boolean terminos = false;
    /**
     * Starts at 1; ColocaDatosUsuario sets it to 0 when the user has at least one non-loyalty
     * payment method.
     */
    int tarjetaSeleccionada = 1;
    boolean salida = false;
    /**
     * The user's formasDePago without entries of type PROGRAMADELEALTAD, rebuilt in
     * ColocaDatosUsuario; its positions match the rows of `lista`, and its size decides which card
     * screen Continuar opens.
     */
    List<FormaDePago> tarjetas;
    UsuarioDatos datosUsuario;
    /**
     * Profile values cached by ColocaDatosUsuario; `correoUsuario` becomes the email on every
     * Asiento that RealizarCompra builds.
     */
    String nombreUsuario = "";
    String correoUsuario = "";
    String phoneUsuario = "";
    String cumpleUsuario = "";
    String codigoPostal = "";
    /**
     * Stays -1 until ColocaDatosUsuario copies the profile id.
     */
    int idUsuario = -1;
    int tarjetasCount = 0;
    /**
     * True when the profile email or phone is null or empty; Continuar passes them to the next
     * screen as actualizarCorreo and actualizarTelefono.
     */
    boolean needUpdateMail = false;
    boolean needUpdatePhone = false;
    /**
     * Written only by validar_edad_pasajeros.
     */
    boolean edad_validate = false;

    /**
     * Seconds left on the booking countdown; the default 600 matches the bar maximum set in
     * setupTimer, but setupTimer replaces it with the saved value, and each tick updates it.
     */
    public int count = 600;

    /**
     * Per-instance guard so a second onStart on the same fragment does not start another
     * CountDownTimer.
     */
    private boolean timerStarted = false;
    CountDownTimer countDownTimer;
    CustomFontTextView textTimer;
    /**
     * Becomes true once the countdown reaches 00:00; onAceptarClick checks it before anything
     * else, so dismissing any alert after expiry opens TipoCompraFragment.
     */
    private boolean tiempo;
    /**
     * Set to `this` in setupTimer, which onStart calls before ColocaDatosUsuario, so it is already
     * set when it is handed to the passenger adapter and used inside the timer callbacks.
     */
    DatosPasajeroFragment myself;

    /**
     * Set when the sale response reports success; onAceptarClick resets it and opens the ticket
     * screen, so it must be true before the success alert is accepted.
     */
    boolean compraExitosa = false;
    /**
     * True while the payment overlay is visible; the back-key listener from onResume swallows back
     * presses during that time.
     */
    boolean showingPantallaPago = false;

    // PantallaPago
    RelativeLayout rl_pantallaCarga;
    /**
     * Both run for 60 s while the overlay is up: one drives the progress bar every 100 ms, the
     * other swaps the status message every second.
     */
    CountDownTimer timerBarraCarga,timerMensajeCarga;
    boolean timerFinalizado = false;

    @Override
    public void onDestroy() {
        // The try covers a fragment destroyed before onStart ran setupTimer, when there is no
        // timer yet to cancel.
        try {
            countDownTimer.cancel();
        } catch (Exception e) { }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_datos_pasajero, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Read again on every start, so changes that MainActivity makes to its user data appear
        // the next time the fragment starts.
        datosUsuario = ((MainActivity) getActivity()).datosUsuario;
        // The preferences file name includes MainActivity's randomNumber, so each search session
        // keeps its own countdown value and card choice.
        sharedPref = getActivity().getSharedPreferences("corridaBusqueda" + ((MainActivity) getActivity()).randomNumber, Context.MODE_PRIVATE);
        // All view lookups must finish before setupTimer and ColocaDatosUsuario run, since both
        // write into these views.
        lista = (ListView)getView().findViewById(R.id.tarjetas_list);
        myListView = (ListView)getView().findViewById(R.id.myListView);
        viaje_fondo = (ImageView)getView().findViewById(R.id.viaje_fondo);
        origen = (TextView)getView().findViewById(R.id.origen);
        origenCiudad = (TextView)getView().findViewById(R.id.origenCiudad);
        destino = (TextView)getView().findViewById(R.id.destino);
        destinoCiudad = (TextView)getView().findViewById(R.id.destinoCiudad);
        totalDinero = (TextView)getView().findViewById(R.id.totalDinero);
        telefono = (TextView)getView().findViewById(R.id.telefono);
        correo = (TextView)getView().findViewById(R.id.correo);
        aceptar_condiciones = (ImageButton) getView().findViewById(R.id.aceptar_condiciones);
        continuar = (ImageView)getView().findViewById(R.id.continuar);
        visa = (ImageView)getView().findViewById(R.id.visa);
        master = (ImageView)getView().findViewById(R.id.master);
        amex = (ImageView)getView().findViewById(R.id.amex);
        punto = (ImageView)getView().findViewById(R.id.punto);
        punto_seleccion = (ImageView)getView().findViewById(R.id.punto_seleccion);
        punto_seleccion_flecha = (ImageView) getView().findViewById(R.id.punto_seleccion_flecha);
        visa_seleccion = (ImageView)getView().findViewById(R.id.visa_seleccion);
        master_seleccion = (ImageView)getView().findViewById(R.id.master_seleccion);
        amex_seleccion = (ImageView)getView().findViewById(R.id.amex_seleccion);
        terminosButton = (TextView)getView().findViewById(R.id.terminosButton);
        tarjetas_seleccion = (LinearLayout)getView().findViewById(R.id.tarjetas_seleccion);
        back = (ImageView)getView().findViewById(R.id.btn_back);

        punto.setOnClickListener(this);
        punto_seleccion.setOnClickListener(this);
        visa.setOnClickListener(this);
        master.setOnClickListener(this);
        amex.setOnClickListener(this);
        continuar.setOnClickListener(this);
        terminosButton.setOnClickListener(this);
        aceptar_condiciones.setOnClickListener(this);
        // `compra` is needed by ColocaDatosUsuario for the totals and row count, so it is assigned
        // before that call.
        compra = ((MainActivity)getActivity()).compra;
        salida = false;
        setupTimer();
        ColocaDatosUsuario();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back arrow only pops the back stack; the hardware back key is
                // handled separately in onResume.
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Rebuilds datosAsientosSeleccionados from the passenger rows, with a fresh list on each call
     * so repeated calls never duplicate entries. Row i feeds outbound seat i, and on a round trip
     * the same row i also feeds return seat i; for example, with two seats each way, row 0
     * supplies both the first outbound and the first return passenger.
     */
    void    LlenarDatosUsuario(){

        if(compra.viajeRedondo){

            compra.corridaIda.datosAsientosSeleccionados = new ArrayList<DatosUser>();
            for(int i=0; i<compra.corridaIda.asientosSeleccionados.size();i++)
            {
                //Ubicar view
                View vistaItem = getViewByPosition(i, myListView) ;

                //Obtener views del item
                CustomFontEditText nombrePasajero = (CustomFontEditText)vistaItem.findViewById(R.id.nombre_pasajero);
                CustomFontEditText edadPasajero = (CustomFontEditText)vistaItem.findViewById(R.id.edadPasajero);
                ToggleButton checkMasculino = (ToggleButton) vistaItem.findViewById(R.id.checkmarkHombre);

                //Llenar los datos del asiento a guardar
                DatosUser registro = new DatosUser();

                //Obtener genero
                if(checkMasculino.isChecked()){
                    registro.genero = "H";
                }else {
                    registro.genero = "M";
                }

                registro.nombre = nombrePasajero.getText().toString();
                // The age is copied as raw text; RealizarCompra later turns it into an integer
                // with Integer.valueOf.
                registro.edad = edadPasajero.getText().toString();
                compra.corridaIda.datosAsientosSeleccionados.add(registro);
            }

            // Return seats are read from the same ListView rows, starting again at position 0.
            compra.corridaRegreso.datosAsientosSeleccionados = new ArrayList<DatosUser>();
            for(int i=0; i<compra.corridaRegreso.asientosSeleccionados.size();i++)
            {
                //Ubicar view
                View vistaItem = getViewByPosition(i, myListView);

                //Obtener views del item
                CustomFontEditText nombrePasajero = (CustomFontEditText)vistaItem.findViewById(R.id.nombre_pasajero);
                CustomFontEditText edadPasajero = (CustomFontEditText)vistaItem.findViewById(R.id.edadPasajero);
                ToggleButton checkMasculino = (ToggleButton)vistaItem.findViewById(R.id.checkmarkHombre);

                //Llenar los datos del asiento a guardar
                DatosUser registro = new DatosUser();

                //Obtener genero
                if(checkMasculino.isChecked()){
                    registro.genero = "H";
                }else {
                    registro.genero = "M";
                }

                registro.nombre = nombrePasajero.getText().toString();
                registro.edad = edadPasajero.getText().toString();
                compra.corridaRegreso.datosAsientosSeleccionados.add(registro);
            }

        }
        else {

            compra.corridaIda.datosAsientosSeleccionados = new ArrayList<DatosUser>();
            for(int i=0; i < compra.corridaIda.asientosSeleccionados.size(); i++)
            {
                //Ubicar view
                View vistaItem = getViewByPosition(i, myListView);

                //Obtener views del item
                CustomFontEditText nombrePasajero = (CustomFontEditText)vistaItem.findViewById(R.id.nombre_pasajero);
                CustomFontEditText edadPasajero = (CustomFontEditText)vistaItem.findViewById(R.id.edadPasajero);
                ToggleButton checkMasculino = (ToggleButton)vistaItem.findViewById(R.id.checkmarkHombre);

                //Llenar los datos del asiento a guardar
                DatosUser registro = new DatosUser();

                //Obtener genero
                if(checkMasculino.isChecked()){
                    registro.genero = "H";
                }else {
                    registro.genero = "M";
                }
                registro.nombre = nombrePasajero.getText().toString();
                registro.edad = edadPasajero.getText().toString();
                compra.corridaIda.datosAsientosSeleccionados.add(registro);
            }
        }
    }


    /**
     * Returns the on-screen child for a visible position and otherwise asks the adapter for a new
     * view with no convertView. For example, if the first visible position is 3 and there are 4
     * children, positions 3 to 6 are visible: position 5 returns child 2, and position 1 goes to
     * the adapter.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Passenger rows, one per outbound seat, because ColocaDatosUsuario builds the adapter with
     * the size of corridaIda.asientosSeleccionados.
     */
    ListView myListView;


    @Override
    public void onClick(View v)
    {
        // onStart registers this listener only on punto, punto_seleccion, visa, master, amex,
        // continuar, terminosButton and aceptar_condiciones; the edadPasajero and checkmark cases
        // fire only for views that take this fragment as their listener elsewhere.
        switch (v.getId())
        {
            case R.id.punto_seleccion:
                // Code 5 falls into the last else branch of SeleccionTarjeta, which hides the
                // punto views and clears the purchase flag.
                SeleccionTarjeta(5);
                break;
            case R.id.edadPasajero:
                EdadPicker();
                break;
            case R.id.checkmarkHombre:
                SeleccionSexo(1);
                break;
            case R.id.checkmarkMujer:
                SeleccionSexo(2);
                break;
            case R.id.terminosButton:
                // The terms sheet uses the activity's support fragment manager, while the alerts
                // and pickers in this class use getFragmentManager.
                new bottom_sheet_terminos_condiciones().show(((MainActivity)getActivity()).getSupportFragmentManager(), "TAG");
                break;
            case R.id.visa:
                SeleccionTarjeta(1);
                break;
            case R.id.punto:
                SeleccionTarjeta(4);
                break;
            case R.id.master:
                SeleccionTarjeta(2);
                break;
            case R.id.amex:
                SeleccionTarjeta(3);
                break;
            case R.id.aceptar_condiciones:
                // Acceptance works in one direction only: another tap leaves the radio on and
                // `terminos` true.
                aceptar_condiciones.setImageResource(R.drawable.radio_button_on);
                terminos = true;
                break;
            case R.id.continuar:
                Continuar();
                break;
        }
    }

    /**
     * 1 gives H, and any other value gives M.
     */
    void SeleccionSexo(int sexo)
    {
        if(sexo == 1)
        {
            sexoPasajero = "H";
        }
        else
        {
            sexoPasajero = "M";
        }
    }

    /**
     * Codes 1 to 3 pick a card brand, show its marker and clear MainActivity.comprandoPuntoAbordo.
     * Code 4 shows the punto option and its arrow and sets the flag, and any other code hides them
     * and clears it. Continuar reads that flag to choose between a direct sale and a card screen.
     * For example, tapping punto and then punto_seleccion leaves the flag false.
     */
    void SeleccionTarjeta(int tarjeta)
    {
        if(tarjeta == 1)
        {
            visa_seleccion.setVisibility(View.VISIBLE);
            master_seleccion.setVisibility(View.INVISIBLE);
            amex_seleccion.setVisibility(View.INVISIBLE);
            punto_seleccion_flecha.setVisibility(View.INVISIBLE);

            // Without userPL the punto option and its arrow are removed from layout (GONE) instead
            // of only being hidden.
            if(datosUsuario.userPL == null) {
                Log.d("RAFAEL", "El usuario no tiene PL");
                punto.setVisibility(View.GONE);
                punto_seleccion.setVisibility(View.GONE);
                punto_seleccion_flecha.setVisibility(View.GONE);
            } else {
                punto_seleccion_flecha.setVisibility(View.INVISIBLE);
            }
            tipoTarjeta = "VISA";
            ((MainActivity)getActivity()).comprandoPuntoAbordo = false;
        }
        else if(tarjeta == 2)
        {
            visa_seleccion.setVisibility(View.INVISIBLE);
            master_seleccion.setVisibility(View.VISIBLE);
            amex_seleccion.setVisibility(View.INVISIBLE);
            tipoTarjeta = "MASTER";
            if(datosUsuario.userPL == null) {
                Log.d("RAFAEL", "El usuario no tiene PL");
                punto.setVisibility(View.GONE);
                punto_seleccion.setVisibility(View.GONE);
                punto_seleccion_flecha.setVisibility(View.GONE);
            } else {
                punto_seleccion_flecha.setVisibility(View.INVISIBLE);
            }
            ((MainActivity)getActivity()).comprandoPuntoAbordo = false;
        }
        else if(tarjeta == 3)
        {
            visa_seleccion.setVisibility(View.INVISIBLE);
            master_seleccion.setVisibility(View.INVISIBLE);
            amex_seleccion.setVisibility(View.VISIBLE);
            tipoTarjeta = "AMEX";
            if(datosUsuario.userPL == null) {
                Log.d("RAFAEL", "El usuario no tiene PL");
                punto.setVisibility(View.GONE);
                punto_seleccion.setVisibility(View.GONE);
                punto_seleccion_flecha.setVisibility(View.GONE);
            } else {
                punto_seleccion_flecha.setVisibility(View.INVISIBLE);
            }
            ((MainActivity)getActivity()).comprandoPuntoAbordo = false;
        } else if(tarjeta == 4) {
            // Code 4 leaves tipoTarjeta and the master and amex markers as they were and hides
            // only the visa marker.
            punto.setVisibility(View.VISIBLE);
            punto_seleccion_flecha.setVisibility(View.VISIBLE);
            visa_seleccion.setVisibility(View.INVISIBLE);
            ((MainActivity)getActivity()).comprandoPuntoAbordo = true;
        } else {
            punto.setVisibility(View.INVISIBLE);
            punto_seleccion_flecha.setVisibility(View.INVISIBLE);
            ((MainActivity)getActivity()).comprandoPuntoAbordo = false;
        }
    }

    /**
     * Checks run in order: phone length of at least 10 characters (only the length is checked),
     * then a non-empty email matching Patterns.EMAIL_ADDRESS, then terms acceptance, then each
     * outbound passenger row. The first failure shows an alert and stops.
     */
    void Continuar() // Sirve igual para redondo y normal
    {
        if(telefono.getText().toString().length() < 10){
            MostrarAlerta(getString(R.string.oops), "Asegúrate que tu teléfono tenga 10 dígitos", "ALERTA");
        }else if (correo.getText().toString().isEmpty() | !Patterns.EMAIL_ADDRESS.matcher(correo.getText().toString()).matches()){
            MostrarAlerta(getString(R.string.oops), "Asegúrate que tu correo electronico tenga el formato correcto", "ALERTA");
        }else
        if(!terminos)
        {
            MostrarAlertaBotonContinuar(getString(R.string.oops), "Tienes que aceptar los términos y condiciones antes de continuar", "ALERTA");
            return;
        }
        else {

            // Only outbound seat rows are checked, matching the single list of rows that
            // LlenarDatosUsuario reads for both directions.
            for (int i = 0; i < compra.corridaIda.asientosSeleccionados.size(); i++) {

                // genera registros de los pasajeros
                View vistaItem = getViewByPosition(i, myListView);
                CustomFontEditText nombrePasajero = (CustomFontEditText)vistaItem.findViewById(R.id.nombre_pasajero);
                CustomFontEditText edadPasajero = (CustomFontEditText)vistaItem.findViewById(R.id.edadPasajero);


                // Anything but digits, such as the "Edad" placeholder or an emptied field, means no
                // age has been picked for that row.
                if(!edadPasajero.getText().toString().matches("\\d+"))
                {
                    MostrarAlerta(getString(R.string.oops), "Indique edad del pasajero");
                    return;
                }

                if(nombrePasajero.getText().toString().isEmpty())
                {
                    MostrarAlerta(getString(R.string.oops), "Debe llenar todos los campos");
                    return;
                }

                // Rejects a digit anywhere in the name, so "Ana 2" fails while "Ana" passes.
                if(nombrePasajero.getText().toString().matches(".*\\d+.*"))
                {
                    MostrarAlerta(getString(R.string.oops), "El nombre del pasajero no puede llevar números.", "");
                    return;
                }
            }

            // Runs only after every row has passed, so `compra` gets passenger data only from a
            // fully valid form.
            LlenarDatosUsuario();
            // Each value is written in its own edit and apply to the search-session preferences
            // file.
            sharedPref.edit().putString("tarjetaTipo", tipoTarjeta).apply();
            sharedPref.edit().putString("telefono", telefono.getText().toString()).apply();
            sharedPref.edit().putString("correo", correo.getText().toString()).apply();
            sharedPref.edit().putString("sexo", sexoPasajero).apply();

            // The bundle carries the contact data and the two update flags from ColocaDatosUsuario
            // to whichever card screen opens next.
            Bundle bundle = new Bundle();
            bundle.putString("correo", correo.getText().toString());
            bundle.putString("telefono", telefono.getText().toString());
            bundle.putBoolean("actualizarCorreo", needUpdateMail);
            bundle.putBoolean("actualizarTelefono", needUpdatePhone);

            if(((MainActivity)getActivity()).comprandoPuntoAbordo) {
                // The direct sale repeats the contact, terms and name checks but not the age check
                // done above.
                RealizarCompra();
            } else {
                // With no saved non-loyalty methods the user goes to SeleccionTarjetaFragment;
                // otherwise to SeleccionTarjetasGuardadasFragment. Both are added to the back
                // stack.
                if (tarjetas.size() == 0) {
                    ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Compra")
                            .setAction("El usuario ingresó sus datos y procede a ingresar su método de pago.")
                            .setLabel("El usuario ingresó sus datos y procede a ingresar su método de pago.")
                            .build());
                    SeleccionTarjetaFragment fragmentToShow = new SeleccionTarjetaFragment();
                    fragmentToShow.setArguments(bundle);
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.main_fragment, fragmentToShow).addToBackStack(null).commit();
                } else {
                    ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Compra")
                            .setAction("El usuario ingresó sus datos y procede a seleccionar su método de pago.")
                            .setLabel("El usuario ingresó sus datos y procede a seleccionar su método de pago.")
                            .build());
                    SeleccionTarjetasGuardadasFragment fragmentToShow = new SeleccionTarjetasGuardadasFragment();
                    fragmentToShow.setArguments(bundle);
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.main_fragment, fragmentToShow).addToBackStack(null).commit();
                }
            }
        }



    }

    /**
     * Builds one Asiento per seat, adds up the sale total, shows the payment overlay and sends the
     * sale. The outcome arrives in the callbacks, which close the overlay and show an alert whose
     * accept onAceptarClick handles.
     */
    void RealizarCompra()
    {
        if(telefono.getText().toString().length() < 10){
            MostrarAlerta(getString(R.string.oops), "Asegúrate que tu teléfono tenga 10 dígitos", "ALERTA");
            return;
        }else if (correo.getText().toString().isEmpty() | !Patterns.EMAIL_ADDRESS.matcher(correo.getText().toString()).matches()){
            MostrarAlerta(getString(R.string.oops), "Asegúrate que tu correo electronico tenga el formato correcto", "ALERTA");
            return;
        }else
        if(terminos)
        {
            // Only empty names and names containing digits are rejected here, with the same
            // messages as Continuar.
            for(int i = 0; i < compra.corridaIda.asientosSeleccionados.size(); i++) {

                //Obtener views del item
                View vistaItem = getViewByPosition(i, myListView) ;
                CustomFontEditText nombrePasajero = (CustomFontEditText)vistaItem.findViewById(R.id.nombre_pasajero);

                if(nombrePasajero.getText().toString().isEmpty())
                {
                    MostrarAlerta(getString(R.string.oops), "Debe llenar todos los campos");
                    return;
                }

                if(nombrePasajero.getText().toString().matches(".*\\d+.*"))
                {
                    MostrarAlerta(getString(R.string.oops), "El nombre del pasajero no puede llevar números.", "");
                    return;
                }
            }

            LlenarDatosUsuario();
            List<Asiento> asientos = new ArrayList<>();
            // One timestamp is shared by every seat as its sale time.
            Long tsLong = System.currentTimeMillis();
            Log.v("Beto","tsLong es: "+tsLong.toString());
            float totalCompra = 0;
            totalCompra = compra.corridaIda.precioFinal;

            ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Compra")
                    .setAction("El usuario selecciona su método de pago y procede a hacer la compra.")
                    .setLabel("El usuario selecciona su método de pago y procede a hacer la compra.")
                    .build());

            // The starting value remains only if reading corridaIda.precioFinal throws.
            float TotalVenta = 560;
            try {
                TotalVenta = compra.corridaIda.precioFinal;
                Log.d("RAFAEL", "Al redimir puntos dice que el boleto total cuesta: " + TotalVenta);
            } catch (Exception e) {
                Log.d("RAFAEL", "Aquí hay un error pesado: " + e.toString());
            }

            // The price of each outbound seat comes from its type: A uses precioAdulto, M
            // precioNino and S precioINAPAM; any other type leaves 0. Outbound seats get no
            // promotional price.
            for(int i = 0; i < compra.corridaIda.asientosSeleccionados.size(); i++) {

                float importeBoleto = 0;
                String tipo = compra.corridaIda.asientosSeleccionadosTipo.get(i);


                switch (tipo){
                    case "A":
                        importeBoleto = compra.corridaIda.precioAdulto;
                        break;
                    case "M":
                        importeBoleto = compra.corridaIda.precioNino;
                        break;
                    case "S":
                        importeBoleto = compra.corridaIda.precioINAPAM;
                        break;
                }

                // A failure while building one seat, such as age text that Integer.valueOf cannot
                // parse, is logged and that seat is left out of the request.
                try {
                        Log.d("RAFAEL", "Clave Corrida Ida: " + compra.corridaIda.claveCorrida + " hacia: " + compra.destinoAbreviatura + " desde: " + compra.origenAbreviatura);
                        // The requested destination is used when it is not empty, and the
                        // abbreviation otherwise.
                        String destino = (compra.destinoSolicitado.isEmpty()) ? compra.destinoAbreviatura : compra.destinoSolicitado;
                        Asiento asientoBoleto;
                        // Outbound seats are sent with direction "I" and "R" as the
                        // fifth-from-last argument, which CreadorDeAsientos passes to
                        // setTipoBoleto.
                        asientoBoleto = CreadorDeAsientos(compra.corridaIda.claveCorrida,
                                destino,
                                Integer.valueOf(compra.corridaIda.datosAsientosSeleccionados.get(i).edad),
                                tsLong,
                                importeBoleto,
                                compra.corridaIda.asientosSeleccionados.get(i),
                                compra.corridaIda.datosAsientosSeleccionados.get(i).nombre,
                                compra.corridaIda.origenCorrida,
                                compra.corridaIda.origenSolicitado
                                , "I",
                                "R",
                                tipo,
                                correoUsuario,
                                compra.corridaIda.datosAsientosSeleccionados.get(i).genero
                                );

                        asientoBoleto.fechaHoraViaje = compra.corridaIda.fecha;
                        asientos.add(asientoBoleto);
                }catch (Exception e)
                {
                    Log.d("RAFAEL", "Crasheó y dice: " + e.toString());
                }
            }


            if(compra.viajeRedondo){
                // A round trip adds the return fare to the total, so outbound 350 and return 300
                // give a payment of 650.
                TotalVenta += compra.corridaRegreso.precioFinal;
                for(int i = 0; i < compra.corridaRegreso.asientosSeleccionados.size(); i++) {
                    float importeBoleto=0;
                    String tipo = compra.corridaRegreso.asientosSeleccionadosTipo.get(i);
                    switch (tipo){
                        case "A":
                            importeBoleto = compra.corridaRegreso.precioAdulto;
                            break;
                        case "M":
                            importeBoleto = compra.corridaRegreso.precioNino;
                            break;
                        case "S":
                            importeBoleto = compra.corridaRegreso.precioINAPAM;
                            break;
                    }
                    // With a promo token the type price is replaced by the value from
                    // preciosPromocional looked up with the seat number.
                    if(compra.tokenCodigoPromocional!=null) {
                        importeBoleto = compra.corridaRegreso.preciosPromocional.get(compra.corridaRegreso.asientosSeleccionados.get(i)).floatValue();
                        Log.d("Promos","El nuevo precio del boleto con codigo es:"+importeBoleto);
                    }
                    // By default the return leg swaps the outbound abbreviations. A non-null
                    // origenAbreviaturaRegreso switches `destino` to destinoAbreviaturaRegreso,
                    // and a non-null destinoAbreviaturaRegreso switches `origen` to
                    // origenAbreviaturaRegreso.
                    String destino = compra.origenAbreviatura;
                    String origen = compra.destinoAbreviatura;

                    if(compra.origenAbreviaturaRegreso != null) {
                        destino = compra.destinoAbreviaturaRegreso;
                    }
                    if(compra.destinoAbreviaturaRegreso != null){
                        origen = compra.origenAbreviaturaRegreso;
                    }
                    Log.d("RAFAEL", "Clave Corrida Regreso: " + compra.corridaRegreso.claveCorrida + " hacia: " + origen + " desde: " + destino);
                    Asiento asientoBoleto;
                    // Return seats differ from outbound ones only in direction "V", their own
                    // prices and their own date; they are not wrapped in a try.
                    asientoBoleto = CreadorDeAsientos(compra.corridaRegreso.claveCorrida,
                            destino,
                            Integer.valueOf(compra.corridaRegreso.datosAsientosSeleccionados.get(i).edad),
                            tsLong,
                            importeBoleto,
                            compra.corridaRegreso.asientosSeleccionados.get(i),
                            compra.corridaRegreso.datosAsientosSeleccionados.get(i).nombre,
                            compra.corridaRegreso.origenCorrida,
                            compra.corridaRegreso.origenSolicitado
                            , "V",
                            "R",
                            tipo,
                            correoUsuario,
                            compra.corridaRegreso.datosAsientosSeleccionados.get(i).genero
                            );
                    asientoBoleto.fechaHoraViaje = compra.corridaRegreso.fecha;
                    asientos.add(asientoBoleto);
                }
            }

            // These local strings hide the TextView fields of the same names for the rest of this
            // method.
            String origen = sharedPref.getString("origen","");
            String destino = sharedPref.getString("destino","");

            // The request holds one payment entry whose amount is TotalVenta; every other payment
            // field is a fixed literal or null, and the travel date is the outbound date.
            VentaRequest ventaRequest = new VentaRequestBuilder()
                    .setCliente("APPMOVIL")
                    .setClienteId(0)
                    .setSesionId(0)
                    .setAmexCode(0)
                    .setTransaccion(
                            new TransaccionBuilder().setNumeroTransaccion(null)
                                    .setFechaViaje(compra.corridaIda.fecha)
                                    .setPagos(Arrays.asList(new PagosBuilder().setImportePago(TotalVenta)
                                            .setNombreBanco("PayU")
                                            .setNumAutorizacion("100001")
                                            .setNumOperacion("10001")
                                            .setNumReferencia("ABCDE001")
                                            .setNumTarjeta("************1234")
                                            .setTipoPago(null)
                                            .createPagos()))
                                    .setAsientos(asientos)
                                    .createTransaccion()).createVentaRequest();

            // The overlay is shown before the call, and both callbacks close it through
            // QuitaPantallaCarga.
            PantallaCarga();

            Log.d("Promos","Procedemos a hacer la compra de forma normal");
            VenderService service = new VenderService();

            // Uses the id of the PROGRAMADELEALTAD entry, or 0 if there is none; the loop does not
            // stop early, so with several such entries the last one wins.
            long idPago = 0;
            for (int i = 0; i < ((MainActivity)getActivity()).datosUsuario.formasDePago.size(); i++) {
                if(((MainActivity)getActivity()).datosUsuario.formasDePago.get(i).tipo.equals("PROGRAMADELEALTAD")){
                    idPago = ((MainActivity)getActivity()).datosUsuario.formasDePago.get(i).id;
                }
            }

            // Retrofit's enqueue runs the call in the background and delivers the result to the
            // main thread, so the callbacks can update views directly.
            service.vender(idPago, ventaRequest)
                    .enqueue(new Callback<RespuestaGenerica<RespuestaVenta>>() {
                        @Override
                        public void onResponse(Call<RespuestaGenerica<RespuestaVenta>> call,
                                               Response<RespuestaGenerica<RespuestaVenta>> response)
                        {
                            // An HTTP error status comes with no body; it is handled as a failed call.
                            if(response.body() == null)
                            {
                                // Calling onFailure directly gives an HTTP error the same overlay
                                // removal, alert and analytics event as a network failure.
                                onFailure(call, new Exception("HTTP " + response.code()));
                                return;
                            }
                            if(response.body().exito)
                            {
                                ((MainActivity)getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Compra")
                                        .setAction("El usuario compró exitosamente su boleto.")
                                        .setLabel("El usuario compró exitosamente su boleto.")
                                        .build());
                                // The ticket folios go to `compra`, to MainActivity and to
                                // EnviarBoletosModuloComercioElectronico. The success flag is set
                                // before the alert so that accepting it opens the ticket screen.
                                compra.boletosFinal = response.body().valor.foliosBoletos;
                                compraExitosa = true;
                                ((MainActivity) getActivity()).foliosBoletos = response.body().valor.foliosBoletos;
                                ((MainActivity) getActivity()).EnviarBoletosModuloComercioElectronico(response.body().valor.foliosBoletos);
                                QuitaPantallaCarga();
                                MostrarAlerta("Felicidades","Tu compra se realizó de forma correcta. ¡Disfruta tu viaje!","EXITO",false);
                            }
                            else
                            {
                                QuitaPantallaCarga();
                                // The server's own error text is shown to the user.
                                MostrarAlerta(getString(R.string.oops), response.body().error, "ALERTA");
                                ((MainActivity)getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Compra")
                                        .setAction("Ocurrió un error al procesar el pago del usuario.")
                                        .setLabel("Ocurrió un error al procesar el pago del usuario.")
                                        .build());
                            }
                        }

                        @Override
                        public void onFailure(Call<RespuestaGenerica<RespuestaVenta>> call, Throwable t)
                        {
                            QuitaPantallaCarga();
                            MostrarAlerta(getString(R.string.oops), "Hubo un problem al procesar su pago", "ALERTA");
                            ((MainActivity)getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Compra")
                                    .setAction("Ocurrió un error al procesar el pago del usuario.")
                                    .setLabel("Ocurrió un error al procesar el pago del usuario.")
                                    .build());
                        }
                    });
        } else {
            // Reached when the terms were not accepted, using the dialog variant that carries a
            // button label.
            MostrarAlertaBotonContinuar(getString(R.string.oops), "Tienes que aceptar los términos y condiciones antes de continuar", "ALERTA");
        }
    }


    /**
     * Maps the seat data onto AsientoBuilder. The `servicio` argument becomes setTipoBoleto while
     * setServicio is always "G", `origen` goes to setOrigen and `origenCorrida` to
     * setOrigenCorrida. The age is turned into a BigInteger, and ids, the charge amount and
     * payment references are zero or null.
     */
    Asiento CreadorDeAsientos(String claveCorrida,String destino, int edad, long fechaHora,
                                                         float importe, int noAsiento, String nombre, String origenCorrida,
                                                         String origen, String sentidoViaje, String servicio, String tipoPasajero, String correo,String sexo) {
        return new AsientoBuilder().setAutorizadoPor(0)
        .setCaja(null)
        .setClaveCorrida(claveCorrida)
        .setClaveReservacion(null)
        .setClienteId(0)
        .setDestino(destino)
        .setEdad(BigInteger.valueOf(edad))
        .setEmail(correo)
        .setEmpresa("TTP1")
        .setFechaHoraVenta(fechaHora)
        .setFolioPreimpreso(null)
        .setGeneroPasajero(sexo)
        .setImporteBoleto(importe)
        .setImporteCargo(BigDecimal.valueOf(0))
        .setNoAsiento(noAsiento)
        .setNombrePasajero(nombre)
        .setOrigen(origen)
        .setOrigenCorrida(origenCorrida)
        .setReferenciaPago(null)
        .setSentidoViaje(sentidoViaje)
        .setSerieBoleto(null)
        .setServicio("G")
        .setSucursalClave(null)
        .setTipoBoleto(servicio)
        .setTipoPago(null)
        .setTipoPasajero(tipoPasajero)
        .setTipoVenta("N")
        .setUsuarioNumero(null)
        .createAsientos();
    }

    ProgressBar barTimer;
    Compra compra;
    ImageView viaje_fondo;
    TextView origen, origenCiudad;
    TextView destino, destinoCiudad;
    TextView totalDinero;
    TextView telefono;
    TextView correo;
    ListView lista;
    ImageView continuar;
    ImageView visa;
    ImageView punto;
    ImageView punto_seleccion;
    ImageView punto_seleccion_flecha;
    ImageView master;
    ImageView amex;
    ImageView visa_seleccion;
    ImageView master_seleccion;
    ImageView back;
    ImageButton aceptar_condiciones;
    ImageView amex_seleccion;
    TextView terminosButton;
    LinearLayout tarjetas_seleccion;
    SharedPreferences sharedPref;
    private String[] edades;

    /**
     * Fills the header, total, contact fields, card list and passenger rows, and sets which
     * payment options are visible. It depends on `compra`, `datosUsuario`, `sharedPref` and the
     * views assigned in onStart, and on `myself` from setupTimer.
     */
    void ColocaDatosUsuario()
    {
        // ConvertNullString makes a missing phone or email show as an empty field.
        telefono.setText("" + ConvertNullString(datosUsuario.phone));
        correo.setText("" + ConvertNullString(datosUsuario.email));
        // Route labels come from the search-session preferences; the keys are used exactly as
        // written, and a missing key shows an empty label.
        origenCiudad.setText(""+sharedPref.getString("origenShow",""));
        origen.setText(""+sharedPref.getString("origenSubShow",""));
        destinoCiudad.setText(""+sharedPref.getString("detinoShow",""));
        destino.setText("" + sharedPref.getString("detinoSubShow", ""));
        // The unpromoted total is the outbound precioFinal plus the return precioFinal on a round
        // trip; with a promo token, totalConCodigoPromocional is shown instead. Locale.US forces a
        // dot separator, so 250.5 plus 199 shows as "$449.50".
        float totalSinPromo = compra.corridaIda.precioFinal;
        if(compra.viajeRedondo){
            totalSinPromo = totalSinPromo + compra.corridaRegreso.precioFinal;
        }

        if(compra.tokenCodigoPromocional!=null){
            totalDinero.setText("$" + String.format(Locale.US, "%.2f", compra.totalConCodigoPromocional));
        }else {
            totalDinero.setText("$" + String.format(Locale.US, "%.2f", totalSinPromo));
        }



        String cumpleaños ="";
        if (datosUsuario.birthday!=null){
            cumpleaños =datosUsuario.birthday;
        }

        // When the "puntoA" preferences mark the user, the row name comes from the stored
        // PuntoAbordoUsuario JSON as nombre, apaterno and amaterno joined by spaces; otherwise it
        // is the profile's fullName.
        SharedPreferences sp = getActivity().getSharedPreferences("puntoA",Context.MODE_PRIVATE);
        boolean isUser  = sp.getBoolean("isUser",false);
            Log.d("Ulises","isUser: "+isUser);
        if(isUser){
            Gson gson = new Gson();
            String puntoAbordoDatos = sp.getString("datos","nada");

            PuntoAbordoUsuario puntoA = gson.fromJson(puntoAbordoDatos,new TypeToken<PuntoAbordoUsuario>(){}.getType());
            nombreUsuario = puntoA.nombre+" "+puntoA.apaterno+" "+puntoA.amaterno;
        }else {
            nombreUsuario = datosUsuario.fullName;

        }

        correoUsuario = datosUsuario.email;
        codigoPostal=datosUsuario.postalCode;
        cumpleUsuario= cumpleaños;
        phoneUsuario=datosUsuario.phone;
        idUsuario= datosUsuario.id;

        // A null or empty email or phone sets the update flags that Continuar passes on.
        if(correoUsuario == null){
            needUpdateMail = true;
        }else if(correoUsuario.isEmpty()){
            needUpdateMail = true;
        }

        if(phoneUsuario == null){
            needUpdatePhone = true;
        }else if(phoneUsuario.isEmpty()){
            needUpdatePhone = true;
        }
        String edadText = "";
        // The birthday is parsed as dd/MM/yyyy in GMT-06:00. If parsing fails, convertedDate stays
        // the current moment and the age works out to 0. An empty birthday leaves edadText empty
        // for the adapter.
        if(!cumpleaños.isEmpty()) {

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
                Date convertedDate = new Date();

                try {
                    convertedDate = sdf.parse(cumpleaños);
                } catch (Exception e) {

                }
                // Calendar.getInstance uses the device time zone, so year, month and day are read
                // in that zone after the GMT-06:00 parse.
                Calendar cal = Calendar.getInstance();
                cal.setTime(convertedDate);
                int anyo = cal.get(Calendar.YEAR); //Que año
                int mes = cal.get(Calendar.MONTH); //Que mes
                int dia = cal.get(Calendar.DAY_OF_MONTH); //Que dia
                edadText = String.valueOf(getAge(anyo, mes, dia));

            }
        // Loyalty-program entries are left out so that the list, its positions and the card count
        // cover only ordinary payment methods.
        tarjetas = new ArrayList<FormaDePago>();
        for(FormaDePago tarjeta: datosUsuario.formasDePago)
        {
            if(!tarjeta.tipo.equals("PROGRAMADELEALTAD"))
                tarjetas.add(tarjeta);
            else
                Log.d("RAFAEL", "Quitamos la forma de pago de Socio Intimo");
        }

        tarjetasCount = tarjetas.size();
        // Both branches show the card selector; only the second one also resets
        // tarjetaSeleccionada.
        if(tarjetasCount > 0)
        {
            if(tarjetasCount == 1 && datosUsuario.userPL != null)
            {
                tarjetas_seleccion.setVisibility(View.VISIBLE);
            }
            else
            {
                Log.d("RAFAEL", "Tenemos que mostrar las opciones de que ya tienetarjeta");
                tarjetas_seleccion.setVisibility(View.VISIBLE);
                tarjetaSeleccionada = 0;
            }
        }


        Log.d("Ulises","datosUsuario PL "+datosUsuario.userPL);
        // The punto option is shown only when the profile has userPL, and the visa marker is shown
        // only when it does not.
        if(datosUsuario.userPL == null) {
            Log.d("RAFAEL", "El usuario no tiene PL");
            punto.setVisibility(View.GONE);
            punto_seleccion.setVisibility(View.GONE);
            punto_seleccion_flecha.setVisibility(View.GONE);
            visa_seleccion.setVisibility(View.VISIBLE);

        } else {
            punto.setVisibility(View.VISIBLE);
            punto_seleccion.setVisibility(View.GONE);
            punto_seleccion_flecha.setVisibility(View.GONE);
            visa_seleccion.setVisibility(View.INVISIBLE);
        }
        // The adapter gets one row per outbound seat, the prefilled name and age, and this
        // fragment through `myself`.
        DatosPasajeroAdapter listViewAdapter = new DatosPasajeroAdapter(getActivity(), myself, compra.corridaIda.asientosSeleccionados.size(), compra,nombreUsuario,isUser,edadText);
        myListView.setAdapter(listViewAdapter);

        UIUtils.setListViewHeightBasedOnItems(myListView);

                if (compra.destinoSolicitado.isEmpty()) {
                }


        // With no saved cards the brand choices stay visible; with saved cards the amex and master
        // options are removed and the selector stays visible.
        if(tarjetasCount == 0)
        {
            Log.d("RAFAEL", "El usuario no tiene tarjetas de crédito dadas de alta");
            tarjetas_seleccion.setVisibility(View.VISIBLE);
        }
        else
        {
            Log.d("RAFAEL", "Si tenemos tarjetas, mostramos la tarjeta visa");
            amex.setVisibility(View.GONE);
            amex_seleccion.setVisibility(View.GONE);
            master.setVisibility(View.GONE);
            master_seleccion.setVisibility(View.GONE);
            tarjetas_seleccion.setVisibility(View.VISIBLE);
            tarjetaSeleccionada = 0;

        }
        // On a round trip with userPL, a purchase flag already set brings back the punto option
        // and arrow. A one-way trip always ends with the punto views gone and the visa marker
        // shown, overriding the userPL branch above.
        if(compra.viajeRedondo) {
            try
            {
                if(((MainActivity) getActivity()).datosUsuario.userPL != null)
                {
                    tarjetas_seleccion.setVisibility(View.VISIBLE);
                    if(((MainActivity) getActivity()).comprandoPuntoAbordo)
                    {
                        punto.setVisibility(View.VISIBLE);
                        punto_seleccion_flecha.setVisibility(View.VISIBLE);
                        visa_seleccion.setVisibility(View.GONE);
                    }
                }
            }
            catch(Exception ex)
            {

            }
        } else {
            punto.setVisibility(View.GONE);
            punto_seleccion.setVisibility(View.GONE);
            punto_seleccion_flecha.setVisibility(View.GONE);
            visa_seleccion.setVisibility(View.VISIBLE);
        }
        // Runs last because it needs the `tarjetas` list built above.
        IniciaLista();
    }


    /**
     * Compares today with the birth date using the same calendar: today's fields are read before
     * cal.set replaces them. One year is subtracted when the birthday has not yet come this year;
     * months are 0-based as in Calendar. For example, a year gap of 34 with the birth month not
     * yet reached gives 33. A birth date after today throws IllegalArgumentException.
     */
    public int getAge(int _year, int _month, int _day) {

        GregorianCalendar cal = new GregorianCalendar();
        int y, m, d, a;

        y = cal.get(Calendar.YEAR);
        m = cal.get(Calendar.MONTH);
        d = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(_year, _month, _day);
        a = y - cal.get(Calendar.YEAR);
        if ((m < cal.get(Calendar.MONTH))
                || ((m == cal.get(Calendar.MONTH)) && (d < cal
                .get(Calendar.DAY_OF_MONTH)))) {
            --a;
        }
        if(a < 0)
            throw new IllegalArgumentException("Age < 0");
        return a;
    }

    /**
     * Chooses the background image from the destination key; an unknown key leaves the current
     * image unchanged.
     */
    void ColocaFondo(String destino){
        switch (destino)
        {
            case "MIYANA":
                viaje_fondo.setImageResource(R.drawable.destino_miyana);
                break;
            case "ELANGEL":
                viaje_fondo.setImageResource(R.drawable.destino_elangel);
                break;
            case "PANTARA":
                viaje_fondo.setImageResource(R.drawable.destino_antara);
                break;
            case "STAFE":
                viaje_fondo.setImageResource(R.drawable.destino_patiosantafe);
                break;
            case "WTC":
                viaje_fondo.setImageResource(R.drawable.destino_wtc);
                break;
            case "4PTE":
                viaje_fondo.setImageResource(R.drawable.destino_terminal4pte);
                break;
            case "PSNDIEGO":
                viaje_fondo.setImageResource(R.drawable.destino_plazasandiego);
                break;
            case "PASDEST":
                viaje_fondo.setImageResource(R.drawable.fondo_selecciona_destino);
                break;
        }
    }

    /**
     * Saved cards are shown with white 5-pixel dividers, and tapping one saves its id under
     * "idTarjeta". With no cards the list is hidden and has no click handler.
     */
    void IniciaLista() {
        if(tarjetas.size() != 0){

            ColorDrawable colorBlanco = new ColorDrawable(getResources().getColor(R.color.colorBlanco));
            lista.setAdapter(new TarjetasAdapter(getActivity(), tarjetas));
            lista.setDivider(colorBlanco);
            lista.setDividerHeight(5);
            lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // La lista muestra las tarjetas filtradas, no todas las formas de pago
                    sharedPref.edit().putInt("idTarjeta", tarjetas.get(position).id).apply();
                }
            });
        }else {
            lista.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the loading dialog and sends the profile update. On success the dialog stays up while
     * RecuperaDatos reloads the profile, and RecuperaDatos closes it; on failure it is closed here
     * with an error alert.
     */
    void GuardaDatosPasajero(int id, String nombre, String mail, String telefono, String Cumpleanos, String codigoPostal)
    {
        MostrarLoading("");

        Log.d("CambiaDatosUsuario", "Vamos a intentar cambiar los datos de usuario por estos: ");
        final UsuarioService service = new UsuarioService();
        Call<RespuestaGenerica> call = service.updateDatos(id, nombre,mail,telefono,Cumpleanos,codigoPostal);
        call.enqueue(new Callback<RespuestaGenerica>()
        {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                // A null body, as with an HTTP error status, throws NullPointerException and ends
                // in the same connection-error alert.
                try {

                    if(response.body().exito)
                    {
                        Log.d("CambiaDatosUsuario", "Exito al cambiar los datos de usuario");
                        RecuperaDatos();
                    } else {
                        DismissLoading();
                        Log.d("CambiaDatosUsuario", "Error de conexion a la hora de cargar datos");
                        MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                    }
                }
                catch (NullPointerException ex) {
                    DismissLoading();
                    Log.d("CambiaDatosUsuario", "Error de conexion a la hora de cargar datos: " + ex.toString());
                    MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t)
            {
                DismissLoading();
                Log.d("CambiaDatosUsuario", "Error de conexion a la hora de cargar datos: " + t.toString());
                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
            }
        });
    }

    /**
     * Reloads the profile and replaces MainActivity.datosUsuario. This fragment's own
     * `datosUsuario` field is read again only on the next onStart.
     */
    void RecuperaDatos()
    {
        Log.d("MisDatos", "Vamos a intentar recuperar los datos del usuario");
        final UsuarioService service = new UsuarioService();
        Call<RespuestaGenerica<UsuarioDatos>> call = service.getDatos();
        call.enqueue(new Callback<RespuestaGenerica<UsuarioDatos>>()
        {
            @Override
            public void onResponse(Call<RespuestaGenerica<UsuarioDatos>> call, Response<RespuestaGenerica<UsuarioDatos>> response) {
                // The loading dialog opened by GuardaDatosPasajero is closed first in both
                // callbacks, whatever the outcome.
                DismissLoading();
                try {

                    if(response.body().exito)
                    {
                        ((MainActivity) getActivity()).datosUsuario = response.body().valor;
                        MostrarAlerta(getString(R.string.exito), "Exito al guardar tus datos", "EXITO");
                    }
                    else
                    {
                        Log.d("Login", "Error de conexion a la hora de cargar datos");
                        MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                    }
                }
                catch (NullPointerException ex)
                {
                    Log.d("Login", "Error de conexion a la hora de cargar datos: " + ex.toString());
                    MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<UsuarioDatos>> call, Throwable t) {
                DismissLoading();
                Log.d("Login", "Error de conexion a la hora de cargar datos: " + t.toString());
                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
            }
        });
    }



    /**
     * Only the first passenger row is checked: the flag is false while its age text is exactly
     * "Edad" and true for any other text, including an empty one.
     */
    public void validar_edad_pasajeros(){
        CustomFontEditText edadPasajero = (CustomFontEditText)getViewByPosition(0, myListView).findViewById(R.id.edadPasajero);
        DatosUser registro = new DatosUser();
        registro.edad = edadPasajero.getText().toString();
        if(registro.edad.equals("Edad")) {
            edad_validate = false;
        }else{
            edad_validate = true;
        }
    }

    /**
     * The picker covers indices 0 to edades.length - 1 and starts at seleccionEdad; targeting this
     * fragment sends the result to onAceptarClick(CustomPicker).
     */
    void EdadPicker()
    {
        FragmentManager fm = getFragmentManager();
        CustomPicker newFragment = new CustomPicker(getActivity().getApplicationContext(), 0, edades.length-1, seleccionEdad, edades, "Selecciona tu edad");
        newFragment.setTargetFragment(this, 0);
        newFragment.show(fm, "EdadPicker");
    }

    /**
     * Each alert targets this fragment, which implements AlertaDialog.AlertaListener, so accepting
     * any alert goes through onAceptarClick(AlertaDialog, boolean).
     */
    void MostrarAlerta(String titulo, String mensaje, String tipo)
    {
        FragmentManager fm = getFragmentManager();
        AlertaDialog newFragment = new AlertaDialog(titulo, mensaje, tipo);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(fm, "Alerta");
    }

    void MostrarAlerta(String titulo, String mensaje, String tipo, boolean reconfirmacionAlerta)
    {
        FragmentManager fm = getFragmentManager();
        AlertaDialog newFragment = new AlertaDialog(titulo, mensaje, tipo, reconfirmacionAlerta);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(fm, "Alerta");
    }

    /**
     * Same as MostrarAlerta but passes "Entendido" as the fourth constructor argument.
     */
    void MostrarAlertaBotonContinuar(String titulo, String mensaje, String tipo)
    {
        FragmentManager fm = getFragmentManager();
        AlertaDialog newFragment = new AlertaDialog(titulo, mensaje, tipo, "Entendido");
        newFragment.setTargetFragment(this, 0);
        newFragment.show(fm, "Alerta");
    }

    /**
     * Set by MostrarLoading; DismissLoading uses whatever dialog was created last, so it must
     * follow a MostrarLoading call.
     */
    CustomProgressDialog loadingFragment;
    void MostrarLoading(String titulo)
    {
        FragmentManager fm = getFragmentManager();
        loadingFragment = new CustomProgressDialog(titulo);
        loadingFragment.setTargetFragment(this, 0);
        loadingFragment.show(fm, "Loading");
    }

    void DismissLoading()
    {
        loadingFragment.dismiss();
    }

    @Override
    public void onAceptarClick(CustomPicker picker)
    {
        seleccionEdad = picker.picker.getValue();
    }

    /**
     * An expired countdown takes precedence and sends the user to TipoCompraFragment. Otherwise a
     * successful purchase is consumed once, by resetting the flag and opening
     * VerBoletoCompraFragment with the route texts. Any other alert only closes.
     */
    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean aceptar)
    {
        if(tiempo)
        {
            TipoCompraFragment fragmentToShow = new TipoCompraFragment();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.main_fragment, fragmentToShow).addToBackStack(null).commit();
        }
        else if(compraExitosa){
            compraExitosa = false;
            VerBoletoCompraFragment fragmentToShow = new VerBoletoCompraFragment();
            FragmentManager fragmentManager = getFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString("origenText", origenCiudad.getText().toString());
            bundle.putString("destinoText", destinoCiudad.getText().toString());
            bundle.putString("origen_subTituloText", compra.origenCompleto);
            // Without a requested destination the subtitle is taken from the `destino` header
            // TextView; otherwise the description of the requested destination is used.
            if(compra.destinoSolicitado.isEmpty())
                bundle.putString("destino_subTituloText", destino.getText().toString());
            else
                bundle.putString("destino_subTituloText", compra.descripcionDestinoSolicitado);
            fragmentToShow.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.main_fragment, fragmentToShow).addToBackStack(null).commit();
        }
    }

    /**
     * Resumes from the seconds saved under "count", or 10 when none is saved, on a bar with a
     * maximum of 600. The label is minutes:seconds, so 125 shows as "02:05".
     */
    void setupTimer()
    {
        myself = this;
        tiempo = false;
        textTimer = (CustomFontTextView)getView().findViewById(R.id.textTimer);
        barTimer = (ProgressBar)getView().findViewById(R.id.barTimer);
        barTimer.setMax(600);
        count = sharedPref.getInt("count", 10);
        barTimer.setProgress(count);
        textTimer.setText(String.format("%02d", count / 60) + ":" + String.format("%02d", count % 60));
        if(!timerStarted)
        {
            timerStarted = true;
            startTimer(count);
        }
    }

    private void startTimer(int totalTime) {
        // Ticks every 500 ms. Each tick truncates to whole seconds (59999 ms gives 59) and saves
        // the value, so a new instance of this fragment resumes from the saved count.
        countDownTimer = new CountDownTimer(totalTime * 1000, 500)
        {
            public void onTick(long millisUntilFinished)
            {
               long sec = millisUntilFinished / 1000;
                myself.count = (int) sec;
                barTimer.setProgress(myself.count);
                textTimer.setText(String.format("%02d", sec / 60) + ":" + String.format("%02d", sec % 60));
               myself.sharedPref.edit().putInt("count", myself.count).apply();
            }

            public void onFinish() {
                // Acts only if the last tick left the label at "00:00". The alert is shown only
                // while the fragment is visible, and any exception from a detached fragment is
                // caught and logged.
                if (textTimer.getText().equals("00:00")) {
                    tiempo = true;
                    try {
                        if(myself.isVisible())
                        {
                            MostrarAlerta(getString(R.string.oops), "¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.");
                        }
                    }
                    catch (Exception ex )
                    {
                        try
                        {
                            Log.d("ER", "En ListadoCorridasFragment si se queda corriendo la app crashea, aquí el tema. " + ex.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("ER", "El timer seguía corriendo pero ya se había destruido el objeto.");
                        }

                    }

                }
            }
        }.start();
    }


    /**
     * Short form that always uses the "ALERTA" dialog type.
     */
    public void MostrarAlerta(String titulo, String mensaje)
    {
        FragmentManager fm = getFragmentManager();
        AlertaDialog newFragment = new AlertaDialog(titulo, mensaje, "ALERTA");
        newFragment.setTargetFragment(this, 0);
        newFragment.show(fm, "Alerta");
    }

    /**
     * Shows the payment overlay with two 60-second timers. QuitaPantallaCarga cancels both, so
     * they run to the end only if the sale call has not come back after 60 s.
     */
    void PantallaCarga() {
        rl_pantallaCarga = (RelativeLayout) getView().findViewById(R.id.rl_pantallaCarga);
        final TextView tx_mensaje = (TextView)getView().findViewById(R.id.tx_mensaje);
        final LottieAnimationView ln_animacion = (LottieAnimationView) getView().findViewById(R.id.animation_view);
        final ProgressBar pb_progress = (ProgressBar) getView().findViewById(R.id.pb_progress);
        final Animation myFadeInAnimation = new AlphaAnimation(0.0f,1.0f);
        myFadeInAnimation.setDuration(400);
        final Animation myFadeOutAnimation =  new AlphaAnimation(1.0f,0.0f);
        myFadeOutAnimation.setDuration(400);
        rl_pantallaCarga.setVisibility(View.VISIBLE);
        showingPantallaPago = true;

        timerBarraCarga = new CountDownTimer(60000, 100) {

            public void onTick(long millisUntilFinished) {
                // Progress is the remaining time in tenths of a second, so 45000 ms left gives 450
                // and the bar counts down toward 0.
                int decimas = (int) (millisUntilFinished/100);
                pb_progress.setProgress(decimas);
            }
            public void onFinish() {

            }
        };
        timerBarraCarga.start();

        timerMensajeCarga = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                int segundo = (int) (millisUntilFinished/1000);
                Log.d("CountDownTimer", "Segundos: "+(60-segundo));
                // With 15, 30 and 45 seconds left, the message fades out and, when the fade ends,
                // fades back in with pagando_4, pagando_3 or pagando_2. The listener is attached
                // right after the fade starts, which is still before it ends.
                if(segundo == 15){
                    Log.e("CountDownTimer", "15 animacion");
                    tx_mensaje.startAnimation(myFadeOutAnimation);
                    myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Log.e("CountDownTimer", "15 animacion finalizo");
                            tx_mensaje.startAnimation(myFadeInAnimation);
                            tx_mensaje.setText(R.string.pagando_4);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }else if(segundo == 30){
                    Log.e("CountDownTimer", "30 animacion ");

                    tx_mensaje.startAnimation(myFadeOutAnimation);
                    myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Log.e("CountDownTimer", "30 animacion finalizo");
                            tx_mensaje.startAnimation(myFadeInAnimation);
                            tx_mensaje.setText(R.string.pagando_3);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }else if(segundo == 45){
                    Log.e("CountDownTimer", "45 animacion ");

                    tx_mensaje.startAnimation(myFadeOutAnimation);
                    myFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Log.e("CountDownTimer", "45 animacion finalizo");
                            tx_mensaje.startAnimation(myFadeInAnimation);
                            tx_mensaje.setText(R.string.pagando_2);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            }
            // When the time runs out, a purchase already marked as successful closes the overlay
            // and shows the success alert; otherwise the message changes to pagando_5 and the
            // overlay stays up.
            public void onFinish() {
                Log.e("CountDownTimer", "onFinish");
                timerFinalizado = true;
                if(compraExitosa){
                    QuitaPantallaCarga();
                    MostrarAlerta("Felicidades","Tu compra se realizó de forma correcta. ¡Disfruta tu viaje!","EXITO",false);
                }else {
                    tx_mensaje.setText(R.string.pagando_5);
                }
            }
        };
        timerMensajeCarga.start();
    }

    void QuitaPantallaCarga() {
        // The try covers a call made before PantallaCarga has created the timers.
        try {
            timerBarraCarga.cancel();
            timerMensajeCarga.cancel();
        } catch (Exception e) { }
        rl_pantallaCarga.setVisibility(View.GONE);
        showingPantallaPago = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((MainActivity) getActivity()).mTracker.setScreenName("Pantalla Datos de Pasajero");
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((MainActivity) getActivity()).fragmentActivo = "Pantalla Datos de Pasajero";

        // A countdown that ran out while the fragment was in the background is handled on return.
        // The flag is set, the expiry alert is shown if the fragment is visible, and when
        // currentCorrida is "V" MainActivity releases the outbound seats.
        if(textTimer.getText().equals("00:00"))
        {
            tiempo = true;
            try {
                FragmentManager fm = myself.getFragmentManager();
                try
                {
                    if(myself.isVisible())
                    {
                        MostrarAlerta(getString(R.string.oops), "¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.");
                    }
                }
                catch (Exception ex )
                {
                    Log.d("ER", "En ListadoCorridasFragment si se queda corriendo la app crashea, aquí el tema. " + ex.toString());
                }

                if(compra.currentCorrida.equals("V"))
                    ((MainActivity)getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ida);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("ER", "El timer seguía corriendo pero ya se había destruido el objeto.");
            }
        }

        // The root view must be focusable and focused to receive key events through this listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only key release is handled, so each press of the back key acts once. During
                // payment it is swallowed; otherwise it opens ConfirmacionFragment instead of
                // popping the back stack.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                {
                    if(showingPantallaPago){
                        return true;
                    }else {
                        ConfirmacionFragment fragmentToShow = new ConfirmacionFragment();
                        FragmentManager fragmentManager = getFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.main_fragment, fragmentToShow).addToBackStack(null).commit();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Turns null into an empty string so it can be shown in a text field; other values are
     * returned unchanged.
     */
    String ConvertNullString(String valor)
    {
        if(valor == null)
            return "";
        else
            return valor;
    }
}
