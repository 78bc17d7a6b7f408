/*
 * Collects client, session, transaction, amexCode and cliente through chained setters;
 * createVentaRequest passes them to the VentaRequest constructor in one call.
 */
package com.obrilor.ebusphone.model;

import com.obrilor.ebusphone.service.Transaccion;
import com.obrilor.ebusphone.service.VentaRequest;

public class VentaRequestBuilder {

    private int amexCode;

    private String cliente;

    private int clienteId;

    private int sesionId;

    private Transaccion transaccion;

    public VentaRequestBuilder setClienteId(int clienteId) {
        this.clienteId = clienteId;
        return this;
    }

    public VentaRequestBuilder setSesionId(int sesionId) {
        this.sesionId = sesionId;
        return this;
    }

    public VentaRequestBuilder setTransaccion(Transaccion transaccion) {
        this.transaccion = transaccion;
        return this;
    }

    /**
     * The argument order differs from the setter order, with amexCode and cliente last; unset ints
     * are passed as 0 and unset references as null.
     */
    public VentaRequest createVentaRequest(){return new VentaRequest(clienteId,sesionId,transaccion,amexCode, cliente);}

    public VentaRequestBuilder setAmexCode(int amexCode) {
        this.amexCode = amexCode;
        return this;
    }

    public VentaRequestBuilder setCliente(String cliente) {
        this.cliente = cliente;
        return this;
    }
}
