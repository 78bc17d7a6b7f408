/*
 * Nested cancellation result carried in RespuestaCancelarBoleto.valor. It has no ignore setting,
 * so an unexpected key fails deserialization on a default mapper.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.obrilor.ebusphone.model.BoletoCancelar;

import java.util.List;

public class SubRespuestaCancelarBoleto {
    @JsonProperty("operacionExitosa")
    public boolean operacionExitosa;
    @JsonProperty("errorCode")
    public String errorCode;
    @JsonProperty("errorMsg")
    public String errorMsg;
    @JsonProperty("asientos")
    public List<BoletoCancelar> asientos;
}
