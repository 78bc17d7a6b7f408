/*
 * Collects card data for a bus ticket purchase, registers the card through the user service, then
 * sends either a sale or a date-change charge and reports the result. Control runs Continuar →
 * AgregaTarjeta → RecuperaDatosUsuario → RealizarCompra, and each step starts from the previous
 * step's Retrofit callback; the operacionEnProceso flag lets only one sale start at a time.
 * Routes, seats and prices come from the Compra object shared with MainActivity. A preferences
 * file named with the activity's randomNumber supplies display labels and a countdown in seconds
 * that survives fragment recreation. Callbacks set the outcome flags exito, errorFatal and tiempo,
 * and onAceptarClick reads them when the user dismisses the result dialog to decide navigation and
 * seat release.
 */
package com.obrilor.ebusphone;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrilor.ebusphone.model.AsientoBuilder;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.model.PagosBuilder;
import com.obrilor.ebusphone.model.PuntoAbordo.PuntoAbordoUsuario;
import com.obrilor.ebusphone.model.TransaccionBuilder;
import com.obrilor.ebusphone.model.VentaRequestBuilder;
import com.obrilor.ebusphone.service.Asiento;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.FoliosBoletos;
import com.obrilor.ebusphone.service.FormaDePago;
import com.obrilor.ebusphone.service.PromocionesService;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.RespuestaVenta;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.service.VenderService;
import com.obrilor.ebusphone.service.VentaRequest;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.BoletosFetcher;
import com.obrilor.ebusphone.utils.BoletosFetcherCallback;
import com.obrilor.ebusphone.utils.CCDatePicker;
import com.obrilor.ebusphone.utils.CubrebocasNotificationBroadcast;
import com.obrilor.ebusphone.utils.CustomFontTextView;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.obrilor.ebusphone.utils.NotificationBroadcast;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//Este es el Fragment donde se agregan los datos de la tarjeta y se realiza el pago del boleto.
public class SeleccionTarjetaFragment extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener, CCDatePicker.CCListener, BoletosFetcherCallback
{

    /**
     * View references are bound in onStart through findViewById and stay null until then, so any
     * method that touches them must run after onStart.
     */
    ImageView continuar, visa, master, amex, visa_seleccion, master_seleccion, amex_seleccion, back;
    TextView numero_tarjeta, nombre_tarjeta, ccv, captchaLabel1, captchaLabel2, vigencia, origen, destino, origenCiudad, destinoCiudad, totalDinero, totalLabel;
    ImageButton guardar_tarjeta;
    ImageView viaje_fondo;
    ProgressBar barTimer;
    //Parte del captcha
    ImageView maletaBoton, volanteBoton, mapaBoton, autobusBoton, boletoBoton;
    /**
     * Captcha selection limit and live count: SeleccionSeguridad lets at most maxSelection (2)
     * icons be on at once, and keeps selection equal to the number of icon flags that are true.
     */
    int maxSelection = 2, selection = 0;
    /**
     * Card type text sent to agregaTarjeta. It starts as the literal text "null", and ColocaDatos
     * calls SeleccionTarjeta in every branch, which replaces it before Continuar can run.
     */
    String tarjetaSeleccionada = "null";
    /**
     * Exact digit counts that Continuar requires for the security code and the card number.
     * SeleccionTarjeta sets 3/16 for options 1 and 2 and 4/15 for option 3, and also applies them
     * as input length filters.
     */
    int maxCVV = 3, maxNumTarjeta = 16;
    /**
     * Indices chosen by GeneraCaptcha. captcha1 indexes the full five-word list, and captcha2
     * indexes the four-word list left after captcha1 is removed; ChecaCaptcha repeats the removals
     * in the same order to rebuild that list.
     */
    int captcha1 = 0, captcha2 = 0;
    /**
     * Whether the registered card is kept after a successful purchase; when false, the success
     * paths call EliminaFormaPago. It is a boxed Boolean, so it must be assigned before onClick
     * unboxes it, which onStart does.
     */
    Boolean guardarTarjeta;
    Compra compra;
    SharedPreferences sharedPref;
    CustomFontTextView textTimer;
    /**
     * Seconds left on the purchase countdown. SetupTimer loads it from preferences, and every tick
     * rewrites both this field and the stored value, so a recreated fragment resumes from the last
     * saved second.
     */
    public int count = 600;
    /**
     * Keeps SetupTimer from starting a second CountDownTimer when onStart runs again on the same
     * instance.
     */
    private boolean timerStarted = false;
    CustomProgressDialog loadingFragment;
    UsuarioDatos datosUsuario;
    /**
     * Contact values from the arguments. The email is put on every ordinary seat, and each value
     * is sent to MainActivity after a successful purchase when its matching actualizar flag is
     * set.
     */
    String correoUsuario = "",telefonoUsuario = "";
    boolean actualizarTelefono = false, actualizarCorreo = false;
    //Estas dos son usadas en el caso en que el usuario esté haciendo un cambio de fecha.
    boolean realizandoCambio = false;
    /**
     * Fare difference for a date change, read from the arguments. ColocaDatos shows a positive
     * value as REEMBOLSO and zero or a negative value as CARGO, always with the absolute amount.
     */
    float tarifaCambio = 0;
    /**
     * Data of the ticket being changed. edadCambio must hold an integer because RealizarCompra
     * parses it with Integer.valueOf, and folioCambio must be numeric because the change success
     * callback parses it with Long.parseLong.
     */
    String nombreCambio = "", edadCambio = "", folioCambio = "", tipoPersonaCambio = "", precioBoleto = "";
    /**
     * Set after a failed sale or change. When true, accepting the alert in onAceptarClick releases
     * the held seats; a message containing DECLINED or rechazado sets it false, so the seats stay
     * held for a retry.
     */
    boolean errorFatal = false;
    /**
     * True from the moment RecuperaDatosUsuario starts RealizarCompra until the sale or change
     * callback returns. A second card registration that finishes in the meantime finds it true and
     * does not start another sale.
     */
    boolean operacionEnProceso = false;
    /**
     * True while the payment overlay is visible; the hardware back key is swallowed for that whole
     * time.
     */
    boolean showingPantallaPago = false;
    /**
     * Self reference set in SetupTimer. The anonymous timer callbacks use it, and it is the
     * callback target handed to BoletosFetcher, so it is null until SetupTimer runs.
     */
    SeleccionTarjetaFragment myself;
    /**
     * Id of the stored payment method. It is -1 until agregaTarjeta succeeds, then holds the id
     * the server returned, or the parsed programaDeLealtadId when
     * MainActivity.comprandoPuntoAbordo is set. The same id goes to the sale call and to
     * EliminaFormaPago.
     */
    int  idFormaDePago = -1;
    RelativeLayout rl_pantallaCarga;
    boolean esAmerican = false;
    int codigo = 0;
    /**
     * Purchase countdown created by startTimer. It stays null when SetupTimer reads a stored count
     * of 900 or more.
     */
    CountDownTimer countDownTimer;

    /**
     * Stops the purchase countdown so that its ticks stop writing to this fragment's views and
     * preferences after destruction. The empty catch absorbs the NullPointerException raised when
     * no countdown was ever started.
     */
    @Override
    public void onDestroy() {
        try{
            countDownTimer.cancel();
        }catch (Exception e){

        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only inflates the layout here; the views are looked up in onStart, once getView()
        // returns the inflated root.
        return inflater.inflate(R.layout.fragment_datos_tarjeta, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        //Recuperamos los datos del usuario.
        datosUsuario = ((MainActivity) getActivity()).datosUsuario;

        // Preferences file whose name ends with MainActivity.randomNumber. It supplies the route
        // labels, the last card type, the passenger sex and the countdown, so it must be opened
        // before ColocaDatos, SetupTimer and the date-change seat builder read it.
        sharedPref = getActivity().getSharedPreferences("corridaBusqueda" + ((MainActivity)getActivity()).randomNumber,Context.MODE_PRIVATE);
        //Asociamos las variables del XML.

        ccv             = (TextView) getView().findViewById(R.id.ccv);
        captchaLabel1   = (TextView) getView().findViewById(R.id.captcha1);
        captchaLabel2   = (TextView) getView().findViewById(R.id.captcha2);
        numero_tarjeta  = (TextView) getView().findViewById(R.id.numero_tarjeta);
        totalLabel      = (TextView) getView().findViewById(R.id.totalLabel);
        vigencia        = (TextView) getView().findViewById(R.id.vigencia);
        origen          = (TextView) getView().findViewById(R.id.origen);
        origenCiudad    = (TextView) getView().findViewById(R.id.origenCiudad);
        destino         = (TextView) getView().findViewById(R.id.destino);
        destinoCiudad   = (TextView) getView().findViewById(R.id.destinoCiudad);
        totalDinero     = (TextView) getView().findViewById(R.id.totalDinero);
        nombre_tarjeta  = (TextView) getView().findViewById(R.id.nombre_tarjeta);
        //Botones.
        guardar_tarjeta = (ImageButton) getView().findViewById(R.id.guardar_tarjeta);
        continuar       = (ImageView) getView().findViewById(R.id.continuar);
        visa            = (ImageView) getView().findViewById(R.id.visa);
        master          = (ImageView) getView().findViewById(R.id.master);
        amex            = (ImageView) getView().findViewById(R.id.amex);
        viaje_fondo     = (ImageView) getView().findViewById(R.id.viaje_fondo);

        visa_seleccion    = (ImageView) getView().findViewById(R.id.visa_seleccion);
        master_seleccion  = (ImageView) getView().findViewById(R.id.master_seleccion);
        amex_seleccion    = (ImageView) getView().findViewById(R.id.amex_seleccion);
        //Parte del captcha.
        maletaBoton         = (ImageView) getView().findViewById(R.id.maletaBoton);
        volanteBoton        = (ImageView) getView().findViewById(R.id.volanteBoton);
        mapaBoton           = (ImageView) getView().findViewById(R.id.mapaBoton);
        autobusBoton        = (ImageView) getView().findViewById(R.id.autobusBoton);
        boletoBoton         = (ImageView) getView().findViewById(R.id.boletoBoton);
        back                = (ImageView) getView().findViewById(R.id.btn_back);

        //Vamos a bloquear el focus del vigencia.
        vigencia.setFocusableInTouchMode(false);
        //Vamos a preparar los onClicks.
        vigencia.setOnClickListener(this);
        //Parte del captcha.
        maletaBoton.setOnClickListener(this);
        // Every captcha icon, card option, the save toggle, the expiry field and the continue
        // button route to the single onClick switch below; the back arrow gets its own listener at
        // the end of onStart.
        volanteBoton.setOnClickListener(this);
        mapaBoton.setOnClickListener(this);
        boletoBoton.setOnClickListener(this);
        autobusBoton.setOnClickListener(this);
        guardar_tarjeta.setOnClickListener(this);
        visa.setOnClickListener(this);
        master.setOnClickListener(this);
        amex.setOnClickListener(this);
        continuar.setOnClickListener(this);

        // Each onStart resets the save-card flag to false without resetting the toggle's image.
        guardarTarjeta = false;

        // This is MainActivity's own Compra reference, so writes such as boletosFinal after a sale
        // land on the activity's object.
        compra = ((MainActivity) getActivity()).compra;

        //Primero que nada vamos a revisar si se enviaron argumentos.
        Bundle bundle = this.getArguments();
        // Without arguments, every contact and change field keeps its default, and the screen
        // behaves as a plain purchase.
        if (bundle != null){
            //Checamos el correo.
            correoUsuario = bundle.getString("correo");
            telefonoUsuario = bundle.getString("telefono");
            actualizarCorreo = bundle.getBoolean("actualizarCorreo",false);
            actualizarTelefono = bundle.getBoolean("actualizarTelefono",false);

            realizandoCambio = bundle.getBoolean("cambio",false);
            tarifaCambio = bundle.getFloat("tarifaCambio",0);
            tipoPersonaCambio = bundle.getString("tipoBoletoCambio","");
            folioCambio = bundle.getString("folioPreimpreso","");
            edadCambio = bundle.getString("edad","");
            nombreCambio = bundle.getString("nombre","");
            precioBoleto = bundle.getString("precioBoleto","");
        }

        // ColocaDatos needs sharedPref, compra and the bound views, and SetupTimer needs
        // sharedPref, so both calls must stay after the assignments above.
        ColocaDatos();
        SetupTimer();


        // The on-screen arrow only pops the back stack. The hardware back key, handled in
        // onResume, instead replaces this screen with ConfirmacionFragment or
        // DatosPasajeroFragment.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

    }

    //OnClick generales.
    @Override
    public void onClick(View v) {
        // Dispatches by view id. Card options map to SeleccionTarjeta codes 1 to 3, and captcha
        // icons map to SeleccionSeguridad codes 1 to 5 (maleta, volante, mapa, autobus, boleto);
        // ids not listed are ignored.
        switch (v.getId()){
            case R.id.guardar_tarjeta:
                //Checamos si la tarjeta se tiene que guardar o si se tiene que borrar del celular.
                if (guardarTarjeta){
                    guardar_tarjeta.setImageResource(R.drawable.radio_button_off);
                    guardarTarjeta = false;
                }else{
                    guardar_tarjeta.setImageResource(R.drawable.radio_button_on);
                    guardarTarjeta = true;
                }
                break;
            case R.id.vigencia:
                MostrarDatePicker();
                break;
            case R.id.visa:
                SeleccionTarjeta(1);
                break;
            case R.id.master:
                SeleccionTarjeta(2);
                break;
            case R.id.amex:
                SeleccionTarjeta(3);
                break;
            case R.id.continuar:
                Continuar();
                break;
            //Parte del captcha.
            case R.id.maletaBoton:
                SeleccionSeguridad(1);
                break;
            case R.id.volanteBoton:
                SeleccionSeguridad(2);
                break;
            case R.id.mapaBoton:
                SeleccionSeguridad(3);
                break;
            case R.id.autobusBoton:
                SeleccionSeguridad(4);
                break;
            case R.id.boletoBoton:
                SeleccionSeguridad(5);
                break;
        }
    }

    //Selecciona el tipo de tarjeta y además actualiza el tamaño de las cadenas de texto.
    void SeleccionTarjeta(int tarjeta){
        // Codes 1 and 2 show their own highlight and set the 3-digit code and 16-digit number
        // limits; any other code is handled as option 3, with limits of 4 and 15. Exactly one
        // highlight is visible after each call.
        if (tarjeta == 1){
            visa_seleccion.setVisibility(View.VISIBLE);
            master_seleccion.setVisibility(View.INVISIBLE);
            amex_seleccion.setVisibility(View.INVISIBLE);
            tarjetaSeleccionada = "VISA";
            maxCVV = 3;
            maxNumTarjeta = 16;
        }else if (tarjeta == 2){
            visa_seleccion.setVisibility(View.INVISIBLE);
            master_seleccion.setVisibility(View.VISIBLE);
            amex_seleccion.setVisibility(View.INVISIBLE);
            tarjetaSeleccionada = "MASTERCARD";
            maxCVV = 3;
            maxNumTarjeta = 16;
        }else{
            visa_seleccion.setVisibility(View.INVISIBLE);
            master_seleccion.setVisibility(View.INVISIBLE);
            amex_seleccion.setVisibility(View.VISIBLE);
            tarjetaSeleccionada = "AMEX";
            maxCVV = 4;
            maxNumTarjeta = 15;
            esAmerican = true;
        }
        Log.d("MARCOS","EL MAXCCV es: " + maxCVV);
        //Actualizamos los filtros de cadenas de texto.
        ccv.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCVV)});
        numero_tarjeta.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxNumTarjeta)});

    }

    //Selecciona y deselecciona las dos variables de seguridad.
    void SeleccionSeguridad(int selected){
        // Each case turns its icon on only while fewer than maxSelection icons are on, and always
        // lets an icon that is on be turned off. Example: with maleta and mapa on (selection 2),
        // tapping volante matches neither branch and changes nothing, while tapping mapa turns it
        // off and drops selection to 1.
        switch (selected){
            case 1:
                //Caso de maleta.
                if (maxSelection > selection & !maleta){
                    maletaBoton.setImageResource(R.drawable.captcha_maleta_on);
                    selection++;
                    maleta = true;
                }else if (maleta){
                    maletaBoton.setImageResource(R.drawable.captcha_maleta_off);
                    selection--;
                    maleta = false;
                }
                break;
            case 2:
                //Caso de volante.
                if (maxSelection > selection & !volante){
                    volanteBoton.setImageResource(R.drawable.captcha_volante_on);
                    selection++;
                    volante = true;
                }else if (volante){
                    volanteBoton.setImageResource(R.drawable.captcha_volante_off);
                    selection--;
                    volante = false;
                }
                break;
            case 3:
                //Caso de mapa.
                if (maxSelection > selection & !mapa){
                    mapaBoton.setImageResource(R.drawable.captcha_mapa_on);
                    selection++;
                    mapa = true;
                }else if (mapa){
                    mapaBoton.setImageResource(R.drawable.captcha_mapa_off);
                    selection--;
                    mapa = false;
                }
                break;
            case 4:
                //Caso de autobus.
                if (maxSelection > selection & !autobus){
                    autobusBoton.setImageResource(R.drawable.captcha_bus_on);
                    selection++;
                    autobus = true;
                }else if (autobus){
                    autobusBoton.setImageResource(R.drawable.captcha_bus_off);
                    selection--;
                    autobus = false;
                }
                break;
            case 5:
                //Caso de boleto.
                if (maxSelection > selection & !boleto){
                    boletoBoton.setImageResource(R.drawable.captcha_boleto_on);
                    selection++;
                    boleto = true;
                }else if (boleto){
                    boletoBoton.setImageResource(R.drawable.captcha_boleto_off);
                    selection--;
                    boleto = false;
                }
                break;
        }
    }

    //Continua con la compra después de confirmar los datos de la tarjeta.
    void Continuar(){
        Log.d("CompraBoleto","Se puede continuar con la compra");

        // Checks run top to bottom and stop at the first failure, showing one alert. The name is
        // rejected if it contains any digit anywhere. Lengths must equal the current limits
        // exactly, so 15 digits fail under option 1. Only when every check passes is the card
        // registered.
        if (nombre_tarjeta.getText().toString().isEmpty()){
            MostrarAlerta(getString(R.string.oops), "El nombre del titular de la tarjeta esta vacio", "");
        }else if(nombre_tarjeta.getText().toString().matches(".*\\d+.*")){
            MostrarAlerta(getString(R.string.oops), "El nombre del titular no puede llevar números.", "");
        }else if (numero_tarjeta.getText().toString().isEmpty()){
            MostrarAlerta(getString(R.string.oops), "El numero de tarjeta no puede estar vacio", "");
        }else if (numero_tarjeta.getText().toString().length() != maxNumTarjeta){
            MostrarAlerta(getString(R.string.oops),"Tu número de tarjeta debe tener " + maxNumTarjeta + " dígitos.", "");
        }else if (ccv.getText().toString().isEmpty()){
            MostrarAlerta(getString(R.string.oops), "Tu codigo de seguridad esta vacio", "");
        }else if (ccv.getText().toString().length() != maxCVV){
            MostrarAlerta(getString(R.string.oops),"Tu CVV debe tener " + maxCVV + " dígitos.", "");
        }else if (vigencia.getText().toString().isEmpty()){
            MostrarAlerta(getString(R.string.oops), "La vigencia esta vacia", "");
        }else{
            // A long holds up to 19 digits, so 15- and 16-digit numbers both fit. Long.valueOf
            // throws NumberFormatException on any non-digit character, and the checks above test
            // only emptiness and length.
            AgregaTarjeta(Long.valueOf(numero_tarjeta.getText().toString()), ccv.getText().toString(), vigencia.getText().toString(), nombre_tarjeta.getText().toString(), tarjetaSeleccionada);
        }

    }

    /**
     * Builds one Asiento per selected seat, then sends either a date-change charge or a sale. The
     * ordinary outbound seats are skipped when realizandoCambio is set, and the change branch
     * clears the list and sends one seat of its own. The Retrofit callbacks set exito or
     * errorFatal, clear operacionEnProceso and report through MostrarAlerta.
     */
    void RealizarCompra(){
        List<Asiento> asientos = new ArrayList<>();
        // One sale timestamp, in epoch milliseconds, is shared by every seat in this request.
        Long tsLong = System.currentTimeMillis();

        Log.v("El Beto","tsLong es: " + tsLong.toString());
        // The amount charged is the outbound precioFinal plus, for a round trip, the return
        // precioFinal. The per-seat prices computed below do not change this sum; for example,
        // 350.0 out and 350.0 back give 700.0.
        float totalImportePago = compra.corridaIda.precioFinal;
        //Sencillo o redondo.
        String tipoViaje = "S";
        // tipoViaje goes on each seat as its ticket type: S, or R when compra.viajeRedondo is set.
        // It is switched inside this loop and reused by the return loop.
        for (int i = 0;i < compra.corridaIda.asientosSeleccionados.size();i++){
            // Seat price by passenger code: A uses precioAdulto, M uses precioNino and S uses
            // precioINAPAM. Any other code leaves the price at 0.
            float precioBoleto = 0;
            //Vamos a revisar que tipo de boleto es y con ello el tipo de asiento.
            String tipoIda = compra.corridaIda.asientosSeleccionadosTipo.get(i);
            //Calculamos el precio del boleto en base al tipo elegido.
            switch (tipoIda){
                case "A":
                    precioBoleto = compra.corridaIda.precioAdulto;
                    break;
                case "M":
                    precioBoleto = compra.corridaIda.precioNino;
                    break;
                case "S":
                    precioBoleto = compra.corridaIda.precioINAPAM;
                    break;
            }
            Log.d("ER", "EL destino es: " + compra.destinoAbreviatura + " y el origen es: " + compra.origenAbreviatura);

            // Because the switch to R happens inside the loop, it only takes effect when there is
            // at least one outbound seat.
            if (compra.viajeRedondo){
                tipoViaje = "R";
            }

            // During a date change, no outbound seats are built here; the change branch further
            // down supplies its single seat.
            if (!realizandoCambio){
                //El caso normal.
                Log.d("ER","Edad del usuario: " + compra.corridaIda.datosAsientosSeleccionados.get(i).edad );

                //Por si acaso, en dado caso que venga vacío vamos a forzar a que el número sea 0.
                if (compra.corridaIda.datosAsientosSeleccionados.get(i).edad.equals("")){
                    Log.d("ATENCIOOOOOOOOON", "Por algún motivo la edad de este usuario viene vacío, cosa que nunca debería pasar, por si acaso vamos a ponerle un número.");
                    // Integer.valueOf("") would throw NumberFormatException when the seat is
                    // built, so an empty age is replaced with "0" directly in the shared Compra
                    // data.
                    compra.corridaIda.datosAsientosSeleccionados.get(i).edad = "0";
                }

                // With a promo token, the type-based price is replaced by the promotional price
                // looked up with this seat's number. The lookup must return a value for every
                // selected seat, or floatValue throws NullPointerException.
                if (compra.tokenCodigoPromocional != null){
                    precioBoleto = compra.corridaIda.preciosPromocional.get(compra.corridaIda.asientosSeleccionados.get(i)).floatValue();
                    Log.d("Promos","El nuevo precio del boleto con codigo es:" + precioBoleto);
                }

                Log.d("MARCOS", "Clave Corrida Ida: " + compra.corridaIda.claveCorrida + " hacia: " + compra.destinoAbreviatura + " desde: " + compra.origenAbreviatura);
                //Vamos a checar si en realidad el destino solicitado por el usuario viene vacío.
                String destinoVerificado = compra.destinoSolicitado.isEmpty() ? compra.destinoAbreviatura : compra.destinoSolicitado;

                // Outbound seat fields: destination as chosen above, age parsed from text,
                // origenCorrida from the route start, origen from origenSolicitado, direction I,
                // tipoViaje as ticket type and the A/M/S code as passenger type.
                asientos.add(CreadorDeAsientos(compra.corridaIda.claveCorrida, destinoVerificado, Integer.valueOf(compra.corridaIda.datosAsientosSeleccionados.get(i).edad), tsLong, precioBoleto, compra.corridaIda.asientosSeleccionados.get(i),
                        compra.corridaIda.datosAsientosSeleccionados.get(i).nombre, compra.corridaIda.origenCorrida, compra.corridaIda.origenSolicitado,"I",tipoViaje,tipoIda,correoUsuario));

            }
        }

        // Only round trips reach the return leg. It adds that leg's precioFinal to the total and
        // builds seats with direction V, using the same timestamp and trip type.
        if (compra.viajeRedondo){
            totalImportePago += compra.corridaRegreso.precioFinal;
            for (int i = 0;i < compra.corridaRegreso.asientosSeleccionados.size();i++){
                float precioBoleto = 0;
                String tipoVuelta = compra.corridaRegreso.asientosSeleccionadosTipo.get(i);
                //Checamos el tipo de boleto.
                switch (tipoVuelta){
                    case "A":
                        precioBoleto = compra.corridaRegreso.precioAdulto;
                        break;
                    case "M":
                        precioBoleto = compra.corridaRegreso.precioNino;
                        break;
                    case "S":
                        precioBoleto = compra.corridaRegreso.precioINAPAM;
                        break;
                }

                if (compra.tokenCodigoPromocional != null){
                    precioBoleto = compra.corridaRegreso.preciosPromocional.get(compra.corridaRegreso.asientosSeleccionados.get(i)).floatValue();
                    Log.d("Promos","El nuevo precio del boleto con codigo es:" + precioBoleto);
                }

                // Starts from the outbound abbreviations, and each is replaced only when a return
                // abbreviation exists. The assignments cross over: a non-null
                // origenAbreviaturaRegreso makes origenRegreso take destinoAbreviaturaRegreso, and
                // a non-null destinoAbreviaturaRegreso makes destinoRegreso take
                // origenAbreviaturaRegreso.
                String origenRegreso = compra.origenAbreviatura;
                String destinoRegreso = compra.destinoAbreviatura;

                //Vamos a invertir los datos, en caso de que se encuentren disponibles.
                if (compra.origenAbreviaturaRegreso != null){
                    origenRegreso = compra.destinoAbreviaturaRegreso;
                }
                if (compra.destinoAbreviaturaRegreso != null){
                    destinoRegreso = compra.origenAbreviaturaRegreso;
                }

                // Return seat fields: origenRegreso is passed in the destination parameter,
                // corridaRegreso.destino as origenCorrida and corridaRegreso.origenSolicitado as
                // origen. The return passenger's age must be numeric text for Integer.valueOf
                // here.
                Log.d("MARCOS", "Clave Corrida Regreso: " + compra.corridaRegreso.claveCorrida + " hacia: " + destinoRegreso + " desde: " + origenRegreso);
                //Regreso.
                asientos.add(CreadorDeAsientos(compra.corridaRegreso.claveCorrida,origenRegreso , Integer.valueOf(compra.corridaRegreso.datosAsientosSeleccionados.get(i).edad), tsLong, precioBoleto, compra.corridaRegreso.asientosSeleccionados.get(i),
                        compra.corridaRegreso.datosAsientosSeleccionados.get(i).nombre, compra.corridaRegreso.destino, compra.corridaRegreso.origenSolicitado,"V",tipoViaje,tipoVuelta, correoUsuario));
            }
        }

        String origenShow = sharedPref.getString("origen","");
        String destinoShow = sharedPref.getString("destino","");


        //Vamos a revisar si se pidió el cambio.
        if (realizandoCambio){
            //En el caso que el usuario haya realizado un cambio.

            asientos.clear();//Vamos a limpiar la lista y a reacomodarla con el asiento del cambio.

            // The change request carries exactly one seat. It is the first selected outbound seat,
            // with origin origenSolicitado, destination corridaIda.destino, the changed ticket's
            // age and name, the whole computed total as its price, direction I, ticket type S and
            // passenger type A.
            Asiento asientoCambio = CreadorDeAsientos(compra.corridaIda.claveCorrida, compra.corridaIda.origenSolicitado, compra.corridaIda.destino, Integer.valueOf(edadCambio), tsLong, totalImportePago, compra.corridaIda.asientosSeleccionados.get(0),
                    nombreCambio, compra.corridaIda.origenCorrida,"I","S","A");

            // The request built next sends fixed client and payment reference values and tipoPago
            // BBV. The security code is parsed with Integer.valueOf, so "0123" is sent as 123 and
            // non-digit text throws.
            asientos.add(asientoCambio);

            //Vamos a armar el objeto que se necesitará para realizar la transacción.
            VentaRequest venta = new VentaRequestBuilder()
                    .setCliente("APPMOVIL")
                    .setClienteId(0)
                    .setSesionId(0)
                    .setAmexCode(Integer.valueOf(ccv.getText().toString()))
                    .setTransaccion(new TransaccionBuilder()
                                    .setNumeroTransaccion(null)
                                    .setFechaViaje(compra.corridaIda.fecha)
                                    .setPagos(Arrays.asList(new PagosBuilder()
                                            .setImportePago(totalImportePago)
                                            .setNombreBanco("PayU")
                                            .setNumAutorizacion("100001")
                                            .setNumOperacion("10001")
                                            .setNumReferencia("ABCDE001")
                                            .setNumTarjeta("************1234")
                                            .setTipoPago("BBV")
                                            .createPagos()))
                                    .setAsientos(asientos)
                                    .createTransaccion()
                    )
                    .createVentaRequest();

            // The overlay goes up after the request is built and before it is sent; both callbacks
            // take it down again through QuitaPantallaCarga.
            PantallaCarga();

            BoletosService service = new BoletosService();

            SharedPreferences sharePref = getActivity().getSharedPreferences("puntoA", Context.MODE_PRIVATE);
            PuntoAbordoUsuario puntoAbordoUsuario = new PuntoAbordoUsuario();

            // For a boarding-point purchase, the payment id comes from stored JSON. Gson parses
            // the "datos" entry of the puntoA preferences, and its programaDeLealtadId replaces
            // the card id from agregaTarjeta; Integer.parseInt throws if that id is not an
            // integer.
            if (((MainActivity) getActivity()).comprandoPuntoAbordo) {
                String toJsonStr = sharePref.getString("datos", "nada");
                Gson gson = new Gson();

                Type typeJson = new TypeToken<PuntoAbordoUsuario>() {
                }.getType();


                puntoAbordoUsuario = gson.fromJson(toJsonStr, typeJson);

                idFormaDePago = Integer.parseInt(puntoAbordoUsuario.programaDeLealtadId);
            }

            // cambiarCargo takes the request, the old folio and the payment id widened to long.
            // Both callbacks clear operacionEnProceso and hide the overlay before reporting.
            service.cambiarCargo(venta, folioCambio, (long) idFormaDePago).enqueue(new Callback<RespuestaGenerica<RespuestaVenta>>() {
                @Override
                public void onResponse(Call<RespuestaGenerica<RespuestaVenta>> call, Response<RespuestaGenerica<RespuestaVenta>> response) {
                    operacionEnProceso = false;
                    QuitaPantallaCarga();

                    // A null body or a null message raises NullPointerException, which is caught
                    // here and shown as a connection problem.
                    try{
                        if (response.body().exito){
                            //Cancelamos las notificaciones programadas del boleto anterior.
                            Log.d("Notificaciones","Estos son los datos que tenemos: " + folioCambio);
                            Log.d("Notificaciones","Estos son los datos que tenemos: " + compra.fechaIda);
                            // The replaced ticket's reminders are found through the notification
                            // id stored under "folio" plus the numeric folio in the boletosAutobus
                            // preferences. A missing entry yields 0.
                            Long folioNumerico = Long.parseLong(folioCambio);
                            SharedPreferences s = getActivity().getSharedPreferences("boletosAutobus", Context.MODE_PRIVATE);
                            int idNotificacion = s.getInt("folio" + folioNumerico, 0);


                            AlarmManager alarmMgr;
                            PendingIntent alarmIntent;

                            alarmMgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);

                            Intent i = new Intent(getActivity(), NotificationBroadcast.class);
                            // To cancel, the PendingIntent must match the one that was scheduled:
                            // same receiver, same data Uri and same request code idNotificacion.
                            i.setData(Uri.parse("alarmas//" + idNotificacion));

                            // FLAG_IMMUTABLE was added in API 23 and is required for new
                            // PendingIntents from API 31 on; here it is added when SDK_INT is
                            // above M, so from API 24.
                            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                            }
                            alarmIntent = PendingIntent.getBroadcast(getActivity(), idNotificacion, i, flag);
                            // Both the alarm and the PendingIntent itself are cancelled, so the
                            // old reminder can no longer be delivered.
                            alarmMgr.cancel(alarmIntent);
                            alarmIntent.cancel();

                            //Este es para eliminar las notificaciones que mandamos de cubrebocas.
                            Intent i2 = new Intent(getActivity(), CubrebocasNotificationBroadcast.class);
                            // The second reminder is cancelled the same way, matched by its own
                            // receiver class and cubrebocas data Uri under the same request code.
                            i2.setData(Uri.parse("cubrebocas//" + idNotificacion));
                            PendingIntent alarmIntent2;
                            alarmIntent2 = PendingIntent.getBroadcast(getActivity(), idNotificacion, i2, flag);
                            alarmMgr.cancel(alarmIntent2);
                            alarmIntent2.cancel();

                            // The new folios replace compra.boletosFinal. Setting exito makes the
                            // accept button of the alert open VerBoletoCompraFragment.
                            compra.boletosFinal = response.body().valor.foliosBoletos;
                            exito = true;
                            MostrarAlerta("Felicidades", "Tu cambio se realizó de forma correcta. ¡Disfruta tu viaje!", "EXITO", "Ver Boleto", false);
                        }else{
                            //Checamos si el mensaje contiene DECLINED o rechazado, de ser el caso cancelamos el error fatal.
                            if (response.body().mensaje.contains("DECLINED") || response.body().mensaje.contains("rechazado")){
                                errorFatal = false;
                            }else{
                                errorFatal = true;
                            }

                            MostrarAlerta(getString(R.string.oops), response.body().mensaje, "ALERTA");
                        }
                    }catch (NullPointerException e){
                        MostrarAlerta(getString(R.string.oops) , "Ocurrió un problema, verifica tu conexión" , "ALERTA");
                    }
                }

                @Override
                public void onFailure(Call<RespuestaGenerica<RespuestaVenta>> call, Throwable t) {
                    operacionEnProceso = false;
                    QuitaPantallaCarga();
                    // A transport failure leaves errorFatal as it was, so seats are released on
                    // accept only if an earlier response had set it.
                    MostrarAlerta(getString(R.string.oops) , "Ocurrió un problema al cambiar su boleto, intentelo nuevamente más tarde." , "ALERTA");
                }
            });

        }else {
            // Amount for a normal sale: the computed total, or compra.totalConCodigoPromocional
            // when a promo token exists. The promotional total replaces the sum outright.
            float totalConPromociones = totalImportePago;
            //En caso normal, vamos a checar si hay una promoción en efecto.
            if (compra.tokenCodigoPromocional != null){
                totalConPromociones = compra.totalConCodigoPromocional;
            }

            //Vamos a armar el objeto que se necesitará para realizar la transacción.
            VentaRequest venta = new VentaRequestBuilder()
                    .setCliente("APPMOVIL")
                    .setClienteId(0)
                    .setSesionId(0)
                    .setAmexCode(Integer.valueOf(ccv.getText().toString()))
                    .setTransaccion(new TransaccionBuilder()
                                    .setNumeroTransaccion(null)
                                    .setFechaViaje(compra.corridaIda.fecha)
                                    .setPagos(Arrays.asList(new PagosBuilder()
                                            .setImportePago(totalConPromociones)
                                            .setNombreBanco("PayU")
                                            .setNumAutorizacion("100001")
                                            .setNumOperacion("10001")
                                            .setNumReferencia("ABCDE001")
                                            .setNumTarjeta("************1234")
                                            .setTipoPago(null)
                                            .createPagos()))
                                    .setAsientos(asientos)
                                    .createTransaccion()
                    )
                    .createVentaRequest();

            PantallaCarga();
            Log.d("Promos", "Procedemos a hacer la compra de forma normal");

            Call<RespuestaGenerica<RespuestaVenta>> llamada;

            SharedPreferences sharePref = getActivity().getSharedPreferences("puntoA", Context.MODE_PRIVATE);
            PuntoAbordoUsuario puntoAbordoUsuario = new PuntoAbordoUsuario();

            if (((MainActivity) getActivity()).comprandoPuntoAbordo) {
                String toJsonStr = sharePref.getString("datos", "nada");
                Gson gson = new Gson();

                Type typeJson = new TypeToken<PuntoAbordoUsuario>() {
                }.getType();

                puntoAbordoUsuario = gson.fromJson(toJsonStr, typeJson);
                idFormaDePago = Integer.parseInt(puntoAbordoUsuario.programaDeLealtadId);
            }

            // A promo token routes the sale through PromocionesService.vender together with the
            // token; otherwise VenderService.vender is used. Both receive the payment id as a long
            // and the same request.
            if (compra.tokenCodigoPromocional != null){
                //Hacemos la compra con promoción.
                Log.d("Promos", "Procedemos a hacer la compra con promociÓN");
                llamada = new PromocionesService().vender((long) idFormaDePago, compra.tokenCodigoPromocional, venta);
            }else{
                Log.d("Promos", "Procedemos a hacer la compra de forma normal");
                //Hacemos la compra de forma normal.
                llamada = new VenderService().vender((long) idFormaDePago, venta);
            }


            llamada.enqueue(new Callback<RespuestaGenerica<RespuestaVenta>>() {
                @Override
                public void onResponse(Call<RespuestaGenerica<RespuestaVenta>> call, Response<RespuestaGenerica<RespuestaVenta>> response) {
                    operacionEnProceso = false;
                    //Un estado HTTP de error llega sin cuerpo, lo tratamos como una falla de la llamada.
                    if (response.body() == null) {
                        // Calling onFailure directly reuses its handling: the overlay is removed,
                        // the payment method deleted, and the error alert and analytics event
                        // sent.
                        onFailure(call, new Exception("HTTP " + response.code()));
                        return;
                    }
                    if (response.body().exito) {
                        //Registro en Analytics
                        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Compra")
                                .setAction("El usuario compró exitosamente su boleto.")
                                .setLabel("El usuario compró exitosamente su boleto.")
                                .build());
                        //Antes de mostrar que todo se realizó correctamente vamos a revisar si el usuario requiere actualizar su correo.
                        if (actualizarCorreo | actualizarTelefono){
                            // The non-short-circuit | only combines two flags, so the update runs
                            // when either the email or the phone needs changing.
                            ActualizarDatosUsuario();
                        }else{
                            Log.d("MARCOS","El usuario ya tenía correo o teléfono, no es necesario actualizar sus datos");
                        }

                        //Checamos si vamos a guardar la tarjeta del usuario o vamos a tener que eliminarla.
                        if (!guardarTarjeta){
                            //En caso de que no quiere que la tarjeta se guarde.
                            EliminaFormaPago(idFormaDePago);
                        }
                        // exito must be true before the alert is dismissed, because onAceptarClick
                        // reads it to open the ticket screen.
                        exito = true;
                        //Si la respuesta es exitosa mostramos mensaje de compra satisfactoria.
                        compra.boletosFinal = response.body().valor.foliosBoletos;

                        //Mandamos los datos de los boletos a las demás plataformas.
                        ((MainActivity) getActivity()).foliosBoletos = response.body().valor.foliosBoletos;
                        ((MainActivity) getActivity()).EnviarBoletosModuloComercioElectronico(response.body().valor.foliosBoletos);

                        // The overlay is hidden only after the folios are stored and forwarded to
                        // MainActivity.
                        QuitaPantallaCarga();
                        MostrarAlerta("Felicidades", "Tu compra se realizó de forma correcta. ¡Disfruta tu viaje!", "EXITO", "Ver Boleto", false);

                    }else {
                        //En caso de que el error indique "Moved" recuperamos los boletos por otro medio.
                        if (response.body().error.contains("Moved")){
                            // When the error text contains Moved, the overlay stays up while
                            // BoletosFetcher recovers the tickets. It reports back through
                            // BoletosEncontrados or ErrorAlCargarBoletos, which finish the flow;
                            // myself must already be set by SetupTimer.
                            new BoletosFetcher(myself).RecuperaBoletos();
                        }else {
                            // Any other refusal removes the overlay and deletes the stored card
                            // even if the user chose to keep it. errorFatal is then derived from
                            // the message text before the message is shown.
                            QuitaPantallaCarga();
                            //Se eliminan los datos de la tarjeta en caso de rechazo para que no se vuelva a repetir la venta.
                            EliminaFormaPago(idFormaDePago);
                            //Checamos si el mensaje contiene DECLINED o rechazado, de ser el caso cancelamos el error fatal.
                            if (response.body().mensaje.contains("DECLINED") || response.body().mensaje.contains("rechazado")) {
                                errorFatal = false;
                            } else {
                                errorFatal = true;
                            }
                            MostrarAlerta(getString(R.string.oops), response.body().mensaje, "ALERTA");
                            //Registro en Analytics
                            ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Compra")
                                    .setAction("Ocurrió un error al procesar el pago del usuario.")
                                    .setLabel("Ocurrió un error al procesar el pago del usuario.")
                                    .build());
                        }
                    }
                }

                @Override
                public void onFailure(Call<RespuestaGenerica<RespuestaVenta>> call, Throwable t) {
                    // Transport failures and bodiless HTTP responses end here. The payment method
                    // is deleted regardless of guardarTarjeta, and errorFatal is left unchanged.
                    operacionEnProceso = false;
                    QuitaPantallaCarga();
                    //Debido a que hubo un error lo primero que hacemos es eliminar la forma de pago del usuario para que no vuelva a caer en el mismo truengo, luego le mostramos el mensaje.
                    EliminaFormaPago(idFormaDePago);
                    MostrarAlerta(getString(R.string.oops), "Hubo un problem al procesar su pago", "ALERTA");
                    //Registro en Analytics
                    ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Compra")
                            .setAction("Ocurrió un error al procesar el pago del usuario.")
                            .setLabel("Ocurrió un error al procesar el pago del usuario.")
                            .build());
                }
            });
        }
    }

    //Ocurrió un error al recuperar los boletos de la compra.
    @Override
    public void ErrorAlCargarBoletos() {
        // BoletosFetcher calls this after a Moved response whose tickets could not be recovered.
        // The card is deleted and errorFatal is forced true, so accepting the alert releases the
        // seats, and the message sends the user to Mis Boletos.
        QuitaPantallaCarga();
        //Eliminamos la forma de pago
        EliminaFormaPago(idFormaDePago);
        errorFatal = true;
        MostrarAlerta(getString(R.string.oops), "Ocurrió un error al recuperar la respuesta de tu compra, no olvides revisar la sección de Mis Boletos.", "ALERTA");
        //Registro en Analytics
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Compra")
                .setAction("Ocurrió un error al procesar el pago del usuario.")
                .setLabel("Ocurrió un error al procesar el pago del usuario.")
                .build());
    }

    //Esta función sólo se llama cuando los boletos ya se recuperaron.
    @Override
    public void BoletosEncontrados(List<FoliosBoletos> boletosCargados) {
        //Registro en Analytics
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Compra")
                .setAction("El usuario compró exitosamente su boleto.")
                .setLabel("El usuario compró exitosamente su boleto.")
                .build());
        //Antes de mostrar que todo se realizó correctamente vamos a revisar si el usuario requiere actualizar su correo.
        if (actualizarCorreo | actualizarTelefono){
            ActualizarDatosUsuario();
        }else{
            Log.d("MARCOS","El usuario ya tenía correo o teléfono, no es necesario actualizar sus datos");
        }

        //Checamos si vamos a guardar la tarjeta del usuario o vamos a tener que eliminarla.
        if (!guardarTarjeta){
            //En caso de que no quiere que la tarjeta se guarde.
            EliminaFormaPago(idFormaDePago);
        }
        // Same success handling as the direct sale response, but using the folios that
        // BoletosFetcher recovered; setting exito here lets onAceptarClick open the ticket screen.
        exito = true;
        //Si la respuesta es exitosa mostramos mensaje de compra satisfactoria.
        compra.boletosFinal = boletosCargados;

        //Mandamos los datos de los boletos a las demás plataformas.
        ((MainActivity) getActivity()).foliosBoletos = boletosCargados;
        ((MainActivity) getActivity()).EnviarBoletosModuloComercioElectronico(boletosCargados);
        QuitaPantallaCarga();

        MostrarAlerta("Felicidades", "Tu compra se realizó de forma correcta. ¡Disfruta tu viaje!", "EXITO", "Ver Boleto", false);
    }

    /**
     * Sends MainActivity both values and replaces only the flagged ones. With actualizarCorreo
     * true and actualizarTelefono false, the new email from the arguments is sent with the phone
     * already held in datosUsuario, which RecuperaDatosUsuario assigns before the sale starts.
     */
    void ActualizarDatosUsuario(){
        //Vamos a actualizar el correo y/o telefono del usuario.
        Log.d("MARCOS","Vamos a actualizar los datos del usuario");
        String correoActualizado = actualizarCorreo ? correoUsuario : datosUsuario.email;
        String telefonoActualizado = actualizarTelefono ? telefonoUsuario : datosUsuario.phone;
        ((MainActivity)getActivity()).ActualizarDatosUsuario(correoActualizado, telefonoActualizado);

    }

    //Elimina la forma de pago en caso de que el usuario no quiera guardar la misma.
    void EliminaFormaPago(int idFormaPago){
        //Mandamos llamar la función del servicio de eliminar tarjeta.
        Log.d("MisTarjetas","Vamos a intentar eliminar la tarjeta del usuario con este id: " + idFormaPago);
        // The deletion is fire-and-forget: the result is only logged and a null body is caught, so
        // callers carry on without knowing whether the card was removed.
        UsuarioService service = new UsuarioService();
        service.deleteTarjeta(idFormaPago).enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                try{
                    if (response.body().exito){
                        Log.d("MARCOS","Se eliminó el método de pago del usuario");
                    }else{
                        Log.d("MisTarjetas","Error de conexion a la hora de eliminar una tarjeta");
                    }
                }catch (NullPointerException e){
                    Log.d("MisTarjetas","Error de conexion a la hora de eliminar una tarjeta: " + e.toString());

                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                Log.d("MisTarjetas","Error de conexion a la hora de eliminar una tarjeta: " + t.toString());

            }
        });

    }

    //Da de alta la tarjeta del usuario y después realiza la compra.
    void AgregaTarjeta(final long numero, final String codigo, final String vigencia, final String nombre, final String tipoTarjeta){

        // The loading dialog opened here stays up across both calls. It is dismissed on any
        // agregaTarjeta failure, or by RecuperaDatosUsuario's callbacks after a success. The
        // parameters codigo and vigencia shadow the fields with the same names.
        MostrarLoading("");
        UsuarioService service = new UsuarioService();
        //Registro en Analytics
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Compra")
                .setAction("El usuario ingresa su método de pago y procede a realizar la compra.")
                .setLabel("El usuario ingresa su método de pago y procede a realizar la compra.")
                .build());
        // On success, the returned id is kept in idFormaDePago for the sale and any later
        // deletion, and the user data are reloaded, which in turn starts the sale.
        service.agregaTarjeta(numero, codigo, vigencia, nombre, tipoTarjeta).enqueue(new Callback<RespuestaGenerica<FormaDePago>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<FormaDePago>> call, Response<RespuestaGenerica<FormaDePago>> response) {
                try{
                    if (response.body().exito){
                        //Registro en Analytics
                        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Compra")
                                .setAction("El usuario da de alta su método de pago exitosamente.")
                                .setLabel("El usuario da de alta su método de pago exitosamente.")
                                .build());
                        //La forma de pago quedó guardada de forma correcta.
                        idFormaDePago = response.body().valor.id;

                       RecuperaDatosUsuario();
                    }else{
                        DismissLoading();
                        //Registro en Analytics
                        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Compra")
                                .setAction("Ocurrió un error al dar de alta el método de pago del usuario.")
                                .setLabel("Ocurrió un error al dar de alta el método de pago del usuario.")
                                .build());
                        Log.d("MisTarjetas","Error de conexion a la hora de cargar datos");
                        MostrarAlerta(getString(R.string.oops), response.body().mensaje, "ALERTA");
                    }
                }catch (NullPointerException e){
                    DismissLoading();
                    //Registro en Analytics
                    ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Compra")
                            .setAction("Ocurrió un error al dar de alta el método de pago del usuario.")
                            .setLabel("Ocurrió un error al dar de alta el método de pago del usuario.")
                            .build());
                    Log.d("MisTarjetas","Error de conexion a la hora de cargar datos: " + e.toString());
                    MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<FormaDePago>> call, Throwable t) {
                DismissLoading();
                //Registro en Analytics
                ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Compra")
                        .setAction("Ocurrió un error al dar de alta el método de pago del usuario.")
                        .setLabel("Ocurrió un error al dar de alta el método de pago del usuario.")
                        .build());
                Log.d("MisTarjetas","Error de conexion a la hora de cargar datos: " + t.toString());
                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
            }
        });
    }

    /**
     * Reloads the user profile right after the card is registered, then starts the sale. Both
     * callbacks dismiss the loading dialog first. The fresh profile is copied to MainActivity only
     * when the card is to be kept.
     */
    void RecuperaDatosUsuario(){
        UsuarioService service = new UsuarioService();
        service.getDatos().enqueue(new Callback<RespuestaGenerica<UsuarioDatos>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<UsuarioDatos>> call, Response<RespuestaGenerica<UsuarioDatos>> response) {
                DismissLoading();
                try{
                    if (response.body().exito){
                        datosUsuario = response.body().valor;
                        //Vamos a actualizar los datos del usuario también en la versión principal de este mismo.
                        if (guardarTarjeta){
                            ((MainActivity) getActivity()).datosUsuario = response.body().valor;
                        }

                        // Blocks a second RealizarCompra while one is in flight. The flag is
                        // cleared only inside the sale or change callbacks.
                        if (!operacionEnProceso) {
                            operacionEnProceso = true;
                            //Realizamos la compra.
                            RealizarCompra();
                        }else{
                            Log.d("MARCOS","Ocurrió lo incorrible, un usuario dio de alta dos veces una tarjeta y ahora se va a hacer por segunda vez la compra");
                        }
                    }else{
                        Log.d("MisTarjetas","Error de conexion a la hora de cargar datos");
                        MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                    }
                }catch(NullPointerException e){
                    Log.d("MisTarjetas","Error de conexion a la hora de cargar datos 2: " + e.toString());
                    MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                }

            }

            @Override
            public void onFailure(Call<RespuestaGenerica<UsuarioDatos>> call, Throwable t) {
                DismissLoading();
                Log.d("MisTarjetas","Error de conexion a la hora de cargar datos: " + t.toString());
                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
            }
        });
    }

    /**
     * Builds a seat with fixed company TTP1, service G, sale type N, zero charge and client id,
     * and an empty gender; the email comes from the parameter. The ordinary outbound and return
     * seats use this overload.
     */
    Asiento CreadorDeAsientos(String claveCorrida, String destino, int edad, long fechaHoraVenta, float precioBoleto, int numeroAsiento, String nombrePasajero, String origenCorrida, String origen, String sentidoViaje, String tipoBoleto, String tipoPasajero, String correoUsuario){
        return new AsientoBuilder()
                .setAutorizadoPor(0)    //o
                .setCaja(null)          //o
                .setClaveCorrida(claveCorrida) //c
                .setClaveReservacion(null)  //o
                .setClienteId(0)        //c
                .setDestino(destino)    //c
                .setEdad(BigInteger.valueOf(edad)) //c
                .setEmail(correoUsuario)  //c
                .setEmpresa("TTP1") //c
                .setFechaHoraVenta(fechaHoraVenta) //c
                .setFolioPreimpreso(null)//c
                .setGeneroPasajero("")//o
                .setImporteBoleto(precioBoleto)//c
                .setImporteCargo(BigDecimal.valueOf(0))//o
                .setNoAsiento(numeroAsiento)     //c
                .setNombrePasajero(nombrePasajero) //c
                .setOrigen(origen)    //c
                .setOrigenCorrida(origenCorrida) //c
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

    /**
     * Fills the route labels from the preference keys exactly as they are stored (including the
     * detino spelling), shows the total, preselects a card option and, during a change, swaps the
     * total for the fare difference.
     */
    void ColocaDatos(){
        origenCiudad.setText(sharedPref.getString("origenShow","") + "");
        origen.setText(sharedPref.getString("origenSubShow","") + "");
        destinoCiudad.setText(sharedPref.getString("detinoShow","") + "");
        destino.setText(sharedPref.getString("detinoSubShow","") + "");

        // Locale.US fixes the decimal point, so 1234.5 shows as $1234.50. With a promo token, the
        // stored promotional total is shown instead of the computed sum.
        float totalImporte = compra.corridaIda.precioFinal;
        if (compra.viajeRedondo){
            totalImporte += compra.corridaRegreso.precioFinal;
        }

        //Vamos a revisar si hay alguna promoción o no.
        if (compra.tokenCodigoPromocional != null){
            totalDinero.setText("$" + String.format(Locale.US,"%.2f",compra.totalConCodigoPromocional));
        }else{
            totalDinero.setText("$" + String.format(Locale.US,"%.2f",totalImporte));
        }

        //Vamos a revisar si el usuario llego por la pantalla que muestra el destino solicitado.
        if (!compra.destinoSolicitado.isEmpty()){
            Log.d("MARCOS","Ponemos el fondo del destino solicitado");
        }
        //Aquí vamos a checar si hay alguna última tarjeta utilizada.
        String ultimaTarjeta = sharedPref.getString("tarjetaTipo","");
        // The stored tarjetaTipo text is matched against three literal values that select options
        // 1, 2 and 3. Anything else, including an absent key, falls back to option 1.
        if (ultimaTarjeta.equals("VISA")){
            SeleccionTarjeta(1);
        }else if (ultimaTarjeta.equals("MASTER")){
            SeleccionTarjeta(2);
        }else if (ultimaTarjeta.equals("AMEX")){
            SeleccionTarjeta(3);
        }else{
            SeleccionTarjeta(1);
        }

        //Checamos si se realizó un cambio.
        if (realizandoCambio){
            // During a change, the label and amount are replaced: tarifaCambio 80 shows REEMBOLSO
            // $80.00, while -80 or 0 show CARGO with the absolute value.
            if (tarifaCambio > 0){
                //Esto se trata de un reembolso.
                totalLabel.setText("REEMBOLSO");
                totalDinero.setText("$" + String.format(Locale.US,"%.2f",Math.abs(tarifaCambio)));
            }else{
                //Esto se trata de un cargo.
                totalLabel.setText("CARGO");
                totalDinero.setText("$" + String.format(Locale.US,"%.2f",Math.abs(tarifaCambio)));
            }
        }

    }

    //Coloca el fondo del destino.
    void ColocaFondo(String destino){
        // Maps a destination code to its background drawable; a code not listed leaves the current
        // image in place.
        switch (destino){
            case "WTC":
                viaje_fondo.setImageResource(R.drawable.destino_wtc);
                break;
            case "4PTE":
                viaje_fondo.setImageResource(R.drawable.destino_terminal4pte);
                break;
            case "MIYANA":
                viaje_fondo.setImageResource(R.drawable.destino_miyana);
                break;
            case "PANTARA":
                viaje_fondo.setImageResource(R.drawable.destino_antara);
                break;
            case "ELANGEL":
                viaje_fondo.setImageResource(R.drawable.destino_elangel);
                break;
            case "STAFE":
                viaje_fondo.setImageResource(R.drawable.destino_patiosantafe);
                break;
            case "PSNDIEGO":
                viaje_fondo.setImageResource(R.drawable.destino_plazasandiego);
                break;
            case "PASDEST":
                viaje_fondo.setImageResource(R.drawable.fondo_selecciona_destino);
                break;
        }
    }

    //Mostramos el DatePicker.
    void MostrarDatePicker(){
        // Setting this fragment as target lets CCDatePicker call onAceptarClick(CCDatePicker,
        // String) here with the chosen date.
        FragmentManager fm = getFragmentManager();
        CCDatePicker alerta = new CCDatePicker();
        alerta.setTargetFragment(this, 0);
        alerta.show(fm, "Alerta");
    }

    //Dialog generales.
    //Alerta con botón personalizado.
    void MostrarAlerta(String titulo, String contenido, String tipo, String buttonText){
        // Every alert overload sets this fragment as target, so accepting any alert runs
        // onAceptarClick(AlertaDialog, boolean), which acts on whatever flags are set at that
        // moment.
        FragmentManager fm = getFragmentManager();
        AlertaDialog alerta = new AlertaDialog(titulo,contenido, tipo, buttonText);
        alerta.setTargetFragment(this, 0);
        alerta.show(fm, "Alerta");

    }

    /**
     * Variant that also passes popTwo to the dialog; the success alerts use it.
     */
    void MostrarAlerta(String titulo, String contenido, String tipo, String buttonText, boolean popTwo){
        FragmentManager fm = getFragmentManager();
        AlertaDialog alerta = new AlertaDialog(titulo,contenido, tipo, buttonText, popTwo);
        alerta.setTargetFragment(this, 0);
        alerta.show(fm, "Alerta");

    }

    //Alerta con botón por default.
    void MostrarAlerta(String titulo, String contenido, String tipo){
        FragmentManager fm = getFragmentManager();
        AlertaDialog alerta = new AlertaDialog(titulo,contenido, tipo);
        alerta.setTargetFragment(this, 0);
        alerta.show(fm, "Alerta");

    }

    //Loading
    void MostrarLoading(String message){
        // The dialog is kept in loadingFragment, and DismissLoading relies on it, so
        // DismissLoading must only run after this.
        FragmentManager fm = getFragmentManager();
        loadingFragment = new CustomProgressDialog(message);
        loadingFragment.setTargetFragment(this, 0);
        loadingFragment.show(fm, "Loading");

    }

    void DismissLoading(){
        loadingFragment.dismiss();
    }

    //Aceptar del AlertaDialog.
    boolean exito = false, timerFinalizado = false;
    /**
     * The three checks are independent and run in order, so more than one can act. exito opens the
     * ticket screen, tiempo returns to TipoCompraFragment, and errorFatal releases both legs for a
     * round trip or only the outbound leg otherwise. With none set, as after a validation alert,
     * nothing happens.
     */
    @Override
    public void onAceptarClick(AlertaDialog diag, boolean popTwo) {
        if (exito){
            //Navega a la pantalla para ver un boleto.
            VerBoletoCompraFragment nuevoFragment = new VerBoletoCompraFragment();
            FragmentManager fragmentManager = getFragmentManager();
            //Instanciamos los datos que le vamos a pasar al siguiente fragment.
            Bundle bundle = new Bundle();
            bundle.putString("origenText", origenCiudad.getText().toString());
            bundle.putString("destinoText", destinoCiudad.getText().toString());
            // The destination subtitle is the destino label for a direct destination, or
            // compra.descripcionDestinoSolicitado when a requested destination was chosen.
            bundle.putString("origen_subTituloText", compra.origenCompleto);
            //En caso de haya seleccionado un destino directo.
            if (compra.destinoSolicitado.isEmpty()) {
                bundle.putString("destino_subTituloText", destino.getText().toString());
            } else {
                //Si se seleccionó oferta.
                bundle.putString("destino_subTituloText", compra.descripcionDestinoSolicitado);
            }
            nuevoFragment.setArguments(bundle);
            fragmentManager.beginTransaction().replace(R.id.main_fragment, nuevoFragment).addToBackStack(null).commit();
        }
        if (tiempo){
            TipoCompraFragment nuevoFragment = new TipoCompraFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, nuevoFragment).addToBackStack(null).commit();
        }
        if (errorFatal){
            if (compra.viajeRedondo){
                ((MainActivity)getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ambas);
            }else{
                ((MainActivity)getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ida);
            }
        }
    }

    //DatePicker
    @Override
    public void onAceptarClick(CCDatePicker dialog, String fecha) {
        // Stores the date text exactly as CCDatePicker returns it; Continuar only checks that it
        // is not empty.
        vigencia.setText(fecha);
        //Colocamos la fecha.
    }

    /**
     * Picks two different words: the first from all five, then, after removing it, the second from
     * the remaining four. Example: i=1 shows Volante and leaves [Maleta, Mapa, Autobús, Boleto];
     * i=2 then shows Autobús and stores captcha2=2.
     */
    void GeneraCaptcha(){
        List<String> listaOpciones = new ArrayList<>(); //Lista con las opciones
        listaOpciones.add("Maleta");
        listaOpciones.add("Volante");
        listaOpciones.add("Mapa");
        listaOpciones.add("Autobús");
        listaOpciones.add("Boleto");

        Random generator = new Random();

        int i = generator.nextInt(5);
        captchaLabel1.setText(listaOpciones.get(i));
        captcha1 = i;
        listaOpciones.remove(i);
        i = generator.nextInt(4);
        captchaLabel2.setText(listaOpciones.get(i));
        captcha2 = i;

    }

    /**
     * Passes only when both labelled icons are on and no other icon is. remove(int) removes by
     * index, so repeating the removals rebuilds the picks: with captcha1=1 and captcha2=2 it drops
     * Volante and then Autobús, leaving Maleta, Mapa and Boleto, each of which must be off.
     */
    boolean ChecaCaptcha(){
        List<String> listaOpciones = new ArrayList<>(); //Lista con las opciones
        listaOpciones.add("Maleta");
        listaOpciones.add("Volante");
        listaOpciones.add("Mapa");
        listaOpciones.add("Autobús");
        listaOpciones.add("Boleto");

        listaOpciones.remove(captcha1);
        listaOpciones.remove(captcha2);

        //Primero checamos si los valores del label son diferentes a los seleccionados.
        if (ValidaBooleans(captchaLabel1.getText().toString()) && ValidaBooleans(captchaLabel2.getText().toString())){
            //Revisamos el resto de las banderas.
            for (String element: listaOpciones) {
                if (ValidaBooleans(element)) {
                    Log.v("ER","Hay otro seleccionado");
                    return false;
                }
            }
        }else{
            return false;
        }

        return true;
    }

    /**
     * Returns the selection flag for a label. Any unknown text returns false, which makes
     * ChecaCaptcha fail for that label.
     */
    boolean ValidaBooleans(String cadena){
        //Maleta , volante, mapa, boleto y autobús.

        if ("Maleta".equals(cadena)){
            return maleta;
        }else if ("Volante".equals(cadena)){
            return volante;
        }else if ("Mapa".equals(cadena)){
            return mapa;
        }else if ("Boleto".equals(cadena)){
            return boleto;
        }else if ("Autobús".equals(cadena)){
            return autobus;
        }

        return false;
    }

    //Captcha stuff.
    boolean maleta = false, volante = false, mapa = false, autobus = false, boleto =false;

    /**
     * Set when the countdown is found at 00:00, in onFinish or onResume; onAceptarClick then
     * returns to TipoCompraFragment.
     */
    private boolean tiempo = false;

    void ResetBotones(){
        maleta = false;
        boleto = false;
        mapa = false;
        volante = false;
        autobus = false;
        actualizaBotones();
    }

    /**
     * Redraws each of the five icons from its flag, using the on or off drawable.
     */
    void actualizaBotones() {
        //Se actualizan los botones.
        if (maleta){
            maletaBoton.setImageResource(R.drawable.captcha_maleta_on);
        }else{
            maletaBoton.setImageResource(R.drawable.captcha_maleta_off);

        }
        if (mapa){
            mapaBoton.setImageResource(R.drawable.captcha_mapa_on);
        }else{
            mapaBoton.setImageResource(R.drawable.captcha_mapa_off);

        }
        if (volante){
            volanteBoton.setImageResource(R.drawable.captcha_volante_on);
        }else{
            volanteBoton.setImageResource(R.drawable.captcha_volante_off);
        }
        if (autobus){
            autobusBoton.setImageResource(R.drawable.captcha_bus_on);
        }else{
            autobusBoton.setImageResource(R.drawable.captcha_bus_off);

        }
        if (boleto){
            boletoBoton.setImageResource(R.drawable.captcha_boleto_on);
        }else{
            boletoBoton.setImageResource(R.drawable.captcha_boleto_off);
        }
    }

    //Timer
    CountDownTimer timerBarraCarga;
    /**
     * Restores the countdown from preferences: no stored value gives 600 seconds (10:00). It
     * immediately stores 900, and the first tick overwrites that. A value of 900 or more starts no
     * countdown and leaves the bar and text unchanged. The bar's max of 600 matches the default,
     * so progress equals the seconds left.
     */
    void SetupTimer(){
        myself = this;

        textTimer = (CustomFontTextView) getView().findViewById(R.id.textTimer);
        barTimer = (ProgressBar) getView().findViewById(R.id.barTimer);
        barTimer.setMax(600);
        tiempo = false;

        //Recuperamos el tiempo restante guardado; solo se continúa si es menor a 900.
        count = sharedPref.getInt("count",600);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("count",900).apply();

        if (count < 900){
            // Example: a stored 245 gives 245/60 = 4 and 245%60 = 5, shown as 04:05 with the bar
            // at 245.
            long time = count;

            barTimer.setProgress((int) time);
            textTimer.setText(String.format("%02d", time/60) + ":" + String.format("%02d", time%60));

            // The countdown starts only when the count is below 900 and no countdown has started
            // on this instance.
            if (!timerStarted) {
                timerStarted = true;
                startTimer(count);
            }
        }



    }

    /**
     * Counts down begin seconds with a tick every 500 ms. Each tick truncates the remaining
     * milliseconds to whole seconds (245900 ms gives 245, shown as 04:05) and saves that value, so
     * the next SetupTimer resumes from it.
     */
    private void startTimer(int begin) {
        countDownTimer = new CountDownTimer(begin * 1000, 500) {

            public void onTick(long millisUntilFinished) {

                long millis = millisUntilFinished;
                millis /= 1000;
                myself.count = (int) millis;

                int time = (int) millis;
                long minutes = time / 60;
                long seconds = time % 60;

                // minutes*60 + seconds equals the remaining seconds, so the bar drains from its
                // starting value toward 0.
                barTimer.setProgress((int) minutes * 60 + (int) seconds);
                textTimer.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

                //Guardamos también en el shared preferences para salvar los cambios.
                myself.sharedPref.edit().putInt("count",myself.count).apply();

            }

            public void onFinish() {
                // The timeout alert appears only when the last tick left the text at 00:00, and
                // only while the fragment is visible. tiempo is set in that case, so accepting the
                // alert returns to TipoCompraFragment.
                if (textTimer.getText().equals("00:00")){
                    tiempo = true;
                    try {

                        FragmentManager fm = myself.getFragmentManager();
                        try {
                            if (myself.isVisible()){
                                MostrarAlerta(getString(R.string.oops), "¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.");
                            }
                        } catch (Exception e){
                            Log.d("ER","En ListadoCorridasFragment si se queda corriendo la app crashea, aquí el tema. " + e.toString());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("ER","El timer seguía corriendo pero ya se había destruido el objeto.");
                    }
                }
            }
        }.start();
    }



    // Alerta con el tipo ALERTA por default.
    void MostrarAlerta(String titulo, String contenido){
        // Alert with the ALERTA type and the default button; the timeout messages use it.
        FragmentManager fm = getFragmentManager();
        AlertaDialog alerta = new AlertaDialog(titulo,contenido, "ALERTA");
        alerta.setTargetFragment(this, 0);
        alerta.show(fm, "Alerta");

    }

    @Override
    public void onResume() {
        // Logs the screen view, then repeats the timeout check for a user who returns after the
        // countdown has ended.
        super.onResume();
        //Registro en Analytics
        ((MainActivity) getActivity()).mTracker.setScreenName("Pantalla Agregar Método de Pago");
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((MainActivity) getActivity()).fragmentActivo = "Pantalla Agregar Método de Pago";

        //Si el tiempo ya se terminó avisamos al usuario.
        if (textTimer.getText().equals("00:00")){
            tiempo = true;
            try {

                FragmentManager fm = myself.getFragmentManager();
                try {
                    if (myself.isVisible()){
                        MostrarAlerta(getString(R.string.oops), "¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.");
                    }
                } catch (Exception e){
                    Log.d("ER","En ListadoCorridasFragment si se queda corriendo la app crashea, aquí el tema. " + e.toString());
                }

                // When compra.currentCorrida is V, the outbound seats are released as soon as the
                // timeout is detected, without waiting for the alert.
                if (compra.currentCorrida.equals("V")){
                    ((MainActivity)getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ida);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("ER","El timer seguía corriendo pero ya se había destruido el objeto.");
            }
        }

        //Manejamos el botón de regreso del dispositivo.
        getView().setFocusableInTouchMode(true);
        // The root view must be focusable and focused to receive key events. The listener acts
        // only on the back key's ACTION_UP.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                    //Mientras se muestra la pantalla de pago no se permite regresar.
                    if (showingPantallaPago){
                        return true;
                    }
                    // Hardware back replaces this screen with ConfirmacionFragment during a
                    // change, or with DatosPasajeroFragment otherwise, and adds the transaction to
                    // the back stack; returning true consumes the key.
                    if (realizandoCambio){
                        ConfirmacionFragment nuevoFragment = new ConfirmacionFragment();
                        getFragmentManager().beginTransaction().replace(R.id.main_fragment, nuevoFragment).addToBackStack(null).commit();
                    }else{
                        DatosPasajeroFragment nuevoFragment = new DatosPasajeroFragment();
                        getFragmentManager().beginTransaction().replace(R.id.main_fragment, nuevoFragment).addToBackStack(null).commit();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /*
    A partir de aquí todos los métodos se hicieron para el control del material implementado
    en las pantallas de espera.
     */
    CountDownTimer timerMensajeCarga;
    /**
     * Shows the payment overlay and starts two 60-second timers: one drives the progress bar and
     * the other swaps the status text. They run until QuitaPantallaCarga cancels them or the
     * minute runs out.
     */
    void PantallaCarga() {

        // iniciar los componentes graficos
        rl_pantallaCarga = (RelativeLayout) getView().findViewById(R.id.rl_pantallaCarga);
        final TextView tx_mensaje = (TextView) getView().findViewById(R.id.tx_mensaje);
        final LottieAnimationView animationView = (LottieAnimationView) getView().findViewById(R.id.animation_view);
        final ProgressBar pb_progress = (ProgressBar) getView().findViewById(R.id.pb_progress);

        // in and out are 400 ms fades, shared by all three text swaps.
        final Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(400);

        final Animation out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(400);

        // mostrar animacion
        rl_pantallaCarga.setVisibility(View.VISIBLE);
        showingPantallaPago = true;


        timerBarraCarga = new CountDownTimer(60000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Progress is the remaining time in tenths of a second, so 45000 ms gives 450,
                // falling toward 0 over the minute.
                Long progreso = (millisUntilFinished / 100);

                pb_progress.setProgress((int) (progreso + 0));

            }

            @Override
            public void onFinish() {

            }
        }.start();


        timerMensajeCarga = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                Log.d("CountDownTimer", "Segundos: " + (60 - (int) (millisUntilFinished / 1000)));

                // The text is swapped when the whole seconds left reach 45, 30 and 15, showing
                // pagando_2, pagando_3 and pagando_4 in that order; the branch for 15 (60 - 45) is
                // listed first. Each swap fades the text out, puts a new listener on the shared
                // out animation, and fades in the new text when that animation ends.
                if ((int) (millisUntilFinished / 1000) == (60 - 45)) {

                    Log.e("CountDownTimer", "15 animacion");
                    tx_mensaje.startAnimation(out);
                    out.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Log.e("CountDownTimer", "15 animacion finalizo");
                            tx_mensaje.startAnimation(in);
                            tx_mensaje.setText(R.string.pagando_4);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });


                }
                else if ((int) (millisUntilFinished / 1000) == (60 - 30)) {
                    Log.e("CountDownTimer", "30 animacion ");
                    tx_mensaje.startAnimation(out);
                    out.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Log.e("CountDownTimer", "30 animacion finalizo");
                            tx_mensaje.startAnimation(in);
                            tx_mensaje.setText(R.string.pagando_3);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });


                } else if ((int) (millisUntilFinished / 1000) == (60 - 15)) {

                    Log.e("CountDownTimer", "45 animacion ");
                    tx_mensaje.startAnimation(out);
                    out.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Log.e("CountDownTimer", "45 animacion finalizo");
                            tx_mensaje.startAnimation(in);
                            tx_mensaje.setText(R.string.pagando_2);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                }


            }

            @Override
            public void onFinish() {
                // Reached only if the overlay was not removed within 60 seconds. With exito
                // already true, it hides the overlay and shows the success alert; otherwise
                // pagando_5 is shown and the overlay stays until a callback removes it.
                Log.e("CountDownTimer", "onFinish");
               timerFinalizado = true;
                if (exito){
                    QuitaPantallaCarga();
                    MostrarAlerta("Felicidades", "Tu compra se realizó de forma correcta. ¡Disfruta tu viaje!", "EXITO", "Ver Boleto", false);
                }else {
                    tx_mensaje.setText(R.string.pagando_5);
                }
            }

        }.start();
    }

    /**
     * The cancels sit inside try so that timers that were never created are tolerated. The overlay
     * view is only bound by PantallaCarga, so this must follow a PantallaCarga call.
     */
    void QuitaPantallaCarga(){
        try{
            timerBarraCarga.cancel();
            timerMensajeCarga.cancel();

        }catch (Exception e){

        }
        rl_pantallaCarga.setVisibility(View.GONE);
        showingPantallaPago = false;
    }

    /**
     * Date-change overload: it takes origen and destino explicitly, the email from correoUsuario
     * and the gender from the sexo preference (empty if absent). The other fixed values match the
     * ordinary overload.
     */
    Asiento CreadorDeAsientos(String claveCorrida, String origen, String destino, int edad, long fechaHoraVenta, float precioBoleto, int numeroAsiento, String nombrePasajero, String origenCorrida, String sentidoViaje, String tipoBoleto, String tipoPasajero) {
        return new AsientoBuilder()
                .setAutorizadoPor(0)    //o
                .setCaja(null)          //o
                .setClaveCorrida(claveCorrida) //c
                .setClaveReservacion(null)  //o
                .setClienteId(0)        //c
                .setDestino(destino)    //c
                .setEdad(BigInteger.valueOf(edad)) //c
                .setEmail(correoUsuario)  //c
                .setEmpresa("TTP1") //c
                .setFechaHoraVenta(fechaHoraVenta) //c
                .setFolioPreimpreso(null)//c
                .setGeneroPasajero(sharedPref.getString("sexo", ""))
                .setImporteBoleto(precioBoleto)//c
                .setImporteCargo(BigDecimal.valueOf(0))//o
                .setNoAsiento(numeroAsiento)     //c
                .setNombrePasajero(nombrePasajero) //c
                .setOrigen(origen)    //c
                .setOrigenCorrida(origenCorrida) //c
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

}
