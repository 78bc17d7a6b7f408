/*
 * Jackson reply for a ticket cancellation. The result and seats can arrive at the top level or
 * nested in valor, and unknown keys are skipped.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obrilor.ebusphone.model.BoletoCancelar;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RespuestaCancelarBoleto {
    /**
     * Boxed, so null means the key was absent. The primitive operacionExitosa below falls back to
     * false instead.
     */
    @JsonProperty("exito")
    public Boolean exito;
    @JsonProperty("mensaje")
    public String mensaje;
    @JsonProperty("valor")
    public SubRespuestaCancelarBoleto valor;
    @JsonProperty("operacionExitosa")
    public boolean operacionExitosa;
    @JsonProperty("asientos")
    public List<BoletoCancelar> asientos;
}
