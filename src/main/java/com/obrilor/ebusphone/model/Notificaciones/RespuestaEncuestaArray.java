/*
 * Wrapper for the encuestas list inside valor; unknown JSON properties are ignored rather than
 * failing deserialization.
 */
package com.obrilor.ebusphone.model.Notificaciones;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RespuestaEncuestaArray {

    @JsonProperty("encuestas")
    public List<RespuestaEncuestasDatos> encuestas;
}
