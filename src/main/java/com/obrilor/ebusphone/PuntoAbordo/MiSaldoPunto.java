/*
 * Shows the user's Punto Abordo points balance and, when it is high enough, offers to spend the
 * points on a ticket. Each start runs a chain of calls. RecuperaDatos fetches the user data and
 * stores it on the activity, then RecuperaPuntoAbordo queries the program account. That query
 * stores the account as JSON and isUser=true in the "puntoA" preferences, and then calls
 * RellenaView. RellenaView reads the JSON back and fills in the name, email, balance and avatar.
 * Tapping the use button asks for confirmation, and accepting it logs an analytics event and opens
 * ComprarBoletoFragment. Each network step shows a loading dialog, and errors show alerts labelled
 * "Regresar".
 */
package com.obrilor.ebusphone.PuntoAbordo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

public class MiSaldoPunto extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener {

    TextView tx_nombre;
    TextView tx_correo;
    TextView tx_puntos;
    TextView tx_viaja_hoy_mismo;
    TextView tx_puntos_suficientes;

    LinearLayout bt_usar;
    DiamondImageView im_avatar;

    CustomProgressDialog loadingFragment;


    /**
     * Marks the next accepted alert as the purchase confirmation, because error alerts report to
     * the same onAceptarClick.
     */
    boolean comprar = false;

    public MiSaldoPunto() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mi_saldo_punto, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs every time the fragment becomes visible, including on returning from the
        // purchase screen, so both requests and the loading dialog repeat each time.
        IniciaView();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.menuButton:

                ((MainActivity)getActivity()).OpenDrawer();

                break;
        }

    }

    void IniciaView(){

        ImageButton btMenu = (ImageButton) getView().findViewById(R.id.menuButton);
        im_avatar = (DiamondImageView) getView().findViewById(R.id.im_avatar);
        bt_usar = (LinearLayout) getView().findViewById(R.id.bt_usar);

        tx_nombre = (TextView) getView().findViewById(R.id.tx_nombre);
        tx_correo = (TextView) getView().findViewById(R.id.tx_correo);
        tx_puntos = (TextView) getView().findViewById(R.id.tx_puntos);
        tx_viaja_hoy_mismo = (TextView) getView().findViewById(R.id.tx_viaja_hoy_mismo);
        tx_puntos_suficientes = (TextView) getView().findViewById(R.id.tx_puntos_suficientes);

        btMenu.setOnClickListener(this);

        // Starts the request chain; the views are filled only once both requests succeed.
        RecuperaDatos();

    }

    void RellenaView(){

        SharedPreferences preferenciasPunto= getActivity().getSharedPreferences("puntoA", Context.MODE_PRIVATE);
        // "nada" is the fallback when nothing is stored. It is not a JSON object, so parsing fails
        // and the catch leaves the views unfilled.
        String strObj = preferenciasPunto.getString("datos", "nada");

        Gson gson = new Gson();
        java.lang.reflect.Type type = new TypeToken<PuntoAbordoUsuario>() {}.getType();

        try {
            PuntoAbordoUsuario usuario = gson.fromJson(strObj, type);

            tx_nombre.setText(usuario.nombre);
            // The email comes from the activity's datosUsuario, which RecuperaDatos stored before
            // this runs, not from the stored program data.
            tx_correo.setText((((MainActivity)getActivity()).datosUsuario).userPL.emailPL);
            tx_puntos.setText(usuario.saldo);

            Picasso.with(getActivity())
                    .load((((MainActivity)getActivity()).datosUsuario).picture)
                    .into(im_avatar);

            // Sets the activity-wide comprandoPuntoAbordo flag and the local comprar flag, then
            // asks for confirmation; the purchase screen opens only on accept.
            bt_usar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    ((MainActivity)getActivity()).comprandoPuntoAbordo = true;

                    comprar = true;

                    MostarAlertaExito("Confirmación", "Los boletos comprados con puntos de Punto a Bordo no pueden cancelarse. ¿Deseas continuar?", "Continuar");

                }
            });

            // 620 points is the cutoff. A saldo of "619" hides the button and shows the
            // encouragement text, while "620" shows the button. A non-numeric saldo throws here
            // after the fields and listener are already set, leaving the button's visibility as it
            // was.
            if (Integer.valueOf(usuario.saldo)<620){
                bt_usar.setVisibility(View.GONE);

                tx_puntos_suficientes.setTypeface(null, Typeface.BOLD);
                tx_puntos_suficientes.setText("¡Ánimo!");

                tx_viaja_hoy_mismo.setTypeface(null, Typeface.NORMAL);
                tx_viaja_hoy_mismo.setText("Viaja más y obtén un viaje gratis.");

            }else {
                bt_usar.setVisibility(View.VISIBLE);
            }



        }catch (Exception e){

        }

    }

    void RecuperaDatos(){

        // The dialog opened here is closed in the callback, before RecuperaPuntoAbordo opens its
        // own.
        MostrarLoading("");

        UsuarioService service = new UsuarioService();

        service.getDatos().enqueue(new Callback<RespuestaGenerica<UsuarioDatos>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<UsuarioDatos>> call, Response<RespuestaGenerica<UsuarioDatos>> response) {

                DismissLoading();
                // A reply that arrives after the fragment is detached is ignored, since
                // getActivity() and the fragment manager would not be usable.
                if (!isAdded()) return;

                try {
                    if (response.body() != null){

                        if (response.body().exito){


                            try {
                                (((MainActivity)getActivity()).datosUsuario) = response.body().valor;


                            }catch (Exception e){
                                ((MainActivity)getActivity()).datosUsuario = new UsuarioDatos();
                                (((MainActivity)getActivity()).datosUsuario) = response.body().valor;


                            }

                            // Called only after datosUsuario is stored, because RellenaView reads
                            // the email and picture from it.
                            RecuperaPuntoAbordo();

                        }else {
                            MostarAlertaExito("¡Oops!", response.body().mensaje, "Regresar");

                        }

                    }else {
                        MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.", "Regresar");

                    }
                }catch (NullPointerException e){
                    MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.", "Regresar");

                }

            }

            @Override
            public void onFailure(Call<RespuestaGenerica<UsuarioDatos>> call, Throwable t) {

                DismissLoading();
                if (!isAdded()) return;

                Log.d("Lucio", "Ocurrió un error: "+t.toString());

                MostarAlertaExito("¡Oops!", "Ocurrió un error al procesar su solicitud.", "Regresar");
            }
        });

    }

    void RecuperaPuntoAbordo(){

        MostrarLoading("");

        PuntoAbordoService service = new PuntoAbordoService();

        service.consultar().enqueue(new Callback<RespuestaGenerica<PuntoAbordoUsuario>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<PuntoAbordoUsuario>> call, Response<RespuestaGenerica<PuntoAbordoUsuario>> response) {

                DismissLoading();
                // Same detached-fragment guard as in RecuperaDatos; the dialog is dismissed before
                // it.
                if (!isAdded()) return;

                try {
                    // A null body throws here and is handled by the catch below, which shows the
                    // generic error alert.
                    if (response.body().exito){

                        DismissLoading();

                        SharedPreferences preferenciasPunto= getActivity().getSharedPreferences("puntoA", Context.MODE_PRIVATE);
                        // The flag and the data are written in two separate edits. Desvincular
                        // sets this same isUser key back to false.
                        preferenciasPunto.edit().putBoolean("isUser",true).apply();

                        Gson gson = new Gson();
                        // The account is persisted before RellenaView runs, because RellenaView
                        // reads the data back from the preferences rather than from the response.
                        preferenciasPunto.edit().putString("datos", gson.toJson(response.body().valor)).apply();

                        Log.d("PuntoAbordo", "Tenemos esto famalam: "+new Gson().toJson(response.body().valor));

                        RellenaView();


                    }else {
                        MostarAlertaExito("¡Oops!", response.body().mensaje, "Regresar");
                    }
                }catch (Exception e){

                    MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.", "Regresar");

                }

            }

            @Override
            public void onFailure(Call<RespuestaGenerica<PuntoAbordoUsuario>> call, Throwable t) {

                DismissLoading();
                if (!isAdded()) return;

                Log.d("ER", "Ocurrió un error al borrar la tarjeta en TARJETA FRAGMENT y dice: "+t.toString());

                MostarAlertaExito("¡Oops!", "Ocurrió un error al procesar su solicitud.", "Regresar");
            }
        });

    }


    void MostrarLoading(String mensaje){

        FragmentManager fm = getFragmentManager();
        // Any dialog still on screen is closed before the field is overwritten, so that its
        // reference is not lost while it is showing.
        DismissLoading();
        loadingFragment = new CustomProgressDialog(mensaje);
        loadingFragment.setTargetFragment(this, 0);
        loadingFragment.show(fm,"Loading");

    }

    void DismissLoading(){

        try {
            loadingFragment.dismiss();
        }catch (Exception e){
            Log.d("LUCIO", "Ocurrió un error al quitar el fragmento "+e.toString());
        }

    }

    void MostarAlertaExito(String titulo, String mensaje, String boton){

        FragmentManager fm = getFragmentManager();
        // The fourth argument is the button label, "Continuar" for the confirmation and "Regresar"
        // for the errors.
        final AlertaDialog aceptarDialog = new AlertaDialog(titulo, mensaje, "EXITO", boton);
        aceptarDialog.setTargetFragment(this, 0);
        aceptarDialog.show(fm,"Alerta");

    }

    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean cancel_otros) {

        // comprar is reset here, so only the accept right after a confirmation opens the purchase
        // screen.
        if (comprar){
            comprar = false;
            ((MainActivity)getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Compra")
                    .setAction("El usuario ingresa a configurar su búsqueda de corridas por destino.")
                    .setLabel("El usuario ingresa a configurar su búsqueda de corridas por destino.")
                    .build());

            // Added to the back stack, so going back returns here, which runs onStart and reloads
            // the balance.
            ComprarBoletoFragment fragment = new ComprarBoletoFragment();
            FragmentTransaction fragmentTransactionsB = getFragmentManager().beginTransaction();
            fragmentTransactionsB.replace(R.id.main_fragment, fragment).addToBackStack(null).commit();


        }

    }

}
