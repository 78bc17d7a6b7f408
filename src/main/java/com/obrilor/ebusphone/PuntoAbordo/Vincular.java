/*
 * Links the user's account to the loyalty program, or shows a benefits panel that leads to the
 * link form. The vincular flag chooses the panel and survives recreation through the saved
 * instance state. It also decides what the two link buttons do: check and send the email and phone
 * fields, or switch to the form. A successful link marks MainActivity.isSocio and the "isUser"
 * preference, reloads the profile and calls MainActivity.OpenPunto. Alerts report each outcome,
 * and the exito and correoEmpty flags tell onAceptarClick where to go when an alert is
 * acknowledged.
 */
package com.obrilor.ebusphone.PuntoAbordo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.obrilor.ebusphone.MainActivity;
import com.obrilor.ebusphone.MisDatosFragment;
import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.model.PuntoAbordo.VincularSend;
import com.obrilor.ebusphone.service.PuntoAbordo.PuntoAbordoService;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.CustomProgressDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Vincular extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener {
    EditText et_correo, et_telefono;
    RelativeLayout rl_vincular, rl_beneficios;
    LinearLayout bt_vincular, bt_vincular2;
    ImageButton menuButton;
    LottieAnimationView animation;
    /**
     * True shows the link form and false the benefits panel; the one-argument constructor sets it.
     */
    boolean vincular = true;
    CustomProgressDialog loadingFragment;
    /**
     * Set to this in onStart and used as the target fragment of every dialog shown from here.
     */
    Vincular myself;
    boolean exito = false;
    /**
     * Set when the loaded profile has an empty email, so the acknowledgement opens
     * MisDatosFragment.
     */
    boolean correoEmpty = false;

    public Vincular() {}

    /**
     * Passing false opens on the benefits panel. The value is saved in onSaveInstanceState and
     * read back in onCreateView, because recreation goes through the no-argument constructor.
     */
    public Vincular(boolean mostrarFormulario) {
       vincular = mostrarFormulario;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A restored value wins over the one from the constructor; the second argument keeps the
        // current value when the key is absent.
        if(savedInstanceState != null) vincular = savedInstanceState.getBoolean("vincular", vincular);
        return inflater.inflate(R.layout.fragment_vincular, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("vincular", vincular);
    }

    @Override
    public void onStart() {
        super.onStart();
        // IniciaView runs on every start, so the panel choice and the empty-email alert repeat
        // each time the fragment comes back.
        myself = this;
        IniciaView();
    }

    @Override
    public void onClick(View v) {
       switch (v.getId()) {
           case R.id.menuButton:
               ((MainActivity)getActivity()).OpenDrawer();
               break;
           // With the form shown, email is checked before phone, so two empty fields report only
           // the email. With benefits shown, the first tap only reveals the form and a second tap
           // submits.
           case R.id.bt_vincular:
               if(vincular) {
                   if(et_correo.getText().toString().isEmpty()) {
                       Toast.makeText(getActivity(), "No olvides llenar el campo de correo", Toast.LENGTH_SHORT).show();
                   }
                   else if(et_telefono.getText().toString().isEmpty()) {
                       Toast.makeText(getActivity(), "No olvides llenar el campo de teléfono", Toast.LENGTH_SHORT).show();
                   }
                   else {
                       Vincular(et_correo.getText().toString(), et_telefono.getText().toString());
                   }
               }
               else {
                   // The flag is changed as well as the views, so the saved state keeps the form
                   // after recreation.
                   vincular = true;
                   rl_vincular.setVisibility(View.VISIBLE);
                   rl_beneficios.setVisibility(View.GONE);
               }
               break;
               // Same branches as bt_vincular, so either button submits or reveals the form.
               case R.id.bt_vincular2:
               if(vincular) {
                    if(et_correo.getText().toString().isEmpty()) {
                        Toast.makeText(getActivity(), "No olvides llenar el campo de correo", Toast.LENGTH_SHORT).show();
                    }
                    else if(et_telefono.getText().toString().isEmpty()) {
                        Toast.makeText(getActivity(), "No olvides llenar el campo de teléfono", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Vincular(et_correo.getText().toString(), et_telefono.getText().toString());
                    }
               }
               else {
                    vincular = true;
                    rl_vincular.setVisibility(View.VISIBLE);
                    rl_beneficios.setVisibility(View.GONE);
                }
                Log.d("Debug", "");
               break;
           // Opens Baja with a URL in its arguments, on the back stack so Back returns here.
           case R.id.tx_registrate:
                Baja baja_fragmento = new Baja();
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://rewards.example");
                baja_fragmento.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.main_fragment, baja_fragmento).addToBackStack(null).commit();
                break;
       }
    }

    /**
     * Needs the view inflated in onCreateView; it sets the title and panel to match vincular.
     */
    void IniciaView() {
        et_correo = (EditText) getView().findViewById(R.id.et_correo);
        et_telefono = (EditText) getView().findViewById(R.id.et_telefono);
        rl_vincular = (RelativeLayout) getView().findViewById(R.id.rl_vincular);
        rl_beneficios = (RelativeLayout) getView().findViewById(R.id.rl_beneficios);
        bt_vincular = (LinearLayout) getView().findViewById(R.id.bt_vincular);
        bt_vincular2 = (LinearLayout) getView().findViewById(R.id.bt_vincular2);
        TextView tx_registrate = (TextView) getView().findViewById(R.id.tx_registrate);
        TextView titulo = (TextView) getView().findViewById(R.id.titulo);
        menuButton = (ImageButton) getView().findViewById(R.id.menuButton);

        menuButton.setOnClickListener(this);
        bt_vincular.setOnClickListener(this);
        bt_vincular2.setOnClickListener(this);
        tx_registrate.setOnClickListener(this);

        if(vincular) {
            rl_vincular.setVisibility(View.VISIBLE);
            rl_beneficios.setVisibility(View.GONE);
            titulo.setText("Vinculación");
        }
        else {
            rl_vincular.setVisibility(View.GONE);
            rl_beneficios.setVisibility(View.VISIBLE);
            titulo.setText("Beneficios");
        }
        // The alert appears only when a profile is loaded and its email is empty; with no profile
        // loaded the check is skipped.
        if(((MainActivity)getActivity()).datosUsuario != null && ((MainActivity)getActivity()).datosUsuario.email.isEmpty()) {
            correoEmpty = true;
            MostarAlertaExito("¡Oops!", "Para enrolarte en el programa de lealtad tienes que poner un correo en tu cuenta", "ALERTA");
        }
    }

    /**
     * plataforma is always "APPANDROID". The animation replaces bt_vincular while the request
     * runs, and both callbacks call AnimacionQuita to restore it.
     */
    void Vincular(String correo, String movil) {
        PuntoAbordoService puntoAbordoService = new PuntoAbordoService();
        VincularSend vincularSend = new VincularSend();
        vincularSend.emailPL = correo;
        vincularSend.plataforma = "APPANDROID";
        vincularSend.telefonoPL = movil;

        retrofit2.Call<RespuestaGenerica> vinculacion = puntoAbordoService.vincular(vincularSend);

        AnimacionCorre();

        vinculacion.enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(retrofit2.Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                AnimacionQuita();
                try {
                    // A null body throws NullPointerException, and the catch turns it into the
                    // generic alert.
                    if (response.body().exito) {
                        // exito makes the next alert acknowledgement navigate to MiSaldoPunto;
                        // onAceptarClick clears it.
                        exito = true;
                        ((MainActivity)getActivity()).isSocio = true;
                        getActivity().getSharedPreferences("puntoA", Context.MODE_PRIVATE).edit().putBoolean("isUser", true).apply();
                        // The congratulations alert is shown only after this profile reload
                        // succeeds.
                        RecuperaDatos();
                    } else {
                        MostarAlertaExito("¡Oops!", response.body().mensaje, "ALERTA");
                    }
                }
                catch (Exception e) {
                    MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.", "ALERTA");
                }
            }
            @Override
            public void onFailure(retrofit2.Call<RespuestaGenerica> call, Throwable t) {
                AnimacionQuita();
                MostarAlertaExito("¡Oops!", "Ocurrió un error al procesar su solicitud.", "ALERTA");
                Log.d("ER", "Ocurrió un error al borrar la tarjeta en TARJETA FRAGMENT y dice: "+t.toString());
            }
        });
    }

    /**
     * Reloads the profile after a successful link. The loading dialog is dismissed before any
     * alert is shown.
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
                if(!isAdded()) return;
                try {
                    if(response.body() != null) {
                        if (response.body().exito) {
                            MostarAlertaExito("¡FELICIDADES!", "Haz vinculado exitosamente tu cuenta del Programa de Beneficios con tu cuenta de Ebus. Ahora podrás acumular, consultar y redimir puntos en tus compras vía web y app de Ebus", "EXITO");
                            try {
                                ((MainActivity)getActivity()).datosUsuario = response.body().valor;
                            }
                            catch (Exception e) {
                                ((MainActivity)getActivity()).datosUsuario = new UsuarioDatos();
                                ((MainActivity)getActivity()).datosUsuario = response.body().valor;
                            }
                            // OpenPunto reads userPL, which only this reloaded profile carries
                            ((MainActivity)getActivity()).OpenPunto();
                        } else {
                            MostarAlertaExito("¡Oops!", response.body().mensaje, "ALERTA");
                        }
                    }
                    else {
                        MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.", "ALERTA");
                    }

                }
                catch (NullPointerException e) {
                    MostarAlertaExito("LO SENTIMOS...", "Ocurrió un error al procesar su solicitud.", "ALERTA");
                }

            }

            @Override
            public void onFailure(Call<RespuestaGenerica<UsuarioDatos>> call, Throwable e) {
                DismissLoading();
                if(!isAdded()) return;
                Log.d("Dev", "Ocurrió un error: " + e.toString());
                MostarAlertaExito("¡Oops!", "Ocurrió un error al procesar su solicitud.", "ALERTA");
            }
        });
    }

    /**
     * The animation view is looked up here, so AnimacionQuita depends on this method having run
     * first.
     */
    void AnimacionCorre() {
        animation = (LottieAnimationView) getView().findViewById(R.id.animation);
        bt_vincular.setVisibility(View.GONE);
        animation.setVisibility(View.VISIBLE);
        animation.setImageAssetsFolder("images/");
        animation.setAnimation("data_2.json");
        animation.loop(true);
        animation.playAnimation();
    }

    void AnimacionQuita() {
        bt_vincular.setVisibility(View.VISIBLE);
        animation.setVisibility(View.GONE);
    }

    /**
     * Targets myself, which onStart set, and replaces loadingFragment with the new dialog.
     */
    void MostrarLoading(String mensaje) {
        FragmentManager fragmentManager = getFragmentManager();
        loadingFragment = new CustomProgressDialog(mensaje);
        loadingFragment.setTargetFragment(myself, 0);
        loadingFragment.show(fragmentManager, "Loading");
    }

    /**
     * Any exception is caught and logged, for example when loadingFragment is still null.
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
     * Uses the three-argument AlertaDialog constructor, passing tipo ("EXITO" or "ALERTA" in this
     * fragment) as its third argument.
     */
    void MostarAlertaExito(String titulo, String mensaje, String tipo) {
        FragmentManager fragmentManager = getFragmentManager();
        AlertaDialog dialog = new AlertaDialog(titulo, mensaje, tipo);
        dialog.setTargetFragment(myself, 0);
        dialog.show(fragmentManager, "Alerta");
    }

    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean acepto) {
        // Each flag is cleared when used; if exito and correoEmpty are both true, only
        // MiSaldoPunto opens.
        if(exito) {
            exito = false;
            MiSaldoPunto miSaldoPunto = new MiSaldoPunto();
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment, miSaldoPunto)
                    .addToBackStack(null)
                    .commit();
        }
        else if(correoEmpty) {
            correoEmpty = false;
            // Back returns here, where onStart checks the email again and repeats the alert if it
            // is still empty.
            MisDatosFragment misDatosFragment = new MisDatosFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment, misDatosFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
