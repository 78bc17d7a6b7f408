/*
 * Mutable value object for one payment. The constructor fills it all at once, and plain getters
 * and setters read and change it afterwards, next to public fields that bypass them.
 */
package com.obrilor.ebusphone.service;

public class Pagos {

    /**
     * A float keeps about seven significant digits, so an amount of 12345.67 is held as
     * 12345.669921875; round before display or comparison.
     */
    public float importePago;
    public String nombreBanco;
    public String numAutorizacion;
    public String numOperacion;
    public String numReferencia;
    public String numTarjeta;
    public String tipoPago;

    /**
     * Takes the seven values in the order the fields are declared and stores them without checks,
     * so null strings pass straight through.
     */
    public Pagos(float importePago, String nombreBanco, String numAutorizacion, String numOperacion, String numReferencia, String numTarjeta, String tipoPago) {
        this.importePago = importePago;
        this.nombreBanco = nombreBanco;
        this.numAutorizacion = numAutorizacion;
        this.numOperacion = numOperacion;
        this.numReferencia = numReferencia;
        this.numTarjeta = numTarjeta;
        this.tipoPago = tipoPago;
    }
    public float getImportePago() {
        return importePago;
    }

    public void setImportePago(float importePago) {
        this.importePago = importePago;
    }

    public String getNombreBanco() {
        return nombreBanco;
    }

    public void setNombreBanco(String nombreBanco) {
        this.nombreBanco = nombreBanco;
    }

    public String getNumAutorizacion() {
        return numAutorizacion;
    }

    public void setNumAutorizacion(String numAutorizacion) {
        this.numAutorizacion = numAutorizacion;
    }

    public String getNumOperacion() {
        return numOperacion;
    }

    public void setNumOperacion(String numOperacion) {
        this.numOperacion = numOperacion;
    }

    public String getNumReferencia() {
        return numReferencia;
    }

    public void setNumReferencia(String numReferencia) {
        this.numReferencia = numReferencia;
    }

    public String getNumTarjeta() {
        return numTarjeta;
    }

    public void setNumTarjeta(String numTarjeta) {
        this.numTarjeta = numTarjeta;
    }

    public String getTipoPago() {
        return tipoPago;
    }

    public void setTipoPago(String tipoPago) {
        this.tipoPago = tipoPago;
    }

}
