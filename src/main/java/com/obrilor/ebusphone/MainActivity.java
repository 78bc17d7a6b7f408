/*
 * Hosts the app's screens in the main_fragment container: it starts on the login, swaps screens
 * from the side drawer's options, and keeps the state those screens share, such as the signed-in
 * user, the purchase in progress and the unread count. Facebook and Google sign-in run through
 * here: their results are exchanged for the API token and handed back to the login or registration
 * screen that started them, as chosen by socialDesdeRegistro. After a sale it reports the tickets
 * to Analytics and schedules reminder alarms. A reminder that reopens the app is remembered until
 * a session exists, then shown through the notifications screen and CachaNotificacion.
 */
package com.obrilor.ebusphone;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.obrilor.ebusphone.Notificaciones.Notificaciones;
import com.obrilor.ebusphone.PuntoAbordo.Desvincular;
import com.obrilor.ebusphone.PuntoAbordo.MiSaldoPunto;
import com.obrilor.ebusphone.PuntoAbordo.MisDatosPunto;
import com.obrilor.ebusphone.PuntoAbordo.Vincular;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.model.BoletosFetcher;
import com.obrilor.ebusphone.model.BoletosListener;
import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaEncuesta;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaNotificaciones;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaNotificacionesArray;
import com.obrilor.ebusphone.service.Notificaciones.EncuestasService;
import com.obrilor.ebusphone.service.Notificaciones.NotificationPushService;
import com.obrilor.ebusphone.service.AccessToken;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.FolioBoletos;
import com.obrilor.ebusphone.service.FoliosBoletos;
import com.obrilor.ebusphone.service.OAuth2Service;
import com.obrilor.ebusphone.service.RegistroService;
import com.obrilor.ebusphone.service.RespuestaAsientos;
import com.obrilor.ebusphone.service.RespuestaBoletosContent;
import com.obrilor.ebusphone.service.RespuestaFacebook;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.RespuestaRegistro;
import com.obrilor.ebusphone.service.TokenManager;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.DirectMessageManager;
import com.obrilor.ebusphone.utils.CubrebocasNotificationBroadcast;
import com.obrilor.ebusphone.utils.NotificationBroadcast;
import com.obrilor.ebusphone.utils.PasDestMiyanaNotificationBroadcast;
import com.obrilor.ebusphone.utils.SharedPreferencesHandler;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * La actividad que arranca la aplicacion: tiene el menu lateral (drawer_menu) alrededor del
 * contenedor R.id.main_fragment, donde cada pantalla (android.app.Fragment) se reemplaza, y guarda
 * los datos que las pantallas comparten (usuario, compra en curso).
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, DirectMessageManager.DirectMessageListener {

    /**
     * Signed-in user's data; null before login and after CerrarSesion, which is what onNewIntent
     * checks to decide whether a reminder can be shown at once.
     */
    public UsuarioDatos datosUsuario;
    /**
     * Reset on logout; OpenPunto does not read it and decides membership from datosUsuario.userPL
     * instead.
     */
    public boolean isSocio = false;
    public boolean comprandoPuntoAbordo = false;
    public DrawerLayout drawer_menu;
    public Tracker mTracker;
    /**
     * Purchase in progress; LiberarAsientos reads its outbound and return runs, and logout drops
     * it.
     */
    public Compra compra;
    public int randomNumber;
    public boolean asientosBloqueadosIda, asientosBloqueadosRegresa;
    public String fragmentActivo;
    public List<FoliosBoletos> foliosBoletos;
    public RespuestaBoletosContent boletoCalificar;
    public List<RespuestaBoletosContent> boletoSeleccionado;
    public FolioBoletos boletoCambiar;
    /**
     * Unread notifications plus open surveys, as computed by ChecaNotificaciones; ColocaBadge
     * shows it.
     */
    public int notificaciones = 0;

    public enum TipoCorridasBorrar { Ida, Ambas }

    /**
     * Set by the login and registration screens or by signInGoogle and registroGoogle; the social
     * sign-in callbacks call into them, so they must be assigned before a social sign-in finishes.
     */
    LoginFragment loginFragment;
    RegistroFragment registroFragment;
    TwitterAuthClient twitterAuthClient;
    /**
     * Created by the first ConectarBotonFacebook call and reused, so the Facebook callback is
     * registered once per activity.
     */
    CallbackManager callbackManager;
    /**
     * Request code that lets onActivityResult pick out the Google sign-in result.
     */
    static final int RC_GOOGLE = 9001;
    //Si el inicio con Facebook o Google lo pidio el registro (si no, el login), para avisarle a esa pantalla
    boolean socialDesdeRegistro;

    //Token de Firebase con el que se registro el dispositivo al iniciar sesion
    String tokenDispositivo;
    //Un recordatorio de viaje abrio la app ("notis") con el folio de su boleto ("Folio")
    boolean notificacionPendiente = false;
    /**
     * Stays 0 when the intent carried no Folio; CachaNotificacion then compares the text "0"
     * against ticket folios.
     */
    long folioNotificacion = 0;

    //Los mensajes push que MyFirebaseMessagingService reenvia como "FBR-IMAGE" se muestran en el aviso de arriba
    BroadcastReceiver receptorMensajes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //El servicio manda el titulo en "mensaje" y el cuerpo en "titulo"
            DirectMessageManager.ShowBoletosCompradosMessage(MainActivity.this, MainActivity.this,
                    intent.getStringExtra("mensaje"), intent.getStringExtra("titulo"));
            // Refreshes the badge after the message is shown, so the new notification is counted.
            ChecaNotificaciones();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-EBUS");

        drawer_menu = (DrawerLayout) findViewById(R.id.drawer_menu);
        // El menu queda bloqueado mientras se muestra el login o el registro
        drawer_menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Al abrirse, con el boton o deslizando, el menu muestra las opciones de Punto a Bordo de la cuenta
        drawer_menu.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // Any move away from idle, dragging or settling, refreshes the options before the
                // drawer is visible, so they match the current user.
                if (newState != DrawerLayout.STATE_IDLE) OpenPunto();
            }
        });

        // Every entry here goes to onClick, which tells them apart by view id; an id added here
        // also needs a branch there, or tapping it only closes the drawer.
        int[] opciones = {R.id.menu_inicio, R.id.menu_mis_boletos, R.id.menu_mis_tarjetas, R.id.menu_mis_datos,
                R.id.menu_mi_contrasena, R.id.menu_notificaciones, R.id.menu_puntos_abordaje, R.id.menu_terminos,
                R.id.menu_privacidad, R.id.menu_privacidad_datos, R.id.menu_punto_vincular, R.id.menu_punto_mis_datos,
                R.id.menu_punto_saldo, R.id.menu_punto_desvincular, R.id.menu_cerrar_sesion};
        for (int opcion : opciones) {
            findViewById(opcion).setOnClickListener(this);
        }

        // Only on a fresh start: after a recreation the FragmentManager restores the screen that
        // was showing, and replacing it would send the user back to the login.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, new LoginFragment()).commit();
        }

        IntentFilter filtroMensajes = new IntentFilter("FBR-IMAGE");
        // From API 33 the receiver is registered as not exported, so only broadcasts sent from
        // within the app reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receptorMensajes, filtroMensajes, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receptorMensajes, filtroMensajes);
        }
        // A reminder that launched the activity is recorded here but shown only once a session
        // exists, when SolicitarToken calls MostrarNotificacion.
        LeerNotificacion(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this newer intent instead of the one that first launched the
        // activity.
        setIntent(intent);
        LeerNotificacion(intent);
        // With no user yet, the reminder stays pending until sign-in runs SolicitarToken.
        if (datosUsuario != null) {
            MostrarNotificacion();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver refers to this activity, so it is
        // released before the activity goes away.
        unregisterReceiver(receptorMensajes);
        super.onDestroy();
    }

    //Al tocar el aviso de un mensaje push se abren las notificaciones
    @Override
    public void TapAlert() {
        // Added to the back stack so Back returns to the screen that was showing when the alert
        // was tapped.
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, new Notificaciones()).addToBackStack(null).commit();
    }

    //Los recordatorios de viaje abren la app con "notis" y el "Folio" del boleto
    void LeerNotificacion(Intent intent) {
        // Only intents carrying "notis" set the flag; any other intent leaves an earlier pending
        // reminder untouched.
        if (intent != null && intent.hasExtra("notis")) {
            notificacionPendiente = true;
            folioNotificacion = intent.getLongExtra("Folio", 0);
        }
    }

    //Con la sesion iniciada se abren las notificaciones; ahi CachaNotificacion muestra el boleto del recordatorio
    void MostrarNotificacion() {
        // The flag is left set here so CachaNotificacion, run from the notifications screen, can
        // still find it.
        if (notificacionPendiente) {
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, new Notificaciones()).addToBackStack(null).commit();
        }
    }

    @Override
    public void onClick(View v) {
        // The drawer closes first for every option, logout included.
        drawer_menu.closeDrawer(Gravity.START);
        int id = v.getId();
        // Logout takes its own path because it also clears state and locks the drawer instead of
        // only swapping the screen.
        if (id == R.id.menu_cerrar_sesion) {
            CerrarSesion();
            return;
        }
        Fragment fragment = null;
        if (id == R.id.menu_inicio) {
            fragment = new TipoCompraFragment();
        } else if (id == R.id.menu_mis_boletos) {
            fragment = new MisBoletosFragment();
        } else if (id == R.id.menu_mis_tarjetas) {
            fragment = new MisTarjetasFragment();
        } else if (id == R.id.menu_mis_datos) {
            fragment = new MisDatosFragment();
        } else if (id == R.id.menu_mi_contrasena) {
            fragment = new MiContrasenaFragment();
        } else if (id == R.id.menu_notificaciones) {
            fragment = new Notificaciones();
        } else if (id == R.id.menu_puntos_abordaje) {
            fragment = new PuntosAbordajeFragment();
        } else if (id == R.id.menu_terminos) {
            fragment = new TerminosCondicionesFragment();
        } else if (id == R.id.menu_privacidad) {
            fragment = new PrivacidadFragment();
        } else if (id == R.id.menu_privacidad_datos) {
            fragment = new PrivacidadDatosFragment();
        } else if (id == R.id.menu_punto_vincular) {
            // Sin cuenta vinculada primero se muestran los beneficios del programa
            fragment = new Vincular(false);
        } else if (id == R.id.menu_punto_mis_datos) {
            fragment = new MisDatosPunto();
        } else if (id == R.id.menu_punto_saldo) {
            fragment = new MiSaldoPunto();
        } else if (id == R.id.menu_punto_desvincular) {
            fragment = new Desvincular();
        }
        // Drawer screens replace the current one without a back-stack entry; an id with no branch
        // leaves fragment null and nothing changes.
        if (fragment != null) {
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).commit();
        }
    }

    public void OpenDrawer() {
        drawer_menu.openDrawer(Gravity.START);
    }

    //Muestra en el menu las opciones de Punto a Bordo que corresponden a la cuenta: vincular si no
    //tiene el programa, o sus datos, saldo y desvincular si lo tiene
    public void OpenPunto() {
        // Membership is taken from userPL alone; with nobody logged in, only the vincular option
        // shows.
        boolean socio = datosUsuario != null && datosUsuario.userPL != null;
        int visibleSocio = socio ? View.VISIBLE : View.GONE;
        findViewById(R.id.menu_punto_vincular).setVisibility(socio ? View.GONE : View.VISIBLE);
        findViewById(R.id.menu_punto_mis_datos).setVisibility(visibleSocio);
        findViewById(R.id.menu_punto_saldo).setVisibility(visibleSocio);
        findViewById(R.id.menu_punto_desvincular).setVisibility(visibleSocio);
    }

    //Pone el numero de notificaciones sin leer en el menu y en el icono de la aplicacion
    public void ColocaBadge() {
        TextView badge = (TextView) findViewById(R.id.menu_badge);
        badge.setText(String.valueOf(notificaciones));
        // A zero count hides the menu badge.
        badge.setVisibility(notificaciones > 0 ? View.VISIBLE : View.GONE);
        ShortcutBadger.applyCount(this, notificaciones);
    }

    //Actualiza el correo o el telefono que el usuario cambio al comprar; lo demas se queda igual
    public void ActualizarDatosUsuario(final String email, final String phone) {
        // No request is made without a signed-in user, since the id and the other fields come from
        // datosUsuario.
        if (datosUsuario == null) return;
        // The update sends the whole profile, keeping the current birthday, name and postal code
        // and replacing only email and phone.
        new UsuarioService().updateDatos(datosUsuario.id, phone, datosUsuario.birthday, datosUsuario.fullName,
                datosUsuario.postalCode, email).enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                // The local copy changes only after the server confirms, and not if logout cleared
                // the user while the call was running.
                if (response.body() != null && response.body().exito && datosUsuario != null) {
                    datosUsuario.email = email;
                    datosUsuario.phone = phone;
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                Log.d("EBUS", "No se actualizaron los datos del usuario: " + t.toString());
            }
        });
    }

    //Manda los boletos vendidos a Analytics como una compra del modulo de comercio electronico
    public void EnviarBoletosModuloComercioElectronico(List<FoliosBoletos> boletos) {
        // A null or empty list sends nothing, and in that case no reminders are scheduled either,
        // since ProgramarRecordatorios is reached only at the end.
        if (boletos == null || boletos.isEmpty()) return;
        HitBuilders.ScreenViewBuilder compraAnalytics = new HitBuilders.ScreenViewBuilder();
        double total = 0;
        for (FoliosBoletos boleto : boletos) {
            // One product per ticket with quantity 1, so a trip with two passengers sends two
            // products.
            compraAnalytics.addProduct(new Product()
                    .setId(boleto.folioPreimpreso)
                    .setName(boleto.origen + "-" + boleto.destino)
                    .setCategory("Boleto")
                    .setVariant(boleto.tipoPasajero)
                    .setPrice(boleto.total)
                    .setQuantity(1));
            // Revenue is the plain sum of the ticket totals; for example, tickets of 350.0 and
            // 200.0 give 550.0.
            total += boleto.total;
        }
        // The transaction id comes from the first ticket: its numOperacion, or its folio when that
        // is null.
        compraAnalytics.setProductAction(new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(boletos.get(0).numOperacion != null ? boletos.get(0).numOperacion : boletos.get(0).folioPreimpreso)
                .setTransactionAffiliation("App Android")
                .setTransactionRevenue(total));
        mTracker.setScreenName("Compra realizada");
        mTracker.send(compraAnalytics.build());
        // Reminders are scheduled only through this call, after the purchase hit is sent.
        ProgramarRecordatorios(boletos);
    }

    //Programa los recordatorios de cada boleto como los cancela un cambio (ConfirmacionFragment):
    //"folio"+folio da el codigo de la alarma y "time" la salida, en las preferencias "boletosAutobus"
    void ProgramarRecordatorios(List<FoliosBoletos> boletos) {
        SharedPreferences preferencias = getSharedPreferences("boletosAutobus", MODE_PRIVATE);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Date and hour are read in fixed GMT-06:00 whatever the phone's zone, so a 10:00
        // departure is taken as 16:00 UTC.
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        formato.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // On API 24 and later the PendingIntents are also made immutable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) flags = flags | PendingIntent.FLAG_IMMUTABLE;
        for (FoliosBoletos boleto : boletos) {
            long folio, salida;
            // A folio that is not a number, or a date that does not parse, skips only that ticket;
            // the others still get their alarms.
            try {
                folio = Long.parseLong(boleto.folioPreimpreso);
                salida = formato.parse(boleto.fechaViaje + " " + boleto.horaViaje).getTime();
            } catch (Exception e) {
                Log.d("EBUS", "Sin recordatorios para el boleto " + boleto.folioPreimpreso + ": " + e.toString());
                continue;
            }
            // El 0 es lo que el cambio usa cuando el folio no tiene codigo, por eso se empieza en 1
            int idNotificacion = preferencias.getInt("ultimaNotificacion", 0) + 1;
            // "time" is a single key, so after the loop it holds the departure of the last ticket
            // that parsed.
            preferencias.edit().putInt("ultimaNotificacion", idNotificacion)
                    .putInt("folio" + folio, idNotificacion)
                    .putLong("time", salida).apply();

            Intent intent = new Intent(this, NotificationBroadcast.class);
            // The data URI and the request code both carry the id, so each ticket's alarms are
            // separate PendingIntents, and FLAG_UPDATE_CURRENT replaces only one with the same id
            // and receiver.
            intent.setData(Uri.parse("alarmas//" + idNotificacion));
            intent.putExtra("Folio", folio);
            // Trip reminder one hour before departure: for a 10:00 departure it fires at 09:00.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, salida - 60 * 60 * 1000L,
                    PendingIntent.getBroadcast(this, idNotificacion, intent, flags));

            Intent intent2 = new Intent(this, CubrebocasNotificationBroadcast.class);
            intent2.setData(Uri.parse("cubrebocas//" + idNotificacion));
            // Shares the trip reminder's request code but is kept apart by its receiver class and
            // URI; it fires 15 minutes before departure, at 09:45 for a 10:00 departure.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, salida - 15 * 60 * 1000L,
                    PendingIntent.getBroadcast(this, idNotificacion, intent2, flags));

            // De Paseo Destino a Miyana el autobus hace escala en El Angel, a unas dos horas y media
            if ("PASDEST".equals(boleto.origen) && "MIYANA".equals(boleto.destino)) {
                Intent intent3 = new Intent(this, PasDestMiyanaNotificationBroadcast.class);
                intent3.setData(Uri.parse("pasdestmiyana//" + idNotificacion));
                alarmMgr.set(AlarmManager.RTC_WAKEUP, salida + 2 * 60 * 60 * 1000L,
                        PendingIntent.getBroadcast(this, idNotificacion, intent3, flags));
            }
        }
    }

    //Libera en el servidor los asientos apartados, con los mismos valores con los que se bloquearon.
    //Ida es la corrida de ida, Ambas las dos corridas del viaje redondo
    public void LiberarAsientos(TipoCorridasBorrar tipo) {
        // Without a purchase there is nothing to free; the outbound run is freed in both cases.
        if (compra == null) return;
        LiberarAsientos(compra.corridaIda);
        if (tipo == TipoCorridasBorrar.Ambas) {
            LiberarAsientos(compra.corridaRegreso);
        }
    }

    void LiberarAsientos(CorridaInterna corrida) {
        // A run with no selected seats sends no request.
        if (corrida == null || corrida.asientosSeleccionados == null || corrida.asientosSeleccionados.isEmpty()) return;
        // The result is only logged, and a failed release is not retried.
        new BoletosService().liberaAsientos(corrida.origenCorrida, corrida.claveCorrida,
                arregloAsientosDesbloquear(corrida), tipoAsientosDesbloquear(corrida))
                .enqueue(new Callback<RespuestaGenerica<RespuestaAsientos>>() {
                    @Override
                    public void onResponse(Call<RespuestaGenerica<RespuestaAsientos>> call, Response<RespuestaGenerica<RespuestaAsientos>> response) {
                        Log.d("EBUS", "Asientos liberados: " + response.code());
                    }

                    @Override
                    public void onFailure(Call<RespuestaGenerica<RespuestaAsientos>> call, Throwable t) {
                        Log.d("EBUS", "No se pudieron liberar los asientos: " + t.toString());
                    }
                });
    }

    //Los asientos seleccionados separados por comas, p. ej. "3,4"
    public String arregloAsientosDesbloquear(CorridaInterna corrida) {
        return TextUtils.join(",", corrida.asientosSeleccionados);
    }

    //Un tipo por asiento, en el orden de los asientos: A adulto, M menor y S INAPAM
    public void llenarArregloTipo(CorridaInterna corrida) {
        // Types follow seat position, for example 4 seats with 2 adults and 1 minor give A,A,M,S.
        List<String> tipos = new ArrayList<>();
        for (int i = 0; i < corrida.asientosSeleccionados.size(); i++) {
            if (i < corrida.boletosAdulto) {
                tipos.add("A");
            } else if (i < corrida.boletosAdulto + corrida.boletosNino) {
                tipos.add("M");
            } else {
                tipos.add("S");
            }
        }
        // The list is rebuilt from scratch on each call, so it follows the current selection and
        // counts.
        corrida.asientosSeleccionadosTipo = tipos;
    }

    public String tipoAsientosDesbloquear(CorridaInterna corrida) {
        // Reads asientosSeleccionadosTipo as filled by llenarArregloTipo, so that list must be set
        // before LiberarAsientos runs; its order matches the seats from
        // arregloAsientosDesbloquear.
        return TextUtils.join(",", corrida.asientosSeleccionadosTipo);
    }

    //Cierra la sesion: revoca el token en el servidor, lo olvida y regresa al login
    void CerrarSesion() {
        String token = TokenManager.getAccessToken();
        // The device is removed only if SolicitarToken obtained a Firebase token in this activity.
        if (token != null && tokenDispositivo != null) {
            //El dispositivo deja de recibir los mensajes push de esta cuenta
            new NotificationPushService().eliminaDispositivo(tokenDispositivo).enqueue(new Callback<RespuestaGenerica>() {
                @Override
                public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                    Log.d("EBUS", "Dispositivo eliminado: " + response.code());
                }

                @Override
                public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                    Log.d("EBUS", "No se pudo eliminar el dispositivo: " + t.toString());
                }
            });
        }
        // Both server calls are queued before the local token is cleared, and the local logout
        // below goes ahead whatever they return.
        if (token != null) {
            new UsuarioService().logout(token).enqueue(new Callback<RespuestaGenerica>() {
                @Override
                public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                    Log.d("EBUS", "Sesion cerrada en el servidor: " + response.code());
                }

                @Override
                public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                    Log.d("EBUS", "No se pudo revocar el token: " + t.toString());
                }
            });
        }
        // The stored token is overwritten with the unassigned marker and the "puntoA" preferences
        // are wiped, so neither carries over to the next session.
        new SharedPreferencesHandler(this).savePreset(SharedPreferencesHandler.TOKEN_STRING, SharedPreferencesHandler.UNASIGNED_STRING);
        getSharedPreferences("puntoA", MODE_PRIVATE).edit().clear().apply();
        TokenManager.setAccessToken(null);
        datosUsuario = null;
        isSocio = false;
        compra = null;
        notificaciones = 0;
        // Redraws the badge with the count reset to zero.
        ColocaBadge();
        // The drawer is locked again as at startup, since the login screen comes next.
        drawer_menu.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, new LoginFragment()).commit();
    }

    //El boton de Facebook del login o del registro: inicia sesion con Facebook y avisa a esa pantalla
    public void ConectarBotonFacebook(ImageView boton) {
        // The callback is registered only once; later calls just wire another button to it.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    final String fbToken = loginResult.getAccessToken().getToken();
                    //Nombre y correo por si hay que registrar la cuenta
                    GraphRequest datos = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            // optString gives an empty string for a missing name or email;
                            // registrar is true, so an unknown account may be registered once.
                            EntrarFacebook(fbToken, object.optString("name"), object.optString("email"), true);
                        }
                    });
                    // Only these fields are requested from the Graph API.
                    Bundle campos = new Bundle();
                    campos.putString("fields", "id,name,email");
                    datos.setParameters(campos);
                    datos.executeAsync();
                }

                @Override
                public void onCancel() {
                    Log.d("EBUS", "Inicio con Facebook cancelado");
                }

                @Override
                public void onError(FacebookException error) {
                    AlertaSocial(getString(R.string.error_facebook));
                }
            });
        }
        // Whether this is the registration button is fixed when it is wired, then copied into
        // socialDesdeRegistro on click so the shared callback knows which screen to answer.
        final boolean desdeRegistro = boton.getId() == R.id.registro_facebook;
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                socialDesdeRegistro = desdeRegistro;
                // The result comes back through onActivityResult, which passes it to
                // callbackManager and from there to the callback above.
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
    }

    //La API da su token a una cuenta de Facebook que conoce; una que no conoce se registra y se vuelve a intentar
    void EntrarFacebook(final String fbToken, final String nombre, final String correo, final boolean registrar) {
        new OAuth2Service().getAccessToken(fbToken).enqueue(new Callback<RespuestaFacebook>() {
            @Override
            public void onResponse(Call<RespuestaFacebook> call, Response<RespuestaFacebook> response) {
                RespuestaFacebook respuesta = response.body();
                if (respuesta != null && respuesta.access_token != null) {
                    EntrarConTokenSocial(respuesta.access_token);
                } else if (respuesta != null && registrar && respuesta.mensaje != null && respuesta.mensaje.contains("encontrado")) {
                    new RegistroService().registroFacebook(fbToken, nombre, correo).enqueue(new Callback<RespuestaGenerica>() {
                        @Override
                        public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                            if (response.body() != null && response.body().exito) {
                                // The retry passes registrar as false, so a second not-found
                                // answer shows the alert instead of registering again.
                                EntrarFacebook(fbToken, nombre, correo, false);
                            } else {
                                // Shows the server's own message when there is a body, and the
                                // generic error otherwise.
                                AlertaSocial(response.body() != null ? response.body().mensaje : getString(R.string.error_red_social));
                            }
                        }

                        @Override
                        public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                            AlertaSocial(getString(R.string.error_red_social));
                        }
                    });
                } else {
                    AlertaSocial(getString(R.string.error_red_social));
                }
            }

            @Override
            public void onFailure(Call<RespuestaFacebook> call, Throwable t) {
                Log.d("EBUS", "Error al entrar con Facebook: " + t.toString());
                AlertaSocial(getString(R.string.error_red_social));
            }
        });
    }

    //Igual que con Facebook, con el idToken de Google
    void EntrarGoogle(final String idToken, final String nombre, final String correo, final boolean registrar) {
        new OAuth2Service().getTokenGoogle(idToken).enqueue(new Callback<AccessToken>() {
            @Override
            public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                AccessToken respuesta = response.body();
                if (respuesta != null && respuesta.getAccessToken() != null) {
                    EntrarConTokenSocial(respuesta.getAccessToken());
                } else if (respuesta != null && registrar && respuesta.mensaje != null && respuesta.mensaje.contains("encontrado")) {
                    new RegistroService().registroGoogle(idToken, nombre, correo).enqueue(new Callback<RespuestaRegistro>() {
                        @Override
                        public void onResponse(Call<RespuestaRegistro> call, Response<RespuestaRegistro> response) {
                            // exito is compared with Boolean.TRUE, so a missing value counts as a
                            // failure.
                            if (response.body() != null && Boolean.TRUE.equals(response.body().exito)) {
                                EntrarGoogle(idToken, nombre, correo, false);
                            } else {
                                AlertaSocial(response.body() != null ? response.body().mensaje : getString(R.string.error_red_social));
                            }
                        }

                        @Override
                        public void onFailure(Call<RespuestaRegistro> call, Throwable t) {
                            AlertaSocial(getString(R.string.error_red_social));
                        }
                    });
                } else {
                    AlertaSocial(getString(R.string.error_red_social));
                }
            }

            @Override
            public void onFailure(Call<AccessToken> call, Throwable t) {
                Log.d("EBUS", "Error al entrar con Google: " + t.toString());
                AlertaSocial(getString(R.string.error_red_social));
            }
        });
    }

    //Con el token de la API se entra como en Twitter: se guarda y la pantalla carga los datos del usuario
    void EntrarConTokenSocial(String token) {
        // The token is kept in TokenManager for the running session and saved under "TOKEN_ER" in
        // preferences.
        AccessToken accessToken = new AccessToken();
        accessToken.setAccesToken(token);
        TokenManager.setAccessToken(accessToken);
        new SharedPreferencesHandler(this).savePreset("TOKEN_ER", token);
        //RecuperaDatosUsuario quita el loading en sus callbacks, por eso se muestra antes
        if (socialDesdeRegistro) {
            // Needs registroFragment to be assigned; the login branch needs loginFragment in the
            // same way.
            registroFragment.MostrarLoading("");
            registroFragment.RecuperaDatosUsuario();
        } else {
            loginFragment.MostrarLoading("");
            loginFragment.RecuperaDatosUsuario();
        }
    }

    void AlertaSocial(String mensaje) {
        if (socialDesdeRegistro) {
            // The registration screen's alert takes an extra "ALERTA" argument that the login
            // screen's alert does not.
            registroFragment.MostrarAlerta(getString(R.string.oops), mensaje, "ALERTA");
        } else {
            loginFragment.MostrarAlerta(getString(R.string.oops), mensaje);
        }
    }

    public void AsignarLoginFragment(LoginFragment fragment) {
        loginFragment = fragment;
    }

    public void AsignarRegistroFragment(RegistroFragment fragment) {
        registroFragment = fragment;
    }

    public void signInGoogle(LoginFragment fragment) {
        // The fragment and flag are set before the sign-in screen opens, because the result is
        // routed by them.
        loginFragment = fragment;
        socialDesdeRegistro = false;
        IniciarGoogle();
    }

    public void registroGoogle(RegistroFragment fragment) {
        registroFragment = fragment;
        socialDesdeRegistro = true;
        IniciarGoogle();
    }

    //Abre la pantalla de Google; su resultado llega a onActivityResult
    void IniciarGoogle() {
        // Requesting the id token with the web client id is what puts an idToken in the returned
        // account for EntrarGoogle.
        GoogleSignInOptions opciones = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        startActivityForResult(GoogleSignIn.getClient(this, opciones).getSignInIntent(), RC_GOOGLE);
    }

    public void setupTwitterAuthClient(TwitterAuthClient client) {
        twitterAuthClient = client;
    }

    //Al iniciar sesion registra el token de Firebase con la cuenta (POST /push/register), pone el
    //numero de notificaciones y muestra el recordatorio que abrio la app
    public void SolicitarToken() {
        // The Firebase token arrives asynchronously; on failure nothing is registered and
        // tokenDispositivo keeps its previous value, so logout then skips removing the device.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.d("EBUS", "No se obtuvo el token de Firebase: " + task.getException());
                    return;
                }
                tokenDispositivo = task.getResult();
                new NotificationPushService().registraDispositivo(tokenDispositivo).enqueue(new Callback<RespuestaGenerica>() {
                    @Override
                    public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                        Log.d("EBUS", "Dispositivo registrado: " + response.code());
                    }

                    @Override
                    public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                        Log.d("EBUS", "No se pudo registrar el dispositivo: " + t.toString());
                    }
                });
            }
        });
        // These run right away, without waiting for the token or the device registration.
        ChecaNotificaciones();
        MostrarNotificacion();
    }

    //Cuenta, como la pantalla de notificaciones, las no leidas mas las encuestas y lo pone en el badge
    public void ChecaNotificaciones() {
        new NotificationPushService().listaNotificaciones().enqueue(new Callback<RespuestaNotificaciones>() {
            @Override
            public void onResponse(Call<RespuestaNotificaciones> call, Response<RespuestaNotificaciones> response) {
                // With no body or an unsuccessful answer, the badge stays as it was.
                if (response.body() == null || !Boolean.TRUE.equals(response.body().exito)) return;
                int noLeidas = 0;
                for (RespuestaNotificacionesArray notificacion : response.body().valor) {
                    if (!notificacion.isRead) noLeidas++;
                }
                final int sinLeer = noLeidas;
                // Surveys are fetched only after the unread notifications are counted, so both
                // parts are added together in one place.
                new EncuestasService().getEncuestas().enqueue(new Callback<RespuestaEncuesta>() {
                    @Override
                    public void onResponse(Call<RespuestaEncuesta> call, Response<RespuestaEncuesta> response) {
                        boolean hayEncuestas = response.body() != null && Boolean.TRUE.equals(response.body().exito);
                        // For example, 3 unread and 2 surveys give 5; an unsuccessful survey
                        // answer adds 0.
                        notificaciones = sinLeer + (hayEncuestas ? response.body().valor.encuestas.size() : 0);
                        ColocaBadge();
                    }

                    @Override
                    public void onFailure(Call<RespuestaEncuesta> call, Throwable t) {
                        // A failed survey request still updates the badge with the unread count
                        // alone.
                        notificaciones = sinLeer;
                        ColocaBadge();
                    }
                });
            }

            @Override
            public void onFailure(Call<RespuestaNotificaciones> call, Throwable t) {
                // When the list itself fails, the count and the badge are left unchanged.
                Log.d("EBUS", "No se pudieron contar las notificaciones: " + t.toString());
            }
        });
    }

    //Atrapa el recordatorio que abrio la app: con las notificaciones ya abiertas muestra el boleto de su folio
    public void CachaNotificacion() {
        // Cleared before the lookup, so a reminder is handled only once even if its ticket is not
        // found.
        if (!notificacionPendiente) return;
        notificacionPendiente = false;
        // The folio is compared as text, so folio 1234567 matches a ticket whose folioPreimpreso
        // is "1234567".
        final String folio = String.valueOf(folioNotificacion);
        new BoletosFetcher(new BoletosListener() {
            @Override
            public void boletosAutobusRecuperados(List<RespuestaBoletosContent> boletos, List<String> formasDePago, List<Boolean> cambiados, boolean error, String mostrarError) {
                // The error flag is not checked; with no matching ticket, nothing is shown.
                for (int i = 0; i < boletos.size(); i++) {
                    if (folio.equals(boletos.get(i).contenido.folioPreimpreso)) {
                        Bundle datosEnviar = new Bundle();
                        datosEnviar.putInt("idBoleto", i);
                        datosEnviar.putString("formaDePago", formasDePago.get(i));
                        datosEnviar.putBoolean("cambiado", cambiados.get(i));
                        // The whole list is shared and idBoleto indexes into it, with the payment
                        // form and changed flag taken from the same index.
                        boletoSeleccionado = boletos;
                        Fragment boletoFragment = new VerBoletoFragment();
                        boletoFragment.setArguments(datosEnviar);
                        getFragmentManager().beginTransaction().replace(R.id.main_fragment, boletoFragment).addToBackStack(null).commit();
                        return;
                    }
                }
            }
        }).RecuperarBoletosAutobus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed to the Twitter and Facebook clients when they exist, then checked
        // for the Google request code.
        if (twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == RC_GOOGLE) {
            try {
                // getResult throws ApiException when sign-in was cancelled or failed, so that case
                // only logs the status code; a success tries the API with registrar set to true.
                GoogleSignInAccount cuenta = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                EntrarGoogle(cuenta.getIdToken(), cuenta.getDisplayName(), cuenta.getEmail(), true);
            } catch (ApiException e) {
                Log.d("EBUS", "Inicio con Google cancelado: " + e.getStatusCode());
            }
        }
    }
}
