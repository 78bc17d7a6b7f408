package com.obrilor.ebusphone.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obrilor.ebusphone.R;

/**
 * Single-column list picker. The value read through picker.getValue() is an index into the
 * displayed values. On "Aceptar" it writes the chosen text into the optional EditText and then
 * reports to the target fragment, which must implement PickerDialogListener.
 */
public class CustomPicker extends DialogFragment {

    public interface PickerDialogListener {
        void onAceptarClick(CustomPicker picker);
    }

    /**
     * Read by the listener after "Aceptar".
     */
    public NumberPicker picker;

    PickerDialogListener mListener;
    Context context;
    /**
     * Set only by the constructors; an instance made with the no-argument constructor has 0 and
     * null here.
     */
    int minimo, maximo, valor;
    String[] valores;
    String titulo;
    EditText campo;

    public CustomPicker() {
    }

    public CustomPicker(Context context, int minimo, int maximo, int valor, String[] valores, String titulo) {
        this.context = context;
        this.minimo = minimo;
        this.maximo = maximo;
        this.valor = valor;
        this.valores = valores;
        this.titulo = titulo;
    }

    /**
     * Also writes valores[index] into campo when the user accepts.
     */
    public CustomPicker(Context context, int minimo, int maximo, int valor, String[] valores, String titulo, EditText campo) {
        this(context, minimo, maximo, valor, valores, titulo);
        this.campo = campo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        try {
            // Casting null succeeds, so a missing target leaves mListener null and Aceptar only
            // closes the dialog.
            mListener = (PickerDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement PickerDialogListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context given to the constructor is the application context, so inflate with the
        // activity to get the app theme.
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_picker, container, false);

        TextView tituloText = (TextView) view.findViewById(R.id.titulo_picker);
        // A null title shows as empty text.
        tituloText.setText(titulo != null ? titulo : "");

        picker = (NumberPicker) view.findViewById(R.id.numero_picker);
        picker.setWrapSelectorWheel(false);
        if (valores != null && valores.length > 0) {
            // Set the values before min/max, so the range never exceeds the array.
            picker.setDisplayedValues(null);
            picker.setMinValue(0);
            picker.setMaxValue(valores.length - 1);
            picker.setDisplayedValues(valores);
        }
        // minimo and maximo replace the 0 to valores.length - 1 range set above.
        picker.setMinValue(minimo);
        picker.setMaxValue(maximo);
        // Clamps valor into the range; for example, valor 9 with range 0 to 5 starts the picker at
        // 5.
        picker.setValue(Math.max(minimo, Math.min(maximo, valor)));

        Button cancelar = (Button) view.findViewById(R.id.cancelar_picker);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomPicker.this.dismiss();
            }
        });

        Button aceptar = (Button) view.findViewById(R.id.aceptar_picker);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int seleccion = picker.getValue();
                // Writes campo only when the index falls inside valores; the listener is still
                // called either way.
                if (campo != null && valores != null && seleccion >= 0 && seleccion < valores.length) {
                    campo.setText(valores[seleccion]);
                }
                // The dialog is dismissed before the listener runs, but picker keeps its
                // reference, so the listener can still read the value.
                CustomPicker.this.dismiss();
                if (mListener != null) {
                    mListener.onAceptarClick(CustomPicker.this);
                }
            }
        });

        return view;
    }
}
