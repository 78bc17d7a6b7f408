/*
 * One survey definition as received in JSON, with its validity window, texts, status, counters and
 * ordered questions, which RespuestaPreguntas and RespuestasEncuestas describe in more detail.
 */
package com.obrilor.ebusphone.model.Notificaciones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RespuestaEncuestasDatos {
    @JsonProperty("id")
    public int id;

    @JsonProperty("tipoCliente")
    public String tipoCliente;

    /**
     * Kept as raw strings; no date parsing or window check happens in this class.
     */
    @JsonProperty("aplicarDesde")
    public String aplicarDesde;

    @JsonProperty("aplicarHasta")
    public String aplicarHasta;

    @JsonProperty("titulo")
    public String titulo;

    @JsonProperty("descripcion")
    public String descripcion;

    @JsonProperty("mensajeAlFinalizar")
    public String mensajeAlFinalizar;

    @JsonProperty("cuandoAplicar")
    public String cuandoAplicar;

    @JsonProperty("status")
    public String status;

    @JsonProperty("notas")
    public String notas;

    @JsonProperty("createdDate")
    public String createdDate;

    @JsonProperty("updatedDate")
    public String updatedDate;

    /**
     * The counters are strings too, so any arithmetic on them needs parsing first.
     */
    @JsonProperty("conteoEnviadas")
    public String conteoEnviadas;

    @JsonProperty("conteoAbiertas")
    public String conteoAbiertas;

    @JsonProperty("conteoContestadas")
    public String conteoContestadas;

    @JsonProperty("preguntas")
    public List<RespuestaPreguntas> preguntas;

}
