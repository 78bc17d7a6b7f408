/*
 * Shows the signed-in user's loyalty points balance and lets them start a ticket purchase paid
 * with points. On start it looks up its views, then chains two network calls. The profile request
 * stores its result on MainActivity. On success the points request caches its result as JSON under
 * the "datos" key of the "puntoA" preferences, and RellenaView reads that cache back to fill the
 * screen. A loading dialog covers the calls, and each failure ends in an AlertaDialog targeted at
 * this fragment; onAceptarClick navigates only when the use-points button set the comprar flag.
 */
package com.obrilor.ebusphone.PuntoAbordo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.DiamondImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrilor.ebusphone.ComprarBoletoFragment;
import com.obrilor.ebusphone.MainActivity;
import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.model.PuntoAbordo.PuntoAbordoUsuario;
import com.obrilor.ebusphone.service.PuntoAbordo.PuntoAbordoService;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MisDatosPunto extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener {

    LinearLayout bt_usar;
    DiamondImageView im_avatar;
    TextView tx_nombre, tx_correo, tx_puntos, tx_puntos_acumulados, tx_puntos_redimidos, tx_puntos_vencidos;
    TextView tx_viaja_hoy_mismo, tx_puntos_suficientes;
    /**
     * Holds the dialog from the latest MostrarLoading call, and DismissLoading closes whichever
     * one is held at that moment.
     */
    CustomProgressDialog loadingFragment;
    /**
     * Set only by the use-points button and cleared in onAceptarClick, so acknowledging an error
     * alert does not open the purchase screen.
     */
    boolean comprar = false;

    public MisDatosPunto() {}

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mis_datos_punto, container, false);
    }

    /**
     * Runs the view lookup and both network calls on every start, so coming back to this fragment
     * through the back stack fetches the profile and points again.
     */
    @Override
    public void onStart() {
        super.onStart();
        IniciaViews();
    }

    @Override
    public void onClick(View v) {
        // Handles only the menu button; bt_usar gets its own anonymous listener in RellenaView
        // once the data has loaded.
        switch (v.getId()) {
            case R.id.menuButton:
                ((MainActivity)getActivity()).OpenDrawer();
                break;
        }
    }

    /**
     * Must run after onCreateView has inflated the layout, because every lookup goes through
     * getView(); it ends by starting the data fetch.
     */
    void IniciaViews() {
        ImageButton menu = (ImageButton) getView().findViewById(R.id.menuButton);
        im_avatar = (DiamondImageView) getView().findViewById(R.id.im_avatar);
        tx_nombre = (TextView) getView().findViewById(R.id.tx_nombre);
        tx_correo = (TextView) getView().findViewById(R.id.tx_correo);
        tx_puntos = (TextView) getView().findViewById(R.id.tx_puntos);
        bt_usar = (LinearLayout) getView().findViewById(R.id.bt_usar);
        tx_puntos_acumulados = (TextView) getView().findViewById(R.id.tx_puntos_acumulados);
        tx_puntos_redimidos = (TextView) getView().findViewById(R.id.tx_puntos_redimidos);
        tx_puntos_vencidos = (TextView) getView().findViewById(R.id.tx_puntos_vencidos);
        tx_viaja_hoy_mismo = (TextView) getView().findViewById(R.id.tx_viaja_hoy_mismo);
        tx_puntos_suficientes = (TextView) getView().findViewById(R.id.tx_puntos_suficientes);

        menu.setOnClickListener(this);

        RecuperaDatos();
    }

    /**
     * Fills the screen from the cached JSON, not from a response object, so it shows whatever
     * RecuperaPuntoAbordo last stored. Any exception in the block, such as a null field or a bad
     * number, lands in the catch and shows the generic alert.
     */
    void RellenaView() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("puntoA", Context.MODE_PRIVATE);
        try {
            // When nothing is cached the default "nada" is not valid JSON, Gson throws, and the
            // catch shows the generic error alert.
            PuntoAbordoUsuario puntoAbordoUsuario = new Gson().fromJson(sharedPref.getString("datos", "nada"), new TypeToken<PuntoAbordoUsuario>(){}.getType());
            tx_nombre.setText(puntoAbordoUsuario.nombre);
            // The email and avatar come from MainActivity.datosUsuario, which RecuperaDatos set
            // before the points call started, not from the points record.
            tx_correo.setText(((MainActivity)getActivity()).datosUsuario.userPL.emailPL);
            tx_puntos.setText(puntoAbordoUsuario.saldo+" PTS");
            tx_puntos_acumulados.setText(puntoAbordoUsuario.puntosAcumulados);
            tx_puntos_redimidos.setText(puntoAbordoUsuario.puntosRedimidos);
            // Expired points are written as a fixed "0" instead of being read from the cached
            // record.
            tx_puntos_vencidos.setText("0");
            Picasso.with(getActivity()).load(((MainActivity)getActivity()).datosUsuario.picture).into(im_avatar);
            // Registered again on each fill. It sets both MainActivity.comprandoPuntoAbordo and
            // the local comprar flag before asking for confirmation, so acknowledging that alert
            // in onAceptarClick opens the purchase screen.
            bt_usar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).comprandoPuntoAbordo = true;
                    comprar = true;
                    MostarAlertaExito("Confirmación", "Los boletos comprados con puntos de Punto a Bordo no pueden cancelarse. ¿Deseas continuar?", "Continuar");
                }
            });
            // Below 620 points the balance is not enough for a free trip
            if(Integer.valueOf(puntoAbordoUsuario.saldo) < 620) {
                // For saldo "619" the button is hidden and both texts change to the encouragement
                // message; for "620" the else branch keeps it visible. A non-numeric saldo makes
                // Integer.valueOf throw into the catch below.
                bt_usar.setVisibility(View.GONE);
                tx_puntos_suficientes.setTypeface(null, Typeface.BOLD);
                tx_puntos_suficientes.setText("¡Ánimo!");
                tx_viaja_hoy_mismo.setTypeface(null, Typeface.NORMAL);
                tx_viaja_hoy_mismo.setText("Viaja más y obtén un viaje gratis.");
            }
            else {
                bt_usar.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.", "Regresar");
        }
    }

    /**
     * First of the two chained calls. The loading dialog shown here is dismissed in its callback,
     * and on success RecuperaPuntoAbordo runs without showing a new dialog.
     */
    void RecuperaDatos() {
        MostrarLoading("");
        UsuarioService usuarioService = new UsuarioService();
        Call<RespuestaGenerica<UsuarioDatos>> call =
                usuarioService.getDatos();
        call.enqueue(new Callback<RespuestaGenerica<UsuarioDatos>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<UsuarioDatos>> call, Response<RespuestaGenerica<UsuarioDatos>> response) {
                DismissLoading();
                // The callback can arrive after the fragment is detached, when getActivity() would
                // be null; returning here skips every use of the activity and fragment manager.
                if(!isAdded()) return;
                try {
                    if(response.body() != null) {
                        if (response.body().exito) {
                            // The profile is stored on MainActivity before the points request,
                            // because RellenaView later reads its email and picture.
                            try {
                                ((MainActivity)getActivity()).datosUsuario = response.body().valor;
                            }
                            catch (Exception e) {
                                ((MainActivity)getActivity()).datosUsuario = new UsuarioDatos();
                                ((MainActivity)getActivity()).datosUsuario = response.body().valor;
                            }
                            RecuperaPuntoAbordo();
                        } else {
                            // A server-side failure shows the server's own message instead of the
                            // generic text.
                            MostarAlertaExito("¡Oops!", response.body().mensaje, "Regresar");
                        }
                    }
                    else {
                        MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.", "Regresar");
                    }
                }
                catch (NullPointerException e) {
                    MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.", "Regresar");
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<UsuarioDatos>> call, Throwable e) {
                DismissLoading();
                if(!isAdded()) return;
                Log.d("Dev", "Ocurrió un error: " + e.toString());
                MostarAlertaExito("¡Oops!", "Ocurrió un error al procesar su solicitud.", "Regresar");
            }
        });
    }

    /**
     * Second call of the chain; it runs only after the profile has been stored on MainActivity.
     */
    void RecuperaPuntoAbordo() {
        PuntoAbordoService puntoAbordoService = new PuntoAbordoService();
        retrofit2.Call<RespuestaGenerica<PuntoAbordoUsuario>> consulta = puntoAbordoService.consultar();
        consulta.enqueue(new Callback<RespuestaGenerica<PuntoAbordoUsuario>>() {
            @Override
            public void onResponse(retrofit2.Call<RespuestaGenerica<PuntoAbordoUsuario>> call, Response<RespuestaGenerica<PuntoAbordoUsuario>> response) {
                DismissLoading();
                if(!isAdded()) return;
                try {
                    // A null body throws NullPointerException here, which the catch turns into the
                    // generic alert.
                    if (response.body().exito) {
                        SharedPreferences sharedPref = getActivity().getSharedPreferences("puntoA", Context.MODE_PRIVATE);
                        // The flag and the JSON use separate apply() calls. apply() updates the
                        // in-memory preferences at once, so RellenaView, called right after, reads
                        // the new "datos" value.
                        sharedPref.edit().putBoolean("isUser", true).apply();
                        sharedPref.edit().putString("datos", new Gson().toJson(response.body().valor)).apply();
                        Log.d("PuntoAbordo", "Tenemos esto famalam: "+ new Gson().toJson(response.body().valor));
                        RellenaView();
                    } else {
                        MostarAlertaExito("¡Oops!", response.body().mensaje, "Regresar");
                    }
                }
                catch (Exception e) {
                    MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.", "Regresar");
                }
            }
            @Override
            public void onFailure(Call<RespuestaGenerica<PuntoAbordoUsuario>> call, Throwable t) {
                DismissLoading();
                if(!isAdded()) return;
                Log.d("ER", "Ocurrió un error al borrar la tarjeta en TARJETA FRAGMENT y dice: "+t.toString());
                MostarAlertaExito("¡Oops!", "Ocurrió un error al procesar su solicitud.", "Regresar");
            }
        });
    }

    /**
     * Sets this fragment as the dialog's target and replaces loadingFragment, so DismissLoading
     * can reach only the most recently shown dialog.
     */
    void MostrarLoading(String mensaje) {
        FragmentManager fragmentManager = getFragmentManager();
        loadingFragment = new CustomProgressDialog(mensaje);
        loadingFragment.setTargetFragment(MisDatosPunto.this, 0);
        loadingFragment.show(fragmentManager, "Loading");
    }

    /**
     * Any exception is caught and logged, for example when no dialog was ever shown and
     * loadingFragment is still null.
     */
    void DismissLoading() {
        try {
            loadingFragment.dismiss();
        }
        catch (Exception e) {
            Log.d("DEV", "Ocurrió un error al quitar el fragmento "+e.toString());
        }
    }

    /**
     * Passes a fixed "EXITO" as the third AlertaDialog argument and boton as the fourth. The
     * target is this fragment, which implements AlertaDialog.AlertaListener.
     */
    void MostarAlertaExito(String titulo, String mensaje, String boton) {
        FragmentManager fragmentManager = getFragmentManager();
        AlertaDialog dialog = new AlertaDialog(titulo, mensaje, "EXITO", boton);
        dialog.setTargetFragment(MisDatosPunto.this, 0);
        dialog.show(fragmentManager, "Alerta");
    }


    /**
     * Called for every alert, errors included. It ignores acepto and acts only when comprar is
     * set, clearing it first so a later alert does not navigate again.
     */
    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean acepto) {
        if(comprar == true) {
            comprar = false;
            ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Compra").setAction("El usuario ingresa a configurar su búsqueda de corridas por destino.")
                    .setLabel("El usuario ingresa a configurar su búsqueda de corridas por destino.").build());
            ComprarBoletoFragment nuevoFragmento = new ComprarBoletoFragment();
            // replace with addToBackStack lets Back return here, where onStart loads the data
            // again.
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment, nuevoFragmento)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
