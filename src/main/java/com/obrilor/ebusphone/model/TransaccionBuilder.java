/*
 * Collects seats, travel date, transaction number and payments through chained setters, then
 * createTransaccion hands them to the Transaccion constructor. The setters keep the given list
 * references without copying them.
 */
package com.obrilor.ebusphone.model;

import com.obrilor.ebusphone.service.Asiento;
import com.obrilor.ebusphone.service.Pagos;
import com.obrilor.ebusphone.service.Transaccion;

import java.math.BigInteger;
import java.util.List;

public class TransaccionBuilder {

    private List<Asiento> asientos;

    private Long fechaViaje;

    private BigInteger numeroTransaccion;

    private List<Pagos> pagos;

    public TransaccionBuilder setAsientos(List<Asiento> asientos) {
        this.asientos = asientos;
        return this;
    }

    public TransaccionBuilder setFechaViaje(Long fechaViaje) {
        this.fechaViaje = fechaViaje;
        return this;
    }

    public TransaccionBuilder setNumeroTransaccion(BigInteger numeroTransaccion) {
        this.numeroTransaccion = numeroTransaccion;
        return this;
    }

    public TransaccionBuilder setPagos(List<Pagos> pagos) {
        this.pagos = pagos;
        return this;
    }

    /**
     * Fields never set are passed as null; calling it again builds another Transaccion from the
     * current values.
     */
    public Transaccion createTransaccion(){return new Transaccion(asientos,fechaViaje,numeroTransaccion, pagos);}
}
