/*
 * Backs a list of saved payment cards, one row per FormaDePago, with the number masked to its last
 * four digits and an icon chosen from tipo. desdeSeleccionTarjeta switches between a selection
 * mode and a management mode, which differ in the side icon and the active background. The view
 * fields reflect only the last row bound.
 */
package com.obrilor.ebusphone.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.service.FormaDePago;

import java.util.List;

public class TarjetasAdapter extends BaseAdapter {
    Context context;
    List<FormaDePago> tarjetas;
    /**
     * These two fields are overwritten on every getView call and point into the most recently
     * bound row.
     */
    TextView num_tarjeta_seleccionado;
    ImageView icon_mastercard;
    Boolean desdeSeleccionTarjeta=false;


    public TarjetasAdapter(Context context, List<FormaDePago> tarjetas) {
        this.context = context;
        this.tarjetas = tarjetas;
    }

    /**
     * desdeSeleccionTarjeta must be non-null: getView unboxes it and would throw
     * NullPointerException.
     */
    public TarjetasAdapter(Context context, List<FormaDePago> tarjetas, Boolean desdeSeleccionTarjeta) {
        this.context = context;
        this.tarjetas = tarjetas;
        this.desdeSeleccionTarjeta=desdeSeleccionTarjeta;
    }

    @Override
    public int getCount() {
        return tarjetas.size();
    }

    @Override
    public Object getItem(int i) {
        return tarjetas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(final int pos, View v, ViewGroup viewGroup) {

        if(v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.adapter_tarjetas, viewGroup, false);
        }

        TextView numTarjeta = v.findViewById(R.id.numero_tarjeta);
        ImageView imgTarjeta = v.findViewById(R.id.imagen_tarjeta);
        ImageView eliminar = v.findViewById(R.id.cerrar);
        ImageView fondoActivo = v.findViewById(R.id.fondo_activo);
        icon_mastercard = v.findViewById(R.id.icon_mastercard);
        num_tarjeta_seleccionado = v.findViewById(R.id.num_tarjeta_seleccionado);
        // The side icon is hidden in both modes. Only its image differs.
        eliminar.setVisibility(View.INVISIBLE);
        // In selection mode fondoActivo keeps the visibility it already has. In management mode it
        // is hidden.
        if (desdeSeleccionTarjeta){
            eliminar.setImageResource(R.drawable.viaje_horario);
        }else {
            eliminar.setImageResource(R.drawable.ic_icon_remove);
            fondoActivo.setVisibility(View.INVISIBLE);
        }
        // Three groups of four middle dots precede last4, so last4 "4242" shows as "····    ····
        // ····    4242".
        numTarjeta.setText("\u00B7\u00B7\u00B7\u00B7    \u00B7\u00B7\u00B7\u00B7    \u00B7\u00B7\u00B7\u00B7    "+tarjetas.get(pos).last4);
        num_tarjeta_seleccionado.setText("\u00B7\u00B7\u00B7\u00B7    \u00B7\u00B7\u00B7\u00B7    \u00B7\u00B7\u00B7\u00B7    "+tarjetas.get(pos).last4);

        // The match is exact and case-sensitive. Any other value, including "visa" in lower case,
        // gets the amex_s image, and a null tipo throws NullPointerException.
        if(tarjetas.get(pos).tipo.equals("VISA")){
            imgTarjeta.setImageResource(R.drawable.visa);
            icon_mastercard.setImageResource(R.drawable.visa);
        }else if(tarjetas.get(pos).tipo.equals("MASTERCARD")){
            imgTarjeta.setImageResource(R.drawable.mastercard);
            icon_mastercard.setImageResource(R.drawable.mastercard);
        }else{
            imgTarjeta.setImageResource(R.drawable.amex_s);
            icon_mastercard.setImageResource(R.drawable.amex_s);
        }

        // The tag carries the row position for click handlers.
        v.setTag(pos);

        return v;
    }
}
