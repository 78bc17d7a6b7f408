/*
 * Shows a borderless alert in one of two layouts. One is a titled message with an icon chosen by
 * alert type and an optional button label. The other is a schedules view, used when isHorariosPop
 * is true. The constructors set the fields, which are saved to and restored from the
 * instance-state bundle, so a fragment recreated through the no-argument constructor shows the
 * same content. The cancelable field decides back-press cancellation, and tapping outside never
 * dismisses. The dismiss control reports onAceptarClick with false to the target fragment, while
 * the close button only dismisses.
 */
package com.obrilor.ebusphone.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.ebusphone.R;

public class AlertaDialog extends DialogFragment {

    /**
     * Cast from getTargetFragment in onCreate and called only from the alerta_dismiss control.
     */
    AlertaListener mListener;
    public interface AlertaListener {

        void onAceptarClick(AlertaDialog dialogFragment, boolean tipo);

    }

    Button close;

    String mensaje, titulo, tipoAlerta, boton;
    /**
     * A Boolean that is unboxed in onCreateDialog; only the no-argument constructor leaves it
     * null, which throws there unless the dialog is being restored from its saved state.
     */
    Boolean isHorariosPop;

    // Alerta con modo cancelable
    boolean cancelable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Translucent;
        setStyle(style, theme);
        // Restoring here overrides any constructor values, so the content survives recreation even
        // though the framework rebuilds the fragment with the no-argument constructor.
        if (savedInstanceState != null) {
            titulo = savedInstanceState.getString("titulo");
            mensaje = savedInstanceState.getString("mensaje");
            tipoAlerta = savedInstanceState.getString("tipoAlerta");
            boton = savedInstanceState.getString("boton");
            isHorariosPop = savedInstanceState.getBoolean("isHorariosPop");
            cancelable = savedInstanceState.getBoolean("cancelable");
        }
        try{
            // The target fragment receives the dialog's events
            mListener = (AlertaListener) getTargetFragment();
        } catch (ClassCastException e) {
            // The target fragment doesn't implement the interface, throw exception
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }


    public AlertaDialog() {

    }

    public AlertaDialog(String titulo, String mensaje, String tipoAlerta) {
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.tipoAlerta = tipoAlerta;
        // An empty label keeps the layout's own button text, because of the isEmpty check in
        // onCreateDialog.
        this.boton = "";
        this.isHorariosPop = Boolean.valueOf(false);
        this.cancelable = true;
    }

    public AlertaDialog(String titulo, String mensaje, String tipoAlerta, boolean cancelable) {
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.tipoAlerta = tipoAlerta;
        this.boton = "";
        this.isHorariosPop = Boolean.valueOf(false);
        this.cancelable = cancelable;
    }

    public AlertaDialog(String titulo, String mensaje, String tipoAlerta, String boton) {
        this.boton = boton;
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.tipoAlerta = tipoAlerta;
        this.isHorariosPop = Boolean.valueOf(false);
        this.cancelable = true;
    }

    public AlertaDialog(String titulo, String mensaje, String tipoAlerta, String boton, boolean cancelable) {
        this.boton = boton;
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.tipoAlerta = tipoAlerta;
        this.isHorariosPop = Boolean.valueOf(false);
        this.cancelable = cancelable;
    }

    /**
     * Sets only the layout choice. cancelable stays false and the text fields stay null, and the
     * schedules layout never reads them.
     */
    public AlertaDialog(boolean horariosPop) {
        this.isHorariosPop = Boolean.valueOf(horariosPop);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The later setCancelable(this.cancelable) updates both the fragment and its dialog, so
        // the field decides back-press cancellation. Touch-outside stays off either way.
        getDialog().setCancelable(false);
        setCancelable(this.cancelable);

        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view;
        // Unboxes the Boolean. A value of true picks the schedules layout and skips all the text,
        // icon and close-button wiring below.
        if( isHorariosPop ){
            view = inflater.inflate(R.layout.dialog_ver_horarios, null);
        }else{
            view = inflater.inflate(R.layout.alerta_dialogo, null);
            TextView tituloText = (TextView) view.findViewById(R.id.titulo);
            TextView mensajeText = (TextView) view.findViewById(R.id.mensaje);

            ImageView imagen = (ImageView) view.findViewById(R.id.imagen);

            TextView botonText = (TextView) view.findViewById(R.id.boton_text);
            tituloText.setText(titulo);
            mensajeText.setText(mensaje);

            // Maps the type to an icon. "EXITO" gives the success image and "THUMB" the app icon,
            // while "ALERTA", "CP" or any other value gives the alert image. tipoAlerta must be
            // non-null on this branch.
            if( tipoAlerta.equals("ALERTA") ){
                imagen.setImageResource(R.drawable.alerta);
            }else if( tipoAlerta.equals("EXITO") ){
                imagen.setImageResource(R.drawable.exito);
            }else if ( tipoAlerta.equals("CP") ){
                imagen.setImageResource(R.drawable.alerta);
            }else if( tipoAlerta.equals("THUMB") ){
                imagen.setImageResource(R.drawable.icono);
            }else{
                imagen.setImageResource(R.drawable.alerta);
            }

            if( !this.boton.isEmpty() ){
                botonText.setText( boton );
            }

            close = (Button) view.findViewById(R.id.closebutton);
            // Closes the dialog without notifying the listener, unlike the alerta_dismiss control
            // below.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertaDialog.this.dismiss();
                }
            });
        }

        // Both layouts must contain an ImageView with the id alerta_dismiss, because this lookup
        // runs on either branch.
        ImageView ver = (ImageView) view.findViewById(R.id.alerta_dismiss);
        ver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertaDialog.this.dismiss();
                mListener.onAceptarClick(AlertaDialog.this, false);
            }
        });


        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("titulo", titulo);
        outState.putString("mensaje", mensaje);
        outState.putString("tipoAlerta", tipoAlerta);
        outState.putString("boton", boton);
        // These six keys must match the ones read back in onCreate.
        outState.putBoolean("isHorariosPop", isHorariosPop);
        outState.putBoolean("cancelable", cancelable);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only defers to the superclass, so a dismissal by back-press reaches the target fragment
        // through no callback.
        super.onDismiss(dialog);
    }

}
