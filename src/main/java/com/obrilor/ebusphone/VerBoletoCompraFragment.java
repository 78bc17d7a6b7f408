package com.obrilor.ebusphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.utils.AppRateManager;
import com.obrilor.ebusphone.utils.CompraAdapter;

/**
 * Tickets just bought or changed (compra.boletosFinal), one CompraAdapter row with its Data
 * Matrix per ticket. The sale is finished, so both the close control and hardware back go home
 * (TipoCompraFragment) instead of back into the payment screens.
 */
public class VerBoletoCompraFragment extends Fragment {
    ImageView back;
    ListView boletos_lista;
    // The rating prompt is asked for once per screen, not again when the screen comes back.
    boolean calificacionPedida = false;

    public VerBoletoCompraFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ver_boleto_compra, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up here, not in onCreateView, because getView() is only non-null after
        // onCreateView returns. They are looked up again on every start.
        back = (ImageView) getView().findViewById(R.id.btn_back);
        boletos_lista = (ListView) getView().findViewById(R.id.boletos_lista);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IrInicio();
            }
        });

        Bundle args = getArguments();
        // Without arguments the four place labels show as "", not as null.
        if (args == null) {
            args = new Bundle();
        }
        // compra.boletosFinal must already hold the finished tickets before this screen is shown.
        // It is read again on every start.
        Compra compra = ((MainActivity) getActivity()).compra;
        // The 9-argument form: getView reads corridaIda (and corridaRegreso for return tickets).
        CompraAdapter adapter = new CompraAdapter(getActivity(), compra.boletosFinal,
                args.getString("origenText", ""), args.getString("destinoText", ""),
                args.getString("origen_subTituloText", ""), args.getString("destino_subTituloText", ""),
                compra.promo, compra.corridaIda, compra.corridaRegreso);
        boletos_lista.setAdapter(adapter);

        // AppRateManager decides on its own whether the prompt is due.
        if (!calificacionPedida) {
            calificacionPedida = true;
            AppRateManager.showRateDialog(getActivity(), this);
        }
    }

    /**
     * Goes home by replacing the whole main_fragment area. The close control and hardware back
     * share this path.
     */
    void IrInicio() {
        TipoCompraFragment inicio = new TipoCompraFragment();
        getFragmentManager().beginTransaction().replace(R.id.main_fragment, inicio).addToBackStack(null).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).mTracker.setScreenName("Pantalla Ver Boletos Comprados");
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((MainActivity) getActivity()).fragmentActivo = "Pantalla Ver Boletos Comprados";

        // The root view must take focus or its key listener never sees BACK. The listener is set
        // again on every resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP of BACK is consumed. ACTION_DOWN and every other key return false
                // and pass on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    IrInicio();
                    return true;
                }
                return false;
            }
        });
    }
}
