package com.obrilor.ebusphone.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One cancelled seat in the response of POST /er/cancelar. The keys follow the ticket record
 * (FolioBoletos); anything else the server sends is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BoletoCancelar {

    public BoletoCancelar() {
    }

    @JsonProperty("folioPreimpreso")
    public String folioPreimpreso;

    @JsonProperty("noAsiento")
    public int noAsiento;

    /**
     * Missing keys leave Java defaults: null folioPreimpreso, 0 for noAsiento and
     * importeDevolucion.
     */
    @JsonProperty("importeDevolucion")
    public double importeDevolucion;
}
