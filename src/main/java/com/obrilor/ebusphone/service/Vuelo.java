/*
 * Holds one flight as mapped from JSON by Jackson, with arrival and departure times stored as
 * epoch milliseconds. The getters turn those two numbers into Dates, or into strings in the fixed
 * GMT-06:00 zone. Each string getter builds its own SimpleDateFormat on every call.
 */
package com.obrilor.ebusphone.service;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Vuelo {

    @JsonProperty("id")
    public String id;

    @JsonProperty("aerolineaCodigo")
    public String aerolineaCodigo;

    @JsonProperty("numeroVuelo")
    public String numeroVuelo;

    /**
     * Milliseconds since the epoch, as new Date(long) expects. A value of 0 means 1970-01-01 00:00
     * UTC, and the same holds for fechaHoraDeparture.
     */
    @JsonProperty("fechaHoraArrival")
    public long fechaHoraArrival;

    @JsonProperty("fechaHoraDeparture")
    public long fechaHoraDeparture;

    @JsonProperty("arrivalGate")
    public String arrivalGate;

    @JsonProperty("arrivalTerminal")
    public String arrivalTerminal;

    @JsonProperty("departureGate")
    public String departureGate;

    @JsonProperty("departureTerminal")
    public String departureTerminal;

    @JsonProperty("status")
    public String status;

    @JsonProperty("aeropuertoMex")
    public String aeropuertoMex;

    @JsonProperty("aerolineaNombre")
    public String aerolineaNombre;

    @JsonProperty("internacional")
    public boolean internacional;

    @JsonProperty("boleto")
    public String boleto;

    @JsonProperty("origenCodigo")
    public String origenCodigo;

    @JsonProperty("destinoCodigo")
    public String destinoCodigo;

    @JsonProperty("origenNombre")
    public String origenNombre;

    @JsonProperty("destinoNombre")
    public String destinoNombre;

    @JsonProperty("statusString")
    public String statusString;

    public Bitmap imagenAerolinea;

    public Date GetFechaHoraArrival(){
        return new Date(fechaHoraArrival);
    }

    /**
     * Formatting uses the fixed offset GMT-06:00, not the device zone, so every device shows the
     * same clock. "hh" is 1-12 with the marker, so 14:05 prints "02:05 PM".
     */
    public String GetHoraArrival(){
        Date date = new Date(fechaHoraArrival);
        // The AM/PM text comes from the device's default locale, because no Locale is passed to
        // the formatter.
        SimpleDateFormat localDateFormat = new SimpleDateFormat("hh:mm a");
        localDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        return localDateFormat.format(date);
    }

    /**
     * "K" is the hour within the half-day, 0 to 11, with no padding and no marker. For instant 0
     * the zone gives 18:00 on the previous day, so this returns "6". Noon returns "0".
     */
    public String GetHoraArrivalInt(){
        Date date = new Date(fechaHoraArrival);
        SimpleDateFormat localDateFormat2 = new SimpleDateFormat("K");
        localDateFormat2.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        return localDateFormat2.format(date);
    }

    public Date GetFechaHoraDeparture(){
        return new Date(fechaHoraDeparture);
    }

    /**
     * Uses a 24-hour pattern. The same instant 0 prints "18:00" here but "06:00 PM" from
     * GetHoraArrival.
     */
    public String GetHoraDeparture(){
        Date date = new Date(fechaHoraDeparture);
        SimpleDateFormat localDateFormat = new SimpleDateFormat("HH:mm");
        localDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        return localDateFormat.format(date);
    }

    public String GetHoraDepartureInt(){
        Date date = new Date(fechaHoraDeparture);
        SimpleDateFormat localDateFormat2 = new SimpleDateFormat("K");
        localDateFormat2.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        return localDateFormat2.format(date);
    }

    /**
     * Day first with a four-digit year, in the fixed zone. Instant 0 prints "31/12/1969" rather
     * than the UTC date 01/01/1970.
     */
    public String GetFechaDeparture(){
        Date date = new Date(fechaHoraDeparture);
        SimpleDateFormat localDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        localDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        return localDateFormat.format(date);
    }

    public String GetFechaArrival(){
        Date date = new Date(fechaHoraArrival);
        SimpleDateFormat localDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        localDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        return localDateFormat.format(date);
    }


}
