package com.obrilor.ebusphone.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Rating already stored for a ticket ("calificacionViaje" in GET /v7/boletos). Only the score is
 * read; other keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CalificacionViaje {

    public CalificacionViaje() {
    }

    /**
     * A missing score reads as 0, the same value as an explicit 0.
     */
    @JsonProperty("calificacion")
    public int calificacion;
}
