/*
 * Sign-up reply envelope that drops the error and stackTrace keys. valor and errorCode stay
 * untyped, so callers must check their runtime types.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties({"error", "stackTrace"})
public class RespuestaRegistro  {
    @JsonProperty("exito")
    public Boolean exito;
    @JsonProperty("valor")
    public Object valor;
    @JsonProperty("errorCode")
    public Object errorCode;
    @JsonProperty("mensaje")
    public String mensaje;
    }
