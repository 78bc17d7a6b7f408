package com.obrilor.ebusphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obrilor.ebusphone.service.OAuth2Service;
import com.obrilor.ebusphone.service.RegistroService;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.ServiceGenerator;
import com.obrilor.ebusphone.utils.CustomPicker;
import com.obrilor.ebusphone.utils.DatePicker;
import com.obrilor.ebusphone.utils.SharedPreferencesHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import servidor.ServidorEbus;

/**
 * Base of the app's tests: the replacement backend on a loopback port, MainActivity started as
 * Android would, and a wait that lets the HTTP calls finish and their callbacks run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {
    /**
     * Replaced by every iniciarApp and girar, so keep no reference to an earlier activity across
     * them.
     */
    protected ActivityController<MainActivity> controlador;
    protected MainActivity actividad;

    /**
     * One server for the whole run: ServiceGenerator reads the URL once, when it is first loaded,
     * so every test talks to the server started first. Tests keep apart by their own accounts.
     */
    @Before
    public void arrancarServidor() throws Exception {
        if (System.getProperty("ebus.api.url") == null) {
            // Port 0 lets the server pick a free port. The system property outlives the test, so
            // later tests skip this.
            ServidorEbus servidor = ServidorEbus.iniciar(0);
            System.setProperty("ebus.api.url", "http://127.0.0.1:" + servidor.puerto());
        }
        // As on a device, Retrofit hands its answers to the main thread (off Dalvik it would run
        // them on OkHttp's threads).
        Field campo = ServiceGenerator.class.getDeclaredField("builder");
        // Reads the private static field "builder" by name, so renaming it in ServiceGenerator
        // breaks every test. It is set again before each test, on the one shared builder.
        campo.setAccessible(true);
        ((Retrofit.Builder) campo.get(null)).callbackExecutor(tarea -> new Handler(Looper.getMainLooper()).post(tarea));
    }

    protected static final String CONTRASENA = "secreta123";
    private static int cuentas = 0;

    /** Registers a new account through the app's own RegistroService and returns its email. */
    protected String cuentaNueva() throws Exception {
        // nanoTime plus the static counter keeps emails distinct even if two calls read the same
        // nanoTime.
        String email = "usuario" + System.nanoTime() + "_" + (++cuentas) + "@correo.example";
        // execute() runs the call on this thread, so no esperar is needed for it.
        RespuestaGenerica respuesta = new RegistroService().makeLogin("Ana López", email, CONTRASENA, CONTRASENA,
                "01/02/1990", "2221234567", "72000", "Estudiante", "M", "No", "", "SIGNUP_FORM").execute().body();
        if (!respuesta.exito) throw new IllegalStateException(respuesta.mensaje);
        return email;
    }

    /** Starts the app with the account's token saved, as a returning user would (AutoLogin). */
    protected MainActivity iniciarSesion(String email) throws Exception {
        String token = new OAuth2Service().getAccessToken(email, CONTRASENA).execute().body().getAccessToken();
        // Saved before the activity exists, so its startup finds the token under "TOKEN_ER".
        new SharedPreferencesHandler(RuntimeEnvironment.getApplication()).savePreset("TOKEN_ER", token);
        return iniciarApp();
    }

    protected MainActivity iniciarApp() {
        // setup() runs create, start and resume and makes the activity visible, so its views are
        // laid out. esperar then lets its startup calls answer.
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        actividad = controlador.get();
        esperar();
        return actividad;
    }

    /** Runs the main looper until no HTTP call is left in flight and nothing is pending. */
    public static void esperar() {
        try {
            // Gives up after 20 s without failing, which leaves an unanswered call to the test's
            // own assertions.
            long limite = System.currentTimeMillis() + 20000;
            int quietas = 0;
            // Needs three passes in a row with nothing in flight, 20 ms apart. A callback run by
            // idle() may start a new call, and that resets the count.
            while (quietas < 3 && System.currentTimeMillis() < limite) {
                shadowOf(Looper.getMainLooper()).idle();
                quietas = llamadasEnVuelo() > 0 ? 0 : quietas + 1;
                Thread.sleep(20);
            }
            // Runs anything posted during the last sleep.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (InterruptedException e) {
            // Catching the exception clears the interrupt flag. Setting it again lets the caller
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    /** HTTP calls of the app's OkHttp client still running or queued. */
    protected static int llamadasEnVuelo() {
        Dispatcher llamadas = despachador();
        return llamadas.runningCallsCount() + llamadas.queuedCallsCount();
    }

    /** HTTP calls the app's OkHttp client has started so far; it only grows. */
    protected static long llamadasIniciadas() {
        // getTaskCount is approximate, as in any ThreadPoolExecutor. The cast holds only while the
        // dispatcher keeps OkHttp's default executor.
        return ((ThreadPoolExecutor) despachador().executorService()).getTaskCount();
    }

    private static Dispatcher despachador() {
        try {
            Field campo = ServiceGenerator.class.getDeclaredField("httpClient");
            campo.setAccessible(true);
            // build() gives a client that shares the builder's Dispatcher, so the counts cover
            // every client built from that builder.
            return ((OkHttpClient.Builder) campo.get(null)).build().dispatcher();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user leaves the app and comes back to it. */
    protected void salirYVolver() {
        // stop then restart runs onRestart and onStart before resume, the path of coming back to
        // the app.
        controlador.pause().stop().restart().resume();
        esperar();
    }

    /** Turns the screen before the server answers what is pending (Android rebuilds the activity). */
    protected void girar() {
        // While this thread holds the current server's lock, anything else synchronized on it
        // waits until the new activity is in place.
        synchronized (ServidorEbus.actual()) {
            controlador.recreate();
            // recreate() makes a new activity, so the field must follow it.
            actividad = controlador.get();
        }
        esperar();
    }

    protected Fragment pantalla() {
        return actividad.getFragmentManager().findFragmentById(R.id.main_fragment);
    }

    // ---------- what a user does on the screen ----------

    protected void clic(int id) {
        pantalla().getView().findViewById(id).performClick();
        esperar();
    }

    protected String texto(int id) {
        return ((TextView) pantalla().getView().findViewById(id)).getText().toString();
    }

    protected void escribir(int id, String texto) {
        ((TextView) pantalla().getView().findViewById(id)).setText(texto);
    }

    /** Chooses the value at that index in the CustomPicker the field opens. */
    protected void elegir(int campo, int valor) {
        clic(campo);
        // Looked up under "EdadPicker" whatever field opened it.
        CustomPicker picker = (CustomPicker) actividad.getFragmentManager().findFragmentByTag("EdadPicker");
        picker.picker.setValue(valor);
        picker.getView().findViewById(R.id.aceptar_picker).performClick();
        esperar();
    }

    protected void fecha(int campo, LocalDate dia) {
        clic(campo);
        DatePicker picker = (DatePicker) actividad.getFragmentManager().findFragmentByTag("datePicker");
        android.widget.DatePicker selector = picker.getView().findViewById(R.id.selector_fecha);
        // java.time months run from 1 to 12 and DatePicker's from 0 to 11, so March (3) becomes 2.
        selector.updateDate(dia.getYear(), dia.getMonthValue() - 1, dia.getDayOfMonth());
        picker.getView().findViewById(R.id.aceptar_fecha).performClick();
        esperar();
    }

    /** Taps a run in the list and goes on; if the screen gives a notice, accepts it. */
    protected void elegirCorrida(int posicion) {
        ListView lista = pantalla().getView().findViewById(R.id.lista_corridas);
        // The row is made by the adapter rather than taken from the screen, so positions below the
        // visible rows work too.
        lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, posicion);
        // Remembered to tell whether continuar moved on. The same fragment plus an alert means a
        // notice stopped it.
        Fragment listado = pantalla();
        clic(R.id.continuar);
        if (pantalla() == listado && alerta() != null) {
            aceptarAlerta();
        }
    }

    protected View asiento(int numero) throws ReflectiveOperationException {
        // The seat id is read by field name from R.id. A number with no asiento_ field throws
        // NoSuchFieldException.
        return pantalla().getView().findViewById(R.id.class.getField("asiento_" + numero).getInt(null));
    }

    protected DialogFragment alerta() {
        // Null when no dialog tagged "Alerta" is shown, and the three helpers below then throw
        // NullPointerException.
        return (DialogFragment) actividad.getFragmentManager().findFragmentByTag("Alerta");
    }

    protected String textoAlerta() {
        return ((TextView) alerta().getDialog().findViewById(R.id.mensaje)).getText().toString();
    }

    protected void aceptarAlerta() {
        alerta().getDialog().findViewById(R.id.alerta_dismiss).performClick();
        esperar();
    }

    protected void cancelarAlerta() {
        alerta().getDialog().findViewById(R.id.alerta_cancelar_dismiss).performClick();
        esperar();
    }
}
