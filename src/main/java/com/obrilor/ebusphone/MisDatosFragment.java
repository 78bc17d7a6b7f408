/*
 * Shows and edits the profile of the user held in MainActivity.datosUsuario. onStart binds the
 * views and calls ColocaDatos, which copies that user into the text boxes. If copying throws,
 * ColocaDatos shows a loading dialog and calls RecuperaDatos, which fetches the user, stores it on
 * MainActivity and calls ColocaDatos again. The save button checks the fields in order and passes
 * them to CambiaDatos, and a successful save also ends in RecuperaDatos. The mostrarAlerta flag
 * links these paths: ColocaDatos clears it so the fetch after a failed fill shows no success
 * alert, and RecuperaDatos sets it back afterwards.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.obrilor.ebusphone.utils.MyDatePicker;
import com.obrilor.ebusphone.utils.SharedPreferencesHandler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MisDatosFragment extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener{

    //// CUADROS ////
    EditText nombre, apellidos, correo, telefono, cumpleaños, codigo_postal;

    //// BOTONES ////
    Button guardar_cambios;
    ImageButton menuButton;

    //// OTROS ////
    LinearLayout anadir_tarjeta;
    SharedPreferencesHandler sharedHandler;
    /**
     * Holds the most recently shown loading dialog and stays null until MostrarLoading first runs,
     * so DismissLoading may only be called after a MostrarLoading.
     */
    CustomProgressDialog loadingFragment;
    ProgressBar progress;
    /**
     * Decides whether the next successful RecuperaDatos shows the success alert; it is false only
     * between a failed ColocaDatos and the reply to the fetch it starts.
     */
    boolean mostrarAlerta = true;

    //// INICIALIZAR ////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mis_datos, container, false);
    }

    //// ON START ////
    @Override
    public void onStart() {
        // onStart runs each time the fragment becomes visible, so the views are bound again and
        // ColocaDatos rewrites every field from the stored user, replacing any text typed before
        // the fragment was stopped.
        super.onStart();

        //// INICIALIZAMOS LOS SHARED PREFERENCES HANDLER ////
        sharedHandler = new SharedPreferencesHandler(getActivity());

        //// INICIALIZAMOS LOS CUADROS Y LOS BOTONES ////
        progress = new ProgressBar(getActivity());
        progress = getView().findViewById(R.id.progress_bar);
        nombre = getView().findViewById(R.id.nombre);
        apellidos = getView().findViewById(R.id.apellido);
        correo = getView().findViewById(R.id.correo);
        telefono = getView().findViewById(R.id.telefono);
        cumpleaños = getView().findViewById(R.id.cumpleaños);
        cumpleaños.setOnClickListener(this);
        codigo_postal = getView().findViewById(R.id.codigo_postal);
        guardar_cambios = getView().findViewById(R.id.guardar_cambio);
        // With touch focus off, tapping the birthday box raises no keyboard; the click listener
        // set above opens DatePick instead.
        cumpleaños.setFocusableInTouchMode(false);
        menuButton = getView().findViewById(R.id.menuButton);
        menuButton.setOnClickListener(this);
        guardar_cambios.setOnClickListener(this);

        // Must run after every findViewById above, because ColocaDatos writes into these views.
        ColocaDatos();
    }

    //// CLICK LISTENERS ////
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.guardar_cambio) {

            // The checks run in order and only the first failure is reported. The phone needs at
            // least 10 characters, with no upper limit and no digit check, so 9 characters fail
            // and 11 pass. The email is rejected only when it is non-empty and fails
            // Patterns.EMAIL_ADDRESS, so an empty email passes. The birthday and postal code must
            // be non-empty. The surname field is not checked.
            if (nombre.getText().toString().isEmpty())
                MostrarAlerta(getString(R.string.oops),"Revisa tu nombre", "ALERTA");

            else if ((telefono.getText().toString().length() < 10) | telefono.getText().toString().equals(""))
                MostrarAlerta(getString(R.string.oops),"Se requiere un número de teléfono de 10 dígitos","ALERTA");

            else if (!(Patterns.EMAIL_ADDRESS).matcher(correo.getText()).matches() & !correo.getText().toString().equals(""))
                MostrarAlerta(getString(R.string.oops),"Revisa tu correo", "ALERTA");

            else if (cumpleaños.getText().toString().isEmpty())
                MostrarAlerta(getString(R.string.oops),"Revisa tu fecha de nacimiento", "ALERTA");

            else if (codigo_postal.getText().toString().isEmpty())
                MostrarAlerta(getString(R.string.oops),"Revisa tu código postal", "ALERTA");

            else {
                // The id comes from the user currently stored on MainActivity. Arguments follow
                // CambiaDatos's order (phone, birthday, name, postal code, email), not the order
                // of the fields on screen.
                CambiaDatos(((MainActivity)getActivity()).datosUsuario.id,
                        telefono.getText().toString(), cumpleaños.getText().toString(),
                        nombre.getText().toString(), codigo_postal.getText().toString(),
                        correo.getText().toString());

            }

        }
        else if (i == R.id.menuButton)
            ((MainActivity)(getActivity())).OpenDrawer();

        else if (i == R.id.cumpleaños)
            DatePick("dd/MM/yyyy", cumpleaños);

    }

    /**
     * Any exception while reading MainActivity.datosUsuario, for example when it is null, skips
     * the rest of the fill and goes to the catch, which fetches the user from the server.
     */
    void ColocaDatos() {

        try {
            Log.d("MisDatos", "Vamos a colocar estos datos: " +
                    "\nnombre: " + ((MainActivity) getActivity()).datosUsuario.fullName +
                    "\ncorreo: " + ((MainActivity) getActivity()).datosUsuario.email +
                    "\ntelefono: " + ((MainActivity) getActivity()).datosUsuario.phone +
                    "\ncumpleaños: " + ((MainActivity) getActivity()).datosUsuario.birthday +
                    "\ncodigo_postal: " + ((MainActivity) getActivity()).datosUsuario.postalCode
            );
            nombre.setText(((MainActivity) getActivity()).datosUsuario.fullName);
            correo.setText(((MainActivity) getActivity()).datosUsuario.email);
            telefono.setText(((MainActivity) getActivity()).datosUsuario.phone);
            cumpleaños.setText(((MainActivity) getActivity()).datosUsuario.birthday);
            codigo_postal.setText(((MainActivity) getActivity()).datosUsuario.postalCode);

            // Once an email is stored, the email box no longer takes touch focus and so cannot be
            // typed in; an empty email stays editable.
            if (!correo.getText().toString().isEmpty()){
                correo.setFocusableInTouchMode(false);
            }

        }
        catch (Exception e){
            // This is a silent fetch: the success alert is switched off for it. The loading dialog
            // is shown here because RecuperaDatos dismisses it when its reply is handled.
            mostrarAlerta = false;
            MostrarLoading("");
            RecuperaDatos();
        }


    }

    /**
     * Shows the loading dialog, then sends the update. On success the loading dialog stays up
     * until RecuperaDatos dismisses it; every failure path dismisses it here. A reply that comes
     * after the screen is gone is dropped.
     */
    void CambiaDatos(int idUsuario, String nuevoTelefono, String nuevaFecha,
                     String nuevoNombre, String nuevoCodigoPostal, String nuevoCorreo) {

        MostrarLoading("");
        Log.d("CambiaDatosUsuario", "Vamos a intentar cambiar los datos de usuario por estos: ");

        UsuarioService service = new UsuarioService();

        service.updateDatos(idUsuario, nuevoTelefono, nuevaFecha, nuevoNombre, nuevoCodigoPostal, nuevoCorreo).enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                // A detached fragment can no longer reach getString or its FragmentManager, so the
                // reply is ignored before any of them are touched.
                if (!isAdded()) return;
                try {
                    // Retrofit returns a null body for a non-2xx reply, so that case throws
                    // NullPointerException here and is reported below as a connection error.
                    if (response.body().exito) {
                        Log.d("CambiaDatosUsuario", "Exito al cambiar los datos de usuario");

                        // The loading dialog stays up, and RecuperaDatos shows the success alert
                        // because mostrarAlerta is normally true at this point.
                        RecuperaDatos();

                    } else {
                        DismissLoading();
                        Log.d("CambiaDatosUsuario", "Error de conexion a la hora de cargar datos");
                        MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion),"ALERTA");
                    }

                } catch (NullPointerException e) {
                    DismissLoading();
                    Log.d("CambiaDatosUsuario", "Error de conexion a la hora de cargar datos: " + e.toString());
                    MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion),"ALERTA");
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                if (!isAdded()) return;
                DismissLoading();
                Log.d("CambiaDatosUsuario", "Error de conexion a la hora de cargar datos: " + t.toString());
                MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion),"ALERTA");
            }
        });

    }

    /**
     * Fetches the user again, stores it on MainActivity, sets the member flag from userPL, and
     * fills the fields again. Dismisses the loading dialog first on every outcome, unless the
     * screen is already gone.
     */
    void RecuperaDatos() {
        Log.d("MisDatos", "Vamos a intentar recuperar los datos del usuario");

        UsuarioService service = new UsuarioService();

        service.getDatos().enqueue(new Callback<RespuestaGenerica<UsuarioDatos>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<UsuarioDatos>> call, Response<RespuestaGenerica<UsuarioDatos>> response) {
                if (!isAdded()) return;
                DismissLoading();
                try {
                    // A null body or a null valor throws NullPointerException and is reported by
                    // the catch below, after the dialog has already been dismissed above.
                    if (response.body().exito) {

                        ((MainActivity) getActivity()).datosUsuario = response.body().valor;

                        if (response.body().valor.userPL != null) {
                            ((MainActivity) getActivity()).isSocio = true;
                            Log.d("SAMIR", "El usuario: " + response.body().valor.fullName + " tiene PL vinculado. El Main Activity dice que es Socio es: " + ((MainActivity)getActivity()).isSocio);
                        } else {
                            ((MainActivity) getActivity()).isSocio = false;
                            Log.d("SAMIR", "El usuario: " + response.body().valor.fullName + " no cuenta con PL. El Main Activity dice que is Socio es: " + ((MainActivity)getActivity()).isSocio);

                        }


                        // The flag suppresses one alert only: a skipped alert sets it back to
                        // true, so the next save reports success again.
                        if (mostrarAlerta) {
                            MostrarAlerta(getString(R.string.exito), "Exito al guardar tus datos", "EXITO");
                        } else {
                            mostrarAlerta = true;
                        }

                        // Refills the fields from the user just stored. This also applies the
                        // email lock when the server now returns an email.
                        ColocaDatos();

                    } else {
                        Log.d("Login", "Error de conexion a la hora de cargar datos");
                        MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion),"ALERTA");
                    }

                } catch (NullPointerException e) {
                    Log.d("Login", "Error de conexion a la hora de cargar datos: " + e.toString());
                    MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion),"ALERTA");
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<UsuarioDatos>> call, Throwable t) {
                if (!isAdded()) return;
                DismissLoading();
                Log.d("Login", "Error de conexion a la hora de cargar datos: " + t.toString());
                MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion),"ALERTA");
            }
        });

    }

    //// ALERTA DIALOG ////
    //// MOSTRAR Y ESCONDER ALERTA DIALOG ////
    void MostrarAlerta(String titulo, String mensaje, String tipo) {
        // The target fragment lets the dialog report back through onAceptarClick.
        FragmentManager fm = getFragmentManager();
        AlertaDialog dialog = new AlertaDialog(titulo, mensaje, tipo);
        dialog.setTargetFragment(MisDatosFragment.this, 0);
        dialog.show(fm, "Alerta");
    }

    /**
     * Accepting an alert triggers no action on this screen.
     */
    @Override
    public void onAceptarClick(AlertaDialog alertaDialog, boolean b) {

    }



    /**
     * Keeps only the latest dialog in loadingFragment, so an earlier one still showing is dismissed
     * first.
     */
    void MostrarLoading(String body) {
        FragmentManager fm = getFragmentManager();
        if (loadingFragment != null) DismissLoading();
        loadingFragment = new CustomProgressDialog(body);
        loadingFragment.setTargetFragment(MisDatosFragment.this, 0);
        loadingFragment.show(fm, "Loading");
    }

    /**
     * Dismisses only the dialog held in loadingFragment; calling it before any MostrarLoading
     * throws NullPointerException.
     */
    void DismissLoading(){
        loadingFragment.dismiss();
    }

    /**
     * The picker receives the format and the target field. It is shown through the activity's
     * FragmentManager, not this fragment's.
     */
    void DatePick(String formato, EditText editText){
        MyDatePicker newFragment;
        newFragment = new MyDatePicker(getActivity(), formato, editText);
        newFragment.show(getActivity().getFragmentManager(), "datePicker");
    }


}
