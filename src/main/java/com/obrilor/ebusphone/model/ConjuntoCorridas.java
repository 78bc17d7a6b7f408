package com.obrilor.ebusphone.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obrilor.ebusphone.service.Corrida;

import java.util.List;

/**
 * Response of GET /er/corridas: {"exito":…, "mensaje":…, "valor":{"corridas":[…]}}. exito is boxed
 * because callers call toString() on it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConjuntoCorridas {

    /**
     * Public no-argument constructor so Jackson can create the object before it fills the public
     * fields.
     */
    public ConjuntoCorridas() {
    }

    @JsonProperty("exito")
    public Boolean exito;

    @JsonProperty("mensaje")
    public String mensaje;

    /**
     * Stays null when the response has no "valor" key, so callers must check it before reading
     * corridas.
     */
    @JsonProperty("valor")
    public Valor valor;

    /**
     * Content of "valor": the runs found for the search.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Valor {

        public Valor() {
        }

        @JsonProperty("corridas")
        public List<Corrida> corridas;
    }
}
