/*
 * Shows a short alert anchored to the top of the screen with a given title and description, built
 * with DialogPlus from the boletos_alerta_message layout. A tap on it calls the listener's
 * TapAlert and closes it. A countdown closes it after four seconds if it is still open.
 */
package com.obrilor.ebusphone.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.obrilor.ebusphone.R;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

public class DirectMessageManager {

    /**
     * Callback run when the user taps the alert, before the alert is dismissed.
     */
    public interface DirectMessageListener{
        public void TapAlert();
    }

    public static void ShowBoletosCompradosMessage(Context context, DirectMessageListener mDelegate, String titulo, String descripcion) {
        DialogPlus dialog = DialogPlus.newDialog(context)
                .setGravity(Gravity.TOP)
                .setContentBackgroundResource(0)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        mDelegate.TapAlert();
                        dialog.dismiss();
                    }
                })
                .setContentHolder(new ViewHolder(R.layout.boletos_alerta_message))
                .create();
        dialog.show();

        // Closes the alert automatically after 4 seconds
        CountDownTimer temporizadorCierre = new CountDownTimer(4000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The timer still fires after a tap has closed the dialog, so a failing dismiss is
                // caught and only logged.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.e("TonyAlerta", "Ya no estaba el dialogo");
                }
            }
        };
        temporizadorCierre.start();

        // The texts are set after show, on the created dialog's holder view, which holds the
        // layout's two text fields.
        View holderTemp = dialog.getHolderView();

        CustomFontTextView txtTitulo = (CustomFontTextView) holderTemp.findViewById(R.id.titulo_text);
        CustomFontTextView txtDescripcion = (CustomFontTextView) holderTemp.findViewById(R.id.descripcion_text);

        txtTitulo.setText(titulo);
        txtDescripcion.setText(descripcion);
    }

}
