/*
 * Carries one trip rating to the server: the constructor fills every field in declaration order,
 * and toString renders them all for logs.
 */
package com.obrilor.ebusphone.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * Body of POST /calificaciones/enviar/{folio}. Serialized by Jackson (Retrofit) and logged with
 * Gson, so the Java field names match the JSON keys.
 */
public class CalificacionRequest {

    /**
     * Stored as the caller gives it; the constructor does not check its range.
     */
    @JsonProperty("calificacion")
    public int calificacion;

    /**
     * Always sent as false by the rating screen.
     */
    @JsonProperty("anonimo")
    public boolean anonimo;

    @JsonProperty("contactar")
    public boolean contactar;

    /**
     * Arrays are stored by reference, not copied, so later changes the caller makes to them show
     * up in the request and in toString.
     */
    @JsonProperty("opcionesPositivas")
    public String[] opcionesPositivas;

    @JsonProperty("opcionesNegativas")
    public String[] opcionesNegativas;

    @JsonProperty("primeraVez")
    public boolean primeraVez;

    @JsonProperty("haceCuanto")
    public String haceCuanto;

    @JsonProperty("motivo")
    public String motivo;

    /**
     * Always sent as "" by the rating screen.
     */
    @JsonProperty("colaborador")
    public String colaborador;

    /**
     * Printed through RespuestaContacto's own toString; null prints as "null".
     */
    @JsonProperty("contacto")
    public RespuestaContacto contacto;

    @JsonProperty("asesor")
    public String asesor;

    /**
     * Parameters map one-to-one onto fields in the same order; several String and boolean
     * parameters sit next to each other, so callers must keep that order.
     */
    public CalificacionRequest(int calificacion, boolean anonimo, boolean contactar, String[] opcionesPositivas,
                               String[] opcionesNegativas, boolean primeraVez, String haceCuanto, String motivo,
                               String colaborador, RespuestaContacto contacto, String asesor) {
        this.calificacion = calificacion;
        this.anonimo = anonimo;
        this.contactar = contactar;
        this.opcionesPositivas = opcionesPositivas;
        this.opcionesNegativas = opcionesNegativas;
        this.primeraVez = primeraVez;
        this.haceCuanto = haceCuanto;
        this.motivo = motivo;
        this.colaborador = colaborador;
        this.contacto = contacto;
        this.asesor = asesor;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the elements, so {"a", "b"} shows as [a, b] and a null array as
        // "null"; plain concatenation would print only the array type and hash.
        return "CalificacionRequest{" +
                "calificacion=" + calificacion +
                ", anonimo=" + anonimo +
                ", contactar=" + contactar +
                ", opcionesPositivas=" + Arrays.toString(opcionesPositivas) +
                ", opcionesNegativas=" + Arrays.toString(opcionesNegativas) +
                ", primeraVez=" + primeraVez +
                ", haceCuanto='" + haceCuanto + '\'' +
                ", motivo='" + motivo + '\'' +
                ", colaborador='" + colaborador + '\'' +
                ", contacto=" + contacto +
                ", asesor='" + asesor + '\'' +
                '}';
    }
}
