/*
 * Gathers the seven payment fields of one payment and passes them to the Pagos constructor in
 * createPagos. Setters may be called in any order and repeated; the last value set wins. Nothing
 * is read until createPagos, so the builder holds all state until then.
 */
package com.obrilor.ebusphone.model;

import com.obrilor.ebusphone.service.Pagos;

/**
 * Fluent builder for Pagos. Every setter returns this so calls can be chained; unset strings stay
 * null.
 */
public class PagosBuilder {

    /**
     * A primitive float, so a builder that never calls setImportePago yields a payment of 0.0.
     */
    private float importePago;

    private String nombreBanco;

    private String numAutorizacion;

    private String numOperacion;

    private String numReferencia;

    private String numTarjeta;

    private String tipoPago;

    public PagosBuilder setImportePago(float importePago) {
        this.importePago = importePago;
        return this;
    }

    public PagosBuilder setNombreBanco(String nombreBanco) {
        this.nombreBanco = nombreBanco;
        return this;
    }

    public PagosBuilder setNumAutorizacion(String numAutorizacion) {
        this.numAutorizacion = numAutorizacion;
        return this;
    }

    public PagosBuilder setNumOperacion(String numOperacion) {
        this.numOperacion = numOperacion;
        return this;
    }

    public PagosBuilder setNumReferencia(String numReferencia) {
        this.numReferencia = numReferencia;
        return this;
    }

    public PagosBuilder setNumTarjeta(String numTarjeta) {
        this.numTarjeta = numTarjeta;
        return this;
    }

    public PagosBuilder setTipoPago(String tipoPago) {
        this.tipoPago = tipoPago;
        return this;
    }

    /**
     * Builds a new Pagos from the current fields on each call, so one builder can make several.
     * Arguments are positional, so swapping two of the String fields here would still compile but
     * mix the values.
     */
    public Pagos createPagos() {
        return new Pagos(importePago, nombreBanco, numAutorizacion, numOperacion, numReferencia, numTarjeta, tipoPago);
    }
}
