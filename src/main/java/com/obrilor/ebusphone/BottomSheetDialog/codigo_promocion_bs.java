package com.obrilor.ebusphone.BottomSheetDialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obrilor.ebusphone.Interface.Interface_bottomsheet_promo;
import com.obrilor.ebusphone.R;

/**
 * Bottom sheet where the user types a promo code. "Aplicar" stores the code in the "codes"
 * preferences under "code_promo", tells the delegate (ConfirmacionFragment, which reads it back and
 * validates it) and closes. An empty code is not applied.
 */
public class codigo_promocion_bs extends BottomSheetDialogFragment {

    /**
     * Set by the caller before show(); notified after the code is stored.
     */
    public Interface_bottomsheet_promo delegate;

    EditText codigo;

    public codigo_promocion_bs() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.codigo_promocion_bs, container, false);

        codigo = (EditText) view.findViewById(R.id.et_codigo_promo);
        // Codes are one line; the keyboard's Enter applies instead of adding a line break.
        codigo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action applies. A hardware Enter arrives as IME_NULL and gets the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Aplicar();
                    return true;
                }
                return false;
            }
        });

        Button aplicar = (Button) view.findViewById(R.id.btn_aplicar_promo);
        aplicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Aplicar();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the field above the keyboard.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    void Aplicar() {
        // Pasted text can carry line breaks. They are dropped before trimming, so " AB\nC "
        // becomes "ABC".
        String code = codigo.getText().toString().replace("\n", "").trim();
        if (code.isEmpty()) {
            // The sheet stays open with the error on the field, and nothing is stored or reported.
            codigo.setError(getString(R.string.promo_vacio));
            return;
        }

        // requireContext throws once the sheet is detached. Aplicar only runs from this view's
        // listeners, while the sheet is shown.
        SharedPreferences prefs = requireContext().getSharedPreferences("codes", Context.MODE_PRIVATE);
        // commit, not apply: the delegate reads the value back right away.
        prefs.edit().putString("code_promo", code).commit();

        // Without a delegate the code is still stored, but nobody is told.
        if (delegate != null) {
            delegate.capturar_codigo_promo();
        }
        // Dismissed after the delegate call, so the delegate runs while the sheet is still
        // attached.
        dismiss();
    }
}
