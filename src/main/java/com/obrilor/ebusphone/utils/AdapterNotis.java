/*
 * Feeds a list of NotificacionesSort items to a list view, one card per item. getView reuses a
 * recycled row when it is given one, then fills in the title and message. It colors the card by
 * read state, swapping navy and light blue between unread and read items.
 */
package com.obrilor.ebusphone.utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.model.Notificaciones.NotificacionesSort;

import java.util.List;

public class AdapterNotis extends BaseAdapter {
    Context context;
    /**
     * Held by reference, not copied, so changes to the caller's list appear once the adapter is
     * told to refresh.
     */
    List<NotificacionesSort> datos;

    public AdapterNotis(Context context, List<NotificacionesSort> datos) {
        this.context = context;
        this.datos = datos;
    }

    @Override
    public int getCount() {
        return datos.size();
    }

    @Override
    public Object getItem(int position) {
        return datos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered. A reused row still holds the
        // previous item's colors, which is why both read-state branches set every color.
        View v = convertView;
        if( v == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.adapter_notis, parent, false);
        }
        ImageView imgPleca = (ImageView) v.findViewById(R.id.im_pleca);
        ImageView imgBell = (ImageView) v.findViewById(R.id.im_bell);
        TextView txTitulo = (TextView) v.findViewById(R.id.tx_titulo);
        TextView txMensaje = (TextView) v.findViewById(R.id.tx_mensaje);

        CardView card = (CardView) v.findViewById(R.id.card_notif);
        String mensaje = datos.get(position).mensaje;
        // Removes every "<Msj>" marker, not just the first: "<Msj>Hola<Msj>" shows as "Hola".
        mensaje = mensaje.replace("<Msj>", "");
        try{
            txTitulo.setText(datos.get(position).titulo);
            txMensaje.setText(mensaje);
            if( !datos.get(position).isRead )
            {
                imgBell.setColorFilter(context.getResources().getColor(R.color.azulMarino));
                txTitulo.setTextColor(context.getResources().getColor(R.color.azulMarino));
                txMensaje.setTextColor(context.getResources().getColor(R.color.azulMarino));
                card.setCardBackgroundColor(context.getResources().getColor(R.color.azulClaro));
            }else{
                imgBell.setColorFilter(context.getResources().getColor(R.color.azulClaro));
                txTitulo.setTextColor(context.getResources().getColor(R.color.azulClaro));
                txMensaje.setTextColor(context.getResources().getColor(R.color.azulClaro));
                card.setCardBackgroundColor(context.getResources().getColor(R.color.azulMarino));
            }
        }catch(Exception e){
            Log.e("Error", "Error en el adapter de notificaciones: " + e.toString());
            e.printStackTrace();
        }
        // The tag is rewritten on every bind, so a recycled row always carries its current
        // position.
        v.setTag(position);
        return v;
    }
}
