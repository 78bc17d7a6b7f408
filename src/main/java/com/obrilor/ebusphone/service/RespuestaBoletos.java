/*
 * Jackson wrapper for the ticket-list reply. The content list holds one entry per purchase, and
 * unknown keys are skipped.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RespuestaBoletos {
    @JsonProperty("content")
    public List<RespuestaBoletosContent> content;

    @JsonProperty("links")
    public String links;

}
