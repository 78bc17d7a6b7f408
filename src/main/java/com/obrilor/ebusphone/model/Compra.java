package com.obrilor.ebusphone.model;

import com.obrilor.ebusphone.service.FoliosBoletos;

import java.util.List;

/**
 * State of the purchase in progress; it lives only in memory (MainActivity.compra) and is never
 * serialized.
 */
public class Compra {

    public Compra() {
    }

    /**
     * Defaults to false, a one-way trip.
     */
    public boolean viajeRedondo;

    /**
     * "I" while choosing the outbound run, "V" while choosing the return run.
     */
    public String currentCorrida;

    public CorridaInterna corridaIda;

    public CorridaInterna corridaRegreso;

    public List<CorridaInterna> corridasDisponiblesIda;

    // Spelled without the "s" on purpose; callers use this name.
    public List<CorridaInterna> corridaDisponiblesRegreso;

    public String destinoCompleto;
    public String origenCompleto;
    public String fechaIda;
    public String fechaRegreso;

    public String origenAbreviatura;
    public String destinoAbreviatura;

    /**
     * Null until a return leg from the all-schedules search sets them; callers null-check them.
     */
    public String origenAbreviaturaRegreso;
    public String destinoAbreviaturaRegreso;

    /**
     * Empty rather than null, because callers call isEmpty() on it without a null check.
     */
    public String destinoSolicitado = "";
    public String descripcionDestinoSolicitado;

    /**
     * Passenger counts start at 0.
     */
    public int originalAdulto;
    public int originalNino;
    public int originalINAPAM;

    public List<FoliosBoletos> boletosFinal;

    /**
     * Null means no promo code has been applied.
     */
    public String tokenCodigoPromocional;
    public float totalConCodigoPromocional;
    public String codigoIngresado;
    public String descripcionCodigoPromocional;
    public boolean promo;

    /**
     * Display name of a stop code, for example "4PTE" gives "Terminal 4 PTE". Unknown, empty or
     * null codes give "".
     */
    public String nombreLugar(String codigo) {
        // A switch on a null String throws NullPointerException, hence this check.
        if (codigo == null) {
            return "";
        }
        // Matching is exact and case-sensitive, so "4pte" gives "".
        switch (codigo) {
            case "4PTE": return "Terminal 4 PTE";
            case "WTC": return "WTC (Hotel Bel Air)";
            case "MIYANA": return "Miyana";
            case "PASDEST": return "Paseo Destino";
            case "PSNDIEGO": return "Plaza San Diego";
            case "ELANGEL": return "El Angel";
            case "PANTARA": return "Antara";
            case "STAFE": return "Santa Fe";
            default: return "";
        }
    }

    /**
     * City of a stop code, "PUE" or "CDMX". Unknown, empty or null codes give "".
     */
    public String ciudadLugar(String codigo) {
        if (codigo == null) {
            return "";
        }
        // These codes must stay in step with nombreLugar. A code added to only one gives a name
        // with an empty city, or the reverse.
        switch (codigo) {
            case "4PTE":
            case "PASDEST":
            case "PSNDIEGO":
                return "PUE";
            case "WTC":
            case "MIYANA":
            case "ELANGEL":
            case "PANTARA":
            case "STAFE":
                return "CDMX";
            default:
                return "";
        }
    }
}
