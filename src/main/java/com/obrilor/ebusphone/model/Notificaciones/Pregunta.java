/*
 * JSON shape of one answered question: a numeric id, text that stays null unless set, and its list
 * of Respuesta answers.
 */
package com.obrilor.ebusphone.model.Notificaciones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class Pregunta {
    @JsonProperty("preguntaId")
    public int preguntaId;

    @JsonProperty("preguntaString")
    public String preguntaString = null;

    @JsonProperty("respuestas")
    public ArrayList<Respuesta> respuestas;
}
