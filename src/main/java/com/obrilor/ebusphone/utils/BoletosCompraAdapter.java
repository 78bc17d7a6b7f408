/*
 * Lists RespuestaCorridas departures as numbered ListView rows, each showing a departure time, a
 * fare and a selection marker. getView reads the fare as a digit string whose last two digits are
 * cents and prints it with a fixed ".00". It formats the departure time in GMT-06:00 and marks as
 * selected the row whose position equals the seleccion value in the corridaBusqueda preferences.
 * getFecha builds a long weekday-and-month text from dd/MM/yyyy input.
 */
package com.obrilor.ebusphone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.service.RespuestaCorridas;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BoletosCompraAdapter extends BaseAdapter {
    Context context;
    List<RespuestaCorridas> boletosContents;

    public BoletosCompraAdapter(){

    }

    public BoletosCompraAdapter(Context context, List<RespuestaCorridas> boletosContents){
        this.context = context;
        this.boletosContents = boletosContents;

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_boletos_compra, parent, false);
        }


        TextView index_text = (TextView) convertView.findViewById(R.id.index);
        TextView hora = (TextView) convertView.findViewById(R.id.hora);
        TextView precio = (TextView) convertView.findViewById(R.id.precio);
        ImageView seleccion = (ImageView) convertView.findViewById(R.id.seleccion);

        String montoSinSeparador = boletosContents.get(position).tarifaSencillo;

        Log.d("TarifaLog",montoSinSeparador);

        // Drops the last 2 characters of the fare (the cents), e.g. "45000" gives "$450.00" and
        // "9500" gives "$95.00". A fare shorter than 2 characters throws
        // StringIndexOutOfBoundsException.
        String montoEntero = montoSinSeparador.substring(0,montoSinSeparador.length() - 2);

        SimpleDateFormat formatoFecha;

        // "HH" is the 24-hour clock, so 14:30 is shown as 14:30.
        formatoFecha = new SimpleDateFormat("HH:mm");
        formatoFecha.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));

        // Row numbers start at 1, so position 0 shows "1".
        index_text.setText(""+(position+1));
        hora.setText(""+formatoFecha.format(boletosContents.get(position).fechaHoraSalida));
        // The dropped cents are replaced by a fixed ".00", so "45050" also shows as "$450.00".
        precio.setText("$"+montoEntero+".00");
        /*
        Esta sera la seleccion de la imagen indicadora.
         */
        SharedPreferences objLS = context.getSharedPreferences("corridaBusqueda", Context.MODE_PRIVATE);
        // Defaults to 0, so with nothing stored the first row carries the selected marker. The
        // value is read on each getView, so a new selection appears only on rows that get redrawn.
        int seleccion_ = objLS.getInt("seleccion",0);
        // Both images are set explicitly because a recycled row may still carry the other one.
        if( position == seleccion_  ){
            seleccion.setImageResource(R.drawable.viaje_horario_seleccionado);
        }else{
            seleccion.setImageResource(R.drawable.viaje_horario);
        }


        // Stores the position on the row view, the same way BoletosAdapter does.
        convertView.setTag(position);

        return convertView;
    }


    /**
     * Parses like BoletosAdapter.getFecha but formats full weekday and month names ("EEEE dd",
     * "MMMM yyyy"). A parse failure returns just " de ".
     */
    String getFecha(String fhSort) {
        SimpleDateFormat fechaSystem = new SimpleDateFormat("dd/MM/yyyy");
        fechaSystem.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        String fechaConDia = "";
        String fecha = "";
        try {
            Date date = fechaSystem.parse(fhSort);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE dd");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            fechaConDia = simpleDateFormat.format(date);

            SimpleDateFormat formatoHoraInglesSinDia = new SimpleDateFormat("MMMM yyyy");

            formatoHoraInglesSinDia.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            fecha = formatoHoraInglesSinDia.format(date);

        } catch (ParseException e) {
            Log.d("VerBoletos", "Error al parsear la fecha: "+e.toString());
            e.printStackTrace();
        }
        return fechaConDia+" de "+fecha;
    }

}
