/*
 * Lets the user unlink the Punto Abordo benefits program from their account. On each start it
 * shows the user's email from the activity's datosUsuario. If that lookup fails, it fetches the
 * user data from the server and enables the unlink button only once the data arrives. Pressing the
 * button sends a DesvincularSend through PuntoAbordoService and swaps the button for a looping
 * Lottie animation until the reply. On success it clears the activity's userPL and isSocio and
 * stores isUser=false in the "puntoA" preferences. Accepting the resulting alert then replaces the
 * main fragment with TipoCompraFragment; every other outcome only shows an alert.
 */
package com.obrilor.ebusphone.PuntoAbordo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.obrilor.ebusphone.MainActivity;
import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.TipoCompraFragment;
import com.obrilor.ebusphone.model.PuntoAbordo.DesvincularSend;
import com.obrilor.ebusphone.service.PuntoAbordo.PuntoAbordoService;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.CustomProgressDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Desvincular extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener {

    Button bt_desvincular;
    LottieAnimationView animation;
    /**
     * Holds the fragment for the Retrofit callbacks, where this refers to the anonymous callback
     * rather than to the fragment.
     */
    Desvincular myself;
    TextView tx_correo;
    CustomProgressDialog loadingFragment;
    /**
     * Set to true only after a successful unlink, and read by onAceptarClick to decide whether
     * accepting the alert navigates away.
     */
    boolean exito = false;

    public Desvincular() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_desvincular, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        myself = this;

        IniciaView();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.bt_desvincular:

                DesvincularCuenta();

                break;

            case R.id.menuButton:

                ((MainActivity)getActivity()).OpenDrawer();

                break;
        }

    }

    void IniciaView(){

        bt_desvincular = (Button) getView().findViewById(R.id.bt_desvincular);

        tx_correo = (TextView) getView().findViewById(R.id.tx_correo);

        ImageButton btMenu = (ImageButton) getView().findViewById(R.id.menuButton);

        btMenu.setOnClickListener(this);

        // If the activity has no linked user data yet, the email lookup throws and the data is
        // fetched from the server instead; the unlink button gets its listener once it arrives.
        try {
            tx_correo.setText(((MainActivity) getActivity()).datosUsuario.userPL.emailPL);
            bt_desvincular.setOnClickListener(this);


        }catch (Exception e){

            RecuperaDatos();

        }

    }

    void DesvincularCuenta(){

        Log.d("LUCIO", "MANDAMOS A Desvincular la cuenta" );

        DesvincularSend send = new DesvincularSend();
        // The request carries only the platform tag; the account to unlink is not set on this
        // object.
        send.plataforma = "APPANDROID";

        Call<RespuestaGenerica> call = new PuntoAbordoService().desvincular(send);

        // Must run before the request's callbacks can fire, because it assigns the animation field
        // that AnimacionQuita later hides.
        AnimacionCorre();

        call.enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {

                AnimacionQuita();

                try {
                    // A null body throws here and lands in the catch below, as does a null
                    // getActivity() if the fragment was detached while waiting.
                    if (response.body().exito){

                        (((MainActivity)getActivity()).datosUsuario).userPL = null;
                        ((MainActivity)getActivity()).OpenPunto();
                        exito = true;
                        ((MainActivity)getActivity()).isSocio = false;
                        // Same preference file and key that MiSaldoPunto sets to true after a
                        // successful balance query, so this marks the user as no longer a member.
                        SharedPreferences preferenciasPunto= getActivity().getSharedPreferences("puntoA", Context.MODE_PRIVATE);
                        preferenciasPunto.edit().putBoolean("isUser", false).apply();

                        MostarAlertaExito("¡FELICIDADES!","Tu programa de Beneficios Punto Abordo fue desvinculada de tu cuenta de Ebus.\n" +
                                "Ya no podrás acumular ni redimir puntos. Esperamos verte pronto");


                    }else {
                        Log.d("LUCIO", "El desvincular si regresó algo en el cuerpo pero el exito dice: " + response.body().exito);
                        Log.d("LUCIO", "Parece que todo el mensaje es: " + response.body().toString());
                        // On a refused unlink, the server's own mensaje is shown as the alert
                        // text.
                        MostarAlertaExito("¡Oops!", response.body().mensaje);
                    }

                }catch (Exception e){
                    MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.");
                }

            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                // Restores the button so the user can try again after a network or conversion
                // failure.
                AnimacionQuita();
                MostarAlertaExito("¡Oops!", "Ocurrió un error al procesar su solicitud.");
                Log.d("ER", "Ocurrió un error al borrar la tarjeta en TARJETA FRAGMENT y dice: "+t.toString());

            }
        });
    }

    void RecuperaDatos(){

        // Shows a blocking dialog while the user data is fetched; both callbacks close it first.
        MostrarLoading("");

        UsuarioService service = new UsuarioService();

        service.getDatos().enqueue(new Callback<RespuestaGenerica<UsuarioDatos>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<UsuarioDatos>> call, Response<RespuestaGenerica<UsuarioDatos>> response) {

                DismissLoading();
                // When the fragment is no longer attached, no views or fragment manager are
                // usable, so the reply is dropped; the dialog was already dismissed above.
                if (!isAdded()) return;

                try {
                    if (response.body() != null){

                        if (response.body().exito){

                            tx_correo.setText(response.body().valor.email);
                            // The unlink button gets its listener only at this point, so it stays
                            // inert until the email is known.
                            bt_desvincular.setOnClickListener(myself);

                            // Stores the fetched data on the activity, where IniciaView looks for
                            // the email on the next start.
                            try {
                                (((MainActivity)getActivity()).datosUsuario) = response.body().valor;


                            }catch (Exception e){
                                ((MainActivity)getActivity()).datosUsuario = new UsuarioDatos();
                                (((MainActivity)getActivity()).datosUsuario) = response.body().valor;


                            }



                        }else {
                            MostarAlertaExito("¡Oops!", response.body().mensaje);

                        }

                    }else {
                        MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.");

                    }
                }catch (NullPointerException e){
                    MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.");

                }

            }

            @Override
            public void onFailure(Call<RespuestaGenerica<UsuarioDatos>> call, Throwable t) {

                DismissLoading();
                if (!isAdded()) return;

                Log.d("Lucio", "Ocurrió un error: "+t.toString());

                MostarAlertaExito("¡Oops!", "Ocurrió un error al procesar su solicitud.");
            }
        });

    }

    void AnimacionCorre(){

        // Looked up on each call. Hiding the button keeps the user from sending a second unlink
        // while one is pending.
        animation = (LottieAnimationView) getView().findViewById(R.id.animation);
        bt_desvincular.setVisibility(View.GONE);

        animation.setVisibility(View.VISIBLE);

        // The images folder is set before the animation file so that the animation's image assets
        // resolve from "images/" in the app's assets.
        animation.setImageAssetsFolder("images/");

        animation.setAnimation("data_2.json");

        animation.loop(true);

        animation.playAnimation();

    }

    void AnimacionQuita(){

        bt_desvincular.setVisibility(View.VISIBLE);
        animation.setVisibility(View.GONE);

    }

    void MostrarLoading(String mensaje){

        FragmentManager fm = getFragmentManager();
        // Keeps the dialog in a field so that DismissLoading can close it later.
        loadingFragment = new CustomProgressDialog(mensaje);
        loadingFragment.setTargetFragment(this, 0);
        loadingFragment.show(fm,"Loading");

    }

    void DismissLoading(){

        // Covers the case where no loading dialog was ever shown (null field) or the dismiss
        // itself fails; either is just logged.
        try {
            loadingFragment.dismiss();
        }catch (Exception e){
            Log.d("LUCIO", "Ocurrió un error al quitar el fragmento "+e.toString());
        }

    }

    void MostarAlertaExito(String titulo, String mensaje){

        FragmentManager fm = getFragmentManager();
        // Every alert uses the "EXITO" type, including error messages. The target is this
        // fragment, which implements AlertaDialog.AlertaListener.
        final AlertaDialog aceptarDialog = new AlertaDialog(titulo, mensaje, "EXITO");
        aceptarDialog.setTargetFragment(this, 0);
        aceptarDialog.show(fm,"Alerta");

    }

    /**
     * Alerts other than the one after a successful unlink lead to no action here.
     */
    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean cancel_otros) {


        if (exito){
            TipoCompraFragment tipoCompraFragment = new TipoCompraFragment();
            FragmentTransaction fragmentTransactionsB = getFragmentManager().beginTransaction();
            fragmentTransactionsB.replace(R.id.main_fragment, tipoCompraFragment).addToBackStack(null).commit();

        }

    }

}
