/*
 * Shows the ticket picked in Mis boletos and lets the user cancel or change it. onStart reads the
 * ticket from MainActivity.boletoSeleccionado at the "idBoleto" argument, fills the views and
 * decides which buttons show, and every click passes through onClick. Cancelling takes two steps:
 * accepting the two-button dialog calls CancelarBoleto. On success that method clears the trip
 * reminders, sets cancelado and shows a result alert, and accepting that alert pops back. Changing
 * stores the ticket in MainActivity.boletoCambiar and opens the schedule search on top of this
 * screen.
 */
package com.obrilor.ebusphone;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.FolioBoletos;
import com.obrilor.ebusphone.service.RespuestaBoletosContent;
import com.obrilor.ebusphone.service.RespuestaCancelarBoleto;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.AlertaDosBotnesDialog;
import com.obrilor.ebusphone.utils.CompraAdapter;
import com.obrilor.ebusphone.utils.CubrebocasNotificationBroadcast;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.obrilor.ebusphone.utils.NotificationBroadcast;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One ticket from "Mis boletos": route, date, time, seat, passenger, folio, total and its Data
 * Matrix. From here the ticket can be cancelled (POST /er/cancelar) or, when it was neither
 * changed before nor bought with a promo code, changed through the all-schedules search.
 */
public class VerBoletoFragment extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener, AlertaDosBotnesDialog.AlertaListener {
    /**
     * All view fields are looked up again in every onStart, so they hold nothing until the view
     * exists and the fragment has started.
     */
    ImageView back, codigo;
    TextView origen, origen_subTitulo, destino, destino_subTitulo, fecha, horario, asiento, nombre, tipoPasajero, folio, total;
    Button cambiar, cancelar;
    /**
     * The last dialog shown by MostrarLoading; DismissLoading closes it and ignores the case where
     * it was never set.
     */
    CustomProgressDialog loadingFragment;

    /**
     * The selected ticket, set in onStart; CambiarBoleto and CancelarBoleto both read its
     * contenido.
     */
    RespuestaBoletosContent boleto;
    // reciboPayU.tipoFormaDePago of the ticket; no existing code says it restricts any action.
    String formaDePago;
    /**
     * Taken from the "cambiado" argument, false when the key is absent; its only effect is hiding
     * the change button.
     */
    boolean cambiado;
    // Set when the cancellation succeeded, so accepting the result alert returns to Mis boletos.
    boolean cancelado = false;

    public VerBoletoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ver_boleto, container, false);
    }

    /**
     * Runs on every start, so texts, listeners and the ticket are read again when the screen comes
     * back from the back stack.
     */
    @Override
    public void onStart() {
        super.onStart();
        back = (ImageView) getView().findViewById(R.id.btn_back);
        codigo = (ImageView) getView().findViewById(R.id.codigo_qt);
        origen = (TextView) getView().findViewById(R.id.origen);
        origen_subTitulo = (TextView) getView().findViewById(R.id.origen_subTitulo);
        destino = (TextView) getView().findViewById(R.id.destino);
        destino_subTitulo = (TextView) getView().findViewById(R.id.destino_subTitulo);
        fecha = (TextView) getView().findViewById(R.id.fecha);
        horario = (TextView) getView().findViewById(R.id.horario);
        asiento = (TextView) getView().findViewById(R.id.asientos);
        nombre = (TextView) getView().findViewById(R.id.nombre);
        tipoPasajero = (TextView) getView().findViewById(R.id.tipo_pasajeros);
        folio = (TextView) getView().findViewById(R.id.folio);
        total = (TextView) getView().findViewById(R.id.total);
        cambiar = (Button) getView().findViewById(R.id.btn_cambiar);
        cancelar = (Button) getView().findViewById(R.id.btn_cancelar);
        back.setOnClickListener(this);
        cambiar.setOnClickListener(this);
        cancelar.setOnClickListener(this);

        // getArguments() must be non-null here; without "idBoleto" the entry at index 0 is shown.
        Bundle args = getArguments();
        // idBoleto indexes the filtered list MisBoletosFragment stored as boletoSeleccionado.
        boleto = ((MainActivity) getActivity()).boletoSeleccionado.get(args.getInt("idBoleto", 0));
        formaDePago = args.getString("formaDePago", "");
        cambiado = args.getBoolean("cambiado", false);
        FolioBoletos contenido = boleto.contenido;

        // origenSolicitado and destinoSolicitado are station codes.
        Compra lugares = new Compra();
        // ciudadLugar and nombreLugar give "" for unknown codes, so an unknown station leaves both
        // lines blank; "4PTE" gives "PUE" and "Terminal 4 PTE".
        origen.setText(lugares.ciudadLugar(boleto.origenSolicitado));
        origen_subTitulo.setText(lugares.nombreLugar(boleto.origenSolicitado));
        destino.setText(lugares.ciudadLugar(boleto.destinoSolicitado));
        destino_subTitulo.setText(lugares.nombreLugar(boleto.destinoSolicitado));
        fecha.setText(boleto.fechaFormateada());
        horario.setText(getString(R.string.ver_boleto_hrs, contenido.horaViaje));
        asiento.setText(String.valueOf(contenido.noAsiento));
        nombre.setText(contenido.nombrePasajero);
        tipoPasajero.setText(getTipoPasajero(contenido.tipoPasajero));
        folio.setText(contenido.folioPreimpreso);
        // Locale.US forces a dot separator and two decimals before the value goes into
        // ver_boleto_precio, for example 150.5 becomes "150.50".
        total.setText(getString(R.string.ver_boleto_precio, String.format(Locale.US, "%.2f", contenido.total)));
        // Uses the same CompraAdapter helper that draws the code in the purchase result list, fed
        // with the ticket's datosCodigoBarras.
        codigo.setImageBitmap(CompraAdapter.generarCodigo(contenido.datosCodigoBarras));

        // Promo tickets "no pueden ser cambiados ni cancelados" (ConfirmacionFragment); a ticket
        // can be changed only once.
        cambiar.setVisibility(!cambiado && !boleto.compradoConCodigoPromocional ? View.VISIBLE : View.GONE);
        // The cancel button depends only on the promo flag, so a ticket that was already changed
        // can still be cancelled while its change button stays hidden.
        cancelar.setVisibility(!boleto.compradoConCodigoPromocional ? View.VISIBLE : View.GONE);
    }

    /**
     * "M" gives the niño label, "S" the INAPAM label, and any other value, null included, the
     * adulto label.
     */
    String getTipoPasajero(String tipo) {
        if ("M".equals(tipo)) {
            return getString(R.string.ver_boleto_nino);
        } else if ("S".equals(tipo)) {
            return getString(R.string.ver_boleto_inapam);
        }
        return getString(R.string.ver_boleto_adulto);
    }

    @Override
    public void onClick(View v) {
        // Cancel only opens the confirmation; the request itself starts from onAceptarClick of
        // AlertaDosBotnesDialog.
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_cambiar:
                CambiarBoleto();
                break;
            case R.id.btn_cancelar:
                MostrarAlertaDosBotones(getString(R.string.ver_boleto_confirmar_cancelar_titulo), getString(R.string.ver_boleto_confirmar_cancelar));
                break;
        }
    }

    /**
     * Starts a change: ConfirmacionFragment reads the old ticket from MainActivity.boletoCambiar,
     * including origenSolicitado, which is not mapped from JSON. The all-schedules search is the
     * one that reads "precioBoleto" and hides the round-trip switch while changing.
     */
    void CambiarBoleto() {
        // boletoCambiar becomes the same FolioBoletos object as boleto.contenido, so the next line
        // also writes origenSolicitado into the ticket held in boletoSeleccionado.
        FolioBoletos contenido = boleto.contenido;
        MainActivity activity = (MainActivity) getActivity();
        activity.boletoCambiar = contenido;
        activity.boletoCambiar.origenSolicitado = boleto.origenSolicitado;

        Bundle args = new Bundle();
        args.putBoolean("cambio", true);
        args.putString("tipoBoleto", contenido.tipoPasajero);
        args.putString("folioPreimpreso", contenido.folioPreimpreso);
        args.putString("edad", contenido.edad);
        args.putString("nombre", contenido.nombrePasajero);
        // "" + total uses Java's default number text, not the two-decimal display: 150.5 gives
        // "150.5".
        args.putString("precioBoleto", "" + contenido.total);

        ComprarBoletoHorarioFragment busqueda = new ComprarBoletoHorarioFragment();
        busqueda.setArguments(args);
        // Added to the back stack, so going back from the search returns to this ticket.
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, busqueda).addToBackStack(null).commit();
    }

    void CancelarBoleto() {
        // Held in a final local because the anonymous callback reads it; the same folio is then
        // used to clear the reminders after a success.
        final String folioCancelar = boleto.contenido.folioPreimpreso;
        MostrarLoading(getString(R.string.ver_boleto_cancelando));
        new BoletosService().cancelar(folioCancelar).enqueue(new Callback<RespuestaGenerica<RespuestaCancelarBoleto>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<RespuestaCancelarBoleto>> call, Response<RespuestaGenerica<RespuestaCancelarBoleto>> response) {
                // Dismissed before the isAdded check, so the loading dialog closes even when the
                // fragment left the screen during the request.
                DismissLoading();
                // getString and getFragmentManager need an attached fragment, so a response that
                // arrives after leaving the screen is dropped.
                if (!isAdded()) {
                    return;
                }
                RespuestaGenerica<RespuestaCancelarBoleto> respuesta = response.body();
                // Boolean.TRUE.equals treats a null exito as false; a null body falls through to
                // the generic message.
                if (respuesta != null && Boolean.TRUE.equals(respuesta.exito)) {
                    // Reminders are cleared only after a confirmed success, and both buttons are
                    // hidden so the ticket cannot be cancelled or changed again from this screen.
                    CancelarRecordatorios(folioCancelar);
                    cancelado = true;
                    cambiar.setVisibility(View.GONE);
                    cancelar.setVisibility(View.GONE);
                    MostrarAlerta(getString(R.string.ver_boleto_cancelado_titulo), getString(R.string.ver_boleto_cancelado), "EXITO");
                } else if (respuesta != null && respuesta.mensaje != null && !respuesta.mensaje.isEmpty()) {
                    // The server's message is shown only when it is non-null and non-empty;
                    // otherwise the next branch shows ver_boleto_error_cancelar.
                    MostrarAlerta(getString(R.string.oops), respuesta.mensaje, "ALERTA");
                } else {
                    MostrarAlerta(getString(R.string.oops), getString(R.string.ver_boleto_error_cancelar), "ALERTA");
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<RespuestaCancelarBoleto>> call, Throwable t) {
                // Retrofit calls this on network or conversion errors; the loading dialog closes
                // either way, but the alert appears only while the fragment is attached.
                DismissLoading();
                Log.d("VerBoleto", "Error al cancelar el boleto: " + t.toString());
                if (isAdded()) {
                    MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                }
            }
        });
    }

    /**
     * Cancels the trip reminders of a folio the same way ConfirmacionFragment does after a change:
     * prefs "boletosAutobus" "folio"+number give the request code, and both receivers are
     * cancelled with their own data URI.
     */
    void CancelarRecordatorios(String folioBoleto) {
        // Long.parseLong drops leading zeros, so folio "000123" looks up the key "folio123"; a
        // folio with non-digit characters throws NumberFormatException.
        String folioBoletoBuscar = "" + Long.parseLong(folioBoleto);
        // getInt returns 0 when the key is missing, and 0 is then used as the request code.
        int idNotificacion = getActivity().getSharedPreferences("boletosAutobus", Context.MODE_PRIVATE).getInt("folio" + folioBoletoBuscar, 0);
        AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getActivity(), NotificationBroadcast.class);
        // PendingIntent matching compares action, data, type, component and categories but not
        // extras, so this data string, the request code and the receiver class together pick the
        // alarm.
        intent.setData(Uri.parse("alarmas//" + idNotificacion));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is added only above API 23 (M).
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) flags = flags | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), idNotificacion,
                intent, flags);
        // AlarmManager.cancel removes any alarm whose intent matches, then PendingIntent.cancel
        // discards the token; without FLAG_NO_CREATE, getBroadcast returns either the existing
        // token or a new one.
        alarmMgr.cancel(alarmIntent);
        alarmIntent.cancel();

        // The second receiver uses the same request code; its different class and data string make
        // it a separate PendingIntent.
        Intent intent2 = new Intent(getActivity(), CubrebocasNotificationBroadcast.class);
        intent2.setData(Uri.parse("cubrebocas//" + idNotificacion));
        PendingIntent alarmIntent2 = PendingIntent.getBroadcast(getActivity(), idNotificacion,
                intent2, flags);
        alarmMgr.cancel(alarmIntent2);
        alarmIntent2.cancel();
    }

    /**
     * tipoAlerta goes straight to AlertaDialog: this class passes "EXITO" after a cancellation and
     * "ALERTA" for errors.
     */
    void MostrarAlerta(String titulo, String descripcion, String tipoAlerta) {
        FragmentManager fm = getFragmentManager();
        AlertaDialog dialogFragment = new AlertaDialog(titulo, descripcion, tipoAlerta);
        // This fragment is the target and implements AlertaDialog.AlertaListener, whose
        // onAceptarClick is further down.
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(fm, "Alerta");
    }

    void MostrarAlertaDosBotones(String titulo, String descripcion) {
        FragmentManager fm = getFragmentManager();
        // Always created with type "ALERTA"; in this class it is shown only to confirm a
        // cancellation.
        AlertaDosBotnesDialog dialogFragment = new AlertaDosBotnesDialog(titulo, descripcion, "ALERTA");
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(fm, "Alerta");
    }

    void MostrarLoading(String texto) {
        FragmentManager fm = getFragmentManager();
        loadingFragment = new CustomProgressDialog(texto);
        loadingFragment.setTargetFragment(this, 0);
        loadingFragment.show(fm, "Loading");
    }

    void DismissLoading() {
        // Any exception is swallowed, for example the NullPointerException raised when
        // loadingFragment was never set.
        try {
            loadingFragment.dismiss();
        } catch (Exception e) {
        }
    }

    // Result of the cancellation: after a success, back to Mis boletos, which reloads the list.
    @Override
    public void onAceptarClick(AlertaDialog dialog, boolean tipo) {
        // Every accepted AlertaDialog lands here, error alerts included; only the success alert
        // finds cancelado set, and the flag is cleared before popping so a later alert does not
        // pop again.
        if (cancelado) {
            cancelado = false;
            getFragmentManager().popBackStack();
        }
    }

    // Confirmation of the cancellation.
    @Override
    public void onAceptarClick(AlertaDosBotnesDialog dialog, boolean esMostrado) {
        // The only two-button dialog this fragment shows is the cancel confirmation, so accepting
        // it always sends the request.
        CancelarBoleto();
    }

    /**
     * Declining leaves both the ticket and the screen unchanged.
     */
    @Override
    public void onCancelarClick(AlertaDosBotnesDialog dialog, boolean esMostrado) {
    }

    @Override
    public void onResume() {
        // The analytics screen name and the activity's record of the visible screen are set again
        // on every resume.
        super.onResume();
        ((MainActivity) getActivity()).mTracker.setScreenName("Pantalla Ver Boleto");
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((MainActivity) getActivity()).fragmentActivo = "Pantalla Ver Boleto";

        // The root view must be focusable and hold focus to receive key events; otherwise the
        // listener never sees the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handled only on ACTION_UP and consumed by returning true; the ACTION_DOWN of the
                // same press returns false.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    getFragmentManager().popBackStack();
                    return true;
                }
                return false;
            }
        });
    }
}
