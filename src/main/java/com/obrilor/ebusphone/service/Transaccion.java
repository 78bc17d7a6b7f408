package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;
import java.util.List;

/**
 * Sale transaction sent inside VentaRequest. Built through model.TransaccionBuilder.
 */
public class Transaccion {
    /**
     * The annotations on the private fields fix the JSON key names independently of the getter
     * names.
     */
    @JsonProperty("asientos")
    private List<Asiento> asientos;
    /**
     * Boxed, so a missing travel date is null here rather than 0.
     */
    @JsonProperty("fechaViaje")
    private Long fechaViaje;
    /**
     * Callers leave it null.
     */
    @JsonProperty("numeroTransaccion")
    private BigInteger numeroTransaccion;
    @JsonProperty("pagos")
    private List<Pagos> pagos;

    /**
     * Stores the given lists themselves, not copies, so changes the caller makes later show up in
     * the transaction that is sent. There is no no-argument constructor, so Jackson can write this
     * class but cannot build it from JSON without extra setup.
     */
    public Transaccion(List<Asiento> asientos, Long fechaViaje, BigInteger numeroTransaccion, List<Pagos> pagos) {
        this.asientos = asientos;
        this.fechaViaje = fechaViaje;
        this.numeroTransaccion = numeroTransaccion;
        this.pagos = pagos;
    }

    /**
     *
     * @return
     * The asientos
     */
    public List<Asiento> getAsientos() {
        return asientos;
    }

    /**
     *
     * @param asientos
     * The asientos
     */
    public void setAsientos(List<Asiento> asientos) {
        this.asientos = asientos;
    }

    /**
     *
     * @return
     * The fechaViaje
     */
    public Long getFechaViaje() {
        return fechaViaje;
    }

    /**
     *
     * @param fechaViaje
     * The fechaViaje
     */
    public void setFechaViaje(Long fechaViaje) {
        this.fechaViaje = fechaViaje;
    }

    /**
     *
     * @return
     * The numeroTransaccion
     */
    public BigInteger getNumeroTransaccion() {
        return numeroTransaccion;
    }

    /**
     *
     * @param numeroTransaccion
     * The numeroTransaccion
     */
    public void setNumeroTransaccion(BigInteger numeroTransaccion) {
        this.numeroTransaccion = numeroTransaccion;
    }

    /**
     *
     * @return
     * The pagos
     */
    public List<Pagos> getPagos() {
        return pagos;
    }

    /**
     *
     * @param pagos
     * The pagos
     */
    public void setPagos(List<Pagos> pagos) {
        this.pagos = pagos;
    }
}
