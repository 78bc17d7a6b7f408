package com.obrilor.ebusphone.model;

import java.util.List;
import java.util.Map;

/**
 * App-side view of one run, built from service.Corrida by the search screens. Lives only in
 * memory and is never serialized.
 */
public class CorridaInterna {

    /**
     * Every field starts at its Java default, references null and numbers 0, until the search
     * screens fill it.
     */
    public CorridaInterna() {
    }

    public String claveCorrida;

    /**
     * Departure time as "HH:mm" (GMT-06:00).
     */
    public String horaSalida;

    /**
     * Arrival as epoch milliseconds kept as text; readers call Long.parseLong on it.
     */
    public String horaLlegada;

    /**
     * Fares by position: adult, child, INAPAM.
     */
    public List<Float> tarifa;

    // Spelled as the callers spell it.
    public int boletosDiponibles;
    public List<Integer> boletosPorTipo;

    /**
     * Price for the whole group on this run.
     */
    public float precioFinal;

    public float precioAdulto;
    public float precioNino;
    public float precioINAPAM;

    public int boletosAdulto;
    public int boletosNino;
    public int boletosINAPAM;

    public int capacidad;

    /**
     * INAPAM passengers moved to adult fare and the INAPAM seats the run had; both stay 0 unless
     * a reajuste happened.
     */
    public int reajusteINAPAM = 0;
    public int disponiblesINAPAM = 0;

    public String origenCorrida;
    public String destino;
    public String origenSolicitado;
    public String destinoSolicitado;
    public String descripcionOrigenSolicitado;
    public String descripcionDestinoSolicitado;

    /**
     * Departure as epoch milliseconds.
     */
    public Long fecha;

    public AsientosDisponibles asientosDisponibles;
    public String stringAsientosDisponibles;

    public List<Integer> asientosSeleccionados;

    /**
     * One entry per selected seat, "A" (adulto), "M" (menor) or "S" (senectud/INAPAM).
     */
    public List<String> asientosSeleccionadosTipo;

    public List<DatosUser> datosAsientosSeleccionados;

    /**
     * Promo price by seat number, filled when a promo code is applied.
     */
    public Map<Integer, Float> preciosPromocional;

    @Override
    public String toString() {
        // Leaves out the per-type prices, capacity, descriptions, seat objects, promo prices and
        // passenger data, so logging a run never prints names or ages.
        return "CorridaInterna{" +
                "claveCorrida='" + claveCorrida + '\'' +
                ", horaSalida='" + horaSalida + '\'' +
                ", horaLlegada='" + horaLlegada + '\'' +
                ", tarifa=" + tarifa +
                ", boletosDiponibles=" + boletosDiponibles +
                ", boletosPorTipo=" + boletosPorTipo +
                ", precioFinal=" + precioFinal +
                ", boletosAdulto=" + boletosAdulto +
                ", boletosNino=" + boletosNino +
                ", boletosINAPAM=" + boletosINAPAM +
                ", reajusteINAPAM=" + reajusteINAPAM +
                ", origenCorrida='" + origenCorrida + '\'' +
                ", destino='" + destino + '\'' +
                ", origenSolicitado='" + origenSolicitado + '\'' +
                ", destinoSolicitado='" + destinoSolicitado + '\'' +
                ", fecha=" + fecha +
                ", asientosSeleccionados=" + asientosSeleccionados +
                ", asientosSeleccionadosTipo=" + asientosSeleccionadosTipo +
                '}';
    }
}
