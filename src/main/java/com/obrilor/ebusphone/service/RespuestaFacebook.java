/*
 * Jackson model for a token reply: OAuth-style access and refresh token fields next to generic
 * exito, mensaje, errorCode and error fields, all read as text.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RespuestaFacebook {

    @JsonProperty("access_token")
    public String access_token;
    @JsonProperty("token_type")
    public String token_type;
    @JsonProperty("scope")
    public String scope;
    /**
     * Filled from the refresh_token key; the key, not the field name, decides the mapping.
     */
    @JsonProperty("refresh_token")
    public String refersh_token;
    @JsonProperty("expires_in")
    public String expires_in;
    @JsonProperty("error")
    public String error;
    @JsonProperty("valor")
    public String valor;
    @JsonProperty("stackTrace")
    public String stackTrace;
    @JsonProperty("exito")
    public String exito;
    @JsonProperty("errorCode")
    public String errorCode;
    @JsonProperty("mensaje")
    public String mensaje;

}
