/*
 * Runs the sign-up screen. onStart binds the form, attaches the click handlers and hands the
 * Facebook, Google and Twitter buttons to MainActivity. A form sign-up combines the field text
 * with choice state kept in fields (genero, ocupation, the special-attention values), validates it
 * in Registro and posts it through RegistroService; accepting the success alert then opens
 * LoginFragment through the exito flag. Twitter sign-in first asks OAuth2Service for a token: a
 * message containing "encontrado" starts a provisional registration and a new token request, while
 * a token reply is stored and followed by loading user data and opening TipoCompraFragment.
 * Network calls use a loading dialog held in one field and report problems through AlertaDialog.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.obrilor.ebusphone.service.AccessToken;
import com.obrilor.ebusphone.service.OAuth2Service;
import com.obrilor.ebusphone.service.RegistroService;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.TokenManager;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.obrilor.ebusphone.utils.MyDatePicker;
import com.obrilor.ebusphone.utils.SharedPreferencesHandler;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles the form's clicks itself and also acts as AlertaDialog.AlertaListener, so the alerts it
 * shows can call back onAceptarClick.
 */
public class RegistroFragment extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener {

    LinearLayout registrarme;
    ImageView registro_facebook,registro_twitter,registro_google;
    /**
     * Only the text of these fields is used, and it is read at submit time in onClick, so nothing
     * is kept while the user types.
     */
    EditText nombre,correo,contraseña,contraseña_repite,telefono,cumpleaños,codigo_postal;
    RadioButton terminos_condiciones,gen_h,gen_m,gen_sn,atencionesp_si,atencionesp_no;
    TextView login;
    ImageView ver_contrasena, ver_recontrasena;
    RelativeLayout content_otro_ocupation, content_otro_atencionesp;
    Spinner spinner_ocupation;
    /**
     * The chained assignment starts both password-visibility flags at false. atencion_b is set in
     * onStart and ocupation_b only once the spinner listener runs; onClick unboxes both when the
     * form is submitted.
     */
    Boolean state_btn_contrasena,atencion_b,ocupation_b, state_btn_recontrasena = state_btn_contrasena = false;
    EditText otro_ocupation, otro_atencion_esp;
    /**
     * Choice values built by the click and spinner handlers and passed to Registro. genero stays
     * empty until a gender button is clicked, and Registro rejects it while empty.
     */
    String ocupation = "", genero = "",requiere_atencion_especial="",notas_atencion_especial="";
    /**
     * Set after the server accepts a form registration. onAceptarClick reads it so that closing
     * that success alert moves to LoginFragment, and then clears it.
     */
    boolean exito = false;

    /**
     * Twitter user id of a provisional registration in progress; it is reset to 0 when the server
     * rejects the registration or the call fails.
     */
    long twitterUserID;
    /**
     * Holds only the most recently shown loading dialog, which is the one DismissLoading closes.
     */
    CustomProgressDialog loadingFragment;

    SharedPreferencesHandler sharedPreferencesHandler;
    String signupPoint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is only inflated here; all lookups and listeners are set up in onStart, once
        // getView() returns this layout.
        return inflater.inflate(R.layout.fragment_registro, container, false);
    }

    @Override
    public void onStart() {
        // Runs on every start of the fragment. Each time, the views are looked up again, the
        // listeners re-attached, the special-attention choice reset to NO and the fragment handed
        // to MainActivity again.
        super.onStart();
        sharedPreferencesHandler = new SharedPreferencesHandler(getActivity());
        registrarme = (LinearLayout) getView().findViewById(R.id.registrarme);
        registro_facebook = (ImageView) getView().findViewById(R.id.registro_facebook);
        registro_twitter = (ImageView) getView().findViewById(R.id.registro_twitter);
        registro_google = (ImageView) getView().findViewById(R.id.registro_google);
        nombre = (EditText) getView().findViewById(R.id.nombre);
        correo = (EditText) getView().findViewById(R.id.correo);
        contraseña = (EditText) getView().findViewById(R.id.contraseña);
        contraseña_repite = (EditText) getView().findViewById(R.id.contraseña_repetir);
        telefono = (EditText) getView().findViewById(R.id.telefono);
        cumpleaños = (EditText) getView().findViewById(R.id.cumpleaños);
        codigo_postal = (EditText) getView().findViewById(R.id.codigo_postal);
        terminos_condiciones = (RadioButton) getView().findViewById(R.id.checkBox);
        ver_contrasena = (ImageView) getView().findViewById(R.id.ver_contrasena);
        ver_recontrasena = (ImageView) getView().findViewById(R.id.ver_recontrasena);
        spinner_ocupation = (Spinner) getView().findViewById(R.id.spinner_ocupation);
        login = (TextView) getView().findViewById(R.id.login);
        gen_h = (RadioButton) getView().findViewById(R.id.gen_h);
        gen_m = (RadioButton) getView().findViewById(R.id.gen_m);
        gen_sn = (RadioButton) getView().findViewById(R.id.gen_sn);

        atencionesp_si = (RadioButton) getView().findViewById(R.id.atencionesp_si);
        atencionesp_no = (RadioButton) getView().findViewById(R.id.atencionesp_no);

        content_otro_ocupation = (RelativeLayout) getView().findViewById(R.id.content_otro_ocupation);
        content_otro_atencionesp = (RelativeLayout) getView().findViewById(R.id.content_otro_atencionesp);

        otro_ocupation = (EditText) getView().findViewById(R.id.otro_ocupation);
        otro_atencion_esp = (EditText) getView().findViewById(R.id.otro_atencionesp);

        // With focus on touch turned off, tapping the birthday field brings up no keyboard and the
        // tap reaches onClick, which opens the date picker, so the date is chosen rather than
        // typed.
        cumpleaños.setFocusableInTouchMode(false);

        //Asignar acciones al hacer click
        login.setOnClickListener(this);
        cumpleaños.setOnClickListener(this);
        registrarme.setOnClickListener(this);
        registro_facebook.setOnClickListener(this);
        registro_twitter.setOnClickListener(this);
        // setUpTwitterButton, called below, replaces this listener, which is why the onClick
        // switch has no Twitter case.
        registro_google.setOnClickListener(this);
        gen_h.setOnClickListener(this);
        gen_m.setOnClickListener(this);
        gen_sn.setOnClickListener(this);
        atencionesp_si.setOnClickListener(this);
        atencionesp_no.setOnClickListener(this);

        //Asignar atencion especial
        atencion_b=false;
        // Preselects NO and keeps the radio, flag and value in step, so a user who never touches
        // these buttons submits NO with no notes.
        atencionesp_no.setChecked(true);
        requiere_atencion_especial="NO";

        //Mandarme los eventos de facebook al main activity
        ((MainActivity) getActivity()).ConectarBotonFacebook(registro_facebook);

        //Le pasamos la instancia del registro fragment para que manejador de eventos de google nos avise de su resultado
        ((MainActivity) getActivity()).AsignarRegistroFragment(RegistroFragment.this);

        //Configurar twitter
        setUpTwitterButton();

        //spinner - ocupation
        String[] arraySpinner = new String[] {
                "Ocupación", "Autoempleo/Oficios", "Comerciante", "Empleado Sector Privado", "Empleado Sector Público","Empresario","Estudiante Escolar","Estudiante Universitario","Pensionado/Jubilado","Otro"
        };
        // The first entry is a placeholder. Selecting it stores "Ocupación" in ocupation, which
        // Registro refuses. "Otro" is the only entry that switches to free text.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.textview_with_padding, arraySpinner);
        adapter.setDropDownViewResource(R.layout.textview_with_padding);
        spinner_ocupation.setAdapter(adapter);

        spinner_ocupation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);

                // For Otro, ocupation keeps the item chosen before; onClick overwrites it with the
                // text of otro_ocupation at submit time because ocupation_b is true.
                if(item.equals("Otro")){
                    content_otro_ocupation.setVisibility(View.VISIBLE);
                    ocupation_b = true;

                } else {
                    content_otro_ocupation.setVisibility(View.GONE);
                    ocupation_b = false;
                    ocupation = item;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ver_contrasena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true flag means the password is masked, so the tap reveals it and clears the
                // flag. The flag starts false, so the first tap masks the field and sets it, and
                // the second tap reveals.
                if (state_btn_contrasena) {
                    contraseña.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    state_btn_contrasena = false;
                } else {
                    contraseña.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    state_btn_contrasena = true;
                }
            }
        });

        ver_recontrasena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same toggle for the repeated password, with its own flag, so the two fields
                // switch independently.
                if (state_btn_recontrasena) {
                    contraseña_repite.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    state_btn_recontrasena = false;
                } else {
                    contraseña_repite.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    state_btn_recontrasena = true;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // The two special-attention buttons are kept exclusive here. SI also shows the notes
            // field and sets atencion_b, which decides whether the notes text is read when the
            // form is submitted.
            case R.id.atencionesp_si:
                atencionesp_si.setChecked(true);
                atencionesp_no.setChecked(false);
                content_otro_atencionesp.setVisibility(View.VISIBLE);
                requiere_atencion_especial = "SI";
                atencion_b=true;
                break;
            case R.id.atencionesp_no:
                atencionesp_si.setChecked(false);
                atencionesp_no.setChecked(true);
                content_otro_atencionesp.setVisibility(View.GONE);
                requiere_atencion_especial = "NO";
                atencion_b=false;
                break;
            case R.id.cumpleaños:
                DatePick("dd/MM/yyyy",cumpleaños);
                break;
            // Each gender button unchecks the other two so only one stays checked, and sets genero
            // to the code sent to the server: MALE, FEMALE or UNSPECIFIED.
            case R.id.gen_h:
                gen_h.setChecked(true);
                gen_m.setChecked(false);
                gen_sn.setChecked(false);
                genero = "MALE";
                break;
            case R.id.gen_m:
                gen_h.setChecked(false);
                gen_m.setChecked(true);
                gen_sn.setChecked(false);
                genero = "FEMALE";
                break;
            case R.id.gen_sn:
                gen_h.setChecked(false);
                gen_m.setChecked(false);
                gen_sn.setChecked(true);
                genero = "UNSPECIFIED";
                break;
            case R.id.login:
                LoginFragment loginfrag = new LoginFragment();
                // Added to the back stack, so Back returns from the login screen to this form.
                getFragmentManager().beginTransaction().replace(R.id.main_fragment, loginfrag).addToBackStack(null).commit();
                break;
            case R.id.registrarme:
                // The free-text answers are read only now, so any edits made after choosing Otro
                // or SI are included in the request.
                if(ocupation_b){
                    ocupation = otro_ocupation.getText().toString();
                }
                if(atencion_b){
                    notas_atencion_especial=otro_atencion_esp.getText().toString();
                }
                // The last argument is the origin value, fixed to SIGNUP_FORM for this form; the
                // other values come straight from the fields.
                Registro(nombre.getText().toString(),correo.getText().toString(),telefono.getText().toString(),cumpleaños.getText().toString()
                        ,codigo_postal.getText().toString(),contraseña.getText().toString(),contraseña_repite.getText().toString(),ocupation,genero,requiere_atencion_especial,notas_atencion_especial,"SIGNUP_FORM");
                break;
            case R.id.registro_facebook:
                RegistroFacebook();
                break;
            case R.id.registro_google:
                RegistroGoogle();
                break;
        }
    }

    public void setUpTwitterButton() {
        // A new client is created on each onStart and handed to MainActivity. The final local lets
        // the click listener keep using this same instance.
        final TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
        ((MainActivity) getActivity()).setupTwitterAuthClient(twitterAuthClient);
        registro_twitter.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On success the session goes to loginTwitter. On failure only an alert is shown
                // and no server call is made.
                twitterAuthClient.authorize(getActivity(), new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        Log.d("o_o","success");
                        loginTwitter(result);
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        exception.printStackTrace();
                        Log.d("o_o","fail");
                        Log.d("o_o",exception.toString());
                        MostrarAlerta("Oops","Ocurrió un error al autenticar con Twitter.","ALERTA");
                    }
                });
            }
        });

    }

    void loginTwitter(final Result<TwitterSession> loginResult) {
        //Si el usuario ya existe en twitter de plano ya entro, de otra manera se tiene que regristrar primero
        MostrarLoading("");
        OAuth2Service service = new OAuth2Service();
        // Requests a token for the Twitter user id. The reply either carries a message or, when it
        // has no message, is itself the token.
        service.getTokenTwitterProvisional(loginResult.data.getUserId()).enqueue(new retrofit2.Callback<AccessToken>() {
            @Override
            public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                DismissLoading();
                Log.d("ER","On response");
                if(response.body() != null) {
                    try {
                        Log.d("ER","AQUI");
                        //Si no se encontro el usuario, registrarlo
                        if(response.body().mensaje.contains("encontrado")){
                            RegistroTwitter(loginResult);
                        } else {
                            MostrarAlerta("Oops","Ocurrió un problema al procesar su solicitud, intente nuevamente más tarde","ALERTA");
                        }
                    } catch (NullPointerException ne){
                        //Sin mensaje: en este token viene la informacion de conexion
                        TokenManager.setAccessToken(response.body());

                        sharedPreferencesHandler.savePreset("TOKEN_ER",response.body().getAccessToken());

                        //Recuperar los datos del usuario
                        RecuperaDatosUsuario();
                    }
                } else {
                    MostrarAlerta("Oops","Ocurrió un problema al procesar su solicitud","ALERTA");
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable e) {
                DismissLoading();
                Log.d("ER","FAILURE");
                MostrarAlerta("Oops","Ocurrió un problema al procesar su solicitud, intente nuevamente más tarde.","ALERTA");
                Log.d("ER","OCurrió un error en el login de Twitter en LoginFragment por: " + e.toString());
            }
        });
    }

    void RegistroTwitter(final Result<TwitterSession> loginResult) {
        //Guardar el id de usuario de twitter
        twitterUserID = loginResult.data.getUserId();

        MostrarLoading("");
        RegistroService service = new RegistroService();
        // Replaces any stored token with an empty AccessToken before the registration call.
        TokenManager.setAccessToken(new AccessToken());

        // Sends the user id, the OAuth token and secret, and the user name from the Twitter
        // session.
        service.registroTwitterProvisional(loginResult.data.getUserId(),loginResult.data.getAuthToken().token,loginResult.data.getAuthToken().secret,loginResult.data.getUserName()).enqueue(new retrofit2.Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                DismissLoading();
                try {
                    // After a successful registration the token is requested again with the same
                    // session. loginTwitter and RegistroTwitter keep calling each other for as
                    // long as the token request returns a message containing "encontrado" and each
                    // registration succeeds.
                    if (response.body().exito) {
                        Log.d("ER", "Registramos exitosamente al usuario de LoginFragment.");
                        //El usuario ya tiene su cuenta registrada, ahora procedemos a llamar el login
                        loginTwitter(loginResult);
                    } else {
                        MostrarAlerta("Oops", response.body().mensaje, "ALERTA");
                        twitterUserID = 0;
                    }
                } catch (Exception e){
                    // A null body throws above and is reported here as a generic error.
                    MostrarAlerta("Oops","Ocurrió un error al procesar su solicitud, intente nuevamente más tarde.","ALERTA");
                    Log.d("ER", "Error en el registro con Twitter: " + e.toString());
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable e) {
                DismissLoading();
                twitterUserID = 0;
                Log.d("ER", "Ocurrió un error en RegistroFragment con el registro de Twitter en: " + e.toString());
                MostrarAlerta("Oops","Ocurrió un error al procesar su registro con Twitter, intente nuevamente más tarde.","ALERTA");
            }
        });
    }

    /**
     * Called only after a token has been stored. On success it opens the purchase-type screen,
     * unlocks the drawer and keeps the user data in MainActivity.
     */
    void RecuperaDatosUsuario() {
        UsuarioService service = new UsuarioService();

        service.getDatos().enqueue(new retrofit2.Callback<RespuestaGenerica<UsuarioDatos>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<UsuarioDatos>> call, Response<RespuestaGenerica<UsuarioDatos>> response) {
                DismissLoading();

                try {
                    // A null body throws NullPointerException, which is reported as a connection
                    // error, the same as a false exito.
                    if (response.body().exito) {

                        //Abrir el tipo de compra
                        TipoCompraFragment compra = new TipoCompraFragment();
                        // Replaced without adding to the back stack, so Back does not return to
                        // this form.
                        getFragmentManager().beginTransaction().replace(R.id.main_fragment, compra).commit();

                        //habilitar drawlayout
                        ((MainActivity)getActivity()).drawer_menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                        //Guardarmos los datos del usuario
                        ((MainActivity) getActivity()).datosUsuario = response.body().valor;
                    } else {
                        Log.d("Login", "Error de conexion a la hora de cargar datos");
                        MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                    }
                } catch (NullPointerException ne){
                    Log.d("Login", "Error de conexion a la hora de cargar datos: " + ne.toString());
                    MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<UsuarioDatos>> call, Throwable e) {
                DismissLoading();
                Log.d("Login", "Error de conexion a la hora de cargar datos: " + e.toString());
                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
            }
        });
    }

    /**
     * Checks the rules in a fixed order and shows one alert for the first rule that fails; the
     * request is sent only when every rule passes.
     */
    void Registro(String nombreR,String correoR,String telefonoR, String cumpleañosR, String cpR, String contraseñaR, String contraseñaRP,String ocupationR,
                  String generoR,String requiere_atencionR,String notas_atencionR,String origenR){
        // If any of the seven text values is empty, the fill-all alert is shown. Spaces count as
        // content because isEmpty does not trim.
        if(!nombreR.isEmpty() && !correoR.isEmpty() && !telefonoR.isEmpty() && !cumpleañosR.isEmpty() && !cpR.isEmpty() && !contraseñaR.isEmpty() && !contraseñaRP.isEmpty()) {
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(correoR).matches()) {
                MostrarAlerta(getString(R.string.oops), "La dirección de correo electrónico parece no ser valida", "ALERTA");
            } else if (telefonoR.length() < 10) {
                MostrarAlerta(getString(R.string.oops), "El número de teléfono debe contener al menos 10 caracteres", "ALERTA");
            } else if (contraseñaR.length() < 8 || contraseñaRP.length() < 8) {
                MostrarAlerta(getString(R.string.oops), "La contraseña debe tener mínimo 8 caracteres", "ALERTA");
            } else if (!contraseñaR.equals(contraseñaRP)) {
                MostrarAlerta(getString(R.string.oops), "Las contraseñas no coinciden", "ALERTA");
            } else if (!terminos_condiciones.isChecked()) {
                MostrarAlerta(getString(R.string.oops), "No olvides aceptar los términos y condiciones", "ALERTA");
            } else if (ocupationR.equals("Ocupación")){
                MostrarAlerta(getString(R.string.oops), "No olvides seleccionar Ocupación", "ALERTA");
            } else if (generoR.isEmpty()){
                MostrarAlerta(getString(R.string.oops), "No olvides seleccionar un Género", "ALERTA");
            } else if (requiere_atencionR.isEmpty()){
                MostrarAlerta(getString(R.string.oops), "No olvides seleccionar Atención especial", "ALERTA");
            } else {
                Log.d("Registro", "Vamos a intentar registrar una cuenta nueva con estos datos:  "
                        + "\nNombre: " + nombreR
                        + " \nCorreo: " + correoR
                        + " \nTelefono: " + telefonoR
                        + " \nCumpleaños: " + cumpleañosR
                        + " \nCodigo postal: " + cpR);

                MostrarLoading("");
                RegistroService service = new RegistroService();
                // makeLogin takes its arguments in a different order than Registro: both passwords
                // come before the birthday, phone and postal code.
                service.makeLogin(nombreR, correoR, contraseñaR, contraseñaRP, cumpleañosR, telefonoR, cpR,ocupationR,generoR,requiere_atencionR,notas_atencionR,origenR).enqueue(new retrofit2.Callback<RespuestaGenerica>() {
                    @Override
                    public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                        DismissLoading();
                        try {
                            if(response.body().exito) {
                                MostrarAlerta(getString(R.string.exito), getString(R.string.exito_confirma_correo), "EXITO");
                                // Set once the success alert has been requested, so accepting that
                                // alert opens LoginFragment through onAceptarClick.
                                exito=true;
                            } else {
                                Log.d("Registro", "Error pero tenemos el mensaje:" + response.body().mensaje);
                                MostrarAlerta(getString(R.string.oops), response.body().mensaje, "ALERTA");
                            }
                        } catch (Exception e){
                            Log.d("Registro","Ocurrió un error al registrar el usuario:" + e.toString());
                            MostrarAlerta(getString(R.string.oops), getString(R.string.error_crear_cuenta), "ALERTA");
                        }
                    }

                    @Override
                    public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                        DismissLoading();
                        Log.d("Registro","Ocurrió un error al registrar el usuario:" + t.toString());
                        MostrarAlerta(getString(R.string.oops), getString(R.string.error_crear_cuenta), "ALERTA");
                    }
                });
            }
        } else {
            MostrarAlerta(getString(R.string.oops),"No olvides llenar todos los datos","ALERTA");
        }
    }

    void RegistroFacebook(){
        // Only logs; the Facebook button was handed to MainActivity in onStart.
        Log.d("RegistroFacebook","Vamos a intentar registrar el usuario con una cuenta de facebook");
    }

    void RegistroGoogle(){
        Log.d("RegistroFacebook","Vamos a intentar registrar el usuario con una cuenta de Google");

        ((MainActivity) getActivity()).registroGoogle(RegistroFragment.this);
    }

    void DatePick(String formato,EditText f){
        // Gives the format and the target field to MyDatePicker and shows it with the activity's
        // FragmentManager.
        MyDatePicker mDatePicker = new MyDatePicker(getActivity(),formato,f);
        mDatePicker.show(getActivity().getFragmentManager(), "datePicker");
    }

    //--------------------------------------- Componentes - Alertas, Loadings, etc--------------------------------------------------

    //Alerta personalizada
    void MostrarAlerta(String title, String message, String tipo){
        FragmentManager fm = getFragmentManager();
        // Sets this fragment as the dialog's target; every alert uses the tag "Alerta".
        AlertaDialog alertFragment = new AlertaDialog(title, message, tipo);
        alertFragment.setTargetFragment(this,0);
        alertFragment.show(fm, "Alerta");
    }

    //Loading personalizado
    void MostrarLoading(String title){
        FragmentManager fm = getFragmentManager();
        // Each call creates a new dialog and overwrites loadingFragment, so a dialog shown earlier
        // can no longer be closed through this field.
        loadingFragment = new CustomProgressDialog(title);
        loadingFragment.setTargetFragment(this,0);
        loadingFragment.show(fm, "Loading");
    }

    void DismissLoading(){
        // Needs an earlier MostrarLoading call, because loadingFragment is null until the first
        // one.
        loadingFragment.dismiss();
    }

    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean exitoso) {
        // Accepting an alert navigates only after a successful form registration. It then replaces
        // the screen with LoginFragment without the back stack and clears the flag, so later
        // alerts do nothing.
        if(exito){
            LoginFragment login = new LoginFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, login).commit();
            exito=false;
        }
    }
}
