/*
 * Shows a two-button alert that the user cannot cancel. It has a title, a message and an icon
 * chosen by alert type, and it reports which button was pressed to the fragment set as its target.
 * The three texts come in through the constructor and are written to the saved state, then read
 * back in onCreate, so onCreateDialog can fill the layout after the system recreates the fragment.
 * onCreate also casts the target fragment to AlertaListener, so setTargetFragment has to be called
 * before show. Both buttons dismiss the dialog first and then call the listener, passing false as
 * the second argument.
 */
package com.obrilor.ebusphone.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrilor.ebusphone.R;

public class AlertaDosBotnesDialog extends DialogFragment {
    Button close;

    String titulo, mensaje,tipoAlerta;

    public AlertaDosBotnesDialog() {
    }

    /**
     * tipoAlerta must be non-null: onCreateDialog calls equals on it. These fields are saved in
     * onSaveInstanceState, so a fragment recreated by the system through the empty constructor
     * gets them back in onCreate.
     */
    public AlertaDosBotnesDialog(String titulo,String mensaje, String tipoAlerta){
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.tipoAlerta = tipoAlerta;
    }

    /**
     * Implemented by the target fragment. onAceptarClick follows the accept area and
     * onCancelarClick follows the cancel text. Each gets this dialog, so one listener can tell
     * several dialogs apart.
     */
    public interface AlertaListener {
        void onAceptarClick(AlertaDosBotnesDialog dialog, boolean esMostrado);
        void onCancelarClick(AlertaDosBotnesDialog dialog, boolean esMostrado);
    }

    /**
     * Taken from getTargetFragment() in onCreate. It is only set when a target fragment was given,
     * so one is needed before either button is pressed.
     */
    AlertaListener mListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done in onCreate because a style only takes effect when it is set before onCreateDialog
        // builds the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent);
        // A non-null bundle means the system recreated the fragment through the empty constructor,
        // so the texts come from the saved state instead.
        if (savedInstanceState != null) {
            titulo = savedInstanceState.getString("titulo");
            mensaje = savedInstanceState.getString("mensaje");
            tipoAlerta = savedInstanceState.getString("tipoAlerta");
        }
        try {
            // Casting null succeeds, so this exception is raised only when a target is set and
            // does not implement AlertaListener.
            mListener = (AlertaListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getDialog() is the AlertDialog that onCreateDialog returned, which the framework builds
        // before this method runs. Returning super's result adds no content view, so the layout
        // inflated in onCreateDialog is the whole dialog. This method only repeats the transparent
        // and non-cancelable settings on that dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        Log.v("EscondeWindow", "escondido");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Being non-cancelable, the dialog ignores the back key and taps outside it. Only the two
        // buttons close it, so the listener always hears about the close.
        builder.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.alerta_dos_botones_dialogo, null);
        TextView tituloText = (TextView) layout.findViewById(R.id.titulo);
        tituloText.setText(titulo);
        TextView mensajeText = (TextView) layout.findViewById(R.id.mensaje);
        mensajeText.setText(mensaje);

        ImageView imagen = (ImageView) layout.findViewById(R.id.imagen);
        // Only "EXITO" picks the success icon. "ALERTA" and any other value get the alert icon.
        if(tipoAlerta.equals("ALERTA"))
            imagen.setImageResource(R.drawable.alerta);
        else if(tipoAlerta.equals("EXITO"))
            imagen.setImageResource(R.drawable.exito);
        else
            imagen.setImageResource(R.drawable.alerta);


        RelativeLayout closeAlert = (RelativeLayout) layout.findViewById(R.id.alerta_dismiss);
        closeAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the dialog is already closing when the
                // listener runs, for example if the listener opens another dialog.
                dismiss();
                mListener.onAceptarClick(AlertaDosBotnesDialog.this, false);
            }
        });

        TextView cancelAlert = (TextView)layout.findViewById(R.id.alerta_cancelar_dismiss);
        cancelAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();

                mListener.onCancelarClick(AlertaDosBotnesDialog.this, false);
            }
        });

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(layout);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("titulo", titulo);
        outState.putString("mensaje", mensaje);
        outState.putString("tipoAlerta", tipoAlerta);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
