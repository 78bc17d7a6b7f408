/*
 * Adapter that binds a list of CorridaInterna trips to rows inflated from adapter_boletos_compra.
 * Each row shows its 1-based index, departure time, price, origin and destination labels, and a
 * travel duration. The duration is taken from the departure and arrival times or from a preset for
 * certain destinations. The origin and destination names and the selected row position come from a
 * SharedPreferences file whose name ends in randomSeed. The selected row shows its bottom block
 * and every other row shows its upper block, so the list must be refreshed after the stored
 * selection changes.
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
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BoletosCompraAdapterV2 extends BaseAdapter {

    Context context;

    List<CorridaInterna> boletosContents;

    /**
     * These view fields are overwritten on every getView call, so they only ever point at the
     * views of the row bound most recently.
     */
    TextView txt_precio_seleccionado, hora_salida_seleccionada;
    TextView txt_origen;
    TextView txt_destino;
    TextView txt_suborigen;
    TextView txt_subdestino;
    TextView duracion_viaje;
    /**
     * Suffix of the preferences file that holds the search data; it must equal the value used by
     * whatever wrote "corridaBusqueda" plus this number.
     */
    int randomSeed = 0;

    RelativeLayout content_horario_sup;
    RelativeLayout content_horario_bottom;

    /**
     * Leaves context and the list null, so getCount and getView throw until both are set some
     * other way.
     */
    public BoletosCompraAdapterV2() {
    }

    public BoletosCompraAdapterV2(Context context, List<CorridaInterna> boletosContents,int randomSeed) {
        this.context = context;
        this.boletosContents = boletosContents;
        this.randomSeed = randomSeed;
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
        // The id is the position itself, so ids follow list order rather than identifying a trip.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is and only a missing one is inflated; attachToRoot is false
        // because the ListView adds the row itself.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_boletos_compra, parent, false);
        }


        TextView index = (TextView) view.findViewById(R.id.index);
        TextView hora = (TextView) view.findViewById(R.id.hora);
        TextView precio = (TextView) view.findViewById(R.id.precio);
        ImageView seleccion = (ImageView) view.findViewById(R.id.seleccion);

        // Lookups run on every bind because no holder caches them.
        content_horario_sup = (RelativeLayout) view.findViewById(R.id.content_horario_sup);
        content_horario_bottom = (RelativeLayout) view.findViewById(R.id.content_horario_bottom);
        hora_salida_seleccionada = (TextView) view.findViewById(R.id.hora_salida_seleccionada);
        txt_precio_seleccionado = (TextView) view.findViewById(R.id.txt_precio_seleccionado);

        txt_origen = (TextView) view.findViewById(R.id.txt_origen);
        txt_suborigen = (TextView) view.findViewById(R.id.txt_o);
        txt_destino = (TextView) view.findViewById(R.id.txt_destino);
        txt_subdestino = (TextView) view.findViewById(R.id.txt_d);
        duracion_viaje = (TextView) view.findViewById(R.id.duracion_viaje);

        SharedPreferences prefsPermanentes = context.getSharedPreferences("prefs_new_skinn", Context.MODE_PRIVATE);

        // For example, a seed of 42 reads the file "corridaBusqueda42"; a missing file gives empty
        // defaults.
        SharedPreferences prefs = context.getSharedPreferences("corridaBusqueda"+randomSeed, Context.MODE_PRIVATE);

        CorridaInterna boleto = boletosContents.get(position);
        // Every trip must have at least one fare, since index 0 is read here and again below.
        Log.d("DANI",String.valueOf(boleto.tarifa.get(0)));
        index.setText(String.valueOf(position+1));

        // Locale.US keeps a dot as the decimal mark on any device locale, so a fare of 350.5
        // becomes "$350.50".
        String precioSelect = "$" + String.format(Locale.US, "%.2f", boleto.tarifa.get(0));
        Log.d("DANI",""+precioSelect);

        DecimalFormat formateador = new DecimalFormat("#.##");
        formateador.setDecimalFormatSymbols( DecimalFormatSymbols.getInstance( Locale.US ) );

        Log.d("DANI",""+"$"+formateador.format(boleto.tarifa.get(0))+".00");

        String ho = boleto.horaSalida + "hrs";

        hora.setText(ho);
        hora_salida_seleccionada.setText(ho);

        precio.setText(precioSelect);
        txt_precio_seleccionado.setText(precioSelect);

        // horaLlegada holds epoch milliseconds as text, which is formatted as HH:mm at a fixed
        // -06:00 offset rather than the device zone; non-numeric text throws
        // NumberFormatException.
        long fechaLlegada = Long.parseLong(boleto.horaLlegada);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));

        String fechaSelec = sdf.format(new Date(fechaLlegada));


        Log.d("Abner","hora salida: " + boleto.horaSalida);
        Log.d("Abner","hora llegada: " + fechaSelec);

        // horaSalida must contain a colon with numeric parts on both sides, or the parsing below
        // throws.
        String[] sl = boleto.horaSalida.split(":");
        String[] sllegada = fechaSelec.split(":");

        int hoss = Integer.parseInt(sl[0]);
        int horall = Integer.parseInt(sllegada[0]);

        int minutos = hoss * 60 + Integer.parseInt(sl[1]);
        int minutosFinales = horall * 60 + Integer.parseInt(sllegada[1]);
        // An arrival earlier in the day than the departure is taken as the next day: 22:15 is 1335
        // minutes and 01:45 is 105, which becomes 1545, a difference of 210 minutes.
        if (minutosFinales < minutos) {
            minutosFinales += 24 * 60;
        }

        // Integer division keeps whole hours only, so 210 minutes gives 3.
        int diferenciaHoras = (minutosFinales - minutos) / 60;

        String durancion = String.valueOf(diferenciaHoras);
        String[] horas = durancion.split(".");

        // Any stored origin other than exactly "Paseo Destino", including a missing one read as
        // "", gives the "CDMX" label.
        if (!prefs.getString("origenShow","").equals(
                "Paseo Destino")
        ) {
            txt_origen.setText("CDMX");
        } else {
            txt_origen.setText("PUE");
        }

        // The key is spelled "detinoShow" here and below, so the code that writes it must use the
        // same spelling.
        if (!prefs.getString("detinoShow","").equals("Paseo Destino")) {

            txt_destino.setText("CDMX");

        } else {

            txt_destino.setText("PUE");
        }

        // The duration depends on text in the destination name. Only when none of these matches is
        // the computed duration used.
        if (prefs.getString("detinoShow","").contains("Santa")) {
            duracion_viaje.setText("3 h 30m");
        } else if (prefs.getString("detinoShow","").contains("Ángel")) {
            duracion_viaje.setText("3 h 0m");
        } else if (prefs.getString("detinoShow","").contains("Miyana")) {
            duracion_viaje.setText("3 h 0m");
        } else if (prefs.getString("detinoShow","").contains("WTC")) {
            duracion_viaje.setText("3 h 0m");
        } else {
            // The minutes part is the remainder, so 210 minutes is shown as "3 h 30m".
            duracion_viaje.setText(diferenciaHoras + " h " + (minutosFinales - minutos) % 60 + "m");
        }

        // The smaller labels show the stored names unchanged, which is an empty string when a key
        // is missing.
        txt_suborigen.setText(""+prefs.getString("origenShow",""));
        txt_subdestino.setText(""+prefs.getString("detinoShow",""));

        // When no selection is stored, the default of 100 is used, so rows 0 to 99 all show the
        // upper block.
        int seleccion_ = prefs.getInt("seleccion", 100);

        // Both blocks are set in each branch because a recycled row keeps the visibility it had
        // for its previous position.
        if (position == seleccion_) {
            content_horario_bottom.setVisibility(View.VISIBLE);
            content_horario_sup.setVisibility(View.GONE);
        } else {
            content_horario_sup.setVisibility(View.VISIBLE);
            content_horario_bottom.setVisibility(View.GONE);
        }

        // The tag lets code that holds the row view recover its position.
        view.setTag(position);
        return view;
    }

    //RECIBE LA FECHA EN FORMATO: dd/MM/yyyy
    String getFecha(String fecha){

        // Parses "dd/MM/yyyy" at -06:00 and returns the weekday with the day, " de ", then month
        // and year, all named in the device locale; on a parse error both parts stay empty and
        // only " de " is returned.
        String dia = "", mes = "";

        String text2 = fecha ;
        // SimpleDateFormat is lenient by default, so an out-of-range day such as 32 rolls into the
        // next month instead of failing.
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
