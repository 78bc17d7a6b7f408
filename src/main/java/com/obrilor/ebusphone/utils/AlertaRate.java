package com.obrilor.ebusphone.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrilor.ebusphone.R;

public class AlertaRate extends DialogFragment {

    String appName;
    Context myContext;

    public AlertaRate() {
    }

    /**
     * The app id is also kept in the arguments, and the Context taken from the activity, for when
     * the system recreates the fragment.
     */
    public AlertaRate(Context context, String appnNameP){
        this.myContext = context;
        this.appName = appnNameP;
        Bundle args = new Bundle();
        args.putString("appName", appnNameP);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // myContext is null only when the fragment was built through the empty constructor. The
        // package name then comes from the arguments that the other constructor stored.
        if (myContext == null) {
            myContext = getActivity();
            appName = getArguments().getString("appName");
        }
        // The style must be set here, before onCreateDialog builds the dialog, for it to take
        // effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // As in AlertaDosBotnesDialog, this only adjusts getDialog(), the dialog built in
        // onCreateDialog, and adds no view of its own.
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
        // With cancel turned off, the back key and outside taps do nothing, so only the two
        // buttons close the prompt.
        builder.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.alerta_rating, null);

        // If either view is missing or of another type, the exception is swallowed. The dialog
        // still shows, with only the handlers that were set before the failure.
        try {
            RelativeLayout aceptar = (RelativeLayout) layout.findViewById(R.id.aceptar_alerta);

            aceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    myContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appName)));
                    dismiss();
                }
            });

            TextView cancelar = (TextView)layout.findViewById(R.id.cancelar_alerta);
            cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }catch (Exception e){

        }

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(layout);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface RateListener {
        void onAceptarClick(AlertaRate alerta);
        void onCancelarClick(AlertaRate alerta);
    }

    RateListener mListener;


}
