package com.obrilor.ebusphone.Notificaciones;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.ebusphone.MainActivity;
import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.service.Notificaciones.NotificationPushService;
import com.obrilor.ebusphone.service.RespuestaGenerica;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Detail screen for one entry opened from the notifications list; arguments "tipo", "titulo",
 * "mensaje", "notificationId" and "isRead" must all be set, since IniciaView reads them without
 * null checks.
 */
public class InicioEncuestaFragment extends Fragment implements View.OnClickListener {
    InicioEncuestaFragment myself;

    boolean isRead = false;
    int notificationId = 0;
    String notificacion = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inicio_encuesta, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are wired in onStart rather than onCreateView, so the setup and any mark-as-read
        // call repeat each time the fragment restarts.
        IniciaView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.menuButton:
                ((MainActivity)getActivity()).OpenDrawer();
                break;
            case R.id.tx_borrar:
                Borrar();
        }
    }

    void IniciaView(){
        ImageView menuButton = (ImageView)getView().findViewById(R.id.menuButton);
        TextView tx_titulo = (TextView)getView().findViewById(R.id.tx_titulo);
        TextView tx_mensaje = (TextView)getView().findViewById(R.id.tx_mensaje);
        TextView tx_borrar = (TextView)getView().findViewById(R.id.tx_borrar);

        myself = this;

        Bundle bundle=this.getArguments();
        // A missing "tipo" leaves this null and the equals call below throws, so the caller must
        // always supply it.
        notificacion = bundle.getString("tipo");
        String titulo = bundle.getString("titulo");
        String mensaje = bundle.getString("mensaje");

        notificationId = bundle.getInt("notificationId");
        isRead = bundle.getBoolean("isRead");

        // Only "noti" entries get the delete action and the read mark; surveys ("encuesta") show
        // their text as is with delete hidden.
        if (notificacion.equals("noti")){
            tx_titulo.setText(titulo);
            // The "<Msj>" marker is stripped from push text before display; a null message here
            // throws.
            tx_mensaje.setText(mensaje.replace("<Msj>", ""));
            tx_borrar.setVisibility(View.VISIBLE);

            // Skipped when already read to avoid a redundant server call.
            if (!isRead)
                MarcaLeido();
        } else {
            tx_titulo.setText(titulo);
            tx_mensaje.setText(mensaje);
            tx_borrar.setVisibility(View.GONE);
        }

        menuButton.setOnClickListener(this);
        tx_borrar.setOnClickListener(this);
    }

    /**
     * Fire-and-forget: the outcome is only logged and the screen does not change either way.
     */
    void MarcaLeido() {
        new NotificationPushService().marcaNotificacion(notificationId).enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                try {
                    if (response.body().exito) {
                        Log.d("Marco", "Exito al marcar la notificacion como leida");
                    } else {
                        Log.d("Marco", "Ocurrió un error al marcar la notificacion como leida");
                    }
                } catch (NullPointerException e){
                    Log.d("Marco", "Ocurrió un error al marcar la notificacion como leida: " + e.toString());
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                Log.d("Marco", "Ocurrió un error al marcar la notificacion como leida: " + t.toString());
            }
        });
    }

    /**
     * On success returns to a fresh Notificaciones list, which reloads from the server; on failure
     * the user stays here with no visible message.
     */
    public void Borrar() {
        new NotificationPushService().eliminaNotificacion(notificationId).enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                try {
                    if (response.body().exito) {
                        Notificaciones fragment = new Notificaciones();
                        // Runs inside an async callback; if the fragment was detached meanwhile
                        // getFragmentManager may be null, and that NPE is swallowed by the catch
                        // below.
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.main_fragment, fragment)
                                .addToBackStack(null)
                                .commit();
                    } else {
                        Log.d("Marco", "Ocurrió un error al eliminar las notificaciones");
                    }
                } catch (NullPointerException e){
                    Log.d("Marco", "Ocurrió un error al eliminar las notificaciones: " + e.toString());
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                Log.d("Marco", "Ocurrió un error al eliminar las notificaciones: " + t.toString());
            }
        });
    }
}
