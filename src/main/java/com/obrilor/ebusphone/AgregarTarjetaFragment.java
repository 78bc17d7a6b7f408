/*
 * Shows a form for adding a payment card and sends it to the server. onStart looks up the views,
 * applies the chosen brand's icons and length limits, and reads the "fromMisTarjetas" argument.
 * The save button checks the fields in a fixed order. When all of them pass, AgregaTarjeta posts
 * the card, and on success RecuperaDatosUsuario reloads the user data into MainActivity and shows
 * a success alert. Accepting that alert, or pressing Back, replaces this screen with either
 * MisTarjetasFragment or SeleccionTarjetasGuardadasFragment, depending on that argument. A single
 * loading dialog stays open from the first request until whichever callback ends the chain.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obrilor.ebusphone.service.FormaDePago;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.CCDatePicker;
import com.obrilor.ebusphone.utils.CustomProgressDialog;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Besides handling its own view clicks, the fragment receives results from AlertaDialog and
 * CCDatePicker, which call back to it because it sets itself as their target fragment.
 */
public class AgregarTarjetaFragment extends Fragment implements View.OnClickListener,
        AlertaDialog.AlertaListener, CCDatePicker.CCListener {
    /**
     * visa, master and amex act as the brand buttons, and their drawables are swapped to show
     * which brand is selected.
     */
    ImageView visa, visa_seleccion, master, master_seleccion, amex, amex_seleccion;
    EditText nombre, numero_tarjeta, ccv, vigencia;
    Button guarda;
    ImageView btn_back;

    /**
     * The selected brand starts as VISA, and its constant name (for example "MASTERCARD") is sent
     * to the server as the card type.
     */
    TipoTarjeta tipoTarjeta = TipoTarjeta.VISA;
    /**
     * These limits are used both as input length filters and as the exact lengths that validation
     * requires: 3 and 16 for VISA and MASTERCARD, 4 and 15 for AMEX.
     */
    int maxCVV = 3;
    int maxNumTarjeta = 16;

    /**
     * Holds the dialog opened by MostrarLoading so that DismissLoading can close it, and each save
     * attempt replaces it with a new one.
     */
    CustomProgressDialog loadingFragment;
    /**
     * The fragment's arguments, kept so they can be passed on to
     * SeleccionTarjetasGuardadasFragment.
     */
    Bundle bundle;
    /**
     * When true, leaving this screen goes to MisTarjetasFragment, and otherwise it goes to
     * SeleccionTarjetasGuardadasFragment.
     */
    boolean fromMisTarjetas = false;
    /**
     * Set only after the card was added and the user data was reloaded, so accepting an error
     * alert leaves the user on the form.
     */
    boolean canAdvance = false;

    /**
     * toString on these constants returns the constant name, which is the value sent as the card
     * type.
     */
    enum TipoTarjeta{
        VISA,
        MASTERCARD,
        AMEX
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_agregar_tarjeta, container, false);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up in onStart, after onCreateView has created the layout, so getView()
        // returns it here.
        visa = (ImageView)getView().findViewById(R.id.visa);
        visa_seleccion = (ImageView)getView().findViewById(R.id.visa_seleccion);
        master = (ImageView)getView().findViewById(R.id.master);
        master_seleccion = (ImageView)getView().findViewById(R.id.master_seleccion);
        amex = (ImageView)getView().findViewById(R.id.amex);
        amex_seleccion = (ImageView)getView().findViewById(R.id.amex_seleccion);
        nombre = (EditText)getView().findViewById(R.id.nombre_tarjeta);
        numero_tarjeta = (EditText)getView().findViewById(R.id.numero_tarjeta);
        ccv = (EditText)getView().findViewById(R.id.ccv);
        vigencia = (EditText)getView().findViewById(R.id.vigencia);
        guarda = (Button)getView().findViewById(R.id.guardar_cambio);
        btn_back = (ImageView)getView().findViewById(R.id.btn_back);

        // These first filters use the default VISA limits, and SeleccionTarjeta below sets them
        // again for the current brand.
        ccv.setFilters( new InputFilter[] { new InputFilter.LengthFilter(maxCVV) });
        numero_tarjeta.setFilters( new InputFilter[] { new InputFilter.LengthFilter(maxNumTarjeta) });

        visa.setOnClickListener(this);
        master.setOnClickListener(this);
        amex.setOnClickListener(this);
        guarda.setOnClickListener(this);
        vigencia.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        // The expiry field cannot take focus by touch, so tapping it reaches onClick and opens the
        // date picker instead of the keyboard.
        vigencia.setFocusableInTouchMode(false);
        // Every onStart shows the brand already chosen (VISA at first) with its icons and limits,
        // so returning to the screen keeps what the user picked.
        SeleccionTarjeta();
        // Without arguments, or without the key, fromMisTarjetas stays false.
        bundle = getArguments();
        if(bundle != null){
            fromMisTarjetas = bundle.getBoolean("fromMisTarjetas",false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
                break;
            case R.id.visa:
                tipoTarjeta = TipoTarjeta.VISA;
                SeleccionTarjeta();
                break;
            case R.id.master:
                tipoTarjeta = TipoTarjeta.MASTERCARD;
                SeleccionTarjeta();
                break;
            case R.id.amex:
                tipoTarjeta = TipoTarjeta.AMEX;
                SeleccionTarjeta();
                break;
            // Only the first check that fails shows an alert, and the card is sent only when every
            // check passes; for example, with AMEX a 14-digit number fails the length check with
            // "debe tener 15 dígitos".
            case R.id.guardar_cambio:
                if(nombre.getText().toString().isEmpty()){
                    MostrarAlerta(getString(R.string.oops),"Verifica el nombre del titular de la tarjeta");
                }else if(nombre.getText().toString().matches(".*\\d+.*")){
                    MostrarAlerta(getString(R.string.oops),"El nombre del titular no puede llevar números.");
                }else if(numero_tarjeta.getText().toString().isEmpty()){
                    MostrarAlerta(getString(R.string.oops),"Verifica el número de la tarjeta");
                }else if(numero_tarjeta.getText().toString().length()!= maxNumTarjeta){
                    MostrarAlerta(getString(R.string.oops),"Tu número de tarjeta debe tener " + maxNumTarjeta + " dígitos.");
                }else if(ccv.getText().toString().isEmpty()){
                    MostrarAlerta(getString(R.string.oops),"Veriffica el CCV");
                }else if(ccv.getText().toString().length() != maxCVV){
                    MostrarAlerta(getString(R.string.oops),"Tu CVV debe tener " + maxCVV + " dígitos.");
                }else if(vigencia.getText().toString().isEmpty()){
                    MostrarAlerta(getString(R.string.oops),"Verifica la fecha de vigencia");
                }else{
                    // The number is passed as a long, and its 15 or 16 digits fit well within the
                    // long range of 19 digits.
                    AgregaTarjeta(Long.valueOf(numero_tarjeta.getText().toString()),
                            ccv.getText().toString(),
                            vigencia.getText().toString(),
                            nombre.getText().toString(), tipoTarjeta.toString());
                }
                break;
            case R.id.vigencia:
                MostrarDatePicker();
                break;
        }
    }

    /**
     * Sends the card details to the server and, on success, passes control to RecuperaDatosUsuario
     * instead of finishing here.
     */
    void AgregaTarjeta(long numeroTarjeta, String cvv, String vigencia,
                       String nombre, String tipo){
        Log.d("AgregarTarjeta","Vamos a intentar agregar una tarjeta de credito");
        // The loading dialog opened here stays up until an error path below or the callbacks in
        // RecuperaDatosUsuario dismiss it.
        MostrarLoading("");
        UsuarioService service = new UsuarioService();
        retrofit2.Call<RespuestaGenerica<FormaDePago>> llamada = service.agregaTarjeta(numeroTarjeta, cvv, vigencia,
                nombre, tipo);
        llamada.enqueue(new Callback<RespuestaGenerica<FormaDePago>>() {
            @Override
            public void onResponse(retrofit2.Call<RespuestaGenerica<FormaDePago>> call, Response<RespuestaGenerica<FormaDePago>> response) {
                try{
                    // Retrofit gives a null body for unsuccessful HTTP responses; the resulting
                    // NullPointerException is caught below and reported as a connection error.
                    if(response.body().exito){
                        // The dialog is not dismissed on this path, because RecuperaDatosUsuario
                        // dismisses it when its own request ends.
                        RecuperaDatosUsuario();
                        //Todo bien
                    }else{
                        DismissLoading();
                        Log.d("MisTarjetas","Error de conexion a la hora de cargar datos");
                        MostrarAlerta(getString(R.string.oops),"Ocurrió un problema al agregar tu tarjeta, revisa los datos");
                    }
                }catch (NullPointerException e){
                    DismissLoading();
                    Log.d("MisTarjetas","Error de conexion a la hora de cargar datos: " + e.toString());
                    MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<RespuestaGenerica<FormaDePago>> call, Throwable t) {
                DismissLoading();
                Log.d("MisTarjetas","Error de conexion a la hora de cargar datos: " + t.toString());
                MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion));
            }
        });
    }

    /**
     * Reloads the user's data after a card has been added, so the new card is visible to the rest
     * of the app.
     */
    void RecuperaDatosUsuario(){
        UsuarioService service = new UsuarioService();
        retrofit2.Call<RespuestaGenerica<UsuarioDatos>> llamada = service.getDatos();
        llamada.enqueue(new Callback<RespuestaGenerica<UsuarioDatos>>() {
            @Override
            public void onResponse(retrofit2.Call<RespuestaGenerica<UsuarioDatos>> call, Response<RespuestaGenerica<UsuarioDatos>> response) {
                // Dismissed first, so the loading dialog closes whatever the outcome of this
                // request.
                DismissLoading();
                try{
                    if(response.body().exito){
                        ((MainActivity)getActivity()).datosUsuario = response.body().valor;
                        // Set before the alert is shown, so that accepting it in onAceptarClick
                        // moves on to the next screen.
                        canAdvance = true;
                        MostarAlertaExito(getString(R.string.exito),"Su tarjeta fue añadida exitosamente");
                    }else{
                        Log.d("MisTarjetas","Error de conexion a la hora de cargar datos");
                        MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion));
                    }
                }catch (NullPointerException e){
                    Log.d("MisTarjetas","Error de conexion a la hora de cargar datos: " + e.toString());
                    MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<RespuestaGenerica<UsuarioDatos>> call, Throwable t) {
                DismissLoading();
                Log.d("MisTarjetas","Error de conexion a la hora de cargar datos: " + t.toString());
                MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion));
            }
        });
    }

    /**
     * Updates the three brand icons and the CVV and number limits for tipoTarjeta, and is called
     * on every brand tap and on each onStart.
     */
    void SeleccionTarjeta(){
        if(tipoTarjeta == TipoTarjeta.VISA){
            visa.setImageDrawable(getResources().getDrawable(R.drawable.visa_selected));
            master.setImageDrawable(getResources().getDrawable(R.drawable.mastercard_s));
            amex.setImageDrawable(getResources().getDrawable(R.drawable.amex_s));
            maxCVV = 3;
            maxNumTarjeta = 16;
        }else if(tipoTarjeta == TipoTarjeta.MASTERCARD){
            visa.setImageDrawable(getResources().getDrawable(R.drawable.visa_s));
            master.setImageDrawable(getResources().getDrawable(R.drawable.mastercard_selected));
            amex.setImageDrawable(getResources().getDrawable(R.drawable.amex_s));
            maxCVV = 3;
            maxNumTarjeta = 16;
        }else{
            visa.setImageDrawable(getResources().getDrawable(R.drawable.visa_s));
            master.setImageDrawable(getResources().getDrawable(R.drawable.mastercard_s));
            amex.setImageDrawable(getResources().getDrawable(R.drawable.amex_selected));
            maxCVV = 4;
            maxNumTarjeta = 15;
        }
        // setFilters replaces the earlier filters, so switching from VISA to AMEX changes the
        // limits from 3 and 16 to 4 and 15.
        ccv.setFilters( new InputFilter[] { new InputFilter.LengthFilter(maxCVV) });
        numero_tarjeta.setFilters( new InputFilter[] { new InputFilter.LengthFilter(maxNumTarjeta) });
        Log.d("AgregarTarjeta","Seleccionamos esta tarjeta: " + tipoTarjeta.toString());
    }

    /**
     * The "ALERTA" and "EXITO" strings are passed to AlertaDialog as its type, and when the alert
     * is accepted it calls onAceptarClick on this fragment, its target.
     */
    void MostrarAlerta(String titulo, String mensaje){
        FragmentManager fm = getFragmentManager();
        AlertaDialog alerta = new AlertaDialog(titulo, mensaje, "ALERTA");
        alerta.setTargetFragment(this,0);
        alerta.show(fm,"Alerta");
    }

    void MostarAlertaExito(String titulo, String mensaje){
        FragmentManager fm = getFragmentManager();
        AlertaDialog alerta = new AlertaDialog(titulo, mensaje, "EXITO");
        alerta.setTargetFragment(this,0);
        alerta.show(fm,"Alerta");
    }

    /**
     * The picker returns the chosen date through onAceptarClick(CCDatePicker, String).
     */
    void MostrarDatePicker(){
        FragmentManager fm = getFragmentManager();
        CCDatePicker alerta = new CCDatePicker();
        alerta.setTargetFragment(this,0);
        alerta.show(fm,"Alerta");
    }

    void MostrarLoading(String mensaje){
        FragmentManager fm = getFragmentManager();
        loadingFragment = new CustomProgressDialog(mensaje);
        loadingFragment.setTargetFragment(this,0);
        loadingFragment.show(fm,"Loading");
    }

    /**
     * Uses the dialog from the most recent MostrarLoading, so that call must come first.
     */
    void DismissLoading(){
        loadingFragment.dismiss();
    }

    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean resultado) {
        if(canAdvance){
            if(fromMisTarjetas){
                MisTarjetasFragment misTarjetasFragment = new MisTarjetasFragment();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.main_fragment,misTarjetasFragment).addToBackStack(null).commit();
            }else{
                SeleccionTarjetasGuardadasFragment tarjetasGuardadasFragment = new SeleccionTarjetasGuardadasFragment();
                // Como en Atrás, la selección recibe de vuelta el correo y teléfono de la compra.
                if(bundle != null){
                    tarjetasGuardadasFragment.setArguments(bundle);
                }
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.main_fragment,tarjetasGuardadasFragment).addToBackStack(null).commit();
            }
        }
    }

    @Override
    public void onAceptarClick(CCDatePicker dialog, String fechaFormateada) {
        Log.d("AgregarTarjeta","Fecha formateada es esto: " + fechaFormateada);
        // Fills the expiry field with the date string from the picker, and that text is later sent
        // to the server unchanged.
        vigencia.setText(fechaFormateada);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view needs focus to receive key events, which is how it sees the Back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Only the key release is handled, so one press navigates once, and returning true
                // keeps the default Back action from also running.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                    // Goes to the same screens as a successful save, but without checking
                    // canAdvance.
                    if(fromMisTarjetas){
                        MisTarjetasFragment misTarjetasFragment = new MisTarjetasFragment();
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.replace(R.id.main_fragment,misTarjetasFragment).addToBackStack(null).commit();
                    }else{
                        SeleccionTarjetasGuardadasFragment tarjetasGuardadasFragment = new SeleccionTarjetasGuardadasFragment();
                        if(bundle != null){
                            tarjetasGuardadasFragment.setArguments(bundle);
                        }
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.replace(R.id.main_fragment,tarjetasGuardadasFragment).addToBackStack(null).commit();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        } );
    }
}
