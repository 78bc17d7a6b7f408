/*
 * Gathers the values of one seat through chained setters and turns them into an Asiento in
 * createAsientos. Each setter only stores its argument and nothing is checked, so null or empty
 * values reach Asiento as given. The builder keeps its state after createAsientos, so a second
 * call, or a call after changing one setter, gives another Asiento that shares the other values.
 */
package com.obrilor.ebusphone.model;

import com.obrilor.ebusphone.service.Asiento;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Fluent builder for Asiento. Every setter returns this so calls can be chained. Unset fields
 * stay null (or 0 for primitives); the referenciaAdicional fields are always null.
 */
public class AsientoBuilder {

    /**
     * The primitive fields autorizadoPor, clienteId, importeBoleto and noAsiento stay 0 when their
     * setter is never called, so an unset value looks the same as an explicit 0.
     */
    private int autorizadoPor;

    private String caja;

    private String claveCorrida;

    private String claveReservacion;

    private int clienteId;

    private String destino;

    /**
     * An object type, so it stays null when setEdad is never called.
     */
    private BigInteger edad;

    private String email;

    private String empresa;

    /**
     * A boxed Long, so it stays null rather than 0 when unset; a primitive long passed to the
     * setter is autoboxed.
     */
    private Long fechaHoraVenta;

    private String folioPreimpreso;

    private String generoPasajero;

    /**
     * importeBoleto is a float while importeCargo is a BigDecimal; each reaches Asiento in its own
     * type with no conversion.
     */
    private float importeBoleto;

    private BigDecimal importeCargo;

    private int noAsiento;

    private String nombrePasajero;

    private String origen;

    private String origenCorrida;

    private String referenciaPago;

    private String sentidoViaje;

    private String serieBoleto;

    private String servicio;

    private String sucursalClave;

    private String tipoBoleto;

    private String tipoPago;

    private String tipoPasajero;

    private String tipoVenta;

    private String usuarioNumero;

    /**
     * The last call wins: every setter overwrites the previous value.
     */
    public AsientoBuilder setAutorizadoPor(int autorizadoPor) {
        this.autorizadoPor = autorizadoPor;
        return this;
    }

    public AsientoBuilder setCaja(String caja) {
        this.caja = caja;
        return this;
    }

    public AsientoBuilder setClaveCorrida(String claveCorrida) {
        this.claveCorrida = claveCorrida;
        return this;
    }

    public AsientoBuilder setClaveReservacion(String claveReservacion) {
        this.claveReservacion = claveReservacion;
        return this;
    }

    public AsientoBuilder setClienteId(int clienteId) {
        this.clienteId = clienteId;
        return this;
    }

    public AsientoBuilder setDestino(String destino) {
        this.destino = destino;
        return this;
    }

    /**
     * BigInteger is immutable, so several Asientos built from this builder can share the stored
     * reference without affecting each other.
     */
    public AsientoBuilder setEdad(BigInteger edad) {
        this.edad = edad;
        return this;
    }

    public AsientoBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public AsientoBuilder setEmpresa(String empresa) {
        this.empresa = empresa;
        return this;
    }

    public AsientoBuilder setFechaHoraVenta(Long fechaHoraVenta) {
        this.fechaHoraVenta = fechaHoraVenta;
        return this;
    }

    public AsientoBuilder setFolioPreimpreso(String folioPreimpreso) {
        this.folioPreimpreso = folioPreimpreso;
        return this;
    }

    public AsientoBuilder setGeneroPasajero(String generoPasajero) {
        this.generoPasajero = generoPasajero;
        return this;
    }

    public AsientoBuilder setImporteBoleto(float importeBoleto) {
        this.importeBoleto = importeBoleto;
        return this;
    }

    public AsientoBuilder setImporteCargo(BigDecimal importeCargo) {
        this.importeCargo = importeCargo;
        return this;
    }

    public AsientoBuilder setNoAsiento(int noAsiento) {
        this.noAsiento = noAsiento;
        return this;
    }

    public AsientoBuilder setNombrePasajero(String nombrePasajero) {
        this.nombrePasajero = nombrePasajero;
        return this;
    }

    public AsientoBuilder setOrigen(String origen) {
        this.origen = origen;
        return this;
    }

    public AsientoBuilder setOrigenCorrida(String origenCorrida) {
        this.origenCorrida = origenCorrida;
        return this;
    }

    public AsientoBuilder setReferenciaPago(String referenciaPago) {
        this.referenciaPago = referenciaPago;
        return this;
    }

    public AsientoBuilder setSentidoViaje(String sentidoViaje) {
        this.sentidoViaje = sentidoViaje;
        return this;
    }

    public AsientoBuilder setSerieBoleto(String serieBoleto) {
        this.serieBoleto = serieBoleto;
        return this;
    }

    public AsientoBuilder setServicio(String servicio) {
        this.servicio = servicio;
        return this;
    }

    public AsientoBuilder setSucursalClave(String sucursalClave) {
        this.sucursalClave = sucursalClave;
        return this;
    }

    public AsientoBuilder setTipoBoleto(String tipoBoleto) {
        this.tipoBoleto = tipoBoleto;
        return this;
    }

    public AsientoBuilder setTipoPago(String tipoPago) {
        this.tipoPago = tipoPago;
        return this;
    }

    public AsientoBuilder setTipoPasajero(String tipoPasajero) {
        this.tipoPasajero = tipoPasajero;
        return this;
    }

    public AsientoBuilder setTipoVenta(String tipoVenta) {
        this.tipoVenta = tipoVenta;
        return this;
    }

    public AsientoBuilder setUsuarioNumero(String usuarioNumero) {
        this.usuarioNumero = usuarioNumero;
        return this;
    }

    /**
     * Calls the Asiento constructor by position; referenciaAdicional1 to 12 are passed as null.
     */
    public Asiento createAsientos() {
        // Asiento's parameters are positional and many are Strings, so only this order ties each
        // field to its slot: swapping two String arguments still compiles but puts the values in
        // the wrong fields. The twelve nulls must stay between origenCorrida and referenciaPago.
        return new Asiento(autorizadoPor, caja, claveCorrida, claveReservacion, clienteId, destino, edad, email,
                empresa, fechaHoraVenta, folioPreimpreso, generoPasajero, importeBoleto, importeCargo, noAsiento,
                nombrePasajero, origen, origenCorrida,
                null, null, null, null, null, null, null, null, null, null, null, null,
                referenciaPago, sentidoViaje, serieBoleto, servicio, sucursalClave, tipoBoleto, tipoPago,
                tipoPasajero, tipoVenta, usuarioNumero);
    }
}
