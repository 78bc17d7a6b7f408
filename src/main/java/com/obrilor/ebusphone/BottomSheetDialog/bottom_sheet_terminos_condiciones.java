/*
 * Builds the sheet's view from its layout, loads the page whose address is held in the
 * terminos_url string, and wires a close button that dismisses the sheet. A WebViewClient shows
 * the progress bar when a page starts loading and hides it when the page finishes.
 */
package com.obrilor.ebusphone.BottomSheetDialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.obrilor.ebusphone.R;

/**
 * Bottom sheet that shows the terms and conditions page in a WebView, with a close button. It
 * reports nothing back; accepting the terms is a separate control on the calling screen.
 */
public class bottom_sheet_terminos_condiciones extends BottomSheetDialogFragment {

    public bottom_sheet_terminos_condiciones() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_terminos_condiciones, container, false);

        // Declared final so the anonymous WebViewClient below can reach it.
        final ProgressBar progreso = (ProgressBar) view.findViewById(R.id.progreso_terminos);

        WebView web = (WebView) view.findViewById(R.id.webview_terminos);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs on each page start, including links followed inside the view, so the bar
                // reappears for every navigation rather than only the first load.
                progreso.setVisibility(View.VISIBLE);
            }

            // Links stay inside this WebView, as in PrivacidadFragment.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progreso.setVisibility(View.GONE);
            }
        });
        // The load starts only after the client is set, so the first page's onPageStarted already
        // reaches the progress bar.
        web.loadUrl(getString(R.string.terminos_url));

        Button cerrar = (Button) view.findViewById(R.id.btn_cerrar_terminos);
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet reports nothing back to its caller when closed.
                dismiss();
            }
        });

        return view;
    }
}
