/*
 * Lets a signed-in user change their password. When the screen starts, it fetches the user's data,
 * which gives the user id and whether the account came from a social network. The save button then
 * validates the three fields and, if that data has loaded and the account is not a social one,
 * sends the change request. The shared fields idUsuario and redSocial carry the fetch result into
 * CambiaContra, so the fetch must finish before a change can be sent. Outcomes are reported
 * through an AlertaDialog, and a CustomProgressDialog covers each network call.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.CustomFontEditText;
import com.obrilor.ebusphone.utils.CustomProgressDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MiContrasenaFragment extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener{
    ImageButton menuButton;
    CustomProgressDialog loadingFragment;
    CustomFontEditText contraVieja,contraNueva,confirmaContra;
    /**
     * Starts as true so that, until the user data arrives and proves the account is not a
     * social-network one, taps on save only request that data again.
     */
    boolean redSocial = true;
    /**
     * -1 means the user data has not arrived yet; CambiaContra still validates in that state but
     * refetches instead of sending.
     */
    int idUsuario =-1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mi_contrasena, container, false);
    }

    /**
     * Runs each time the fragment becomes visible, so views are looked up again and the user data
     * is refetched on every return to this screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        menuButton = (ImageButton) getView().findViewById(R.id.menuButton);
        contraVieja = (CustomFontEditText) getView().findViewById(R.id.contraseña);
        contraNueva = (CustomFontEditText) getView().findViewById(R.id.contraNueva);
        confirmaContra = (CustomFontEditText)getView().findViewById(R.id.contraseña_nueva_repeat);
        Button guardarCambios = (Button)getView().findViewById(R.id.guardarCambio);
        menuButton.setOnClickListener(this);
        guardarCambios.setOnClickListener(this);
        ObtenerDatosUsuario();
        //Valida la tecla ENTER
        contraNueva.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions such as Done arrive with a null event, so only an ENTER key event
                // hides the keyboard; returning true marks every editor action on this field as
                // handled, whatever its type.
                if(event!=null){
                    if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
                        InputMethodManager keyb = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyb.hideSoftInputFromWindow(contraNueva.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return true;
            }
        });

        // Same handling as for the new-password field: only an ENTER key event hides the keyboard,
        // and every action is consumed.
        contraVieja.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(event!=null){
                    if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
                        InputMethodManager keyb = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyb.hideSoftInputFromWindow(contraVieja.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return true;
            }
        });

        // Same handling as the other two fields.
        confirmaContra.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(event!=null){
                    if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
                        InputMethodManager keyb = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyb.hideSoftInputFromWindow(confirmaContra.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Shows the loader, then fetches the user's data asynchronously; id and redSocial are stored
     * only from a successful body, so a failed fetch leaves idUsuario at -1 and redSocial at its
     * previous value.
     */
    void ObtenerDatosUsuario(){
        MostrarLoading("");
        Call<RespuestaGenerica<UsuarioDatos>> datosLlamada = new UsuarioService().getDatos();
        datosLlamada.enqueue(new Callback<RespuestaGenerica<UsuarioDatos>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<UsuarioDatos>> call, Response<RespuestaGenerica<UsuarioDatos>> response) {
                // Returns early when the fragment is detached, because getString and showing
                // dialogs need an attached fragment.
                if (!isAdded()) return;
                DismissLoading();
                if (response.body() != null){
                    if (response.body().exito){
                        idUsuario = response.body().valor.id;
                        redSocial = response.body().valor.redSocial;
                        // A social-network account gets this alert at once, and from then on
                        // CambiaContra ignores taps on save while redSocial stays true.
                        if (redSocial){
                            MostrarAlerta(getString(R.string.oops),"Tu cuenta fue registrado usando una red social, para cambiar tu password hazlo a través de ese servicio.","Alerta");
                        }
                    }else{
                        MostrarAlerta(getString(R.string.oops),response.body().mensaje,"Alerta");
                    }
                }else{
                    MostrarAlerta(getString(R.string.oops),"Hubo un problem al recuperar tus datos.","Alerta");
                }
                if (response.body() != null){
                    Log.d("Ramiro","Estamos recibiendo: "+response.body().mensaje);
                    Log.d("Ramiro","Exito: "+response.body().exito.toString());
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<UsuarioDatos>> call, Throwable t) {
                if (!isAdded()) return;
                DismissLoading();
                Log.d("Ramiro","Ocurrió un error en CambiarContraFragment al recuperar los datos del usuario: "+t.toString());
                MostrarAlerta(getString(R.string.oops),"Hubo un problem al recuperar tus datos.","Alerta");
            }
        });
    }

    /**
     * Checks run in this order: empty fields, then matching new and confirmation, then length. The
     * old password is length-checked too, not only the new one. When redSocial is true and the user
     * data has loaded, the method returns silently with no alert.
     */
    void CambiaContra(){
        // Passes when the account is known not to be social, or when no data has loaded yet
        // (idUsuario -1), so a tap before the fetch finishes still runs validation and then falls
        // through to the refetch branch.
        if (!redSocial || idUsuario == -1) {
            if (!contraVieja.getText().toString().isEmpty() && !contraNueva.getText().toString().isEmpty() && !confirmaContra.getText().toString().isEmpty()) {
                // Example: new "pass" and confirmation "pass" match, so the length check runs next
                // and rejects the 4-character new password; had they differed, only the mismatch
                // alert would show.
                if (!contraNueva.getText().toString().equals(confirmaContra.getText().toString())){
                    MostrarAlerta(getString(R.string.oops),"Asegurate que las contraseñas coincidan.","Alerta");
                }else if (!correctSize(contraVieja.getText().toString().length()) || !correctSize(contraNueva.getText().toString().length())){
                    MostrarAlerta(getString(R.string.oops),"Su contraseña debe tener entre 8 y 32 caracteres","Alerta");
                }else{
                    if (idUsuario != -1){
                        MostrarLoading("");
                        // The server receives the id, the old password, and both the new password
                        // and its confirmation.
                        Call<RespuestaGenerica> cambioPass = new UsuarioService().actualizarContra(idUsuario,contraVieja.getText().toString(),contraNueva.getText().toString(),confirmaContra.getText().toString());
                        cambioPass.enqueue(new Callback<RespuestaGenerica>() {
                            @Override
                            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                                if (!isAdded()) return;
                                DismissLoading();
                                // The catch covers a null body, such as on an HTTP error status,
                                // which would throw when exito is read.
                                try {
                                    if (response.body().exito){
                                        // Fields are cleared only on success, so a rejected
                                        // attempt leaves the input in place for the user to
                                        // correct.
                                        contraVieja.setText("");
                                        contraNueva.setText("");
                                        confirmaContra.setText("");
                                        MostrarAlerta(getString(R.string.exito),"Su contraseña se ha actualizado exitosamente.","EXITO");
                                    }else{
                                        MostrarAlerta(getString(R.string.oops),response.body().mensaje,"Alerta");
                                    }
                                }catch (NullPointerException e){
                                    MostrarAlerta(getString(R.string.oops),"Ocurrió un problema al actualizar su contraseña, intente nuevamente más tarde.","Alerta");
                                }
                            }

                            @Override
                            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                                if (!isAdded()) return;
                                DismissLoading();
                                Log.d("ER","Ocurrió un problema al cambiar la contraseña en CambiarContraFragment y dice: "+t.toString());
                                MostrarAlerta(getString(R.string.oops),"Ocurrió un problema al actualizar su contraseña, intente nuevamente más tarde.","Alerta");
                            }
                        });
                    }else{
                        // Reached when validation passed but idUsuario is still -1: nothing is
                        // sent, the fetch is started again, and the user must tap save once more
                        // after it completes.
                        Log.d("ER","Por algún motivo no tenemos los datos del usuario, vamos a recuperarlos de nuevos");
                        ObtenerDatosUsuario();
                        MostrarAlerta(getString(R.string.oops),"Hubo un problema al actualizar su contraseña, intente nuevamente","Alerta");
                    }
                }
            }else{
                MostrarAlerta(getString(R.string.oops),"Parece que dejaste algunos campos vacíos.","Alerta");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Opening the drawer casts the host activity to MainActivity.
            case R.id.menuButton:
                ((MainActivity)getActivity()).OpenDrawer();
                break;
            case R.id.guardarCambio:
                CambiaContra();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and hold focus to receive key events through the
        // listener below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Only the release of BACK is consumed; its press and every other key return false and
        // pass on.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consume la tecla BACK
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Every alert is shown under the same tag with this fragment as target; tipoAlerta is handed
     * to the dialog unchanged.
     */
    void MostrarAlerta(String titulo,String alerta,String tipoAlerta){
        FragmentManager fm = getFragmentManager();
        AlertaDialog alertDiag = new AlertaDialog(titulo,alerta,tipoAlerta);
        alertDiag.setTargetFragment(this, 0);
        alertDiag.show(fm,"Alerta");
    }

    /**
     * Dismisses an earlier loader first, so only one is on screen and loadingFragment refers to
     * the newest.
     */
    void MostrarLoading(String texto){
        FragmentManager fm = getFragmentManager();
        if (loadingFragment != null) DismissLoading();
        loadingFragment  = new CustomProgressDialog(texto);
        loadingFragment.setTargetFragment(this, 0);
        loadingFragment.show(fm,"Loading");
    }

    /**
     * Requires MostrarLoading to have run first; with loadingFragment still null this call throws.
     */
    void DismissLoading(){
        loadingFragment.dismiss();
    }

    /**
     * Inclusive range: 7 returns false, 8 and 32 return true, 33 returns false.
     */
    boolean correctSize(int tamaño){
        if (tamaño >= 8 && tamaño <=32){
            return true;
        }
        return false;
    }

    /**
     * Alert confirmations need no follow-up on this screen, so the callback does nothing.
     */
    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean acepta) {

    }
}
