/*
 * Drives the account screens end to end as a user would, on an activity started through PruebaApp.
 * Each test prepares an account, starts the app with iniciarApp or iniciarSesion, and taps views
 * by id. It then calls esperar before checking four things: the shown fragment, the activity's
 * datosUsuario, the drawer lock mode and the stored TOKEN_ER preference. Several tests also ask
 * the server directly through OAuth2Service or UsuarioService, so a result is proven on both
 * sides. Social sign-in goes through LoginManager, GoogleSignIn and TwitterAuthClient, each given
 * an identity with usarCuenta. The private helpers at the end wrap the repeated taps and form
 * filling.
 */
package com.obrilor.ebusphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.obrilor.ebusphone.service.AccessToken;
import com.obrilor.ebusphone.service.OAuth2Service;
import com.obrilor.ebusphone.service.RegistroService;
import com.obrilor.ebusphone.service.TokenManager;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.SharedPreferencesHandler;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

/** The account jobs (issue 3), used through the screens as a person would. */
public class CuentaTest extends PruebaApp {

    @After
    public void sinCuentasSociales() {
        // Clears the Facebook and Google identities after each test, so a later test such as
        // sinCuentaDeFacebookNiDeGoogleNoEntra starts with none set; the Twitter tests set their
        // own identity before tapping.
        LoginManager.usarCuenta(null, null, null);
        GoogleSignIn.usarCuenta(null, null, null);
    }

    // ---------- Los trabajos ----------

    @Test
    public void entraConCorreoYContrasena() throws Exception {
        String email = cuentaNueva();
        iniciarApp();
        entrar(email, CONTRASENA);

        // A successful login shows the purchase-type screen and unlocks the drawer; isSocio stays
        // false because the new account is not linked to Punto a Bordo.
        assertTrue(pantalla() instanceof TipoCompraFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, actividad.drawer_menu.getDrawerLockMode(Gravity.START));
        assertEquals(email, actividad.datosUsuario.email);
        assertEquals(false, actividad.isSocio);
    }

    @Test
    public void laSesionGuardadaEntraAlVolverAAbrir() throws Exception {
        String email = cuentaNueva();
        // No form is filled here: iniciarSesion starts the app with the account, and the checks
        // show it lands straight on the purchase screen with that user's data.
        iniciarSesion(email);

        assertTrue(pantalla() instanceof TipoCompraFragment);
        assertEquals(email, actividad.datosUsuario.email);
    }

    @Test
    public void registroConElFormularioYLuegoEntra() throws Exception {
        // System.nanoTime makes the address unique per run; the server refuses an address it
        // already has, as elRegistroRevisaElFormularioYNoRepiteCorreos shows.
        String email = "form" + System.nanoTime() + "@correo.example";
        abrirRegistro();
        llenarRegistro(email, CONTRASENA, CONTRASENA);
        pulsar(R.id.registrarme);
        esperar();
        assertEquals(actividad.getString(R.string.exito_confirma_correo), textoAlerta());

        // Accepting the confirm-email alert returns to login, where the new credentials work and
        // the name typed by llenarRegistro reaches datosUsuario.
        aceptarAlerta();
        assertTrue(pantalla() instanceof LoginFragment);
        entrar(email, CONTRASENA);
        assertTrue(pantalla() instanceof TipoCompraFragment);
        assertEquals("Ana López", actividad.datosUsuario.fullName);
    }

    @Test
    public void recuperaLaContrasenaDeUnCorreoRegistradoYDeUnoDesconocido() throws Exception {
        String email = cuentaNueva();
        iniciarApp();
        recuperar(email);
        assertEquals("Te hemos enviado una nueva contraseña a tu e-mail.", textoAlerta());
        // Recovery replaces the password on the server, so the old one now gets HTTP 400 from the
        // token endpoint.
        assertEquals(400, new OAuth2Service().getAccessToken(email, CONTRASENA).execute().code());

        cerrarAlerta();
        // An unregistered address gets its own alert instead of the success text.
        recuperar("nadie" + System.nanoTime() + "@correo.example");
        assertEquals("El usuario no está registrado.", textoAlerta());
    }

    @Test
    public void cerrarSesionDesdeElMenu() throws Exception {
        iniciarSesion(cuentaNueva());
        // The token is read before logging out so the last check can prove the server revoked it,
        // not only that the app forgot it.
        String token = TokenManager.getAccessToken();

        actividad.findViewById(R.id.menu_cerrar_sesion).performClick();
        esperar();

        // Logging out resets TOKEN_ER to "not-defined", the same value the failed-login tests
        // expect, empties TokenManager, locks the drawer closed and shows the login screen.
        assertEquals("not-defined", preferencias().getPreset("TOKEN_ER"));
        assertNull(TokenManager.getAccessToken());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, actividad.drawer_menu.getDrawerLockMode(Gravity.START));
        assertTrue(pantalla() instanceof LoginFragment);
        // datosCon returns 401 for the old token, so the session is ended on the server too.
        assertEquals(401, datosCon(token));
    }

    @Test
    public void veYCambiaSusDatos() throws Exception {
        iniciarSesion(cuentaNueva());
        menu(R.id.menu_mis_datos);
        assertTrue(pantalla() instanceof MisDatosFragment);
        // The phone shown is the one the account was registered with.
        assertEquals("2221234567", texto(R.id.telefono));

        escribir(R.id.nombre, "Ana María López");
        escribir(R.id.telefono, "5512345678");
        escribir(R.id.codigo_postal, "06700");
        pulsar(R.id.guardar_cambio);
        esperar();

        assertEquals("Exito al guardar tus datos", textoAlerta());
        assertEquals("Ana María López", actividad.datosUsuario.fullName);
        assertEquals("5512345678", actividad.datosUsuario.phone);
        // The postal code is checked on the screen because datosUsuario is only asserted for name
        // and phone.
        assertEquals("06700", texto(R.id.codigo_postal));
    }

    @Test
    public void cambiaLaContrasena() throws Exception {
        String email = cuentaNueva();
        iniciarSesion(email);
        menu(R.id.menu_mi_contrasena);
        assertTrue(pantalla() instanceof MiContrasenaFragment);

        cambiarContrasena(CONTRASENA, "nuevaClave99");
        assertEquals("Su contraseña se ha actualizado exitosamente.", textoAlerta());
        // The new password now gets a token (200) and the old one is refused (400).
        assertEquals(200, new OAuth2Service().getAccessToken(email, "nuevaClave99").execute().code());
        assertEquals(400, new OAuth2Service().getAccessToken(email, CONTRASENA).execute().code());
    }

    @Test
    public void unaCuentaDeRedSocialNoCambiaLaContrasena() throws Exception {
        long id = System.nanoTime();
        // Builds a Twitter account directly on the server and stores its token as TOKEN_ER, so the
        // app opens already logged in with a social account.
        new RegistroService().registroTwitterProvisional(id, "tw", "secreto", "Tuitera").execute();
        String token = new OAuth2Service().getTokenTwitterProvisional(id).execute().body().getAccessToken();
        preferencias().savePreset("TOKEN_ER", token);
        iniciarApp();

        menu(R.id.menu_mi_contrasena);
        // For such an account the password entry shows this alert instead of the change-password
        // screen.
        assertEquals("Tu cuenta fue registrado usando una red social, para cambiar tu password hazlo a través de ese servicio.", textoAlerta());
    }

    @Test
    public void registraYEntraConTwitter() throws Exception {
        long id = System.nanoTime();
        // The id is kept so that logging in again with the same Twitter identity can be compared
        // by account id.
        TwitterAuthClient.usarCuenta(id, "Tuitero");
        abrirRegistro();
        pulsar(R.id.registro_twitter);
        esperar();
        assertTrue(pantalla() instanceof TipoCompraFragment);
        int cuenta = actividad.datosUsuario.id;
        assertEquals("Tuitero", actividad.datosUsuario.fullName);

        entrarDeNuevo(R.id.login_twitter);
        // The same account id after logging in again shows that the login button found the
        // existing account rather than registering a second one.
        assertEquals(cuenta, actividad.datosUsuario.id);
    }

    @Test
    public void registraYEntraConFacebook() throws Exception {
        String id = String.valueOf(System.nanoTime());
        LoginManager.usarCuenta(id, "Feisbukera", "fb" + id + "@correo.example");
        abrirRegistro();
        pulsar(R.id.registro_facebook);
        esperar();
        assertTrue(pantalla() instanceof TipoCompraFragment);
        int cuenta = actividad.datosUsuario.id;
        assertEquals("fb" + id + "@correo.example", actividad.datosUsuario.email);
        // The Facebook email reaches datosUsuario, and redSocial marks the account as created
        // through a social network.
        assertTrue(actividad.datosUsuario.redSocial);

        entrarDeNuevo(R.id.login_facebook);
        assertEquals(cuenta, actividad.datosUsuario.id);
        assertEquals("Feisbukera", actividad.datosUsuario.fullName);
    }

    @Test
    public void registraYEntraConGoogle() throws Exception {
        String id = String.valueOf(System.nanoTime());
        GoogleSignIn.usarCuenta(id, "Gugler", "g" + id + "@correo.example");
        abrirRegistro();
        pulsar(R.id.registro_google);
        // Google sign-in starts an activity for a result, so volverDeGoogle must deliver that
        // result; Facebook and Twitter finish with esperar alone.
        volverDeGoogle(Activity.RESULT_OK, new Intent());
        assertTrue(pantalla() instanceof TipoCompraFragment);
        int cuenta = actividad.datosUsuario.id;
        assertEquals("g" + id + "@correo.example", actividad.datosUsuario.email);

        // entrarDeNuevo is not used here because Google needs the activity result delivered
        // between the tap and the check.
        actividad.findViewById(R.id.menu_cerrar_sesion).performClick();
        esperar();
        pulsar(R.id.login_google);
        volverDeGoogle(Activity.RESULT_OK, new Intent());
        assertTrue(pantalla() instanceof TipoCompraFragment);
        assertEquals(cuenta, actividad.datosUsuario.id);
    }

    // ---------- Errores y reglas en las que descansan ----------

    @Test
    public void contrasenaEquivocadaDaErrorDeCredencialesYCampoVacioNoHaceNada() throws Exception {
        String email = cuentaNueva();
        iniciarApp();
        entrar(email, "otraClave123");
        // A wrong password gives the credentials alert, keeps the login screen and saves no token.
        assertEquals(actividad.getString(R.string.error_credenciales), textoAlerta());
        assertTrue(pantalla() instanceof LoginFragment);
        assertEquals("not-defined", preferencias().getPreset("TOKEN_ER"));

        cerrarAlerta();
        entrar(email, "");
        // With an empty password no alert appears at all and the screen stays as it is.
        assertNull(alerta());
        assertTrue(pantalla() instanceof LoginFragment);
    }

    @Test
    public void unTokenQueElServidorNoConoceTerminaLaSesion() {
        // The app checks a stored token at start; one the server never issued ends the session
        // with the expired alert, resets TOKEN_ER and locks the drawer.
        preferencias().savePreset("TOKEN_ER", "token-que-nadie-emitio");
        iniciarApp();

        assertEquals(actividad.getString(R.string.sesion_expirada), textoAlerta());
        assertEquals("not-defined", preferencias().getPreset("TOKEN_ER"));
        assertTrue(pantalla() instanceof LoginFragment);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, actividad.drawer_menu.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void elRegistroRevisaElFormularioYNoRepiteCorreos() throws Exception {
        String email = "form" + System.nanoTime() + "@correo.example";
        abrirRegistro();
        llenarRegistro(email, CONTRASENA, "otraClave123");
        pulsar(R.id.registrarme);
        esperar();
        assertEquals("Las contraseñas no coinciden", textoAlerta());
        // Mismatched passwords stop the registration: the alert shows and the address still cannot
        // get a token.
        assertEquals(400, new OAuth2Service().getAccessToken(email, CONTRASENA).execute().code());

        cerrarAlerta();
        String existente = cuentaNueva();
        // The rest of the form keeps the values from llenarRegistro; only the address and the
        // repeated password are rewritten, so only the duplicate address can fail.
        escribir(R.id.correo, existente);
        escribir(R.id.contraseña_repetir, CONTRASENA);
        pulsar(R.id.registrarme);
        esperar();
        assertTrue(textoAlerta().contains("ya está registrado"));
        assertTrue(pantalla() instanceof RegistroFragment);
    }

    @Test
    public void misDatosNoGuardaSinNombreNiConTelefonoCorto() throws Exception {
        iniciarSesion(cuentaNueva());
        menu(R.id.menu_mis_datos);
        escribir(R.id.nombre, "");
        pulsar(R.id.guardar_cambio);
        esperar();

        assertEquals("Revisa tu nombre", textoAlerta());
        // An empty name is rejected before saving, and datosUsuario keeps the old name.
        assertEquals("Ana López", actividad.datosUsuario.fullName);

        cerrarAlerta();
        escribir(R.id.nombre, "Ana López");
        escribir(R.id.telefono, "55123");
        pulsar(R.id.guardar_cambio);
        esperar();
        // Five digits fail the ten-digit rule, and datosUsuario keeps the old phone.
        assertEquals("Se requiere un número de teléfono de 10 dígitos", textoAlerta());
        assertEquals("2221234567", actividad.datosUsuario.phone);
    }

    @Test
    public void laContrasenaActualEquivocadaNoLaCambia() throws Exception {
        String email = cuentaNueva();
        iniciarSesion(email);
        menu(R.id.menu_mi_contrasena);

        cambiarContrasena("noEsLaMia123", "nuevaClave99");
        assertEquals("Contraseña actual incorrecta", textoAlerta());
        // The failed change leaves the old password valid (200).
        assertEquals(200, new OAuth2Service().getAccessToken(email, CONTRASENA).execute().code());
    }

    @Test
    public void sinCuentaDeFacebookNiDeGoogleNoEntra() {
        iniciarApp();
        // With no Facebook identity set, the tap leads nowhere and the login screen stays.
        pulsar(R.id.login_facebook);
        esperar();
        assertTrue(pantalla() instanceof LoginFragment);

        pulsar(R.id.login_google);
        // A cancelled Google result with null data also leaves the login screen, with no alert and
        // no token.
        volverDeGoogle(Activity.RESULT_CANCELED, null);
        assertTrue(pantalla() instanceof LoginFragment);
        assertNull(alerta());
        assertEquals("not-defined", preferencias().getPreset("TOKEN_ER"));
    }

    // ---------- Girar la pantalla (Android rehace la actividad) ----------

    @Test
    public void lasAlertasSiguenTrasGirarLaPantalla() throws Exception {
        String email = cuentaNueva();
        iniciarApp();
        entrar(email, "otraClave123");
        // The credentials alert survives the activity being rebuilt.
        girar();
        assertEquals(actividad.getString(R.string.error_credenciales), textoAlerta());

        cerrarAlerta();
        escribir(R.id.email, email);
        // Recovery first asks for confirmation; that question is still shown after rotating.
        pulsar(R.id.recupera_contraseña);
        esperar();
        girar();
        assertEquals("Te enviaremos un nuevo password a tu e-mail ¿Continuar?", textoAlerta());
    }

    @Test
    public void girarMientrasMiContrasenaYMisDatosEsperanAlServidor() throws Exception {
        iniciarSesion(cuentaNueva());
        // performClick without esperar leaves the request pending while rotating; afterwards the
        // screen is the same and no "Loading" fragment is left behind.
        actividad.findViewById(R.id.menu_mi_contrasena).performClick();
        girar();
        assertTrue(pantalla() instanceof MiContrasenaFragment);
        assertNull(actividad.getFragmentManager().findFragmentByTag("Loading"));

        menu(R.id.menu_mis_datos);
        escribir(R.id.nombre, "Ana María López");
        pulsar(R.id.guardar_cambio);
        girar();
        assertTrue(pantalla() instanceof MisDatosFragment);
        assertNull(actividad.getFragmentManager().findFragmentByTag("Loading"));
    }

    @Test
    public void laFechaDeNacimientoSeEligeTrasGirarYEnOtraZonaHoraria() throws Exception {
        iniciarSesion(cuentaNueva());
        menu(R.id.menu_mis_datos);
        // Worked example of the zone choice: at 10:00 in UTC-6 it is 06:00 the next day at GMT+14,
        // and at 02:00 in UTC-6 it is 20:00 the previous day at GMT-12.
        TimeZone zona = TimeZone.getDefault();
        // Una zona en la que hoy es otro día que en México (UTC-6).
        TimeZone.setDefault(TimeZone.getTimeZone(
                OffsetDateTime.now(ZoneOffset.ofHours(-6)).getHour() >= 4 ? "GMT+14:00" : "GMT-12:00"));
        // The finally block restores the default zone so later tests run with it.
        try {
            pulsar(R.id.cumpleaños);
            esperar();
            girar();
            // After rotation the picker is found through its DialogFragment tag "datePicker", not
            // through a reference held from before.
            DatePickerDialog dialogo = (DatePickerDialog) ((DialogFragment) actividad.getFragmentManager()
                    .findFragmentByTag("datePicker")).getDialog();
            // DatePickerDialog months start at 0, so 2 is March; "15/03/1990" proves the chosen
            // day is not shifted by the zone or by rotation.
            dialogo.updateDate(1990, 2, 15);
            dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            esperar();
            assertEquals("15/03/1990", texto(R.id.cumpleaños));
        } finally {
            TimeZone.setDefault(zona);
        }
    }

    // ---------- Ayudas ----------

    private void entrar(String email, String contrasena) {
        // Types into the login form's fields, taps login and waits for the server's answer.
        escribir(R.id.email, email);
        escribir(R.id.contraseña, contrasena);
        pulsar(R.id.login);
        esperar();
    }

    /** Cierra la sesión desde el menú y vuelve a entrar con el botón de la red social. */
    private void entrarDeNuevo(int boton) {
        // Logs out through the drawer and checks the login screen before tapping the given social
        // button, so a stale session cannot pass the final check.
        actividad.findViewById(R.id.menu_cerrar_sesion).performClick();
        esperar();
        assertTrue(pantalla() instanceof LoginFragment);
        pulsar(boton);
        esperar();
        assertTrue(pantalla() instanceof TipoCompraFragment);
    }

    /** Android devuelve el resultado de la pantalla de Google que abrió la app. */
    private void volverDeGoogle(int resultado, Intent datos) {
        // getNextStartedActivityForResult takes the intent the app launched, and receiveResult
        // hands the result back to the activity for that request.
        ShadowActivity sombra = shadowOf(actividad);
        sombra.receiveResult(sombra.getNextStartedActivityForResult().intent, resultado, datos);
        esperar();
    }

    private void abrirRegistro() {
        // Starts the app logged out and opens the registration screen from login.
        iniciarApp();
        pulsar(R.id.registro);
        esperar();
        assertTrue(pantalla() instanceof RegistroFragment);
    }

    private void llenarRegistro(String email, String contrasena, String repetida) {
        // Fixed values for every field but the email and the two passwords; the phone and name
        // match what other tests expect to read back.
        escribir(R.id.nombre, "Ana López");
        escribir(R.id.correo, email);
        escribir(R.id.contraseña, contrasena);
        escribir(R.id.contraseña_repetir, repetida);
        escribir(R.id.telefono, "2221234567");
        escribir(R.id.cumpleaños, "01/02/1990");
        escribir(R.id.codigo_postal, "72000");
        ((Spinner) vista(R.id.spinner_ocupation)).setSelection(6);
        pulsar(R.id.gen_m);
        ((RadioButton) vista(R.id.checkBox)).setChecked(true);
        esperar();
    }

    private void recuperar(String email) {
        escribir(R.id.email, email);
        pulsar(R.id.recupera_contraseña);
        esperar();
        // The confirmation alert is answered through its alerta_dismiss view, after which the
        // server's answer becomes the current alert read by textoAlerta.
        alerta().getDialog().findViewById(R.id.alerta_dismiss).performClick();
        esperar();
    }

    private void cambiarContrasena(String actual, String nueva) {
        // Fills the current, new and repeated-new fields, with the new value typed twice so only
        // the current password can be wrong.
        escribir(R.id.contraseña, actual);
        escribir(R.id.contraNueva, nueva);
        escribir(R.id.contraseña_nueva_repeat, nueva);
        pulsar(R.id.guardarCambio);
        esperar();
    }

    private void menu(int opcion) {
        // Drawer entries belong to the activity, so they are found through actividad, not through
        // the current screen.
        actividad.findViewById(opcion).performClick();
        esperar();
    }

    private View vista(int id) {
        // Looks only inside the current fragment's view.
        return pantalla().getView().findViewById(id);
    }

    private void pulsar(int id) {
        vista(id).performClick();
    }

    private void cerrarAlerta() {
        alerta().dismiss();
        esperar();
    }

    private SharedPreferencesHandler preferencias() {
        // Reads and writes the preferences through the Robolectric application.
        return new SharedPreferencesHandler(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** Código HTTP de GET /v2/me con ese token. */
    private int datosCon(String token) throws Exception {
        // Puts the given token in TokenManager for this one call only; the finally block sets it
        // back to null so no later request uses it.
        AccessToken viejo = new AccessToken();
        viejo.setAccesToken(token);
        TokenManager.setAccessToken(viejo);
        try {
            return new UsuarioService().getDatos().execute().code();
        } finally {
            TokenManager.setAccessToken(null);
        }
    }
}
