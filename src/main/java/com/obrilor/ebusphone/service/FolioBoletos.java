/*
 * Jackson model of one issued ticket as the server returns it: fare amounts, seat, passenger,
 * transaction numbers and SOC fields, bound through JsonProperty. It is the input to the
 * FoliosBoletos copy constructor, which turns it into the Parcelable form passed between Android
 * components.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FolioBoletos {
    public FolioBoletos() {
    }

    @JsonProperty("cantidadBoletosTransaccion")
    public int cantidadBoletosTransaccion;

    @JsonProperty("datosCodigoBarras")
    public String datosCodigoBarras;

    @JsonProperty("destino")
    public String destino;

    @JsonProperty("edad")
    public String edad;

    @JsonProperty("fechaHoraTransaccion")
    public String fechaHoraTransaccion;

    /**
     * The JSON key is fechaVencSOC in capitals while the field ends in Soc; the annotation, not
     * the field name, decides the binding.
     */
    @JsonProperty("fechaVencSOC")
    public long fechaVencSoc;

    @JsonProperty("fechaViaje")
    public String fechaViaje;

    @JsonProperty("folioPreimpreso")
    public String folioPreimpreso;

    @JsonProperty("horaViaje")
    public String horaViaje;

    @JsonProperty("importeCargo")
    public double importeCargo;

    @JsonProperty("importeDevolucion")
    public double importeDevolucion;

    @JsonProperty("iva")
    public double iva;

    @JsonProperty("mensajeSOC")
    public String mensajeSOC;

    @JsonProperty("noAsiento")
    public int noAsiento;

    @JsonProperty("nombrePasajero")
    public String nombrePasajero;

    @JsonProperty("numAutorizacion")
    public String numAutorizacion;

    @JsonProperty("numOperacion")
    public String numOperacion;

    @JsonProperty("numReferencia")
    public String numReferencia;

    @JsonProperty("numTransaccion")
    public String numTransaccion;

    @JsonProperty("origen")
    public String origen;

    /**
     * This field and vueloRelacionado have no JsonProperty, so Jackson's default public-field
     * detection binds them under their own names.
     */
    public String origenSolicitado;

    @JsonProperty("puntosAcumSOC")
    public String puntosAcumSOC;

    @JsonProperty("puntosRedSOC")
    public String puntosRedSOC;

    @JsonProperty("saltoPuntosSoc")
    public String saltoPuntosSoc;

    @JsonProperty("serieBoleto")
    public String serieBoleto;

    @JsonProperty("subtotal")
    public double subtotal;

    @JsonProperty("tipoPasajero")
    public String tipoPasajero;

    @JsonProperty("total")
    public double total;

    @JsonProperty("numeroTransaccion")
    public String numeroTransaccion;

    @JsonProperty("conteoBoletos")
    public long conteoBoletos;

    public Vuelo vueloRelacionado;
}
