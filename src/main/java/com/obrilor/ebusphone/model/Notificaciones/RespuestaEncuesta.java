/*
 * Outer JSON reply: a Boolean success flag that stays null if absent, a message, and the survey
 * wrapper in valor.
 */
package com.obrilor.ebusphone.model.Notificaciones;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RespuestaEncuesta {
    @JsonProperty("exito")
    public Boolean exito;

    @JsonProperty("mensaje")
    public String mensaje;

    @JsonProperty("valor")
    public RespuestaEncuestaArray valor;
}
