/*
 * Generic reply envelope whose valor is typed by T. With a raw RespuestaGenerica, Jackson reads
 * valor as plain maps, lists or scalars.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RespuestaGenerica<T> {
    @JsonProperty("exito")
    public Boolean exito;
    @JsonProperty("error")
    public String error;
    @JsonProperty("mensaje")
    public String mensaje;
    /**
     * Declared as Object so that both numeric and text codes parse.
     */
    @JsonProperty("errorCode")
    public Object errorCode;
    @JsonProperty("valor")
    public T valor;

}
