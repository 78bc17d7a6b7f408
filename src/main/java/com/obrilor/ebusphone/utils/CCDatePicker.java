/*
 * Shows a dialog with two number wheels, for month and year, whose bounds are set from the current
 * month and year when the view is built. onCreate takes the listener from the target fragment. The
 * Aceptar handler checks the choice against the current month, formats it, dismisses the dialog,
 * and then calls the listener. Cancelar only dismisses.
 */
package com.obrilor.ebusphone.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import com.obrilor.ebusphone.R;

/**
 * Card expiry picker: month and year. On "Aceptar" it reports the expiry as "yyyy/MM" (for example
 * "2027/03") to the target fragment, which must implement CCListener. The callers show that text
 * in the vigencia field and send it unchanged as fechaExpiracion to POST /formaDePago; "yyyy/MM" is
 * the expiry format PayU card tokens take. A month already past is refused.
 */
public class CCDatePicker extends DialogFragment {

    /**
     * Implemented by the target fragment. It receives this dialog and the formatted expiry after
     * the dialog has been dismissed.
     */
    public interface CCListener {
        void onAceptarClick(CCDatePicker dialog, String fechaFormateada);
    }

    /**
     * Years offered after the current one.
     */
    static final int ANIOS_VIGENCIA = 15;

    /**
     * Display labels for month values 1 to 12: value m shows MESES[m-1], so value 3 shows "03".
     */
    static final String[] MESES = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    /**
     * Set once in onCreate. It stays null when no target fragment was set, and Aceptar then skips
     * the callback.
     */
    CCListener mListener;

    public CCDatePicker() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        try {
            // A null target casts without error, so only a target of the wrong type fails here; it
            // is rethrown with a clearer message.
            mListener = (CCListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement CCListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Only the two buttons close the dialog; touches outside it do nothing.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.cc_date_picker, container, false);

        Calendar hoy = Calendar.getInstance();
        final int anioActual = hoy.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so adding 1 makes March 3, matching the picker's 1 to
        // 12 range.
        final int mesActual = hoy.get(Calendar.MONTH) + 1;

        final NumberPicker mes = (NumberPicker) view.findViewById(R.id.mes_picker);
        mes.setMinValue(1);
        // Wrapping is left on, so scrolling past December returns to January.
        mes.setMaxValue(12);
        mes.setDisplayedValues(MESES);
        mes.setValue(mesActual);

        final NumberPicker anio = (NumberPicker) view.findViewById(R.id.anio_picker);
        anio.setMinValue(anioActual);
        // Offers the current year Y through Y+15. Wrapping is off, so the wheel stops at both
        // ends.
        anio.setMaxValue(anioActual + ANIOS_VIGENCIA);
        anio.setValue(anioActual);
        anio.setWrapSelectorWheel(false);

        final TextView error = (TextView) view.findViewById(R.id.error_vigencia);

        // A change on either wheel hides a shown error, so the message always refers to the
        // current choice.
        NumberPicker.OnValueChangeListener ocultarError = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int anterior, int nuevo) {
                error.setVisibility(View.GONE);
            }
        };
        mes.setOnValueChangedListener(ocultarError);
        anio.setOnValueChangedListener(ocultarError);

        Button cancelar = (Button) view.findViewById(R.id.cancelar_vigencia);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CCDatePicker.this.dismiss();
            }
        });

        Button aceptar = (Button) view.findViewById(R.id.aceptar_vigencia);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mesElegido = mes.getValue();
                int anioElegido = anio.getValue();
                // A card is valid through the end of its expiry month.
                if (anioElegido == anioActual && mesElegido < mesActual) {
                    // With the current month at 5, choosing 4 of the current year shows the error
                    // and keeps the dialog open; choosing 5 passes.
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                // Locale.US keeps ASCII digits whatever the device locale is. %02d pads the month,
                // so month 3 becomes "03".
                String fecha = String.format(Locale.US, "%04d/%02d", anioElegido, mesElegido);
                // The dialog is dismissed before the listener runs, so the callback sees it
                // already closed.
                CCDatePicker.this.dismiss();
                if (mListener != null) {
                    mListener.onAceptarClick(CCDatePicker.this, fecha);
                }
            }
        });

        return view;
    }
}
