/*
 * Shows a borderless dialog that back-press and outside taps cannot cancel, with a text field
 * limited to four characters. It reports back to the fragment that opened it. The listener is
 * taken from the target fragment in onCreate, so a target must be set before the dialog is shown.
 * The accept area and the close button both dismiss the dialog and then call onAceptarAmexClick,
 * where the listener can read textoInput.
 */
package com.obrilor.ebusphone.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrilor.ebusphone.R;

public class AlertaAmexDialog extends DialogFragment {

    AlertaAmexListener mListener;
    public interface AlertaAmexListener {

        void onAceptarAmexClick(AlertaAmexDialog dialogFragment);

    }

    Button close;
    public EditText textoInput;
    /**
     * The maximum number of characters the input accepts. It is applied as a LengthFilter, so
     * typing or pasting past four characters is cut off.
     */
    int maxCVV = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar and a translucent theme, so only the inflated layout is visible.
        int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Translucent;
        setStyle(style, theme);
        try{
            // The target fragment receives the dialog's events
            mListener = (AlertaAmexListener) getTargetFragment();
        } catch (ClassCastException e) {
            // The target fragment doesn't implement the interface, throw exception
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }


    public AlertaAmexDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Here getDialog returns the dialog built in onCreateDialog, which runs first, so these
        // settings apply to the dialog actually shown.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        Log.v("EscondeWindow", "escondido");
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


        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.alerta_amex_dialog, null);
        try {

            LinearLayout ver = (LinearLayout) view.findViewById(R.id.alerta_dismiss);
            // Dismissal happens before the callback, so the listener receives a dialog that is
            // already closing but can still read textoInput.
            ver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertaAmexDialog.this.dismiss();
                    mListener.onAceptarAmexClick(AlertaAmexDialog.this);
                }
            });

            close = (Button) view.findViewById(R.id.closebutton);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertaAmexDialog.this.dismiss();
                    mListener.onAceptarAmexClick(AlertaAmexDialog.this);
                }

            });


            textoInput = (EditText)view.findViewById(R.id.textoInput);
            textoInput.setFilters( new InputFilter[]{ new InputFilter.LengthFilter( maxCVV )} );

        }catch (Exception e){

        }


        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
