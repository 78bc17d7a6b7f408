/*
 * Turns a list of RespuestaBoletosContent tickets into ListView rows. Each row shows the origin
 * and destination terminals, travel date and time, seat, passenger type, a promo badge and a
 * rating area. getView reuses recycled rows and sets each visibility in every branch, so a
 * recycled row keeps nothing from its previous ticket. The origin and destination views are held
 * in fields that getView reassigns before it calls ColocaOrigen and ColocaDestino, which map
 * terminal codes to a city and a terminal label. A ticket that is rateable but not yet rated gets
 * a clickable rating area that reports the row position to MisBoletosListener.
 */
package com.obrilor.ebusphone.utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.service.RespuestaBoletosContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BoletosAdapter extends BaseAdapter {
    Context context;
    List<RespuestaBoletosContent> boletosContents;
    MisBoletosListener mListener;

    /**
     * These are fields rather than locals so ColocaOrigen and ColocaDestino can write to them.
     * They point at the current row only after getView assigns them, so those methods must run
     * after the lookups.
     */
    TextView califNumber;
    TextView salida_titulo , salida_subtitulo;
    TextView llegada_titulo , llegada_subtitulo;

    public BoletosAdapter(){

    }

    public BoletosAdapter(Context context, List<RespuestaBoletosContent> boletosContents, MisBoletosListener mListener){
        this.context = context;
        this.boletosContents = boletosContents;
        this.mListener = mListener;
    }

    @Override
    public int getCount() {
        return boletosContents.size();
    }

    @Override
    public Object getItem(int position) {
        return boletosContents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever items are added or removed before a
        // row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when no recycled row is given. attachToRoot is false because the ListView
        // adds the row itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_boletos, parent, false);
        }

        CardView layout_promo = (CardView) convertView.findViewById(R.id.layout_promo);
        TextView fecha = (TextView) convertView.findViewById(R.id.fecha);
        TextView horario = (TextView) convertView.findViewById(R.id.horario);
        salida_titulo = (TextView) convertView.findViewById(R.id.salida_titulo);
        salida_subtitulo = (TextView) convertView.findViewById(R.id.salida_subtitulo);
        llegada_titulo = (TextView) convertView.findViewById(R.id.llegada_titulo);
        llegada_subtitulo = (TextView) convertView.findViewById(R.id.llegada_subtitulo);

        TextView asientos = (TextView) convertView.findViewById(R.id.asientos);
        TextView tipo_pasajeros = (TextView) convertView.findViewById(R.id.tipo_pasajeros);
        califNumber = (TextView)convertView.findViewById(R.id.califNumber);


        // An origin with no matching case shows the layout's placeholder texts. A null origin
        // throws in switch, and the catch swallows it.
        try {
            ColocaOrigen(boletosContents.get(position).origenSolicitado);
        }catch (Exception e){

        }

        try {
            ColocaDestino(boletosContents.get(position).destinoSolicitado);

        }catch (Exception e){

        }

        // getFecha expects the travel date as dd/MM/yyyy text, and the time gets an " hrs."
        // suffix.
        fecha.setText(getFecha(boletosContents.get(position).contenido.fechaViaje));
        horario.setText(boletosContents.get(position).contenido.horaViaje+" hrs.");

        asientos.setText(""+boletosContents.get(position).contenido.noAsiento);

        // Only "A" and "S" have labels of their own, and any other code shows "Niño".
        if(boletosContents.get(position).contenido.tipoPasajero.equals("A")){
            tipo_pasajeros.setText(  "Adulto");
        }else if(boletosContents.get(position).contenido.tipoPasajero.equals("S")){
            tipo_pasajeros.setText(  "INAPAM");
        }else{
            tipo_pasajeros.setText(  "Niño");
        }


        // Both branches set visibility because a recycled row may still show the badge from its
        // previous ticket.
        if(boletosContents.get(position).compradoConCodigoPromocional == true){
            layout_promo.setVisibility(View.VISIBLE);
        }else{
            layout_promo.setVisibility(View.GONE);
        }


        if(position == boletosContents.size() - 1){
            Log.d("BoletosLog","Ultimo elemento de boletos");
        }


        // El tag guarda la posicion para identificar el elemento en los clics.
        convertView.setTag(position);
        LinearLayout calificarLayout = (LinearLayout) convertView.findViewById(R.id.calificarLayout);
        LinearLayout calificadoLayout = (LinearLayout) convertView.findViewById(R.id.calificadoLayout);


        // There are three cases. A stored rating shows the rated layout with its number. No rating
        // but calificable shows the rating button. Otherwise both layouts are hidden.
        if( boletosContents.get(position).calificacionViaje != null ){

            int calificacion = boletosContents.get(position).calificacionViaje.calificacion;

            calificarLayout.setVisibility(View.GONE);
            calificadoLayout.setVisibility(View.VISIBLE);

            List<View> contenedoresEstrellas = new ArrayList<>();
            califNumber.setText(""+calificacion);
            for( int i = 0 ; i < contenedoresEstrellas.size() ; i++ ){
            }

            for( int i = 0 ; i < calificacion ; i++ ){
            }

        }else if( boletosContents.get(position).calificable){
            calificarLayout.setVisibility(View.VISIBLE);
            calificadoLayout.setVisibility(View.GONE);

            // The tag carries the position into the click, where it is read back and unboxed. The
            // listener gets the list position under the name idBoleto.
            calificarLayout.setTag(position);
            calificarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.ClickBoletoRate( (int) calificarLayout.getTag() );
                }
            });

        }else{
            calificarLayout.setVisibility(View.GONE);
            calificadoLayout.setVisibility(View.GONE);

        }




        return convertView;
    }

    void SetupCalificado(int cantidadEstrellas){

    }

    void ColocaOrigen(String origen){
        // Codes match case-sensitively. Each known code sets the city abbreviation as the title
        // and the terminal name as the subtitle.
        switch (origen){
            case "MIYANA":
                salida_titulo.setText("CDMX");
                salida_subtitulo.setText("Miyana");
            break;
            case "ELANGEL":
                salida_titulo.setText("CDMX");
                salida_subtitulo.setText("El Angel");
            break;
            case "PANTARA":
                salida_titulo.setText("CDMX");
                salida_subtitulo.setText("Antara");
            break;
            case "PASDEST":
                salida_titulo.setText("PUE");
                salida_subtitulo.setText("Paseo Destino");
            break;
            case "WTC":
                salida_titulo.setText("CDMX");
                salida_subtitulo.setText("WTC (Hotel Bel Air)");
            break;
            case "4PTE":
                salida_titulo.setText("PUE");
                salida_subtitulo.setText("Terminal 4 PTE");
            break;
            case "STAFE":
                salida_titulo.setText("CDMX");
                salida_subtitulo.setText("Santa Fe");
            break;
            case "PSNDIEGO":
                salida_titulo.setText("PUE");
                salida_subtitulo.setText("P. San Diego");
            break;
            default:
                salida_titulo.setText("Origen");
                salida_subtitulo.setText("Terminal de salida");
            break;
        }
    }

    void ColocaDestino(String destino){
        // Uses the same code table as ColocaOrigen but writes the arrival views, so a new terminal
        // needs a case in both methods.
        switch (destino){
            case "MIYANA":
                llegada_titulo.setText("CDMX");
                llegada_subtitulo.setText("Miyana");
                break;
            case "ELANGEL":
                llegada_titulo.setText("CDMX");
                llegada_subtitulo.setText("El Angel");
                break;
            case "PANTARA":
                llegada_titulo.setText("CDMX");
                llegada_subtitulo.setText("Antara");
                break;
            case "PASDEST":
                llegada_titulo.setText("PUE");
                llegada_subtitulo.setText("Paseo Destino");
                break;
            case "WTC":
                llegada_titulo.setText("CDMX");
                llegada_subtitulo.setText("WTC (Hotel Bel Air)");
                break;
            case "4PTE":
                llegada_titulo.setText("PUE");
                llegada_subtitulo.setText("Terminal 4 PTE");
                break;
            case "STAFE":
                llegada_titulo.setText("CDMX");
                llegada_subtitulo.setText("Santa Fe");
                break;
            case "PSNDIEGO":
                llegada_titulo.setText("PUE");
                llegada_subtitulo.setText("P. San Diego");
                break;
            default:
                llegada_titulo.setText("Destino");
                llegada_subtitulo.setText("Terminal de llegada");
                break;
        }
    }

    /**
     * Parses dd/MM/yyyy text and formats it as an abbreviated weekday with the day, then an
     * abbreviated month with the year. Parsing and formatting both use GMT-06:00, so the day shown
     * is the one written. Day and month names follow the device's default locale.
     */
    String getFecha(String fhSort) {
        SimpleDateFormat fechaSystem = new SimpleDateFormat("dd/MM/yyyy");
        fechaSystem.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        String fechaConDia = "";
        String fecha = "";
        try {
            Date date = fechaSystem.parse(fhSort);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE dd");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            fechaConDia = simpleDateFormat.format(date);

            SimpleDateFormat formatoHoraInglesSinDia = new SimpleDateFormat("MMM yyyy");

            formatoHoraInglesSinDia.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            fecha = formatoHoraInglesSinDia.format(date);

        } catch (ParseException e) {
            Log.d("VerBoletos", "Error al parsear la fecha: "+e.toString());
            e.printStackTrace();
        }
        // If parsing fails, both parts stay empty and the result is just " de ".
        return fechaConDia+" de "+fecha;
    }

    public interface MisBoletosListener{
        void ClickBoletoRate( int idBoleto );
    }

}
