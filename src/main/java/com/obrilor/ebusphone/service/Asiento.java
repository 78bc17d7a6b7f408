/*
 * Holds one seat sale line in 41 fields. A 40-argument constructor fills every field except
 * fechaHoraViaje, taking its parameters in alphabetical order, while the no-argument constructor
 * leaves all fields at their defaults so they can be filled setter by setter. Each private field
 * has a plain getter and setter with no checks, so nulls and empty strings are stored as given.
 * fechaHoraViaje is the only public field; it has no accessor and neither constructor sets it, so
 * it stays 0 unless assigned directly. TransaccionBuilder takes a list of these as its asientos.
 */
package com.obrilor.ebusphone.service;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Asiento {

    /**
     * Positional calls must match this alphabetical order exactly; swapping two neighbouring
     * String parameters such as origen and origenCorrida still compiles, but stores each value in
     * the other field. Every argument is stored as given, without validation.
     */
    public Asiento(int autorizadoPor, String caja, String claveCorrida, String claveReservacion, int clienteId, String destino, BigInteger edad, String email, String empresa, Long fechaHoraVenta, String folioPreimpreso, String generoPasajero, float importeBoleto, BigDecimal importeCargo, int noAsiento, String nombrePasajero, String origen, String origenCorrida, String referenciaAdicional1, String referenciaAdicional10, String referenciaAdicional11, String referenciaAdicional12, String referenciaAdicional2, String referenciaAdicional3, String referenciaAdicional4, String referenciaAdicional5, String referenciaAdicional6, String referenciaAdicional7, String referenciaAdicional8, String referenciaAdicional9, String referenciaPago, String sentidoViaje, String serieBoleto, String servicio, String sucursalClave, String tipoBoleto, String tipoPago, String tipoPasajero, String tipoVenta, String usuarioNumero) {
        this.autorizadoPor = autorizadoPor;
        this.caja = caja;
        this.claveCorrida = claveCorrida;
        this.claveReservacion = claveReservacion;
        this.clienteId = clienteId;
        this.destino = destino;
        this.edad = edad;
        this.email = email;
        this.empresa = empresa;
        this.fechaHoraVenta = fechaHoraVenta;
        this.folioPreimpreso = folioPreimpreso;
        this.generoPasajero = generoPasajero;
        this.importeBoleto = importeBoleto;
        this.importeCargo = importeCargo;
        this.noAsiento = noAsiento;
        this.nombrePasajero = nombrePasajero;
        this.origen = origen;
        this.origenCorrida = origenCorrida;
        // The reference parameters go 1, 10, 11, 12, then 2 to 9, so the fifth reference argument
        // lands in referenciaAdicional2, not referenciaAdicional5.
        this.referenciaAdicional1 = referenciaAdicional1;
        this.referenciaAdicional10 = referenciaAdicional10;
        this.referenciaAdicional11 = referenciaAdicional11;
        this.referenciaAdicional12 = referenciaAdicional12;
        this.referenciaAdicional2 = referenciaAdicional2;
        this.referenciaAdicional3 = referenciaAdicional3;
        this.referenciaAdicional4 = referenciaAdicional4;
        this.referenciaAdicional5 = referenciaAdicional5;
        this.referenciaAdicional6 = referenciaAdicional6;
        this.referenciaAdicional7 = referenciaAdicional7;
        this.referenciaAdicional8 = referenciaAdicional8;
        this.referenciaAdicional9 = referenciaAdicional9;
        this.referenciaPago = referenciaPago;
        this.sentidoViaje = sentidoViaje;
        this.serieBoleto = serieBoleto;
        this.servicio = servicio;
        this.sucursalClave = sucursalClave;
        this.tipoBoleto = tipoBoleto;
        this.tipoPago = tipoPago;
        this.tipoPasajero = tipoPasajero;
        this.tipoVenta = tipoVenta;
        this.usuarioNumero = usuarioNumero;


    }
    /**
     * Leaves the ints and the float at 0, the object fields at null and fechaHoraViaje at 0, so a
     * caller must set each needed value through the setters.
     */
    public Asiento(){}

    public int getAutorizadoPor() {
        return autorizadoPor;
    }

    /**
     * An int, so an unset value reads as 0 and cannot be told apart from an explicit 0.
     */
    public void setAutorizadoPor(int autorizadoPor) {
        this.autorizadoPor = autorizadoPor;
    }

    public String getCaja() {
        return caja;
    }

    public void setCaja(String caja) {
        this.caja = caja;
    }

    public String getClaveCorrida() {
        return claveCorrida;
    }

    public void setClaveCorrida(String claveCorrida) {
        this.claveCorrida = claveCorrida;
    }

    public String getClaveReservacion() {
        return claveReservacion;
    }

    public void setClaveReservacion(String claveReservacion) {
        this.claveReservacion = claveReservacion;
    }

    public int getClienteId() {
        return clienteId;
    }

    public void setClienteId(int clienteId) {
        this.clienteId = clienteId;
    }

    public String getDestino() {
        return destino;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    /**
     * May be null after the no-argument constructor, and calling intValue() on null throws; a
     * value beyond int range would also be cut to its low 32 bits by intValue().
     */
    public BigInteger getEdad() {
        return edad;
    }

    public void setEdad(BigInteger edad) {
        this.edad = edad;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    /**
     * Returns the boxed Long as stored, which can be null; assigning it to a long unboxes it and
     * throws NullPointerException in that case.
     */
    public Long getFechaHoraVenta() {
        return fechaHoraVenta;
    }

    /**
     * Accepts null; a long argument is autoboxed, so setFechaHoraVenta(0L) stores Long 0, which
     * differs from null.
     */
    public void setFechaHoraVenta(Long fechaHoraVenta) {
        this.fechaHoraVenta = fechaHoraVenta;
    }


    public String getFolioPreimpreso() {
        return folioPreimpreso;
    }

    public void setFolioPreimpreso(String folioPreimpreso) {
        this.folioPreimpreso = folioPreimpreso;
    }

    public String getGeneroPasajero() {
        return generoPasajero;
    }

    public void setGeneroPasajero(String generoPasajero) {
        this.generoPasajero = generoPasajero;
    }

    /**
     * A float keeps about 7 significant digits: 0.1f is held as 0.100000001490116..., and above
     * 16,777,216 not every whole amount can be represented, so sums of these values can drift.
     */
    public float getImporteBoleto() {
        return importeBoleto;
    }

    /**
     * A double argument needs an explicit cast, as in (float) 199.99, which rounds it to the
     * nearest float before storing.
     */
    public void setImporteBoleto(float importeBoleto) {
        this.importeBoleto = importeBoleto;
    }

    /**
     * Unlike importeBoleto, this is a BigDecimal and keeps exact decimal values; mixing the two
     * first converts the float, carrying its rounding into the exact value.
     */
    public BigDecimal getImporteCargo() {
        return importeCargo;
    }

    /**
     * Stores the reference as given; BigDecimal is immutable, so the caller cannot change this
     * value through that reference later.
     */
    public void setImporteCargo(BigDecimal importeCargo) {
        this.importeCargo = importeCargo;
    }

    public int getNoAsiento() {
        return noAsiento;
    }

    /**
     * Any int, including 0 or a negative number, is stored; no seat range is enforced here.
     */
    public void setNoAsiento(int noAsiento) {
        this.noAsiento = noAsiento;
    }

    public String getNombrePasajero() {
        return nombrePasajero;
    }

    public void setNombrePasajero(String nombrePasajero) {
        this.nombrePasajero = nombrePasajero;
    }

    public String getOrigen() {
        return origen;
    }

    public void setOrigen(String origen) {
        this.origen = origen;
    }

    public String getOrigenCorrida() {
        return origenCorrida;
    }

    public void setOrigenCorrida(String origenCorrida) {
        this.origenCorrida = origenCorrida;
    }

    /**
     * The twelve referenciaAdicional accessors follow the same lexical order as the constructor
     * (1, 10, 11, 12, then 2 to 9), so find a numbered one by its name, not by its position.
     */
    public String getReferenciaAdicional1() {
        return referenciaAdicional1;
    }

    public void setReferenciaAdicional1(String referenciaAdicional1) {
        this.referenciaAdicional1 = referenciaAdicional1;
    }

    public String getReferenciaAdicional10() {
        return referenciaAdicional10;
    }

    public void setReferenciaAdicional10(String referenciaAdicional10) {
        this.referenciaAdicional10 = referenciaAdicional10;
    }

    public String getReferenciaAdicional11() {
        return referenciaAdicional11;
    }

    public void setReferenciaAdicional11(String referenciaAdicional11) {
        this.referenciaAdicional11 = referenciaAdicional11;
    }

    public String getReferenciaAdicional12() {
        return referenciaAdicional12;
    }

    public void setReferenciaAdicional12(String referenciaAdicional12) {
        this.referenciaAdicional12 = referenciaAdicional12;
    }

    public String getReferenciaAdicional2() {
        return referenciaAdicional2;
    }

    public void setReferenciaAdicional2(String referenciaAdicional2) {
        this.referenciaAdicional2 = referenciaAdicional2;
    }

    public String getReferenciaAdicional3() {
        return referenciaAdicional3;
    }

    public void setReferenciaAdicional3(String referenciaAdicional3) {
        this.referenciaAdicional3 = referenciaAdicional3;
    }

    public String getReferenciaAdicional4() {
        return referenciaAdicional4;
    }

    public void setReferenciaAdicional4(String referenciaAdicional4) {
        this.referenciaAdicional4 = referenciaAdicional4;
    }

    public String getReferenciaAdicional5() {
        return referenciaAdicional5;
    }

    public void setReferenciaAdicional5(String referenciaAdicional5) {
        this.referenciaAdicional5 = referenciaAdicional5;
    }

    public String getReferenciaAdicional6() {
        return referenciaAdicional6;
    }

    public void setReferenciaAdicional6(String referenciaAdicional6) {
        this.referenciaAdicional6 = referenciaAdicional6;
    }

    public String getReferenciaAdicional7() {
        return referenciaAdicional7;
    }

    public void setReferenciaAdicional7(String referenciaAdicional7) {
        this.referenciaAdicional7 = referenciaAdicional7;
    }

    public String getReferenciaAdicional8() {
        return referenciaAdicional8;
    }

    public void setReferenciaAdicional8(String referenciaAdicional8) {
        this.referenciaAdicional8 = referenciaAdicional8;
    }

    public String getReferenciaAdicional9() {
        return referenciaAdicional9;
    }

    public void setReferenciaAdicional9(String referenciaAdicional9) {
        this.referenciaAdicional9 = referenciaAdicional9;
    }

    public String getReferenciaPago() {
        return referenciaPago;
    }

    public void setReferenciaPago(String referenciaPago) {
        this.referenciaPago = referenciaPago;
    }

    public String getSentidoViaje() {
        return sentidoViaje;
    }

    public void setSentidoViaje(String sentidoViaje) {
        this.sentidoViaje = sentidoViaje;
    }

    public String getSerieBoleto() {
        return serieBoleto;
    }

    public void setSerieBoleto(String serieBoleto) {
        this.serieBoleto = serieBoleto;
    }

    public String getServicio() {
        return servicio;
    }

    public void setServicio(String servicio) {
        this.servicio = servicio;
    }

    public String getSucursalClave() {
        return sucursalClave;
    }

    public void setSucursalClave(String sucursalClave) {
        this.sucursalClave = sucursalClave;
    }

    public String getTipoBoleto() {
        return tipoBoleto;
    }

    public void setTipoBoleto(String tipoBoleto) {
        this.tipoBoleto = tipoBoleto;
    }

    public String getTipoPago() {
        return tipoPago;
    }

    public void setTipoPago(String tipoPago) {
        this.tipoPago = tipoPago;
    }

    public String getTipoPasajero() {
        return tipoPasajero;
    }

    public void setTipoPasajero(String tipoPasajero) {
        this.tipoPasajero = tipoPasajero;
    }

    public String getTipoVenta() {
        return tipoVenta;
    }

    public void setTipoVenta(String tipoVenta) {
        this.tipoVenta = tipoVenta;
    }

    public String getUsuarioNumero() {
        return usuarioNumero;
    }

    public void setUsuarioNumero(String usuarioNumero) {
        this.usuarioNumero = usuarioNumero;
    }

    /**
     * Fields are declared in the same alphabetical order as the constructor parameters, with
     * fechaHoraViaje placed between fechaHoraVenta and folioPreimpreso.
     */
    private int autorizadoPor;
    private String caja;
    private String claveCorrida;
    private String claveReservacion;
    private int clienteId;
    private String destino;
    private BigInteger edad;
    private String email;
    private String empresa;
    /**
     * A boxed Long, so null is possible here, while fechaHoraViaje below is a primitive that
     * defaults to 0.
     */
    private Long fechaHoraVenta;
    /**
     * Public and outside both constructors and all accessors, so it is read and written only
     * directly as a field; this class does not fix its unit.
     */
    public long fechaHoraViaje;
    private String folioPreimpreso;

    private String generoPasajero;
    private float importeBoleto;
    private BigDecimal importeCargo;
    private int noAsiento;
    private String nombrePasajero;
    private String origen;
    private String origenCorrida;
    private String referenciaAdicional1;
    private String referenciaAdicional10;
    private String referenciaAdicional11;
    private String referenciaAdicional12;
    private String referenciaAdicional2;
    private String referenciaAdicional3;
    private String referenciaAdicional4;
    private String referenciaAdicional5;
    private String referenciaAdicional6;
    private String referenciaAdicional7;
    private String referenciaAdicional8;
    private String referenciaAdicional9;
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
}
