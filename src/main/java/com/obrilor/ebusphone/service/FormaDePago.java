/*
 * Jackson model of a payment method, with its numeric id, type, display title and last4 string.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FormaDePago {

    @JsonProperty("id")
    public int id;
    @JsonProperty("tipo")
    public String tipo;
    @JsonProperty("titulo")
    public String titulo;
    @JsonProperty("last4")
    public String last4;
}
