/*
 * One answer option of a survey question, linked back to it by preguntaId.
 */
package com.obrilor.ebusphone.model.Notificaciones;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RespuestasEncuestas {
    @JsonProperty("id")
    public int id;

    @JsonProperty("preguntaId")
    public int preguntaId;

    @JsonProperty("texto")
    public String texto;

    @JsonProperty("imagenUrl")
    public String imagenUrl;

    /**
     * Integer rather than int, so a missing next-question id stays null instead of turning into 0.
     */
    @JsonProperty("siguientePreguntaId")
    public Integer siguientePreguntaId;

    @JsonProperty("orden")
    public int orden;
}
