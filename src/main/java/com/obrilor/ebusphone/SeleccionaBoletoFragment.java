package com.obrilor.ebusphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.BoletosCompraAdapterV2;
import com.obrilor.ebusphone.utils.ERUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lista de corridas de una búsqueda por destino. El usuario toca una corrida y con "Continuar" pasa
 * a SeleccionaAsientoFragment. Muestra compra.corridasDisponiblesIda en el tramo "I" y
 * compra.corridaDisponiblesRegreso en el tramo "V"; en el tramo "V" los asientos de ida ya están
 * bloqueados, así que corre la cuenta regresiva guardada en "count".
 */
public class SeleccionaBoletoFragment extends Fragment implements AlertaDialog.AlertaListener {

    /**
     * Not final: SeleccionaBoletoHorarioFragment overwrites it in its constructor. The value is
     * both the analytics screen name and MainActivity.fragmentActivo.
     */
    String PANTALLA = "Pantalla Selección de Boleto por destino";

    View back, continuar;
    ListView lista;
    TextView titulo, encabezadoOrigen, encabezadoDestino, encabezadoFecha, textTimer;
    ProgressBar barTimer;
    View layoutTimer;

    SharedPreferences sharedPref;
    Compra compra;
    List<CorridaInterna> corridas;
    BaseAdapter adapter;

    /**
     * Tramo que muestra esta pantalla ("I" o "V"); se fija la primera vez que arranca y se vuelve a
     * poner en compra.currentCorrida cada vez que la pantalla regresa al frente.
     */
    String tramo;
    /** Renglón elegido; -1 mientras no se toca ninguno. */
    int seleccionado = -1;

    // Datos del cambio de boleto que se pasan tal cual a SeleccionaAsientoFragment
    boolean realizandoCambio = false;
    String tipoPersonaCambio = "", folioCambio = "", nombreCambio = "", edadCambio = "", precioBoleto = "";
    String origenArgumento = "", destinoArgumento = "";

    CountDownTimer countDownTimer;
    /**
     * Seconds left on the return-leg countdown; 600 shows as 10:00. The "count" argument, then the
     * stored "count" preference, override it before the timer starts.
     */
    int count = 600;
    /** El tiempo se acabó; aceptar la alerta lleva a TipoCompraFragment. */
    boolean tiempo = false;
    /**
     * Makes LiberarAsientosIda release the outbound seats at most once, whether Regresar or the
     * timeout gets there first.
     */
    boolean asientosLiberados = false;
    /**
     * Both onFinish and a later onResume call TiempoAgotado, so this keeps the timeout alert from
     * showing twice.
     */
    boolean alertaTiempoMostrada = false;
    /** Hay una corrida elegida esperando que el usuario acepte el aviso para ir a los asientos. */
    boolean continuarPendiente = false;

    public SeleccionaBoletoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selecciona_boleto, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The file name carries MainActivity.randomNumber, so each search session has its own
        // "corridaBusqueda…" keys. The adapter receives the same number.
        sharedPref = getActivity().getSharedPreferences(
                "corridaBusqueda" + ((MainActivity) getActivity()).randomNumber, Context.MODE_PRIVATE);
        compra = ((MainActivity) getActivity()).compra;

        back = getView().findViewById(R.id.btn_back);
        continuar = getView().findViewById(R.id.continuar);
        lista = (ListView) getView().findViewById(R.id.lista_corridas);
        titulo = (TextView) getView().findViewById(R.id.titulo_tramo);
        encabezadoOrigen = (TextView) getView().findViewById(R.id.encabezado_origen);
        encabezadoDestino = (TextView) getView().findViewById(R.id.encabezado_destino);
        encabezadoFecha = (TextView) getView().findViewById(R.id.encabezado_fecha);
        layoutTimer = getView().findViewById(R.id.layout_timer);
        textTimer = (TextView) getView().findViewById(R.id.textTimer);
        barTimer = (ProgressBar) getView().findViewById(R.id.barTimer);

        Bundle extras = getArguments();
        if (extras != null) {
            origenArgumento = extras.getString("Origen", "");
            destinoArgumento = extras.getString("Destino", "");
            realizandoCambio = extras.getBoolean("cambio", false);
            tipoPersonaCambio = extras.getString("tipoBoleto", "");
            folioCambio = extras.getString("folioPreimpreso", "");
            edadCambio = extras.getString("edad", "");
            nombreCambio = extras.getString("nombre", "");
            precioBoleto = extras.getString("precioBoleto", "");
            // Only a starting value: setupTimer prefers the "count" already stored in sharedPref.
            count = extras.getInt("count", count);
        }

        // tramo survives later onStart calls, so returning here after compra.currentCorrida
        // changed still shows this leg. Only exactly "V" selects the return leg; null or any other
        // value means outbound.
        if (tramo == null) {
            tramo = "V".equals(compra.currentCorrida) ? "V" : "I";
        }
        compra.currentCorrida = tramo;

        corridas = esRegreso() ? compra.corridaDisponiblesRegreso : compra.corridasDisponiblesIda;
        // A missing list becomes empty, so the adapter and the bounds check in Continuar never get
        // null.
        if (corridas == null) {
            corridas = new ArrayList<>();
        }

        // "seleccion" se comparte entre ida y regreso, así que se vuelve a escribir la de este tramo
        // (-1 si aún no hay) antes de dibujar la lista.
        sharedPref.edit().putInt("seleccion", seleccionado).apply();

        ColocaEncabezado();

        adapter = CreaAdaptador();
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Continuar checks the field. The preference mirrors it, and notifyDataSetChanged
                // redraws the rows after the change.
                seleccionado = position;
                sharedPref.edit().putInt("seleccion", position).apply();
                adapter.notifyDataSetChanged();
            }
        });

        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Continuar();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Regresar();
            }
        });

        // Only the return leg shows and runs the countdown.
        if (esRegreso()) {
            layoutTimer.setVisibility(View.VISIBLE);
            setupTimer();
        } else {
            layoutTimer.setVisibility(View.GONE);
        }
    }

    BaseAdapter CreaAdaptador() {
        return new BoletosCompraAdapterV2(getActivity(), corridas, ((MainActivity) getActivity()).randomNumber);
    }

    @Override
    public void onStop() {
        // La cuenta sigue en "count"; al volver, onStart la retoma desde ahí.
        CancelarTimer();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // CancelarTimer does nothing when no timer is live, so calling it again after onStop is
        // harmless.
        CancelarTimer();
        super.onDestroy();
    }

    boolean esRegreso() {
        return "V".equals(tramo);
    }

    /**
     * Ciudades y fecha de la búsqueda. En el regreso se invierten origen y destino y se muestra la
     * fecha de regreso.
     */
    void ColocaEncabezado() {
        String origen = sharedPref.getString("origenShow", origenArgumento);
        // The key is read as "detinoShow". When it is absent, the "Destino" argument is used.
        String destino = sharedPref.getString("detinoShow", destinoArgumento);
        String fecha = sharedPref.getString("fechaShow", "");

        if (esRegreso()) {
            titulo.setText(R.string.sb_titulo_regreso);
            encabezadoOrigen.setText(destino);
            encabezadoDestino.setText(origen);
            // Uses the return date from compra when set, otherwise the search date in "fechaShow",
            // otherwise empty.
            encabezadoFecha.setText(compra.fechaRegreso != null ? compra.fechaRegreso : fecha);
        } else {
            titulo.setText(R.string.sb_titulo_ida);
            encabezadoOrigen.setText(origen);
            encabezadoDestino.setText(destino);
            encabezadoFecha.setText(fecha);
        }
    }

    void Continuar() {
        // After the timeout no selection goes forward; accepting the alert leads to
        // TipoCompraFragment.
        if (tiempo) {
            MostrarAlerta(getString(R.string.oops), getString(R.string.sb_tiempo_agotado));
            return;
        }
        // Covers no tap yet (-1), and an index that no longer fits the current list.
        if (seleccionado < 0 || seleccionado >= corridas.size()) {
            MostrarAlerta(getString(R.string.oops), getString(R.string.sb_sin_seleccion));
            return;
        }

        CorridaInterna corrida = corridas.get(seleccionado);

        // Runs before the leg is stored in compra. Here it does nothing; the horario subclass
        // fills the stop codes.
        LlenaCompra(corrida);
        if (esRegreso()) {
            compra.corridaRegreso = corrida;
        } else {
            compra.corridaIda = corrida;
            // Confirmación y pago muestran el horario y la tarifa de la ida.
            sharedPref.edit().putString("horario", corrida.horaSalida).apply();
            // Locale.US keeps a dot as the decimal separator whatever the device language, e.g.
            // 350.5 gives "350.50".
            sharedPref.edit().putString("tarifa", String.format(Locale.US, "%.2f", corrida.precioFinal)).apply();
        }

        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Compra")
                .setAction("El usuario selecciona una corrida.")
                .setLabel(corrida.horaSalida)
                .build());

        // With a notice, the seat screen opens only after the user accepts it in onAceptarClick,
        // which reads the corrida already saved in compra.
        String aviso = Aviso(corrida);
        if (aviso != null) {
            continuarPendiente = true;
            MostrarAlerta(getString(R.string.sb_aviso), aviso);
        } else {
            AbrirAsientos(corrida);
        }
    }

    /** La búsqueda por destino ya dejó en la compra las paradas del viaje. */
    void LlenaCompra(CorridaInterna corrida) {
    }

    /**
     * Condiciones especiales de la salida (ERUtils) y, si hubo, el aviso de los boletos INAPAM que
     * se cobran como adulto. null si no hay nada que avisar.
     */
    String Aviso(CorridaInterna corrida) {
        String condiciones = null;
        try {
            // A RuntimeException in the special-conditions check is logged and treated as no
            // conditions, so it does not block continuing.
            condiciones = ERUtils.RevisarCondicionesEspecialesSeleccion(corrida);
        } catch (RuntimeException e) {
            Log.d("SeleccionaBoleto", "No se pudieron revisar las condiciones especiales: " + e.toString());
        }

        String inapam = null;
        // Only a readjustment above zero adds the INAPAM notice. When both notices exist they are
        // joined with a blank line.
        if (corrida.reajusteINAPAM > 0) {
            inapam = getString(R.string.sb_reajuste_inapam, corrida.disponiblesINAPAM, corrida.reajusteINAPAM);
        }

        if (condiciones != null && inapam != null) {
            return condiciones + "\n\n" + inapam;
        }
        return condiciones != null ? condiciones : inapam;
    }

    void AbrirAsientos(CorridaInterna corrida) {
        Bundle argumentos = new Bundle();
        argumentos.putString("origenCorrida", corrida.origenCorrida);
        argumentos.putString("claveCorrida", corrida.claveCorrida);
        // True only when this instance is the horario subclass.
        argumentos.putBoolean("DesdeBoletoHorario", this instanceof SeleccionaBoletoHorarioFragment);
        argumentos.putBoolean("cambio", realizandoCambio);
        argumentos.putString("tipoBoleto", tipoPersonaCambio);
        argumentos.putString("folioPreimpreso", folioCambio);
        argumentos.putString("precioBoleto", precioBoleto);
        argumentos.putString("edad", edadCambio);
        argumentos.putString("nombre", nombreCambio);

        SeleccionaAsientoFragment asientos = new SeleccionaAsientoFragment();
        asientos.setArguments(argumentos);
        // Added to the back stack so Back from the seats returns to this list.
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, asientos).addToBackStack(null).commit();
    }

    /**
     * Atrás. En el regreso los asientos de ida ya estaban bloqueados: se liberan y la compra vuelve
     * al tramo de ida, que es la pantalla de asientos a la que se regresa.
     */
    void Regresar() {
        if (esRegreso()) {
            // Released before popping, so the outbound hold is dropped even though this fragment
            // is leaving.
            LiberarAsientosIda();
            compra.currentCorrida = "I";
        }
        getFragmentManager().popBackStack();
    }

    void LiberarAsientosIda() {
        if (!asientosLiberados) {
            asientosLiberados = true;
            ((MainActivity) getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ida);
        }
    }

    void setupTimer() {
        CancelarTimer();
        // The stored value wins over the field, so the remaining time carries across fragment
        // instances in the same search session.
        count = sharedPref.getInt("count", count);
        MostrarTiempo(count);
        if (count <= 0) {
            // Se revisa en onResume, cuando ya se puede mostrar la alerta.
            tiempo = true;
            return;
        }
        // Ticks every 500 ms so the display does not skip a second. The count is truncated:
        // 599,700 ms left shows 599. Each tick saves it so onStart can resume from there.
        countDownTimer = new CountDownTimer(count * 1000L, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                count = (int) (millisUntilFinished / 1000);
                MostrarTiempo(count);
                sharedPref.edit().putInt("count", count).apply();
            }

            @Override
            public void onFinish() {
                count = 0;
                MostrarTiempo(0);
                sharedPref.edit().putInt("count", 0).apply();
                TiempoAgotado();
            }
        }.start();
    }

    void MostrarTiempo(int segundos) {
        // Progress is in raw seconds, so the bar is full only when its max equals the starting
        // count.
        barTimer.setProgress(segundos);
        // For example, 125 seconds shows "02:05".
        textTimer.setText(String.format(Locale.US, "%02d:%02d", segundos / 60, segundos % 60));
    }

    void CancelarTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Se acabó el tiempo del regreso: se liberan los asientos de ida y, si la pantalla está a la
     * vista, se avisa; aceptar lleva a TipoCompraFragment.
     */
    void TiempoAgotado() {
        // Set before anything that can fail, so a later onResume still sees the timeout.
        tiempo = true;
        // The timer can finish after the fragment is detached, when getActivity or getString fail;
        // the exception is only logged.
        try {
            LiberarAsientosIda();
            // Shown only while visible. Otherwise onResume calls TiempoAgotado again and the alert
            // appears then.
            if (isVisible() && !alertaTiempoMostrada) {
                alertaTiempoMostrada = true;
                MostrarAlerta(getString(R.string.oops), getString(R.string.sb_tiempo_agotado));
            }
        } catch (Exception e) {
            Log.d("SeleccionaBoleto", "El timer terminó pero la pantalla ya no existe: " + e.toString());
        }
    }

    // Para las alertas
    void MostrarAlerta(String titulo, String mensaje) {
        FragmentManager fm = getFragmentManager();
        AlertaDialog alerta = new AlertaDialog(titulo, mensaje, "ALERTA");
        // The accept button comes back to onAceptarClick through this target fragment.
        alerta.setTargetFragment(this, 0);
        alerta.show(fm, "Alerta");
    }

    @Override
    public void onAceptarClick(AlertaDialog objeto, boolean boleano) {
        // A timeout beats a pending notice: the pending selection is dropped and the purchase
        // restarts at TipoCompraFragment.
        if (tiempo) {
            continuarPendiente = false;
            TipoCompraFragment tipoCompra = new TipoCompraFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, tipoCompra).addToBackStack(null).commit();
            return;
        }

        if (continuarPendiente) {
            continuarPendiente = false;
            // Uses the corrida Continuar saved in compra, not the current value of seleccionado.
            AbrirAsientos(esRegreso() ? compra.corridaRegreso : compra.corridaIda);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches a timeout that happened while stopped, or a stored count already at 0.
        if (esRegreso() && tiempo) {
            TiempoAgotado();
        }

        ((MainActivity) getActivity()).mTracker.setScreenName(PANTALLA);
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((MainActivity) getActivity()).fragmentActivo = PANTALLA;

        // The view needs focus to receive the Back key. Only ACTION_UP is handled, so one press
        // calls Regresar once.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    Regresar();
                    return true;
                }
                return false;
            }
        });
    }
}
