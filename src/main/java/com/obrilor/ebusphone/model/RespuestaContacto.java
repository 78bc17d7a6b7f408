package com.obrilor.ebusphone.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Contact details sent with a trip rating; all three may be "". Serialized by Jackson and Gson,
 * so the Java field names match the JSON keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RespuestaContacto {

    @JsonProperty("nombre")
    public String nombre;

    @JsonProperty("email")
    public String email;

    @JsonProperty("telefono")
    public String telefono;

    /**
     * Needed by Jackson and Gson, which create the object before setting the fields.
     */
    public RespuestaContacto() {
    }

    public RespuestaContacto(String nombre, String email, String telefono) {
        this.nombre = nombre;
        this.email = email;
        this.telefono = telefono;
    }

    @Override
    public String toString() {
        // Prints all three fields, email and phone included, so any log line that uses it carries
        // the contact data.
        return "RespuestaContacto{" +
                "nombre='" + nombre + '\'' +
                ", email='" + email + '\'' +
                ", telefono='" + telefono + '\'' +
                '}';
    }
}
