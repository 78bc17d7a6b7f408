/*
 * Adapter that binds a list of CorridaInterna trips to schedule rows inflated from
 * adapter_busqueda_horarios. It shows the index, departure time, price and travel duration. Origin
 * and destination labels come from each trip's own codes, converted by convierteCodigos. The
 * duration is computed from departure and arrival and then replaced by a preset when the converted
 * origin or destination matches one of four names. Only the selected row position is read from the
 * "corridaBusqueda" preferences file named by randomNum, and it decides which of the two content
 * blocks each row shows.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.model.CorridaInterna;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BoletosCompraHorarioAdapter extends BaseAdapter {

    Context context;

    List<CorridaInterna> boletos;

    /**
     * Overwritten on every bind, so these point only at the views of the last row bound.
     */
    TextView txt_precio_seleccionado, txt_hora_seleccionada;
    TextView txt_origen;
    TextView txt_destino;
    TextView duracion_viaje;

    /**
     * Set only by the five-argument constructor; it stays null otherwise.
     */
    String precioBoleto;

    /**
     * When true, getView parses precioBoleto as a float, so it must then hold numeric text or a
     * NumberFormatException or NullPointerException is thrown.
     */
    boolean quiereC = false;

    RelativeLayout content_horario_sup;
    RelativeLayout content_horario_bottom;

    int randomNum = 0;

    public BoletosCompraHorarioAdapter() {
    }

    /**
     * Leaves precioBoleto null, so this constructor must only be used with quiereC false.
     */
    public BoletosCompraHorarioAdapter(Context context, List<CorridaInterna> boletos, boolean quiereC,int randomNum) {
        this.context = context;
        this.boletos = boletos;
        this.quiereC = quiereC;
        this.randomNum = randomNum;
    }

    public BoletosCompraHorarioAdapter(Context context, List<CorridaInterna> boletos, boolean quiereC, String precioBoleto,int randomNum) {
        this.context = context;
        this.boletos = boletos;
        this.quiereC = quiereC;
        this.precioBoleto = precioBoleto;
        this.randomNum = randomNum;
    }

    @Override
    public int getCount() {
        return boletos.size();
    }

    @Override
    public Object getItem(int position) {
        return boletos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; a row is inflated only when none is supplied, without
        // attaching it to the parent.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_busqueda_horarios, parent, false);
        }

        TextView index = (TextView) view.findViewById(R.id.index);
        TextView hora = (TextView) view.findViewById(R.id.hora);
        TextView precio = (TextView) view.findViewById(R.id.precio);
        TextView origen = (TextView) view.findViewById(R.id.origen);
        TextView destino = (TextView) view.findViewById(R.id.destino);
        ImageView seleccion = (ImageView) view.findViewById(R.id.seleccion);
        ImageView fondo_activo = (ImageView) view.findViewById(R.id.fondo_activo);
        txt_origen = (TextView) view.findViewById(R.id.txt_origen);
        txt_destino = (TextView) view.findViewById(R.id.txt_destino);
        txt_precio_seleccionado = (TextView) view.findViewById(R.id.txt_precio_seleccionado);
        txt_hora_seleccionada = (TextView) view.findViewById(R.id.hora_salida_seleccionada);

        content_horario_sup = (RelativeLayout) view.findViewById(R.id.content_horario_sup);
        content_horario_bottom = (RelativeLayout) view.findViewById(R.id.content_horario_bottom);

        duracion_viaje =  view.findViewById(R.id.duracion_viaje);

        // Each trip needs at least one entry in tarifa, since index 0 is read for both the log and
        // the price.
        CorridaInterna boleto = boletos.get(position);

        DecimalFormat formateador = new DecimalFormat("#.##");

        Log.d("dani",String.format(Locale.US, "%.2f", boleto.tarifa.get(0)));

        // Two decimals with a dot in any locale, for example 120 becomes "$120.00".
        String precioSelect = "$"+String.format(Locale.US, "%.2f", boleto.tarifa.get(0));

        index.setText(String.valueOf(position+1));
        //hora
        SimpleDateFormat target = new SimpleDateFormat("kk:mm");
        target.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));

        // Departure text is shown as stored plus "hrs" in both the normal and the selected layout.
        hora.setText(boleto.horaSalida + "hrs");
        txt_hora_seleccionada.setText(boleto.horaSalida + "hrs");

        //precio
        precio.setText(precioSelect);

        txt_precio_seleccionado.setText(precioSelect);

        // horaLlegada is epoch milliseconds as text, shown as HH:mm at the fixed -06:00 offset.
        long fechaLlegada = Long.parseLong(boleto.horaLlegada);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));

        String fechaSelec = sdf.format(new Date(fechaLlegada));

        String[] sl = boleto.horaSalida.split(":");
        String[] sllegada = fechaSelec.split(":");

        int hoss = Integer.parseInt(sl[0]);
        int horall = Integer.parseInt(sllegada[0]);

        int minutos = hoss * 60 + Integer.parseInt(sl[1]);
        int minutosFinales = horall * 60 + Integer.parseInt(sllegada[1]);
        // Arrival past midnight is moved to the next day: 23:50 is 1430 minutes and 00:40 is 40,
        // which becomes 1480, giving 50 minutes and the text "0 h 50m".
        if(minutosFinales < minutos){
            minutosFinales += 24 * 60;
        }

        int diferenciaHoras = (minutosFinales - minutos) / 60;

        String durancion = String.valueOf(diferenciaHoras);
        String[] horas = durancion.split(".");

        // Codes not handled by convierteCodigos give an empty label, and a null code throws
        // because a switch on a null String throws.
        origen.setText(convierteCodigos(boleto.origenSolicitado));
        txt_origen.setText(convierteCodigos(boleto.origenSolicitado));
        destino.setText(convierteCodigos(boleto.destinoSolicitado));
        txt_destino.setText(convierteCodigos(boleto.destinoSolicitado));

        // The computed duration is written first; a matching name replaces it with its preset
        // duration.
        duracion_viaje.setText(diferenciaHoras + " h " + (minutosFinales - minutos) % 60 + "m");
        if(convierteCodigos(boleto.origenSolicitado).equals("SANTA FE")){
            duracion_viaje.setText("3 h 30m");
        }else if(convierteCodigos(boleto.origenSolicitado).equals("EL ÁNGEL")){
            duracion_viaje.setText("3 h 0m");
        }else if(convierteCodigos(boleto.origenSolicitado).equals("MIYANA")){
            duracion_viaje.setText("3 h 0m");
        }else if(convierteCodigos(boleto.origenSolicitado).equals("WTC (HOTEL\nBEL AIR)")){
            duracion_viaje.setText("3 h 0m");
        }

        // Destination checks run after the origin checks, so when both match, the destination's
        // preset is the one shown; for example, an origin of "MIYANA" and a destination of "STAFE"
        // show "3 h 30m".
        if(convierteCodigos(boleto.destinoSolicitado).equals("SANTA FE")){
            duracion_viaje.setText("3 h 30m");
        }else if(convierteCodigos(boleto.destinoSolicitado).equals("EL ÁNGEL")){
            duracion_viaje.setText("3 h 0m");
        }else if(convierteCodigos(boleto.destinoSolicitado).equals("MIYANA")){
            duracion_viaje.setText("3 h 0m");
        }else if(convierteCodigos(boleto.destinoSolicitado).equals("WTC (HOTEL\nBEL AIR)")){
            duracion_viaje.setText("3 h 0m");
        }

        SharedPreferences prefs = context.getSharedPreferences("corridaBusqueda"+randomNum, Context.MODE_PRIVATE);

        // With nothing stored, 100 is used, so rows 0 to 99 all show the upper block.
        int seleccion_ = prefs.getInt("seleccion", 100);


        // Both blocks are set in each branch so that a recycled row never keeps the visibility it
        // had for another position.
        if(position == seleccion_){
            content_horario_bottom.setVisibility(View.VISIBLE);
            content_horario_sup.setVisibility(View.GONE);
        }else{
            content_horario_sup.setVisibility(View.VISIBLE);
            content_horario_bottom.setVisibility(View.GONE);
            DecimalFormat df = new DecimalFormat("0.00##");
            String formate = df.format(boleto.tarifa.get(0));
        }

        if(quiereC){

            float numero1 = boletos.get(position).precioAdulto;
            float numero2 = Float.valueOf(precioBoleto);

        }

        // The tag stores the position so that code holding the row view can look it up.
        view.setTag(position);
        return view;
    }

    /**
     * Maps a station code to its display name by exact, case-sensitive match, for example "STAFE"
     * to "SANTA FE"; any other code returns an empty string.
     */
    String convierteCodigos(String var){

        String codigoConvertido = "";

        switch (var){
            case "WTC":
                codigoConvertido = "WTC (HOTEL\nBEL AIR)";
                break;
            case "ELANGEL":
                codigoConvertido = "EL ÁNGEL";
                break;
            case "4PTE":
                codigoConvertido = "TERMINAL 4 PTE";
                break;
            case "STAFE":
                codigoConvertido = "SANTA FE";
                break;
            case "PSNDIEGO":
                codigoConvertido = "PLAZA SAN DIEGO";
                break;
            case "MIYANA":
                codigoConvertido = "MIYANA";
                break;
            case "PASDEST":
                codigoConvertido = "PASEO DESTINO";
                break;
            case "PANTARA":
                codigoConvertido = "ANTARA";
                break;
            default:
                break;
        }

        return codigoConvertido;
    }

    String getFecha(String fecha){

        // Returns the weekday and day, " de ", then month and year, named in the device locale and
        // read at -06:00; on a parse failure it returns just " de ".
        String dia = "", mes = "";

        String text2 = fecha ;
        SimpleDateFormat source = new SimpleDateFormat("dd/MM/yyyy");
        source.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        Date date = null;
        try {
            date = source.parse(text2);

            SimpleDateFormat target = new SimpleDateFormat("EEEE dd");
            target.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            dia = target.format(date);

            SimpleDateFormat target2 = new SimpleDateFormat("MMMM yyyy");
            target2.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
            mes = target2.format(date);
        } catch (ParseException e) {
            Log.d("VerBoletos","Error al parsear la fecha: " + e.toString());
            e.printStackTrace();
        }

        return dia + " de " + mes;
    }

}
