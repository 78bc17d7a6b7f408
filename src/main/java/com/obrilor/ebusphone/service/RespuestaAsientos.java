/*
 * Jackson model of a seat-availability reply: seat counts per passenger type as text, an error
 * code and message, and a success flag.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RespuestaAsientos {
    @JsonProperty("asientosDisponibles")
    public String asientosDisponibles;
    @JsonProperty("asientosEstudiante")
    public String asientosEstudiante;
    @JsonProperty("asientosProfesor")
    public String asientosProfesor;
    @JsonProperty("asientosOtro")
    public String asientosOtro;
    @JsonProperty("errorCode")
    public String errorCode;
    @JsonProperty("errorMsg")
    public String errorMsg;
    /**
     * Primitive, so a reply without this key reads as false.
     */
    @JsonProperty("operacionExitosa")
    public boolean operacionExitosa;
    /**
     * Unlike the other counts, this one is numeric, and it reads as 0 when the key is missing.
     */
    @JsonProperty("asientosSenectud")
    public long asientosSenectud;
}
