/*
 * Jackson model of one trip as returned by corridasDesde. Each public field is bound to the JSON
 * key named in its JsonProperty, and the keys listed below are discarded while reading.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * NON_NULL only affects writing: null String and Long fields are left out, while the int fields
 * are always written because they cannot be null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"autobus","fechaCorrida","fechaLlegada","noEscalas",
        "operador","plantillaId","servicio","servicioNombre","tarifaRedondo",
        "tipoVenta","ventaSocioIntimo", "empresa", "estadoCorrida", "fechaHoraSalidaString"})
public class Corrida {

    public Corrida(){}
    @JsonProperty("claveCorrida")
    public String claveCorrida;

    @JsonProperty("pasajerosDisponibles")
    public String pasajerosDisponibles;

    @JsonProperty("origenSolicitado")
    public String origenSolicitado;

    @JsonProperty("destinoSolicitado")
    public String destinoSolicitado;

    @JsonProperty("descripcionOrigeSolicitado")
    public String descripcionOrigeSolicitado;

    @JsonProperty("descripcionDestinoSolicitado")
    public String descripcionDestinoSolicitado;

    @JsonProperty("capacidad")
    public int capacidad;

    @JsonProperty("origenCorrida")
    public String origenCorrida;

    @JsonProperty("destinoCorrida")
    public String destinoCorrida;

    @JsonProperty("horaCorrida")
    public String horaCorrida;

    // The JSON key spells LLegada with two capital Ls, so changing the annotation value to match
    // the field name would stop the arrival time from binding.
    @JsonProperty("horaLLegada")
    public String horaLlegada;


    @JsonProperty("insendisponibles")
    public int insendisponibles;

    @JsonProperty("tarifaSencillo")
    public String tarifaSencillo;

    @JsonProperty("tipoCorrida")
    public String tipoCorrida;


    @JsonProperty("tipoPaxPermitido")
    public String tipoPaxPermitido;

    @JsonProperty("aplicaDescuentoRedondo")
    public String aplicaDescuentoRedondo;

    // This field is boxed, so a missing or null departure stays null instead of turning into 0.
    @JsonProperty("fechaHoraSalida")
    public Long fechaHoraSalida;
}
