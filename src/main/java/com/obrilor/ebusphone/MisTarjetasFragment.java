/*
 * Lists the user's saved payment methods from MainActivity.datosUsuario, leaving out those of type
 * PROGRAMADELEALTAD, and lets the user add or delete cards. Tapping a row stores its id in
 * idTarjeta and asks for confirmation. Accepting calls EliminaFormaPago, and its success leads to
 * RecuperaDatosUsuario, which fetches the user again, updates both copies of the user and rebuilds
 * the list. The add button swaps in AgregarTarjetaFragment on the back stack. A loading dialog
 * covers both the delete and the fetch that follows it.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obrilor.ebusphone.service.FormaDePago;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.AlertaDosBotnesDialog;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.obrilor.ebusphone.utils.TarjetasAdapter;
import com.obrilor.ebusphone.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MisTarjetasFragment extends Fragment implements View.OnClickListener, AlertaDosBotnesDialog.AlertaListener{

    //// BOTONES ////
    Button agregar_tarjeta;
    ImageButton menuButton;

    //// OTROS ////
    ListView lista;
    /**
     * This filtered list backs the adapter, so row positions index into it and not into
     * datosUsuario.formasDePago.
     */
    List<FormaDePago> tarjetas;
    /**
     * Local copy of the user, taken from MainActivity in onStart and replaced after each
     * successful fetch.
     */
    UsuarioDatos datosUsuario;
    /**
     * Zero means no card is selected. A row tap sets it, and both dialog buttons clear it.
     */
    int idTarjeta;
    CustomProgressDialog loadingFragment;

    //// INICIALIZAR ////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mis_tarjetas, container, false);
    }

    //// ON START ////
    @Override
    public void onStart() {
        super.onStart();

        //// INICIALIZAR BOTONES ////
        lista = getView().findViewById(R.id.tarjetas_list);
        agregar_tarjeta = getView().findViewById(R.id.agregar_tarjeta);
        // Read again on every onStart, so returning from the add-card screen rebuilds the list
        // from whatever MainActivity holds at that point.
        datosUsuario = ((MainActivity)getActivity()).datosUsuario;
        menuButton = getView().findViewById(R.id.menuButton);
        menuButton.setOnClickListener(this);
        agregar_tarjeta.setOnClickListener(this);

        IniciaLista();

    }

    //// CLICK LISTENERS ////
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.agregar_tarjeta) {
            AgregarTarjeta();
        } else if (i == R.id.menuButton) {
            ((MainActivity) (getActivity())).OpenDrawer();
        }
    }

    /**
     * Builds a new list and adapter on every call instead of updating the old ones. For example,
     * three payment methods with one of the loyalty type give two rows.
     */
    void IniciaLista() {
        tarjetas = new ArrayList<>();

        for (FormaDePago tarjeta : datosUsuario.formasDePago) {
            if (!tarjeta.tipo.equals("PROGRAMADELEALTAD")) {
                tarjetas.add(tarjeta);
            } else {
                Log.d("SAMIR", "Quitamos la forma de pago de Socio Intimo");
            }
        }

        ColorDrawable colorDivisor = new ColorDrawable(getResources().getColor(R.color.colorBlanco));
        lista.setAdapter(new TarjetasAdapter(getActivity(), tarjetas));
        lista.setDivider(colorDivisor);
        // The gap between rows is 10 pixels, filled with the white divider.
        lista.setDividerHeight(10);
        UIUtils.setListViewHeightBasedOnItems(lista);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i refers to the filtered tarjetas list, so the id belongs to the card
                // shown in that row.
                idTarjeta = tarjetas.get(i).id;
                MostrarAlerta("Un momento", "¿Deseas borrar tu tarjeta de crédito?");
            }
        });
    }

    /**
     * The new screen receives fromMisTarjetas=true in its arguments. addToBackStack lets Back
     * return here, and onStart then rebuilds the list.
     */
    void AgregarTarjeta(){
        Log.d("AgregarTarjeta", "Vamos a intentar agregar una tarjeta nueva");
        AgregarTarjetaFragment agregarTarjetaFragment = new AgregarTarjetaFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromMisTarjetas", true);
        agregarTarjetaFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, agregarTarjetaFragment).addToBackStack(null).commit();

    }

    void EliminaFormaPago(int idForma){
        MostrarLoading("");
        Log.d("MisTarjetas","Vamos a intentar eliminar la tarjeta del usuario con este id: " + idForma);

        UsuarioService service = new UsuarioService();

        service.deleteTarjeta(idForma).enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                // The dialog is dismissed even when the fragment is detached, so it is not left on
                // screen; the reply itself is ignored.
                if (!isAdded()) {
                    DismissLoading();
                    return;
                }
                try {
                    if (response.body().exito) {
                        // The loading dialog stays up until RecuperaDatosUsuario handles its
                        // reply.
                        RecuperaDatosUsuario();
                    } else {
                        DismissLoading();
                        Log.d("MisTarjetas", "Error de conexion a la hora de eliminar una tarjeta");
                        MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion));
                    }

                } catch (NullPointerException e) {
                    DismissLoading();
                    Log.d("MisTarjetas", "Error de conexion a la hora de eliminar una tarjeta: " + e.toString());
                    MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion));
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                // The dialog is dismissed before the isAdded check, so it closes even when the
                // fragment has gone.
                DismissLoading();
                if (!isAdded()) {
                    return;
                }
                Log.d("MisTarjetas", "Error de conexion a la hora de eliminar una tarjeta: " + t.toString());
                MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion));
            }
        });

    }

    void RecuperaDatosUsuario(){

        UsuarioService service = new UsuarioService();

        service.getDatos().enqueue(new Callback<RespuestaGenerica<UsuarioDatos>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<UsuarioDatos>> call, Response<RespuestaGenerica<UsuarioDatos>> response) {
                // The dismiss comes first, so the loading dialog from EliminaFormaPago closes on
                // every reply, whether or not the fragment is attached.
                DismissLoading();
                if (!isAdded()) {
                    return;
                }
                try {
                    if (response.body().exito) {
                        ((MainActivity) getActivity()).datosUsuario = null;
                        ((MainActivity) getActivity()).datosUsuario = response.body().valor;

                        // MainActivity and this fragment both get the new user, so the next
                        // onStart and the IniciaLista call below read the same data.
                        datosUsuario = response.body().valor;
                        lista.invalidateViews();

                        IniciaLista();

                    } else {
                        Log.d("MisTarjetas", "Error de conexion a la hora de cargar datos");
                        MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion));
                    }

                } catch (NullPointerException e) {
                    Log.d("MisTarjetas", "Error de conexion a la hora de cargar datos: " + e.toString());
                    MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion));
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<UsuarioDatos>> call, Throwable t) {
                DismissLoading();
                if (!isAdded()) {
                    return;
                }
                Log.d("MisTarjetas", "Error de conexion a la hora de cargar datos: " + t.toString());
                MostrarAlerta(getString(R.string.oops),getString(R.string.error_conexion));
            }
        });

    }



    //// ALERTA DIALOG ////
    //// MOSTRAR Y ESCONDER ALERTA DIALOG ////
    void MostrarAlerta(String titulo, String mensaje) {
        FragmentManager fm = getFragmentManager();
        // This one two-button dialog is used both for errors and for delete confirmation;
        // onAceptarClick deletes only a card still selected, so accepting an error deletes nothing.
        AlertaDosBotnesDialog dialog = new AlertaDosBotnesDialog(titulo, mensaje, "ALERTA");
        dialog.setTargetFragment(MisTarjetasFragment.this, 0);
        dialog.show(fm, "Alerta");
    }

    /**
     * Each call replaces loadingFragment, so DismissLoading closes only the dialog from the latest
     * call.
     */
    void MostrarLoading(String body) {
        FragmentManager fm = getFragmentManager();
        loadingFragment = new CustomProgressDialog(body);
        loadingFragment.setTargetFragment(MisTarjetasFragment.this, 0);
        loadingFragment.show(fm, "Loading");
    }

    /**
     * Requires an earlier MostrarLoading; loadingFragment is null before that.
     */
    void DismissLoading(){
        loadingFragment.dismiss();
    }

    @Override
    public void onAceptarClick(AlertaDosBotnesDialog alertaDialog, boolean isNetworkDialog) {
        if (idTarjeta != 0)
            EliminaFormaPago(idTarjeta);
        // The selection is used once.
        idTarjeta = 0;
    }

    @Override
    public void onCancelarClick(AlertaDosBotnesDialog alertaDialog, boolean isnetworkDialog) {
        // Clearing the selection means a later error dialog that is accepted finds no card to
        // delete.
        idTarjeta = 0;
    }

}
