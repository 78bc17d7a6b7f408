package com.obrilor.ebusphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.utils.BoletosCompraHorarioAdapter;

/**
 * Lista de corridas de la búsqueda de todos los horarios (varias paradas a la vez). Hace lo mismo
 * que SeleccionaBoletoFragment, pero con BoletosCompraHorarioAdapter, y como cada corrida puede
 * ser de otra parada, al elegirla llena en compra las abreviaturas y el destino solicitado, y en
 * las preferencias "origen", "destino", "origenSubShow" y "detinoSubShow". A los asientos pasa
 * "DesdeBoletoHorario" en true.
 */
public class SeleccionaBoletoHorarioFragment extends SeleccionaBoletoFragment {

    public SeleccionaBoletoHorarioFragment() {
        // Set in the constructor so the inherited onResume reports this screen name.
        PANTALLA = "Pantalla Selección de Boleto por horario";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selecciona_boleto_horario, container, false);
    }

    @Override
    BaseAdapter CreaAdaptador() {
        int random = ((MainActivity) getActivity()).randomNumber;
        // En un cambio el adaptador lee precioBoleto con Float.valueOf, así que solo se le pasa si
        // es un número.
        if (realizandoCambio && esNumero(precioBoleto)) {
            return new BoletosCompraHorarioAdapter(getActivity(), corridas, true, precioBoleto, random);
        }
        return new BoletosCompraHorarioAdapter(getActivity(), corridas, false, random);
    }

    /**
     * null and "" give false. Text Float.valueOf accepts, such as " 1.5 " or "NaN", gives true.
     */
    static boolean esNumero(String texto) {
        try {
            Float.valueOf(texto);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    void LlenaCompra(CorridaInterna corrida) {
        // The return leg only sets its own abbreviations. destinoSolicitado and the preference
        // keys keep what the outbound leg wrote.
        if (esRegreso()) {
            compra.origenAbreviaturaRegreso = corrida.origenSolicitado;
            compra.destinoAbreviaturaRegreso = corrida.destinoSolicitado;
            return;
        }
        compra.origenAbreviatura = corrida.origenSolicitado;
        compra.destinoAbreviatura = corrida.destinoSolicitado;
        // null becomes "" only in destinoSolicitado; the other fields keep null.
        compra.destinoSolicitado = corrida.destinoSolicitado != null ? corrida.destinoSolicitado : "";
        compra.descripcionDestinoSolicitado = corrida.descripcionDestinoSolicitado;
        // Las mismas claves que escribe la búsqueda por destino, para asientos, pasajeros y pago.
        sharedPref.edit().putString("origen", corrida.origenSolicitado).apply();
        sharedPref.edit().putString("destino", corrida.destinoSolicitado).apply();
        sharedPref.edit().putString("origenSubShow", NombreParada(corrida.origenSolicitado, corrida.descripcionOrigenSolicitado)).apply();
        sharedPref.edit().putString("detinoSubShow", NombreParada(corrida.destinoSolicitado, corrida.descripcionDestinoSolicitado)).apply();
    }

    /**
     * Nombre de la parada para los subtítulos, p. ej. "PASDEST" da "Paseo Destino"; si la clave no
     * es conocida se usa la descripción que mandó el servidor.
     */
    String NombreParada(String codigo, String descripcion) {
        String nombre = compra.nombreLugar(codigo);
        // The description is used only when nombreLugar returns an empty name. If it is null too,
        // the result stays empty.
        if (nombre.isEmpty() && descripcion != null) {
            nombre = descripcion;
        }
        return nombre;
    }
}
