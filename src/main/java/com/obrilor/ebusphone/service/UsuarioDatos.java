/*
 * Jackson model of the signed-in user's profile from the /v2/me route, including saved payment
 * methods and a userPL record. Unknown keys are skipped.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obrilor.ebusphone.model.PuntoAbordo.PuntoAbordoUsuario;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UsuarioDatos {
    @JsonProperty("birthday")
    public String birthday;
    @JsonProperty("email")
    public String email;
    @JsonProperty("fullName")
    public String fullName;
    @JsonProperty("picture")
    public String picture;
    @JsonProperty("postalCode")
    public String postalCode;
    @JsonProperty("redSocial")
    public boolean redSocial;
    /**
     * Untyped, so it holds whatever JSON value arrives, including null.
     */
    @JsonProperty("username")
    public Object username;
    @JsonProperty("socioIntimoId")
    public String socioIntimoId;
    /**
     * Primitive ints such as this one and id read as 0 when the key is missing.
     */
    @JsonProperty("clienteId")
    public int clienteId;
    @JsonProperty("id")
    public int id;
    @JsonProperty("phone")
    public String phone;
    @JsonProperty("formasDePago")
    public List<FormaDePago> formasDePago;
    @JsonProperty("userPL")
    public PuntoAbordoUsuario userPL;

    @Override
    public String toString() {
        return "UsuarioDatos { " +
                "\nfullname=" + fullName +
                " \nid=" + id +
                " \nsocioIntimoId=" + socioIntimoId +
                " \nclienteId=" + clienteId +
                '}';
    }
}
