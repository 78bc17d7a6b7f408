/*
 * One answer inside a Pregunta: a string id, its text, and an int orden giving its position.
 */
package com.obrilor.ebusphone.model.Notificaciones;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Respuesta {
    @JsonProperty("respuestaId")
    public String respuestaId;

    @JsonProperty("respuestaString")
    public String respuestaString;

    @JsonProperty("orden")
    public int orden;
}
