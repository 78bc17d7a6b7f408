/*
 * One notification entry from JSON, with unknown properties skipped.
 */
package com.obrilor.ebusphone.model.Notificaciones;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RespuestaNotificacionesArray {
    /**
     * Primitive fields such as this one, date, userId and isRead become 0 or false when absent
     * from the JSON.
     */
    @JsonProperty("id")
    public int id;

    @JsonProperty("title")
    public String title;

    @JsonProperty("date")
    public long date;

    @JsonProperty("body")
    public String body;

    @JsonProperty("type")
    public String type;

    @JsonProperty("userId")
    public int userId;

    @JsonProperty("isRead")
    public boolean isRead;

    /**
     * May be null when absent, unlike the primitive fields.
     */
    @JsonProperty("reference")
    public String reference;

    @JsonProperty("message")
    public String message;
}
