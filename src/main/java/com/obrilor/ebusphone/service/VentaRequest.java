/*
 * Request body for a sale, which Jackson serializes from its private annotated fields. All five
 * values come from the constructor, and only clienteId, sesionId and transaccion also have getters
 * and setters.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VentaRequest {
    @JsonProperty("clienteId")
    private int clienteId;
    @JsonProperty("sesionId")
    private int sesionId;
    @JsonProperty("transaccion")
    private Transaccion transaccion;
    /**
     * Serialized through the field annotation even without a getter, like cliente below. Both can
     * be changed only by building a new VentaRequest.
     */
    @JsonProperty("amexCode")
    private int amexCode;
    @JsonProperty("cliente")
    private String cliente;

    /**
     * Stores the arguments as given, without null or range checks.
     */
    public VentaRequest(int clienteId, int sesionId, Transaccion transaccion, int amexCode, String cliente) {
        this.clienteId = clienteId;
        this.sesionId = sesionId;
        this.transaccion = transaccion;
        this.amexCode = amexCode;
        this.cliente = cliente;
    }

    /**
     *
     * @return
     * The clienteId
     */
    public int getClienteId() {
        return clienteId;
    }

    /**
     *
     * @param clienteId
     * The clienteId
     */
    public void setClienteId(int clienteId) {
        this.clienteId= clienteId;
    }

    /**
     *
     * @return
     * The sesionId
     */
    public int getSesionId() {
        return sesionId;
    }

    /**
     *
     * @param sesionId
     * The sesionId
     */
    public void setSesionId(int sesionId) {
        this.sesionId = sesionId;
    }

    /**
     *
     * @return
     * The transaccion
     */
    public Transaccion getTransaccion() {
        return transaccion;
    }

    /**
     *
     * @param transaccion
     * The transaccion
     */
    public void setTransaccion(Transaccion transaccion) {
        this.transaccion = transaccion;
    }

}
