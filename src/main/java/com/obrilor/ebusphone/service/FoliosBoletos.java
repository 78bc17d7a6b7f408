/*
 * Parcelable ticket that can be built from a FolioBoletos, read by Jackson, or rebuilt from a
 * Parcel. The copy constructor moves the server fields over and marks the ticket as not bought
 * with a promo code. writeToParcel and the Parcel constructor must list the same fields in the
 * same order and with the same types. A Parcel carries no field names, so one mismatch shifts
 * every value after it. CREATOR is the hook Android uses to reach the Parcel constructor.
 */
package com.obrilor.ebusphone.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keys with no matching field are skipped when Jackson reads a ticket into this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FoliosBoletos implements Parcelable{

    /**
     * Jackson can create instances by reflection through this package-private no-argument
     * constructor; classes outside the package have to use one of the other two.
     */
    FoliosBoletos(){
        super();
    }


    /**
     * Copies the server model field by field. The Vuelo reference is assigned, not cloned, so
     * changes to that object show through both tickets.
     */
    public FoliosBoletos(FolioBoletos folio){


        this.cantidadBoletosTransaccion = folio.cantidadBoletosTransaccion;
        this.datosCodigoBarras = folio.datosCodigoBarras;
        this.destino = folio.destino;
        this.edad = folio.edad;
        this.fechaHoraTransaccion = folio.fechaHoraTransaccion;
        this.fechaVencSoc = folio.fechaVencSoc;
        this.fechaViaje = folio.fechaViaje;
        this.folioPreimpreso = folio.folioPreimpreso;
        this.horaViaje = folio.horaViaje;
        this.importeCargo = folio.importeCargo;
        this.importeDevolucion = folio.importeDevolucion;
        this.iva = folio.iva;
        this.mensajeSOC = folio.mensajeSOC;
        this.noAsiento = folio.noAsiento;
        this.nombrePasajero = folio.nombrePasajero;
        this.numAutorizacion = folio.numAutorizacion;
        this.numOperacion = folio.numOperacion;
        this.numReferencia = folio.numReferencia;
        this.numTransaccion = folio.numTransaccion;
        this.origen = folio.origen;
        this.puntosAcumSOC = folio.puntosAcumSOC;
        this.puntosRedSOC = folio.puntosRedSOC;
        this.saltoPuntosSoc = folio.saltoPuntosSoc;
        this.serieBoleto = folio.serieBoleto;
        this.subtotal = folio.subtotal;
        this.tipoPasajero = folio.tipoPasajero;
        this.total = folio.total;
        this.numeroTransaccion = folio.numeroTransaccion;
        this.conteoBoletos = folio.conteoBoletos;
        this.vueloRelacionado = folio.vueloRelacionado;
        // Set explicitly to false, so a converted ticket reports no promotional purchase until
        // this public field is changed.
        this.compradoConCodigoPromocional = false;
    }

    /**
     * Reads a ticket back in the order writeToParcel writes it.
     */
    protected FoliosBoletos(Parcel in){
        this.cantidadBoletosTransaccion = in.readInt();
        this.datosCodigoBarras = in.readString();
        this.destino = in.readString();
        this.edad = in.readString();
        this.fechaHoraTransaccion = in.readString();
        // This long is read with readLong at the same position where writeToParcel writes it with
        // writeLong. Changing the type on one side only misaligns everything read after it.
        this.fechaVencSoc = in.readLong();
        this.fechaViaje = in.readString();
        this.folioPreimpreso = in.readString();
        this.horaViaje = in.readString();
        this.importeCargo = in.readDouble();
        this.importeDevolucion = in.readDouble();
        this.iva = in.readDouble();
        this.mensajeSOC = in.readString();
        this.noAsiento = in.readInt();
        this.nombrePasajero = in.readString();
        this.numAutorizacion = in.readString();
        this.numOperacion = in.readString();
        this.numReferencia = in.readString();
        this.numTransaccion = in.readString();
        this.origen = in.readString();
        this.puntosAcumSOC = in.readString();
        this.puntosRedSOC = in.readString();
        this.saltoPuntosSoc = in.readString();
        this.serieBoleto = in.readString();
        this.subtotal = in.readDouble();
        this.tipoPasajero = in.readString();
        this.total = in.readDouble();
        this.numeroTransaccion = in.readString();
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild tickets from a Parcel
     * and to allocate typed arrays. newArray returns an array of nulls for the framework to fill.
     */
    public static final Creator<FoliosBoletos> CREATOR = new Creator<FoliosBoletos>() {
        @Override
        public FoliosBoletos createFromParcel(Parcel in) {
            return new FoliosBoletos(in);
        }

        @Override
        public FoliosBoletos[] newArray(int size) {
            return new FoliosBoletos[size];
        }
    };


    /**
     * Field names and JSON keys match those of FolioBoletos, so the same server JSON can be read
     * into either class.
     */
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

    /**
     * Not annotated, so Jackson binds it under the field name; it defaults to false when absent.
     */
    public boolean compradoConCodigoPromocional;




    /**
     * Zero means no file descriptors are among the written values.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. Each value goes through a plain primitive or String writer, and
     * writeString accepts null, so null text fields come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.cantidadBoletosTransaccion);
        dest.writeString(this.datosCodigoBarras);
        dest.writeString(this.destino);
        dest.writeString(this.edad);
        dest.writeString(this.fechaHoraTransaccion);
        dest.writeLong(this.fechaVencSoc);
        dest.writeString(this.fechaViaje);
        dest.writeString(this.folioPreimpreso);
        dest.writeString(this.horaViaje);
        dest.writeDouble(this.importeCargo);
        dest.writeDouble(this.importeDevolucion);
        dest.writeDouble(this.iva);
        dest.writeString(this.mensajeSOC);
        dest.writeInt(this.noAsiento);
        dest.writeString(this.nombrePasajero);
        dest.writeString(this.numAutorizacion);
        dest.writeString(this.numOperacion);
        dest.writeString(this.numReferencia);
        dest.writeString(this.numTransaccion);
        dest.writeString(this.origen);
        dest.writeString(this.puntosAcumSOC);
        dest.writeString(this.puntosRedSOC);
        dest.writeString(this.saltoPuntosSoc);
        dest.writeString(this.serieBoleto);
        dest.writeDouble(this.subtotal);
        dest.writeString(this.tipoPasajero);
        dest.writeDouble(this.total);
        dest.writeString(this.numeroTransaccion);
    }
}
