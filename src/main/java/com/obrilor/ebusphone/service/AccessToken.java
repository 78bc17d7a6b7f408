package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Token-endpoint response (/oauth/token, /auth/twitter, /auth/google). The same class reads the
 * error body of a failed login with Gson and the envelope-style reply of the provisional Twitter
 * login (mensaje), so the Java field names match the JSON keys and unknown keys are ignored.
 * A new instance has no token, so getAccessToken() returns null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessToken {

    public AccessToken() {
    }

    /**
     * Private with its own getter; Jackson finds it through the annotation and Gson through the
     * field name, so renaming the field breaks Gson reads.
     */
    @JsonProperty("access_token")
    private String access_token;

    @JsonProperty("token_type")
    public String token_type;

    @JsonProperty("refresh_token")
    public String refresh_token;

    // Read as text, like RespuestaFacebook does.
    @JsonProperty("expires_in")
    public String expires_in;

    @JsonProperty("scope")
    public String scope;

    @JsonProperty("error")
    public String error;

    @JsonProperty("error_description")
    public String error_description;

    @JsonProperty("mensaje")
    public String mensaje;

    /**
     * Null until a response carrying access_token is read or setAccesToken is called.
     */
    public String getAccessToken() {
        return access_token;
    }

    // Spelled with one "s", as the callers spell it.
    public void setAccesToken(String accessToken) {
        this.access_token = accessToken;
    }
}
