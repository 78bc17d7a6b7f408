/*
 * Start screen of a purchase, reached from the menu or when the return-trip timer on the ticket
 * list runs out. Each time it starts, it clears the points-purchase flag. A button tap either
 * pushes one of two search screens onto the back stack or, for the menu button, opens the drawer
 * without any fragment transaction.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Pantalla de inicio una vez iniciada la sesion: el usuario escoge si compra por destino o
 * viendo todos los horarios.
 */
public class TipoCompraFragment extends Fragment implements View.OnClickListener {
    ImageButton menuButton;
    Button btn_por_destino, btn_por_horario;

    public TipoCompraFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tipo_compra, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        menuButton = (ImageButton) getView().findViewById(R.id.menuButton);
        btn_por_destino = (Button) getView().findViewById(R.id.btn_por_destino);
        btn_por_horario = (Button) getView().findViewById(R.id.btn_por_horario);
        menuButton.setOnClickListener(this);
        btn_por_destino.setOnClickListener(this);
        btn_por_horario.setOnClickListener(this);
        // Una busqueda normal no es una compra con puntos, solo las pantallas de Punto a Bordo lo activan
        ((MainActivity) getActivity()).comprandoPuntoAbordo = false;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = null;
        switch (v.getId()) {
            case R.id.menuButton:
                ((MainActivity) getActivity()).OpenDrawer();
                // This uses return rather than break, so the menu button never reaches the
                // transaction below.
                return;
            case R.id.btn_por_destino:
                fragment = new ComprarBoletoFragment();
                break;
            case R.id.btn_por_horario:
                fragment = new ComprarBoletoHorarioFragment();
                break;
        }
        // Adding to the back stack lets the back button come back here from either search screen.
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onResume() {
        // The screen view is reported on every resume, so each return here counts as a new view.
        super.onResume();
        ((MainActivity) getActivity()).mTracker.setScreenName("Pantalla Tipo de Compra.");
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
