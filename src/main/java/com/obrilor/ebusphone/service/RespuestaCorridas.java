/*
 * Jackson model for one bus departure offered on a route: its key, date and departure as Long
 * values, requested and actual endpoints, fares, capacity and free seats.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Only these named keys are skipped. Any other key without a field falls to the mapper's
 * unknown-property setting, which fails deserialization on a default ObjectMapper, so a new server
 * key must be added here or mapped to a field.
 */
@JsonIgnoreProperties({"autobus","fechaLlegada", "noEscalas", "operador", "plantillaId", "servicio", "servicioNombre",
        "tarifaRedondo", "tipoVenta", "ventaSocioIntimo", "empresa", "estadoCorrida", "fechaHoraSalidaString"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RespuestaCorridas {
    @JsonProperty("fechaCorrida")
    public Long fechaCorrida;
    @JsonProperty("claveCorrida")
    public String claveCorrida;
    // Primitive ints such as this one and capacidad read as 0 when the key is missing, while the
    // boxed Long dates read as null.
    @JsonProperty("insendisponibles")
    public int insendisponibles;
    @JsonProperty("tipoPaxPermitido")
    public String tipoPaxPermitido;
    @JsonProperty("destinoSolicitado")
    public String destinoSolicitado;
    @JsonProperty("origenCorrida")
    public String origenCorrida;
    @JsonProperty("origenSolicitado")
    public String origenSolicitado;
    // The JSON key is spelled with two capital Ls, unlike the field name. Only the key has to
    // match the server.
    @JsonProperty("horaLLegada")
    public String horaLlegada;
    @JsonProperty("tipoCorrida")
    public String tipoCorrida;
    @JsonProperty("aplicaDescuentoRedondo")
    public String aplicaDescuentoRedondo;
    @JsonProperty("destinoCorrida")
    public String destinoCorrida;
    @JsonProperty("horaCorrida")
    public String horaCorrida;
    @JsonProperty("descripcionOrigeSolicitado")
    public String descripcionOrigeSolicitado;
    @JsonProperty("descripcionDestinoSolicitado")
    public String descripcionDestinoSolicitado;
    @JsonProperty("capacidad")
    public int capacidad;
    @JsonProperty("tarifaSencillo")
    public String tarifaSencillo;
    @JsonProperty("pasajerosDisponibles")
    public String pasajerosDisponibles;
    @JsonProperty("fechaHoraSalida")
    public Long fechaHoraSalida;
}
