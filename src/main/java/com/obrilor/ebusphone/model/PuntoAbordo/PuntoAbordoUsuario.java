/*
 * User record mapped from JSON, with name parts, contact details, ids and loyalty points.
 */
package com.obrilor.ebusphone.model.PuntoAbordo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PuntoAbordoUsuario {
    @JsonProperty("nombre")
    public String nombre;

    @JsonProperty("apaterno")
    public String apaterno;

    @JsonProperty("amaterno")
    public String amaterno;

    @JsonProperty("emailPL")
    public String emailPL;

    @JsonProperty("celular")
    public String celular;

    @JsonProperty("telefonoPL")
    public String telefonoPL;

    @JsonProperty("id")
    public String id;

    @JsonProperty("clienteIdLms")
    public String clienteIdLms;

    @JsonProperty("programaDeLealtadId")
    public String programaDeLealtadId;

    /**
     * Points and balance are strings, so numeric use needs parsing; for example, Integer.parseInt
     * on puntosRedimidos throws on null or non-numeric text.
     */
    @JsonProperty("puntosRedimidos")
    public String puntosRedimidos;

    @JsonProperty("saldo")
    public String saldo;

    @JsonProperty("puntosAcumulados")
    public String puntosAcumulados;

}
