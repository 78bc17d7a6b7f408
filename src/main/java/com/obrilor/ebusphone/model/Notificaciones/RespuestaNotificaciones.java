/*
 * Outer JSON reply for notifications: a success flag, a message, and valor as a list of
 * RespuestaNotificacionesArray entries.
 */
package com.obrilor.ebusphone.model.Notificaciones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RespuestaNotificaciones {
    @JsonProperty("exito")
    public Boolean exito;

    @JsonProperty("mensaje")
    public String mensaje;

    @JsonProperty("valor")
    public List<RespuestaNotificacionesArray> valor;
}
