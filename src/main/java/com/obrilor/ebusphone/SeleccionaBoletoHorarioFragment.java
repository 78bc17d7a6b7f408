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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.BoletosCompraHorarioAdapter;
import com.obrilor.ebusphone.utils.ERUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lista de corridas de la búsqueda de todos los horarios (varias paradas a la vez). Hace lo mismo
 * que SeleccionaBoletoFragment, pero con BoletosCompraHorarioAdapter, y como cada corrida puede
 * ser de otra parada, al elegirla llena en compra las abreviaturas y el destino solicitado, y en
 * las preferencias "origen", "destino", "origenSubShow" y "detinoSubShow". A los asientos pasa
 * "DesdeBoletoHorario" en true.
 */
public class SeleccionaBoletoHorarioFragment extends Fragment implements AlertaDialog.AlertaListener {

    static final String PANTALLA = "Pantalla Selección de Boleto por horario";

    View back, continuar;
    ListView lista;
    TextView titulo, encabezadoOrigen, encabezadoDestino, encabezadoFecha, textTimer;
    ProgressBar barTimer;
    View layoutTimer;

    SharedPreferences sharedPref;
    Compra compra;
    List<CorridaInterna> corridas;
    BoletosCompraHorarioAdapter adapter;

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
    String origenArgumento = "";

    CountDownTimer countDownTimer;
    int count = 600;
    /** El tiempo se acabó; aceptar la alerta lleva a TipoCompraFragment. */
    boolean tiempo = false;
    boolean asientosLiberados = false;
    boolean alertaTiempoMostrada = false;
    /** Hay una corrida elegida esperando que el usuario acepte el aviso para ir a los asientos. */
    boolean continuarPendiente = false;

    public SeleccionaBoletoHorarioFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selecciona_boleto_horario, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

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
            realizandoCambio = extras.getBoolean("cambio", false);
            tipoPersonaCambio = extras.getString("tipoBoleto", "");
            folioCambio = extras.getString("folioPreimpreso", "");
            edadCambio = extras.getString("edad", "");
            nombreCambio = extras.getString("nombre", "");
            precioBoleto = extras.getString("precioBoleto", "");
            count = extras.getInt("count", count);
        }

        if (tramo == null) {
            tramo = "V".equals(compra.currentCorrida) ? "V" : "I";
        }
        compra.currentCorrida = tramo;

        corridas = esRegreso() ? compra.corridaDisponiblesRegreso : compra.corridasDisponiblesIda;
        if (corridas == null) {
            corridas = new ArrayList<>();
        }

        // "seleccion" se comparte entre ida y regreso, así que se vuelve a escribir la de este tramo
        // (-1 si aún no hay) antes de dibujar la lista.
        sharedPref.edit().putInt("seleccion", seleccionado).apply();

        ColocaEncabezado();

        int random = ((MainActivity) getActivity()).randomNumber;
        // En un cambio el adaptador lee precioBoleto con Float.valueOf, así que solo se le pasa si
        // es un número.
        if (realizandoCambio && esNumero(precioBoleto)) {
            adapter = new BoletosCompraHorarioAdapter(getActivity(), corridas, true, precioBoleto, random);
        } else {
            adapter = new BoletosCompraHorarioAdapter(getActivity(), corridas, false, random);
        }
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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

        if (esRegreso()) {
            layoutTimer.setVisibility(View.VISIBLE);
            setupTimer();
        } else {
            layoutTimer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // La cuenta sigue en "count"; al volver, onStart la retoma desde ahí.
        CancelarTimer();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        CancelarTimer();
        super.onDestroy();
    }

    static boolean esNumero(String texto) {
        try {
            Float.valueOf(texto);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    boolean esRegreso() {
        return "V".equals(tramo);
    }

    /**
     * Ciudades ("PUE" o "CDMX") y fecha de la búsqueda. En el regreso se invierten origen y
     * destino y se muestra la fecha de regreso.
     */
    void ColocaEncabezado() {
        String origen = sharedPref.getString("origenShow", origenArgumento);
        String destino = sharedPref.getString("detinoShow", "");
        String fecha = sharedPref.getString("fechaShow", "");

        if (esRegreso()) {
            titulo.setText(R.string.sb_titulo_regreso);
            encabezadoOrigen.setText(destino);
            encabezadoDestino.setText(origen);
            encabezadoFecha.setText(compra.fechaRegreso != null ? compra.fechaRegreso : fecha);
        } else {
            titulo.setText(R.string.sb_titulo_ida);
            encabezadoOrigen.setText(origen);
            encabezadoDestino.setText(destino);
            encabezadoFecha.setText(fecha);
        }
    }

    void Continuar() {
        if (tiempo) {
            MostrarAlerta(getString(R.string.oops), getString(R.string.sb_tiempo_agotado));
            return;
        }
        if (seleccionado < 0 || seleccionado >= corridas.size()) {
            MostrarAlerta(getString(R.string.oops), getString(R.string.sb_sin_seleccion));
            return;
        }

        CorridaInterna corrida = corridas.get(seleccionado);

        if (esRegreso()) {
            compra.corridaRegreso = corrida;
            compra.origenAbreviaturaRegreso = corrida.origenSolicitado;
            compra.destinoAbreviaturaRegreso = corrida.destinoSolicitado;
        } else {
            compra.corridaIda = corrida;
            compra.origenAbreviatura = corrida.origenSolicitado;
            compra.destinoAbreviatura = corrida.destinoSolicitado;
            compra.destinoSolicitado = corrida.destinoSolicitado != null ? corrida.destinoSolicitado : "";
            compra.descripcionDestinoSolicitado = corrida.descripcionDestinoSolicitado;
            // Las mismas claves que escribe la búsqueda por destino, para asientos, pasajeros y pago.
            sharedPref.edit().putString("origen", corrida.origenSolicitado).apply();
            sharedPref.edit().putString("destino", corrida.destinoSolicitado).apply();
            sharedPref.edit().putString("origenSubShow", NombreParada(corrida.origenSolicitado, corrida.descripcionOrigenSolicitado)).apply();
            sharedPref.edit().putString("detinoSubShow", NombreParada(corrida.destinoSolicitado, corrida.descripcionDestinoSolicitado)).apply();
            // Confirmación y pago muestran el horario y la tarifa de la ida.
            sharedPref.edit().putString("horario", corrida.horaSalida).apply();
            sharedPref.edit().putString("tarifa", String.format(Locale.US, "%.2f", corrida.precioFinal)).apply();
        }

        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Compra")
                .setAction("El usuario selecciona una corrida.")
                .setLabel(corrida.horaSalida)
                .build());

        String aviso = Aviso(corrida);
        if (aviso != null) {
            continuarPendiente = true;
            MostrarAlerta(getString(R.string.sb_aviso), aviso);
        } else {
            AbrirAsientos(corrida);
        }
    }

    /**
     * Nombre de la parada para los subtítulos, p. ej. "PASDEST" da "Paseo Destino"; si la clave no
     * es conocida se usa la descripción que mandó el servidor.
     */
    String NombreParada(String codigo, String descripcion) {
        String nombre = compra.nombreLugar(codigo);
        if (nombre.isEmpty() && descripcion != null) {
            nombre = descripcion;
        }
        return nombre;
    }

    /**
     * Condiciones especiales de la salida (ERUtils) y, si hubo, el aviso de los boletos INAPAM que
     * se cobran como adulto. null si no hay nada que avisar.
     */
    String Aviso(CorridaInterna corrida) {
        String condiciones = null;
        try {
            condiciones = ERUtils.RevisarCondicionesEspecialesSeleccion(corrida);
        } catch (RuntimeException e) {
            Log.d("SeleccionaBoletoHorario", "No se pudieron revisar las condiciones especiales: " + e.toString());
        }

        String inapam = null;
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
        argumentos.putBoolean("DesdeBoletoHorario", true);
        argumentos.putBoolean("cambio", realizandoCambio);
        argumentos.putString("tipoBoleto", tipoPersonaCambio);
        argumentos.putString("folioPreimpreso", folioCambio);
        argumentos.putString("precioBoleto", precioBoleto);
        argumentos.putString("edad", edadCambio);
        argumentos.putString("nombre", nombreCambio);

        SeleccionaAsientoFragment asientos = new SeleccionaAsientoFragment();
        asientos.setArguments(argumentos);
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, asientos).addToBackStack(null).commit();
    }

    /**
     * Atrás. En el regreso los asientos de ida ya estaban bloqueados: se liberan y la compra vuelve
     * al tramo de ida, que es la pantalla de asientos a la que se regresa.
     */
    void Regresar() {
        if (esRegreso()) {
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
        count = sharedPref.getInt("count", count);
        MostrarTiempo(count);
        if (count <= 0) {
            // Se revisa en onResume, cuando ya se puede mostrar la alerta.
            tiempo = true;
            return;
        }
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
        barTimer.setProgress(segundos);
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
        tiempo = true;
        try {
            LiberarAsientosIda();
            if (isVisible() && !alertaTiempoMostrada) {
                alertaTiempoMostrada = true;
                MostrarAlerta(getString(R.string.oops), getString(R.string.sb_tiempo_agotado));
            }
        } catch (Exception e) {
            Log.d("SeleccionaBoletoHorario", "El timer terminó pero la pantalla ya no existe: " + e.toString());
        }
    }

    // Para las alertas
    void MostrarAlerta(String titulo, String mensaje) {
        FragmentManager fm = getFragmentManager();
        AlertaDialog alerta = new AlertaDialog(titulo, mensaje, "ALERTA");
        alerta.setTargetFragment(this, 0);
        alerta.show(fm, "Alerta");
    }

    @Override
    public void onAceptarClick(AlertaDialog objeto, boolean boleano) {
        if (tiempo) {
            continuarPendiente = false;
            TipoCompraFragment tipoCompra = new TipoCompraFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, tipoCompra).addToBackStack(null).commit();
            return;
        }

        if (continuarPendiente) {
            continuarPendiente = false;
            AbrirAsientos(esRegreso() ? compra.corridaRegreso : compra.corridaIda);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (esRegreso() && tiempo) {
            TiempoAgotado();
        }

        ((MainActivity) getActivity()).mTracker.setScreenName(PANTALLA);
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((MainActivity) getActivity()).fragmentActivo = PANTALLA;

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
