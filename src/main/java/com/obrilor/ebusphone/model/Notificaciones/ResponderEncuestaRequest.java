/*
 * JSON body that bundles the answered Pregunta list with a device type defaulting to "ANDROID" and
 * a folioBoleto that starts null.
 */
package com.obrilor.ebusphone.model.Notificaciones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class ResponderEncuestaRequest {

    @JsonProperty("tipoDispositivo")
    public String tipoDispositivo = "ANDROID";

    @JsonProperty("folioBoleto")
    public String folioBoleto = null;

    @JsonProperty("preguntas")
    public ArrayList<Pregunta> preguntas;
}
