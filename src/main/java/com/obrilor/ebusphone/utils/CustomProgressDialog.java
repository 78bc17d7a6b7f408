package com.obrilor.ebusphone.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrilor.ebusphone.R;

/**
 * Non-cancellable loading dialog: a spinner and a message on a centred card over a translucent
 * background. Callers set a target fragment only by habit; it is never cast to a listener. One
 * instance can be shown and dismissed several times.
 */
public class CustomProgressDialog extends DialogFragment {

    String mensaje;

    public CustomProgressDialog() {
        // An empty message keeps the layout's default text.
        this.mensaje = "";
    }

    /**
     * A null message is treated the same as an empty one.
     */
    public CustomProgressDialog(String mensaje) {
        this.mensaje = mensaje;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        // Neither the back key nor a touch outside closes it; the caller must call dismiss.
        setCancelable(false);
        // Rebuilt by the system after the activity was recreated, it waits on no request any more.
        if (savedInstanceState != null) {
            // Goes through the dismiss override below, so a call made while state is being
            // restored cannot throw.
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the activity's inflater so the widgets take the app theme.
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_progress_dialog, container, false);
        TextView texto = (TextView) view.findViewById(R.id.mensaje_carga);
        // An empty or null message keeps the layout's default "Cargando…".
        if (mensaje != null && !mensaje.isEmpty()) {
            texto.setText(mensaje);
        }
        return view;
    }

    /**
     * A reused instance that is already showing is not added a second time.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (isAdded()) {
            return;
        }
        super.show(manager, tag);
    }

    /**
     * Swallows the state-loss error of dismissing after the host was stopped, so a late network
     * callback cannot crash the screen.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalStateException e) {
            // If this removal is lost along with the saved state, the recreated dialog dismisses
            // itself in onCreate.
            dismissAllowingStateLoss();
        }
    }
}
