/*
 * Lists the user's bus tickets, split into current and expired by each trip's date and time. Each
 * fetch pulls the whole ticket list from UsuarioService. IniciaLista then filters it against a
 * cutoff twenty minutes in the past, using the buscandoVigentes flag set by the two tab labels,
 * and feeds the result to a BoletosAdapter. List positions and adapter callbacks index into that
 * filtered list, which is handed to MainActivity before the ticket or rating screen opens. A
 * loading dialog is shown before each fetch and dismissed once the response is handled or the call
 * fails.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilor.ebusphone.CalificarViaje.CalificarViajeFragment;
import com.obrilor.ebusphone.service.RespuestaBoletos;
import com.obrilor.ebusphone.service.RespuestaBoletosContent;
import com.obrilor.ebusphone.service.UsuarioService;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.BoletosAdapter;
import com.obrilor.ebusphone.utils.CustomProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MisBoletosFragment extends Fragment  implements AlertaDialog.AlertaListener, View.OnClickListener, BoletosAdapter.MisBoletosListener {
    ImageButton menuButton;
    TextView sin_boletos_activos, sin_boletos_vencidos, tv_no_vigentes, tv_vigentes;
    /**
     * Selects which tab is shown; as a field it survives a stop and restart of the fragment, so
     * onStart restores the same tab and filters by it again.
     */
    boolean buscandoVigentes = true;
    CustomProgressDialog loadingFragment;
    /**
     * Tickets shown in the list, in display order; list positions and adapter callbacks are
     * indexes into this list, not into the server response.
     */
    List<RespuestaBoletosContent> boletosFiltrados;
    ListView boletos_lista;
    /**
     * Built in RecuperaBoletos with one entry per ticket in the full server response, in the same
     * order.
     */
    List<String> formasDePago;
    List<Boolean> arregloCambiados;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mis_boletos, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        tv_vigentes = (TextView) getView().findViewById(R.id.tv_vigentes);
        tv_no_vigentes = (TextView) getView().findViewById(R.id.tv_no_vigentes);
        sin_boletos_activos = (TextView) getView().findViewById(R.id.sin_boletos_activos);
        sin_boletos_vencidos = (TextView) getView().findViewById(R.id.sin_boletos_vencidos);
        boletos_lista = (ListView) getView().findViewById(R.id.boletos_lista);

        menuButton = (ImageButton) getView().findViewById(R.id.menuButton);
        menuButton.setOnClickListener(this);
        tv_vigentes.setOnClickListener(this);
        tv_no_vigentes.setOnClickListener(this);
        sin_boletos_activos.setOnClickListener(this);
        // Backgrounds are set here only for the expired tab; for the current tab the layout's own
        // backgrounds are kept.
        if (buscandoVigentes)
            ClickVigentes();
        else {
            ClickNoVigentes();
            tv_no_vigentes.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
            tv_vigentes.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        // The loader must be up before the fetch because each response path calls DismissLoading.
        MostrarLoading("");
        RecuperaBoletos();
    }

    /**
     * idBoleto is a position in boletosFiltrados as passed back by the adapter; the chosen ticket
     * is left on MainActivity for the rating screen, and the back-stack entry returns here.
     */
    @Override
    public void ClickBoletoRate(int idBoleto) {
        ((MainActivity)getActivity()).boletoCalificar = boletosFiltrados.get(idBoleto);
        Fragment calificarFragment = new CalificarViajeFragment();
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, calificarFragment).addToBackStack(null).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.menuButton:
                ((MainActivity)getActivity()).OpenDrawer();
                break;
            case R.id.tv_vigentes:
                // The flag is set before fetching because IniciaLista reads it only when the
                // response arrives; if the tabs are switched twice quickly, both responses are
                // filtered by the latest value.
                buscandoVigentes = true;
                ClickVigentes();
                MostrarLoading("");
                RecuperaBoletos();
                tv_vigentes.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
                tv_no_vigentes.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                break;
            case R.id.tv_no_vigentes:
                buscandoVigentes = false;
                ClickNoVigentes();
                MostrarLoading("");
                tv_no_vigentes.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
                tv_vigentes.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                RecuperaBoletos();

                break;
            // The empty-list message also works as a link that opens the purchase flow.
            case R.id.sin_boletos_activos:
                Fragment compraFragment = new TipoCompraFragment();
                getFragmentManager().beginTransaction().replace(R.id.main_fragment, compraFragment).addToBackStack(null).commit();

                break;
        }
    }

    /**
     * The active tab is drawn at full opacity and the other is dimmed to half.
     */
    void ClickNoVigentes() {
        tv_no_vigentes.setAlpha(1);
        tv_vigentes.setAlpha(0.5f);
    }

    void ClickVigentes() {
        tv_no_vigentes.setAlpha(0.5f);
        tv_vigentes.setAlpha(1);
    }

    /**
     * Fetches all tickets on every call; the split into current and expired happens locally in
     * IniciaLista, which also dismisses the loader on success.
     */
    void RecuperaBoletos() {

        Call<RespuestaBoletos> misBoletos = new UsuarioService().getBoletos();
        misBoletos.enqueue(new Callback<RespuestaBoletos>() {
            @Override
            public void onResponse(Call<RespuestaBoletos> call, Response<RespuestaBoletos> response) {
                // Even when detached, the loader is dismissed, since it was shown before the call.
                if (!isAdded()) {
                    DismissLoading();
                    return;
                }
                // The catch turns a null content list or a missing nested field into the same
                // connection alert as an empty body.
                try {
                    if (response.body() != null) {
                        formasDePago = new ArrayList<>();
                        arregloCambiados = new ArrayList<>();
                        for (int i=0;i<response.body().content.size();i++){
                            // A ticket without reciboPayU gets a null payment type.
                            formasDePago.add(response.body().content.get(i).reciboPayU != null ? response.body().content.get(i).reciboPayU.tipoFormaDePago : null);
                            arregloCambiados.add(response.body().content.get(i).cambiado);
                        }
                        IniciaLista(response.body().content);

                    } else {
                        DismissLoading();
                        Log.d("MisBoletos", "Error al recuperar mis boletos, response is null");
                        MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
                    }
                }catch (NullPointerException e){
                    DismissLoading();
                    Log.d("MisBoletos", "Error a la hora de recuperar los boletos en el try: "+e.toString());
                    MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));
                }
            }

            @Override
            public void onFailure(Call<RespuestaBoletos> call, Throwable t) {
                // Dismissed before the attachment check, so the loader goes away even when no
                // alert can be shown.
                DismissLoading();
                if (!isAdded()) {
                    return;
                }
                Log.d("MisBoletos", "Error a la hora de recuperar los boletos en el onFailure: "+t.toString());
                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion));

            }
        });
    }

    void IniciaLista(List<RespuestaBoletosContent> boletos) {

        Log.d("MisBoletos", "Vamos a listar los boletos en el adapter");
        // Aquí pueden modificar el color del DIVIDER
        ColorDrawable colorDivisor = new ColorDrawable(getResources().getColor(R.color.colorBlanco));
        boletos_lista.setDivider(colorDivisor);
        // Divider height is in raw pixels, not density-independent units.
        int boletosDividerHeightInPixels = 10;
        boletos_lista.setDividerHeight(boletosDividerHeightInPixels);
        boletosFiltrados = new ArrayList<>();

        //Aquí vamos a generar la fecha y hora con 20 minutos de anticipación en GMT-06:00
        Calendar cal = Calendar.getInstance();
        // Example: at 14:00 the cutoff is 13:40, so a trip at 13:50 counts as current and one at
        // 13:30 as expired; the comparison is between instants, and the GMT-06:00 zone only
        // decides how the server's date and time strings are read.
        cal.add(Calendar.MINUTE, -20);
        Date veinteMinutosAntes = cal.getTime();
        // This formatter only feeds the log line below.
        SimpleDateFormat hora = new SimpleDateFormat("HH:mm");
        hora.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        Log.d("RAMIRO", "Hace diez minutos eran las: " + hora.format(veinteMinutosAntes));
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        for (RespuestaBoletosContent boletoActual : boletos) {

            Date viajeReal;
            try {
                // fechaViaje and horaViaje are joined with a space to match the dd/MM/yyyy HH:mm
                // pattern; a ticket whose string fails to parse is logged and appears in neither
                // tab.
                viajeReal = sdf.parse(boletoActual.contenido.fechaViaje+" "+boletoActual.contenido.horaViaje);
                if (viajeReal.after(veinteMinutosAntes)) {
                    if (buscandoVigentes)
                        boletosFiltrados.add(boletoActual);
                } else {
                    if (!buscandoVigentes)
                        boletosFiltrados.add(boletoActual);
                }
            } catch (ParseException e) {
                Log.d("RAMIRO", "Ocurrió un error al formatear la fecha: " + e.toString());

            }


        }

        Log.d("Elias", "boletos:" + boletosFiltrados.size());


        // Only the current tab's empty message gets the underlined word; the expired message keeps
        // its layout text.
        SpannableString linkText = new SpannableString("Aquí");
        linkText.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
        if (buscandoVigentes == true) {
            if (boletosFiltrados.size() == 0) {
                // TextUtils.concat keeps the underline on "Aquí"; the whole TextView is what
                // receives clicks.
                sin_boletos_activos.setText(TextUtils.concat("Aún no tienes ningún boleto. ¿Qué esperas? Tu viaje comienza ", linkText));
                sin_boletos_activos.setVisibility(View.VISIBLE);
                sin_boletos_vencidos.setVisibility(View.GONE);
            } else {
                // Current tickets are reversed before the adapter is built, so positions in clicks
                // and rating callbacks refer to the reversed order; expired tickets keep the
                // server's order.
                Collections.reverse(boletosFiltrados);
                sin_boletos_activos.setVisibility(View.GONE);
                sin_boletos_vencidos.setVisibility(View.GONE);
            }
        } else if (buscandoVigentes == false) {
            if (boletosFiltrados.size() == 0) {
                sin_boletos_vencidos.setVisibility(View.VISIBLE);
                sin_boletos_activos.setVisibility(View.GONE);
            } else {
                sin_boletos_vencidos.setVisibility(View.GONE);
                sin_boletos_activos.setVisibility(View.GONE);
            }
        }
        // The adapter receives this fragment as its listener, which is how ClickBoletoRate is
        // reached.
        BoletosAdapter boletosAdapter = new BoletosAdapter(getActivity(), boletosFiltrados,this);
        boletos_lista.setAdapter(boletosAdapter);

        boletos_lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("MisBoletos", "Seleccionamos boleto con id: " + boletosFiltrados.get(position).contenido.datosCodigoBarras);
                Bundle datosEnviar = new Bundle();
                // idBoleto is the position in boletosFiltrados, and the whole filtered list is
                // stored on MainActivity, so the position only has meaning against that list.
                datosEnviar.putInt("idBoleto", position);
                // Los datos se toman del boleto filtrado, no del índice de la lista original
                datosEnviar.putString("formaDePago",boletosFiltrados.get(position).reciboPayU != null ? boletosFiltrados.get(position).reciboPayU.tipoFormaDePago : null);
                datosEnviar.putBoolean("cambiado",boletosFiltrados.get(position).cambiado);
                ((MainActivity) getActivity()).boletoSeleccionado = boletosFiltrados;

                Fragment boletoFragment = new VerBoletoFragment();
                boletoFragment.setArguments(datosEnviar);
                getFragmentManager().beginTransaction().replace(R.id.main_fragment, boletoFragment).addToBackStack(null).commit();
            }
        });


        Log.d("Elias", "Boletos filtrados:  " + boletosFiltrados.size());
        // Nested scrolling is switched on at ten or more tickets and is not switched off here, so
        // it stays on for later, shorter lists in the same view.
        if (boletosFiltrados.size() >= 10) {
            boletos_lista.setNestedScrollingEnabled(true);
        }


        // Closes the loader that was opened before RecuperaBoletos was called.
        DismissLoading();

    }

    void MostrarAlerta(String titulo, String alerta) {
        FragmentManager fm = getFragmentManager();
        // All alerts from this screen use the fixed type ALERTA.
        AlertaDialog alertDiag = new AlertaDialog(titulo, alerta,"ALERTA");
        alertDiag.setTargetFragment(this, 0);
        alertDiag.show(fm, "Alerta");
    }

    /**
     * Each call creates a new dialog and keeps only the newest one in loadingFragment.
     */
    void MostrarLoading(String texto) {
        FragmentManager fm = getFragmentManager();
        loadingFragment = new CustomProgressDialog(texto);
        loadingFragment.setTargetFragment(this, 0);
        loadingFragment.show(fm, "Loading");
    }

    /**
     * Any exception from dismiss is swallowed, including the NullPointerException when no loader
     * was ever shown, so callback paths can call this without checks.
     */
    void DismissLoading() {
        try {
            loadingFragment.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Alert confirmations need no follow-up on this screen.
     */
    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean acepta) {

    }
}
