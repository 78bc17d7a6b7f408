package com.obrilor.ebusphone.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One quoted seat returned by POST /v2/er/promocion/cotizar/. total is a float because callers put
 * it into a HashMap<Integer, Float>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BoletoCotizacion {

    public BoletoCotizacion() {
    }

    @JsonProperty("destino")
    public String destino;

    @JsonProperty("noAsiento")
    public int noAsiento;

    /**
     * A float keeps about seven significant digits, enough for prices like 1234.56. A missing
     * total reads as 0.
     */
    @JsonProperty("total")
    public float total;

    @JsonProperty("tokenCodigoPromocional")
    public String tokenCodigoPromocional;

    @JsonProperty("codigoDescripcion")
    public String codigoDescripcion;
}
