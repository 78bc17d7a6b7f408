/*
 * Shows the terms and conditions page in a WebView, reloading it each time the fragment starts.
 * The arguments decide which one of the two header buttons is visible, and both buttons share the
 * same click handler.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

/**
 * Shows the terms and conditions in a WebView; like PrivacidadFragment, the "iniciado" argument
 * picks the drawer menu button (session open, or no arguments) or the back button.
 */
public class TerminosCondicionesFragment extends Fragment implements View.OnClickListener {
    ImageButton menuButton;
    ImageButton back;
    WebView wb;

    public TerminosCondicionesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terminos_condiciones, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        wb = (WebView) getView().findViewById(R.id.webView);
        wb.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of opening an
        // external browser. The chrome client handles page-level UI such as JavaScript dialogs.
        wb.setWebViewClient(new WebViewClient());
        wb.setWebChromeClient(new WebChromeClient());
        wb.loadUrl("https://transit-operator.example/terminos-y-condiciones");

        menuButton = (ImageButton) getView().findViewById(R.id.menuButton);
        back = (ImageButton) getView().findViewById(R.id.back);
        back.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        Bundle arguments = getArguments();
        // No arguments at all counts as a started session, so the menu shows; a Bundle without
        // "iniciado" counts as not started, so the back button shows instead.
        boolean iniciado = arguments == null || arguments.getBoolean("iniciado", false);
        menuButton.setVisibility(iniciado ? View.VISIBLE : View.INVISIBLE);
        back.setVisibility(iniciado ? View.INVISIBLE : View.VISIBLE);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Popping the back stack returns to whichever screen pushed this one.
                getFragmentManager().popBackStack();
                break;
            case R.id.menuButton:
                ((MainActivity) getActivity()).OpenDrawer();
                break;
        }
    }
}
