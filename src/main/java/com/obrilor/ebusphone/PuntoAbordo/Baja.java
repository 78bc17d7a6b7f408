package com.obrilor.ebusphone.PuntoAbordo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.ebusphone.MainActivity;
import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.utils.AlertaDialog;

public class Baja extends Fragment implements View.OnClickListener {

    String url_page = "https://www.beneficios.example/baja";

    /**
     * Holds this fragment so the anonymous WebViewClient can pass it to setTargetFragment, since
     * inside the client this means the client.
     */
    Baja myself;

    public Baja() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_baja, container, false);
    }

    /**
     * Runs on every start, so the client is installed again and the page is reloaded each time the
     * fragment comes back into view.
     */
    @Override
    public void onStart() {
        super.onStart();

        myself = this;

        ImageView btMenu;
        final WebView wv;
        final TextView tx_titulo;

        btMenu = (ImageView) getView().findViewById(R.id.menuButton);
        wv = (WebView) getView().findViewById(R.id.web_view);
        tx_titulo = (TextView) getView().findViewById(R.id.sub_titulo);
        tx_titulo.setText(url_page);

        btMenu.setOnClickListener(this);

        final Bundle bundle = this.getArguments();

        if (bundle != null) {

            url_page = bundle.getString("url", "");

            tx_titulo.setText(url_page);
        }

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("LUCIO","Hacemos override del ladoing");
                view.loadUrl(url);
                // Loading the URL here and returning true keeps every followed link inside this
                // WebView instead of handing it to another app.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("Lucio", "Terminó de cargar la página: "+url);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                Log.d("LUcio", "Error al cargar la página: "+description);

                android.app.FragmentManager fm = getFragmentManager();
                final AlertaDialog alertaDialog = new AlertaDialog("Error", "Ocurrió un error al cargar la página.", "ALERTA");
                alertaDialog.setTargetFragment(myself, 0);
                alertaDialog.show(fm,"Alerta");
            }
        });

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);

        String direccion = url_page;

        Log.d("LUCIO", "La dirección a la que estamos yendo es: "+direccion);

        // trim only strips the ends, so " site/a b " becomes "site/a b" and the inner space stays.
        if (direccion.contains(" ")){

            Log.d("LUCIO", "El puto web view tenía espacios. ");
            direccion = direccion.trim();

        }

        if (!direccion.contains("http:") && !direccion.contains("https:")){

            Log.d("Lucio", "La dirección no tenía ni http ni https");

            direccion = "http://"+direccion;

        }

        wv.loadUrl(direccion);

        IniciaViews();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.menuButton:

                ((MainActivity)getActivity()).OpenDrawer();

                break;
        }

    }

    void IniciaViews(){

    }
}
