/*
 * One survey question with its ordered answer options, plus two client-side fields for the user's
 * pick.
 */
package com.obrilor.ebusphone.model.Notificaciones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public  class RespuestaPreguntas{
    @JsonProperty("id")
    public int id;

    @JsonProperty("encuestaId")
    public int encuestaId;

    @JsonProperty("texto")
    public String texto;

    @JsonProperty("tipoPregunta")
    public String tipoPregunta;

    @JsonProperty("orden")
    public int orden;

    /**
     * These start as empty strings, not null, so they can be read before any answer is chosen.
     */
    public String respuestaUsuario = "";
    public String idRespuestaUsuario = "";

    @JsonProperty("respuestas")
    public List<RespuestasEncuestas> respuestas;
}
