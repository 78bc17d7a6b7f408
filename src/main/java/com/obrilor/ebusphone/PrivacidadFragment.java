/*
 * Shows a web page in the fragment's WebView and picks which header button is visible. onStart
 * runs after the layout is inflated. It looks up the views, sets up the WebView, wires both
 * buttons to onClick and reads the "iniciado" argument. When that flag is false, the back button
 * is shown and pops the back stack; otherwise the menu button opens the host activity's drawer.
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

public class PrivacidadFragment extends Fragment implements View.OnClickListener{
    /**
     * Null until onStart runs; after that it holds the argument value, or true when the fragment
     * was given no arguments.
     */
    Boolean iniciado;
    ImageButton menuButton;
    ImageButton back;
    WebView wb;

    public PrivacidadFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_privacidad, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getView() is non-null here because onStart follows onCreateView; this setup repeats on
        // every start, so the page reloads and the listeners are re-attached.
        wb = (WebView) getView().findViewById(R.id.webView);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.loadUrl("https://transit-operator.example/privacidad");
        wb.setWebViewClient(new myWebClient());
        wb.setWebChromeClient(new WebChromeClient());

        menuButton = (ImageButton) getView().findViewById(R.id.menuButton);
        back = (ImageButton) getView().findViewById(R.id.back);
        back.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        // No Bundle means iniciado is true, so the menu is shown; a Bundle that lacks the key
        // yields false, so the back button is shown.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.iniciado = arguments.getBoolean("iniciado",false);
        } else if (arguments == null){
            this.iniciado = true;
        }

        if(!iniciado) {
            this.menuButton.setVisibility(View.INVISIBLE);
            this.back.setVisibility(View.VISIBLE);
        }
        else if(iniciado) {
            this.menuButton.setVisibility(View.VISIBLE);
            this.back.setVisibility(View.INVISIBLE);
        }
    }

    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.back:
                getFragmentManager().popBackStack();
                break;

            case R.id.menuButton:
                ((MainActivity) getActivity()).OpenDrawer();
                break;
        }
    }

    private class myWebClient extends WebViewClient{
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view,url,favicon);
        }

        /**
         * Opens each link tapped in the page in this same WebView, and returning true stops the
         * system from handling the URL itself.
         */
        public boolean shouldOverrideUrlLoading(WebView view,String url){
            view.loadUrl(url);
            return true;
        }

        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view,url);

        }
    }
}
