/*
 * Jackson model for one purchase in the ticket list: owner, requested route, the folio content,
 * rating and payment-receipt data. It also has fechaFormateada, which turns the trip date into a
 * readable label. Unknown keys are ignored on reading, and null fields are left out when the
 * object is written.
 */
package com.obrilor.ebusphone.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obrilor.ebusphone.model.CalificacionViaje;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RespuestaBoletosContent {
    @JsonProperty("cliente")
    public String cliente;

    @JsonProperty("propietario")
    public UsuarioDatos propietario;

    /**
     * The Java name is shorter than the JSON key, and the key is what Jackson matches.
     */
    @JsonProperty("conteoBoletosEnTransaccion")
    public long conteoBoletos;

    @JsonProperty("destinoSolicitado")
    public String destinoSolicitado;

    @JsonProperty("origenSolicitado")
    public String origenSolicitado;

    @JsonProperty("vuelo")
    public String vuelo;

    @JsonProperty("cambiado")
    public boolean cambiado;

    @JsonProperty("contenido")
    public FolioBoletos contenido;

    @JsonProperty("sentidoViaje")
    public String sentidoViaje;

    @JsonProperty("compradoConCodigoPromocional")
    public boolean compradoConCodigoPromocional;

    @JsonProperty("calificable")
    public boolean calificable;

    @JsonProperty("calificacionViaje")
    public CalificacionViaje calificacionViaje;

    @JsonProperty("appVersion")
    public String appVersion;

    @JsonProperty("app")
    public String app;

    @JsonProperty("reciboPayU")
    public ReciboPayU reciboPayU;

    /**
     * Parses contenido.fechaViaje as dd/MM/yyyy and rebuilds it as weekday, day, "de", month and
     * year. Each piece is formatted in the same GMT-06:00 zone used for parsing, so midnight does
     * not slide into a neighbouring day. Names come from the default locale and have their first
     * letter capitalized, for example "martes" becomes "Martes" in "Martes dd de Mes yyyy".
     * contenido must be non-null, because only ParseException is caught.
     */
    public String fechaFormateada(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // SimpleDateFormat parses leniently by default, so an out-of-range day such as 32 rolls
        // into the next month instead of failing.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        Date date = new Date();
        String fechaformateada;
        try {
            date = sdf.parse(this.contenido.fechaViaje);
            SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE");
            sdf1.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            String nombrediasemana = sdf1.format(date);
            String diasemanacapitalizado =  nombrediasemana.substring(0, 1).toUpperCase() + nombrediasemana.substring(1);

            SimpleDateFormat sdf2 = new SimpleDateFormat("dd");
            sdf2.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            String dia = sdf2.format(date);

            SimpleDateFormat sdf3 = new SimpleDateFormat("MMMM");
            sdf3.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            String mes = sdf3.format(date);
            String mesCapitalizado = mes.substring(0, 1).toUpperCase() + mes.substring(1);

            SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy");
            sdf4.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            String ano = sdf4.format(date);
            fechaformateada = diasemanacapitalizado + " " + dia + " de " + mesCapitalizado + " " + ano;


        } catch (ParseException e) {
            e.printStackTrace();
            // This text is used instead when fechaViaje does not match the dd/MM/yyyy pattern.
            fechaformateada = "Fecha no disponible";
        }
        return fechaformateada;
    }
}
