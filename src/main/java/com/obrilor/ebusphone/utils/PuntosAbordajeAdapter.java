/*
 * Backs a list of boarding points: row i shows titulos[i], direcciones[i] and imagenes[i] from
 * three parallel arrays. The row count comes from titulos alone. Rows are inflated from
 * abordar_cell or reused from a recycled view.
 */
package com.obrilor.ebusphone.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.ebusphone.R;

public class PuntosAbordajeAdapter extends BaseAdapter {
    Context context;
    String[] titulos;
    String[] direcciones;
    Drawable[] imagenes;

    /**
     * The arrays are kept as passed, and matching positions must describe the same boarding point.
     */
    public PuntosAbordajeAdapter(Context context, String[] titulos, String[] direcciones, Drawable[] imagenes) {
        this.context = context;
        this.titulos = titulos;
        this.direcciones = direcciones;
        this.imagenes = imagenes;
    }


    @Override
    public int getCount() {
        // direcciones and imagenes must be at least this long, or getView throws
        // ArrayIndexOutOfBoundsException.
        return titulos.length;
    }

    @Override
    public Object getItem(int i) {
        return titulos[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {

        // A recycled row is reused as is; all three fields below are overwritten, so nothing stale
        // survives.
        if(v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.abordar_cell, viewGroup, false);
        }

        TextView tittle = v.findViewById(R.id.tituloText);
        TextView direccion = v.findViewById(R.id.dirText);
        ImageView icon = v.findViewById(R.id.iconoImage);

        tittle.setText(titulos[i]);
        direccion.setText(direcciones[i]);
        icon.setImageDrawable(imagenes[i]);

        // The tag stores the row position so click handlers can recover which boarding point was
        // hit.
        v.setTag(i);

        return v;
    }
}
