/*
 * Runs the login screen: it wires the form, the Twitter and Google buttons and the legal-text
 * links, and on each start tries to resume a session from the token saved under "TOKEN_ER".
 * Email/password login, Twitter lookup and auto-login all end in RecuperaDatosUsuario, which
 * fetches the user's data and, on success, swaps in TipoCompraFragment and fills fields on
 * MainActivity. Twitter login first asks the OAuth service for a provisional token and, when the
 * reply's message contains "encontrado", registers the account and asks again. A single
 * loadingFragment is shared by every request, so each flow shows it before its call and dismisses
 * it in the callback. Password recovery is confirmed through a two-button dialog that calls back
 * into this fragment, and the resetPassword flag links the two steps.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.obrilor.ebusphone.model.PuntoAbordo.PuntoAbordoUsuario;
import com.obrilor.ebusphone.service.AccessToken;
import com.obrilor.ebusphone.service.OAuth2Service;
import com.obrilor.ebusphone.service.RegistroService;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.TokenManager;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.AlertaDosBotnesDialog;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.obrilor.ebusphone.utils.SharedPreferencesHandler;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements both dialog listener interfaces so the alerts shown with setTargetFragment(this) can
 * report clicks here; the two onAceptarClick overloads are told apart only by the dialog type.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener, AlertaDosBotnesDialog.AlertaListener {

    EditText email;
    EditText contraseña;
    TextView registro;
    TextView recupera_contraseña;
    TextView btn_terminos;
    TextView btn_privacidadDatos;
    ImageView login;
    ImageView login_facebook;
    ImageView login_google;
    ImageView ver_contrasena;
    /**
     * Holds the saved token under "TOKEN_ER"; the string "not-defined" is treated as no saved
     * session, both when read in AutoLogin and when written after a 401.
     */
    SharedPreferencesHandler sharedPreferencesHandler;
    /**
     * Only the most recently shown progress dialog is kept, because MostrarLoading overwrites this
     * on every call.
     */
    CustomProgressDialog loadingFragment;
    ImageView twitterButton;
    /**
     * Set to the Twitter user id when registration starts and reset to 0 when registration fails
     * or the server rejects it.
     */
    long twitterUserID;
    /**
     * Set only after the email passes validation, so that the confirm button of the two-button
     * dialog triggers a reset only when that dialog came from RecuperaContraseña.
     */
    boolean resetPassword = false;

    /**
     * Records which transformation method the password field received last: true after masking,
     * false after showing plain text.
     */
    Boolean state_btn_contrasena = false;
    int MY_REQUEST_CODE = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    /**
     * Views are looked up and listeners attached on every start, not once at creation, so
     * AutoLogin also runs again each time the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        sharedPreferencesHandler = new SharedPreferencesHandler(getActivity());
        email = (EditText) getView().findViewById(R.id.email);
        contraseña = (EditText) getView().findViewById(R.id.contraseña);
        registro = (TextView) getView().findViewById(R.id.registro);
        recupera_contraseña = (TextView) getView().findViewById(R.id.recupera_contraseña);
        login = (ImageView) getView().findViewById(R.id.login);
        login_facebook = (ImageView) getView().findViewById(R.id.login_facebook);
        twitterButton = (ImageView) getView().findViewById(R.id.login_twitter);

        login_google = (ImageView) getView().findViewById(R.id.login_google);
        ver_contrasena = (ImageView) getView().findViewById(R.id.ver_contrasena);
        btn_terminos = getView().findViewById(R.id.btn_terminos);
        btn_privacidadDatos = getView().findViewById(R.id.btn_privacidad_datos);

        registro.setOnClickListener(this);
        login.setOnClickListener(this);
        login_facebook.setOnClickListener(this);
        // This listener lasts only until setUpTwitterButton below replaces it, which is why
        // onClick has no Twitter case.
        twitterButton.setOnClickListener(this);
        login_google.setOnClickListener(this);
        recupera_contraseña.setOnClickListener(this);

        ((MainActivity) getActivity()).ConectarBotonFacebook(login_facebook);
        ((MainActivity) getActivity()).AsignarLoginFragment(this);

        // Must run after twitterButton has been found, because it installs its own click listener
        // on that view.
        setUpTwitterButton();
        // Runs last, after every listener is attached; with a saved token it shows the loading
        // dialog and moves away from this screen once the user data arrives.
        AutoLogin();



        // Opens the terms screen over this one with "iniciado" set to false and adds the change to
        // the back stack, so Back returns to the login form.
        btn_terminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("iniciado", false);
                TerminosCondicionesFragment fragment = new TerminosCondicionesFragment();
                FragmentManager fragmentManager = getFragmentManager();
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.main_fragment, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Same pattern as the terms link, for the privacy screen.
        btn_privacidadDatos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("iniciado", false);
                PrivacidadFragment fragment = new PrivacidadFragment();
                FragmentManager fragmentManager = getFragmentManager();
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.main_fragment, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // The first tap masks the password, because the flag starts false; after that each tap
        // swaps between masked and plain text and flips the flag to match.
        ver_contrasena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(state_btn_contrasena){
                    contraseña.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    state_btn_contrasena = false;
                }else {
                    contraseña.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    state_btn_contrasena = true;
                }
            }
        });

    }

    void MostrarVersion() {
        String version = BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE +")";
        Log.d("SAMIR", version);
    }

    //Manejar los clicks del Login, tanto con Twitter, Facebook, como Google
    @Override
    public void onClick(View view) {
        // The Facebook and Twitter buttons also point at this listener but have no case, so
        // tapping them does nothing here.
        switch(view.getId()){
            // Login starts only when both fields are non-empty; otherwise the tap is ignored and
            // no alert is shown.
            case R.id.login:
                //Vamos a iniciar sesion
                if (!email.getText().toString().isEmpty() && !contraseña.getText().toString().isEmpty()) {
                    IniciaSesion(email.getText().toString(), contraseña.getText().toString());
                }
                break;
            case R.id.registro:
                RegistraCuenta();
                break;
            case R.id.login_google:
                //Se le manda a hacer click al boton de Google del Main Activity
                clickGoogle();
                break;
            // As the last case it needs no break.
            case R.id.recupera_contraseña:
                RecuperaContraseña();
        }
    }


    void clickGoogle(){

        ((MainActivity) getActivity()).signInGoogle(this);
    }

    /**
     * The same TwitterAuthClient instance is handed to MainActivity and used by the button, so
     * both work with one client.
     */
    public void setUpTwitterButton() {
        final TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
        ((MainActivity) getActivity()).setupTwitterAuthClient(twitterAuthClient);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twitterAuthClient.authorize(getActivity(), new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        Log.d("o_o", "success");
                        // A successful Twitter authorization goes on to the backend check; a
                        // failure only logs and shows an alert.
                        loginTwitter(result);

                    }

                    @Override
                    public void failure(TwitterException e) {
                        e.printStackTrace();
                        Log.d("o_o", "fail");
                        Log.d("o_o", e.toString());
                        MostrarAlerta("Oops", "Ocurrió un error al autenticar con Twitter.");

                    }
                });
            }
        });
    }



    //Consultamos el API para determinar sí el usuario de Twitter ya existe o no.
    void loginTwitter(final Result<TwitterSession> loginResult){
        // The loading dialog shown here is dismissed as soon as the provisional token call
        // answers, before the branch below picks the next step.
        MostrarLoading("");
        final OAuth2Service oAuth2Service = new OAuth2Service();
        oAuth2Service.getTokenTwitterProvisional(loginResult.data.getUserId()).enqueue(new retrofit2.Callback<AccessToken>() {
                    @Override
                    public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                        DismissLoading();
                        Log.d("ER", "On response");
                        //Si existe el usuario, regresa un token.
                        if (response.body() != null) {
                            // Three outcomes depend on the message: if it contains "encontrado"
                            // the account is registered with RegistroTwitter; any other non-null
                            // message shows an error; a null message makes contains throw
                            // NullPointerException, and the catch treats the body as a valid
                            // token.
                            try {
                                Log.d("ER", "AQUI");
                                //Si existe no debe abarcar este catch, debemos hacerlo fuera y es el caso en donde no existe
                                if (response.body().mensaje.contains("encontrado")) {
                                    RegistroTwitter(loginResult);
                                } else {
                                    MostrarAlerta("Oops", "Ocurrió un problema al procesar su solicitud, intente nuevamente más tarde");
                                }
                            } catch (NullPointerException e) {
                                //Sin mensaje: guardamos el token y cargamos los datos del usuario
                                TokenManager.setAccessToken(response.body());
                                // Saving the token lets AutoLogin resume this session on a later
                                // start.
                                sharedPreferencesHandler.savePreset("TOKEN_ER",response.body().getAccessToken());
                                RecuperaDatosUsuario();
                            }
                        } else {
                            //Hubo error en el response del OAuth token
                            MostrarAlerta("Oops", "Ocurrió un problema al procesar su solicitud");
                        }

                    }


                    @Override
                    public void onFailure(Call<AccessToken> call, Throwable throwable) {
                        //Error en la comunicacion al API en el request del OAut Token
                        DismissLoading();
                        Log.d("ER", "FAILURE");
                        MostrarAlerta("Oops", "Ocurrió un problema al procesar su solicitud, intente nuevamente más tarde.");
                        Log.d("ER", "OCurrió un error en el login de Twitter en LoginFragment por: " + throwable.toString());
                    }
        });

    }


    //Al momento de iniciarse la aplicacion se debe hacer un intento se autologin, si teniamos cuenta
    //la sesion permanece abierta, no es necesario volver a hacer login
    void AutoLogin(){
        //Revisamos si por ahi nos quedo un token y dejamos la sesion abierta
        String token =  sharedPreferencesHandler.getPreset("TOKEN_ER");
        Log.d("Login", "Vamos a intentar hacer autologin con el token guardado del usuario");
        //Si no existe, mostramos el login para que se registre
        if(token.equals("not-defined")){
            Log.d("Login", "No tenemos una sesion guardada");
            Log.d("Abner", "NO TENEMOS");
        }
        //Si existe entonces vamos a guardar ese mismo en el objeto y en vez de mostrar el login hacemos una consulta a /user para luego revisar a donde mandamos al usuario
        else{
            Log.d("Login", "Vamos a intentar hacer login");
            Log.d("Abner", "Si TENEMOS");
            // Rebuilds an AccessToken that carries only the saved token string and makes it
            // current before the user-data request.
            AccessToken accessTokenGuardado = new AccessToken();
            accessTokenGuardado.setAccesToken(token);
            TokenManager.setAccessToken(accessTokenGuardado);
            // No dismiss follows here; RecuperaDatosUsuario's callbacks close this dialog.
            MostrarLoading("");
            RecuperaDatosUsuario();
        }
    }


    /**
     * Registers the Twitter account with the user id, the auth token and secret, and the user
     * name, then repeats loginTwitter so that the now-registered user takes the token path.
     */
    void RegistroTwitter(final Result<TwitterSession> result){
        twitterUserID = result.data.getUserId();

        MostrarLoading("");
        RegistroService registroService = new RegistroService();
        // Replaces any current token with an empty AccessToken before the registration call.
        TokenManager.setAccessToken(new AccessToken());

        registroService.registroTwitterProvisional(result.data.getUserId(), result.data.getAuthToken().token, result.data.getAuthToken().secret, result.data.getUserName()).enqueue(new retrofit2.Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                DismissLoading();
                try{
                    // A null body, for example on a non-2xx reply, throws NullPointerException
                    // here and falls into the catch, which shows the generic alert.
                    if (response.body().exito){
                        Log.d("ER", "Registramos exitosamente al usuario de LoginFragment.");
                        // Calls loginTwitter again with the same result; a second "encontrado"
                        // reply would lead back into RegistroTwitter.
                        loginTwitter(result);
                    }
                else{
                        MostrarAlerta("Oops", response.body().mensaje);
                        twitterUserID = 0;
                    }
                }
                catch(Exception ex){
                    MostrarAlerta("Oops", "Ocurrió un error al procesar su solicitud, intente nuevamente más tarde.");
                    Log.d("ER", "Error en el registro con Twitter: " + ex.toString());
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable throwable) {

                DismissLoading();
                twitterUserID = 0;
                Log.d("ER", "Ocurrió un error en RegistroFragment con el registro de Twitter en: " + throwable.toString());
                MostrarAlerta("Oops", "Ocurrió un error al procesar su registro con Twitter, intente nuevamente más tarde.");
            }
        });

    }


    /**
     * Exchanges email and password for a token; a 400 reply is read as a login error, a body with
     * a token continues to the user data, and every other reply shows a generic error.
     */
    void IniciaSesion(String usuario, String password){
        Log.d("Login", "Vamos a intentar iniciar sesion con el usuario: " + usuario);

        MostrarLoading("");
        OAuth2Service oAuth2Service = new OAuth2Service();
        final Call<AccessToken> loginCall = oAuth2Service.getAccessToken(usuario, password);
        loginCall.enqueue(new retrofit2.Callback<AccessToken>() {
            @Override
            public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                //Si la respuesta tiene código 400, fallo el login.
                if(response.code()==400){
                    DismissLoading();
                    // On a 400 reply Retrofit leaves body() null, so the error JSON is parsed from
                    // errorBody() into the same AccessToken type to read error_description.
                    Gson gson = new Gson();
                    TypeAdapter<AccessToken> adapter = gson.getAdapter(AccessToken.class);
                    try {
                        // With no error body, the dialog is dismissed and no alert appears; an
                        // IOException while reading it is only logged.
                        if (response.errorBody() != null){
                            AccessToken error = adapter.fromJson(response.errorBody().string());
                            Log.d("Login", error.error_description);
                            if(error.error_description.equals("Bad credentials")){
                                MostrarAlerta(getString(R.string.oops), getString(R.string.error_credenciales));
                            }
                            else if(error.error_description.equals("User is disabled")){
                                MostrarAlerta(getString(R.string.oops), getString(R.string.error_usuario_desabilitado));
                            }
                            else{
                                MostrarAlerta(getString(R.string.oops), error.error_description);
                            }

                        }
                    } catch (IOException e) {
                        Log.d("Login", "Algo salio mal en el try de errrobody algo: " + e.toString());
                    }
                }
                //El response tiene un token
                else if(response.body()!=null && response.body().getAccessToken()!=null){
                    // The loading dialog stays open on this path and is closed in
                    // RecuperaDatosUsuario's callback.
                    Log.d("Login", "El accessToken is ok");
                    TokenManager.setAccessToken(response.body());
                    sharedPreferencesHandler.savePreset("TOKEN_ER", response.body().getAccessToken());

                    RecuperaDatosUsuario();
                } else{
                    // Covers every non-400 reply without a token, such as a 500, or a 200 whose
                    // body has a null token.
                    DismissLoading();
                    MostrarAlerta(getString(R.string.oops), "Hubo un error al hacer login. -AT");
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable t) {
                DismissLoading();//Error de conexion
                Log.d("Login", "Error al iniciar sesion: "+t.toString());
                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
            }
        });
    }

    /**
     * Closes the loading dialog in every callback path, so callers open it first and do not
     * dismiss it themselves.
     */
    void RecuperaDatosUsuario(){
        UsuarioService usuarioService = new UsuarioService();
        usuarioService.getDatos()
                .enqueue(new retrofit2.Callback<RespuestaGenerica<UsuarioDatos>>() {
                    @Override
                    public void onResponse(Call<RespuestaGenerica<UsuarioDatos>> call, Response<RespuestaGenerica<UsuarioDatos>> response) {
                        DismissLoading();
                        try {
                            //Valor exito que la consulta del datos fue exitosa
                            if (response.body().exito) {

                                //Tipo de compra como la primer pantalla cuando ya se inicio sesion
                                TipoCompraFragment tipoCompraFragment = new TipoCompraFragment();
                                // Uses commitAllowingStateLoss because the callback may arrive
                                // after the activity has saved its state, when a plain commit
                                // would throw.
                                getFragmentManager().beginTransaction().replace(R.id.main_fragment, tipoCompraFragment).commitAllowingStateLoss();

                                //Ajustar si el usuario es Socio o no. Por el PL
                                ((MainActivity) getActivity()).isSocio = isSocioCheck(response.body().valor.userPL);



                                //Desbloqueamos el menu
                                ((MainActivity) getActivity()).drawer_menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                ((MainActivity) getActivity()).datosUsuario = response.body().valor;

                                ((MainActivity) getActivity()).SolicitarToken();

                                // This if/else overwrites the value isSocioCheck set above, so in
                                // the end isSocio is true whenever userPL is non-null, even when
                                // its email is empty.
                                if (response.body().valor.userPL != null) {
                                    Log.d("SAMIR", "El usuario: " + response.body().valor.fullName + " tiene PL vinculado. El Main Activity dice que es Socio es: " + ((MainActivity) getActivity()).isSocio);
                                    ((MainActivity) getActivity()).isSocio = true;
                                } else {
                                    Log.d("SAMIR", "El usuario: " + response.body().valor.fullName + " no cuenta con PL. El Main Activity dice que is Socio es: " + ((MainActivity) getActivity()).isSocio);
                                    ((MainActivity) getActivity()).isSocio = false;
                                }

                            } else {
                                // exito false with a body: the server's own mensaje is shown as
                                // the alert text.
                                Log.d("Login", "Error de conexion a la hora de cargar datos");
                                MostrarAlerta(getString(R.string.oops), response.body().mensaje);
                            }
                        }
                        //Error de conexion o token recibido con un Null Pointer
                        catch (NullPointerException e){
                            // Reached when body() is null, which Retrofit returns for non-2xx
                            // codes, so the status code is checked here instead.
                            Log.d("Login", "Error de conexion a la hora de cargar datos: " + e.toString());
                            try{
                                //Al estar con un token invalido hay que regenerarlo
                                if (response.code() == 401) {
                                    // On 401 the saved token is set back to "not-defined", so the
                                    // next AutoLogin shows the form instead of retrying the same
                                    // token.
                                    sharedPreferencesHandler.savePreset("TOKEN_ER", "not-defined");
                                    MostrarAlerta(
                                            getString(R.string.oops), getString(R.string.sesion_expirada));
                                } else {
                                    MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
                                }
                            }catch (Exception ex){
                                // getString throws when the fragment is no longer attached, so
                                // this catch keeps a late reply from crashing the app.
                                Log.d("EBUS", "Crasheo porque al parecer estamos queriendo sacar la alerta cuando ya no existe el fragment: " + ex.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<RespuestaGenerica<UsuarioDatos>> call, Throwable t) {
                        DismissLoading();
                        Log.d("Login", "Error de conexion a la hora de cargar datos en onFailure: " + t.toString());
                        try {
                            MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
                        } catch (Exception ex) {
                            //El fragment ya no existe para mostrar la alerta
                        }
                    }

                });
    }

    /**
     * Returns true only when pl and its emailPL are non-null and the email has at least one
     * character; a null anywhere throws NullPointerException, which is caught as false.
     */
    boolean isSocioCheck(PuntoAbordoUsuario pl) {
        try {
            //Si tiene longitud en un Email entonces si tiene
            int longitud = pl.emailPL.length();
            if (longitud > 0){
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Checks the email field against Patterns.EMAIL_ADDRESS; an empty or malformed value shows an
     * alert and sends no request.
     */
    void RecuperaContraseña(){
        Log.d("Login", "Vamos a intentar recuperar la contraseña del user");
        //Obtener email
        String correo = email.getText().toString();
        //Validar patrón de email
        if(correo.equals("") || !Patterns.EMAIL_ADDRESS.matcher(correo).matches()){
            MostrarAlerta(getString(R.string.oops), "Escribe un mail válido para que podamos mandarte una contraseña nueva");
        }else{
            //Mostrar alerta de que estan por restablecerse la contraseña; la confirmacion llega en onAceptarClick
            resetPassword = true;
            // Only asks for confirmation; the request itself is sent from onAceptarClick, and only
            // if the user accepts.
            MostrarAlertaDosBotones("Confirmación","Te enviaremos un nuevo password a tu e-mail ¿Continuar?");
        }
    }

    void RegistraCuenta(){
        Log.d("Login", "Vamos a intentar crear una cuenta de usuario");
        RegistroFragment registroFragment = new RegistroFragment();
        // Added to the back stack so Back from the registration screen returns here.
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, registroFragment).addToBackStack(null).commit();
    }

    //Metodo para crear una alerta de dialogo
    void MostrarAlerta(String titulo, String texto) {
        // Sets this fragment as the dialog's target, which is how the dialog reaches the
        // AlertaListener methods below.
        FragmentManager fm = getFragmentManager();
        AlertaDialog alertaDialog = new AlertaDialog(titulo, texto, "ALERTA");
        alertaDialog.setTargetFragment(LoginFragment.this,0);
        alertaDialog.show(fm, "Alerta");
    }

    void MostrarLoading(String texto) {
        FragmentManager fm = getFragmentManager();
        // Each call creates a new dialog; if two were open at once, only the later could still be
        // dismissed through this field.
        loadingFragment = new CustomProgressDialog(texto);
        loadingFragment.setTargetFragment(this, 0);
        loadingFragment.show(fm, "Loading");
    }

    void DismissLoading(){
        try{
            // If no dialog was ever shown, the field is null and the NullPointerException is
            // caught and logged, as is any failure from dismissing after the fragment has
            // detached.
            loadingFragment.dismiss();
        } catch(Exception ex){
            Log.d("SAMIR", "Ocurrió un error al quitar el fragmento " + ex.toString());
        }
    }

    void MostrarAlertaDosBotones(String titulo, String texto) {
        FragmentManager fm = getFragmentManager();
        AlertaDosBotnesDialog alertaDosBotones = new AlertaDosBotnesDialog(titulo, texto, "ALERTA");
        alertaDosBotones.setTargetFragment(LoginFragment.this,0);
        alertaDosBotones.show(fm, "Alerta");
    }

    @Override
    public void onAceptarClick(AlertaDosBotnesDialog alerta, boolean esCorrecto) {
        // Ignores confirmations from two-button dialogs that were not started by
        // RecuperaContraseña.
        if (resetPassword) {
            // Cleared before the request, so a second confirm cannot send another reset unless
            // validation runs again.
            resetPassword = false;
            doResetPassword();
        }
    }

    @Override
    public void onAceptarClick(AlertaDialog alerta, boolean esCorrecto) {
    }

    @Override
    public void onCancelarClick(AlertaDosBotnesDialog alerta, boolean esCorrecto) {
        // Cancel drops the pending reset, so the next dialog confirmation does not send it.
        resetPassword = false;
    }

    /**
     * Reads the email field again when the request is sent, so the address used is whatever the
     * field holds at confirmation time.
     */
    public void doResetPassword() {
        MostrarLoading("");

        final Call<RespuestaGenerica> resetService = (new UsuarioService())
                .resetPassword(email.getText().toString());
        resetService.enqueue(new retrofit2.Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                DismissLoading();
                // With a null body, for example a non-2xx reply, the dialog closes and no alert is
                // shown.
                if (response.body() != null) {
                    if (response.body().exito) {
                        Log.d("Samir", "Todo bien con el reseteo y dice: " + response.message());
                        MostrarAlerta("Éxito", "Te hemos enviado una nueva contraseña a tu e-mail.");
                    } else if (response.body().mensaje != null && !response.body().mensaje.isEmpty()) {
                        MostrarAlerta("Éxito", response.body().mensaje);
                    } else {
                        MostrarAlerta("Éxito", "El usuario no está registrado.");
                    }
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                // A network failure closes the dialog and shows a generic error; no retry is made.
                DismissLoading();
                Log.d("Samir", "El resetear el password nos regresó un error y dice: " + t.toString());
                MostrarAlerta(getString(R.string.oops), "Ocurrió un error al procesar tu solicitud");
            }
        });
    }
}
