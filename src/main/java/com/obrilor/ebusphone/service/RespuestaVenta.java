/*
 * Result of a sale, read from the valor of the VenderEndpoint reply: success flag, error code and
 * message, and the folios of the issued tickets.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RespuestaVenta {
    @JsonProperty("errorCode")
    public String errorCode;
    @JsonProperty("errorMsg")
    public String errorMsg;
    /**
     * Boxed, so callers must test for null as well as false.
     */
    @JsonProperty("operacionExitosa")
    public Boolean operacionExitosa;
    @JsonProperty("foliosBoletos")
    public List<FoliosBoletos> foliosBoletos;


}
