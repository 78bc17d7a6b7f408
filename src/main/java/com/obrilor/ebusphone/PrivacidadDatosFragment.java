/*
 * Shows a privacy page in a WebView with JavaScript enabled and keeps link navigation inside that
 * WebView. The boolean argument iniciado chooses the header button. When it is true, or when there
 * are no arguments, the menu button opens the drawer; when it is false, a back button pops the
 * back stack instead.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class PrivacidadDatosFragment extends Fragment implements View.OnClickListener{

    //// OTROS ////
    Boolean iniciado;

    //// WEBVIEW ////
    WebView wb;

    //// BOTONES ////
    ImageButton menuButton, back;

    //// INICIALIZAR ////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_privacidad_datos, container, false);
    }

    //// ON START ////
    @Override
    public void onStart() {
        super.onStart();

        //// INICIALIZAR ////
        wb = getView().findViewById(R.id.webView);

        //// PERMITIR JAVASCRIPT EN EL WEBVIEW ////
        wb.getSettings().setJavaScriptEnabled(true);

        //// LOAD A URL ////
        wb.loadUrl("https://privacy-portal.example/user-data-app");

        //// ASIGNAR WEBVIEW CLIENT NUEVO ////
        wb.setWebViewClient(new myWebClient());

        //// SOPORTE PARA MOSTRAR COSAS EN EL BROWSER ////
        wb.setWebChromeClient(new WebChromeClient());

        //// INICIALIZAR BOTONES ////
        menuButton = getView().findViewById(R.id.menuButton);
        back = getView().findViewById(R.id.back);
        back.setOnClickListener(this);
        menuButton.setOnClickListener(this);


        Bundle bundle = getArguments();

        // Arguments that lack the "iniciado" key give false, so the back button appears. Only a
        // null bundle defaults to true.
        if(bundle != null){
            iniciado = bundle.getBoolean("iniciado", false);
        }
        else if(bundle == null){
            iniciado = true;
        }

        if(!iniciado){
            menuButton.setVisibility(View.INVISIBLE);
            back.setVisibility(View.VISIBLE);
        }
        else if(iniciado){
            menuButton.setVisibility(View.VISIBLE);
            back.setVisibility(View.INVISIBLE);
        }

    }

    //// CLICK LISTENERS ////
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if(i == R.id.menuButton) {
            ((MainActivity)(getActivity())).OpenDrawer();
        }
        else if (i == R.id.back) {
            // Pops the fragment back stack to return to the screen that opened this one.
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Only shouldOverrideUrlLoading changes behaviour; the two page callbacks just call the
     * superclass.
     */
    private class myWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        //// PERMITIR LOS LINKS ////
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in this same view and returning true keeps tapped links inside the
            // app's WebView.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

}
