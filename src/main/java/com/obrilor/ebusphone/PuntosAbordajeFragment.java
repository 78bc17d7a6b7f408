/*
 * Lists boarding points for one of two cities in an expanding list and opens a detail screen for
 * the tapped entry. Titles and addresses are fixed arrays, while the icons are built in onStart
 * once a context is available. onStart always installs the Mexico City list. The two tab TextViews
 * call SetupCDMX or SetupPUE, which set isCDMX, move the highlighted background and install a
 * fresh adapter. A row click hands the row index and isCDMX to DetalleAbordajeFragment and
 * replaces the main container with it, adding the change to the back stack. The menu button opens
 * MainActivity's drawer.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obrilor.ebusphone.utils.ExpandableHeightListView;
import com.obrilor.ebusphone.utils.PuntosAbordajeAdapter;

public class PuntosAbordajeFragment extends Fragment implements View.OnClickListener{
    ImageButton menuButton;

    TextView cdmxBoton;
    View cdmxLinea;
    TextView pueblaBoton;
    View pueblaLinea;

    ExpandableHeightListView myListView;

    /**
     * Filled in onStart because loading drawables needs the activity context; it is kept in the
     * same order as titulosCDMX.
     */
    Drawable[] iconosCDMX;
    /**
     * Titles and addresses are parallel arrays passed together to PuntosAbordajeAdapter, so an
     * entry added to one needs a matching entry at the same position in the other.
     */
    String[] titulosCDMX = { "El Ángel CDMX", "Miyana", "Centro Comercial Patio Santa Fe", "WTC (Hotel Bel Air)"};
    String[] dirCDMX = { "Nuestro equipo de ebus te espera en el nuevo Terrapuerto el Ángel ubicado en Calle Río Tiber 98. Col. Cuauhtémoc (a dos calles del ángel de la independencia).",
                            "Nuestro equipo de EBUS te espera en Blvd. Miguel de Cervantes Saavedra 210, Granada, Miguel Hidalgo. A un costado de Miyana.",
                            "Calle Isaac Costero Tudanca esq. Av. Prolongación José Vasco de Quiroga.",
                            "Nuestro equipo te espera en Calle Dakota 95 Col Nápoles dentro del Bel Air Business Hotel & Suites (antes Holiday Inn Express) a media cuadra de WTC."};

    Drawable[] iconosPue;
    String[] titulosPuebla = { "Paseo Destino"};
    String[] dirPuebla = { "Blvd. Municipio Libre 1923, Reserva Territorial Atlixcáyotl. Puebla, Pue."};

    /**
     * Set to true with the CDMX list installed in onStart; the item click handler reads it
     * to tell the detail screen which city the index belongs to.
     */
    boolean isCDMX = true;
    public PuntosAbordajeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_puntos_abordaje, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        menuButton = (ImageButton) getView().findViewById(R.id.menuButton);
        menuButton.setOnClickListener(this);

        cdmxBoton = (TextView) getView().findViewById(R.id.cdmxBoton);
        pueblaBoton = (TextView) getView().findViewById(R.id.pueblaBoton);

        cdmxLinea = (View) getView().findViewById(R.id.cdmxLinea);
        pueblaLinea = (View) getView().findViewById(R.id.pueblaLinea);

        myListView = (ExpandableHeightListView) getView().findViewById(R.id.myListView);
        myListView.setExpanded(true);

        // Only the Puebla tab is cleared at start; the CDMX tab keeps its layout background as the
        // selected look until SetupPUE replaces it.
        pueblaBoton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        cdmxBoton.setOnClickListener(this);
        pueblaBoton.setOnClickListener(this);

        iconosCDMX = new Drawable[] {
                ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.angel_punto),
                ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.miyana_punto),
                ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.santafe_punto),
                ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.wtc_punto)
        };

        iconosPue = new Drawable[] {
                ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.puebla_punto),
                ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.puebla_punto),
                ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.puebla_punto),
        };

        // A white divider 10 pixels tall separates the rows.
        ColorDrawable cD = new ColorDrawable(this.getResources().getColor(R.color.colorBlanco));

        myListView.setDivider(cD);
        myListView.setDividerHeight(10);

        // Reset on every start so the flag matches the CDMX adapter installed next, even if Puebla
        // was selected before the fragment stopped.
        isCDMX = true;
        PuntosAbordajeAdapter adapter = new PuntosAbordajeAdapter(getActivity().getBaseContext(), titulosCDMX, dirCDMX, iconosCDMX);
        myListView.setAdapter(adapter);

        // The listener reads the isCDMX field when a row is clicked, not when it is created, so
        // tab switches made later are seen. For example, after tapping pueblaBoton, tapping row 0
        // sends index 0 with isCDMX false.
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter_view, View view, int i, long l) {
                Bundle bundle = new Bundle();
                bundle.putInt("index", i);
                bundle.putBoolean("isCDMX", isCDMX);

                DetalleAbordajeFragment nextFrag= new DetalleAbordajeFragment();
                nextFrag.setArguments(bundle);

                // Because the transaction goes on the back stack, Back returns here, and onStart
                // then runs again and shows the CDMX list.
                getFragmentManager().beginTransaction()
                        .replace(R.id.main_fragment, nextFrag)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.menuButton:
                ((MainActivity) getActivity()).OpenDrawer();
                break;

            case R.id.cdmxBoton:
                SetupCDMX();
                break;

            case R.id.pueblaBoton:
                SetupPUE();
                break;
        }
    }

    /**
     * Sets the flag before installing the adapter, so any row click afterwards reports the city
     * that is on screen; a new adapter is created on every call.
     */
    void SetupCDMX() {
        isCDMX = true;
        cdmxBoton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
        pueblaBoton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        PuntosAbordajeAdapter adapter = new PuntosAbordajeAdapter(getActivity().getBaseContext(), titulosCDMX, dirCDMX, iconosCDMX);
        myListView.setAdapter(adapter);
    }

    /**
     * Mirror of SetupCDMX for Puebla: it clears the CDMX highlight, gives Puebla the rounded
     * background and shows the single Puebla entry.
     */
    void SetupPUE() {
        isCDMX = false;
        cdmxBoton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        pueblaBoton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));

        PuntosAbordajeAdapter adapter = new PuntosAbordajeAdapter(getActivity().getBaseContext(), titulosPuebla, dirPuebla, iconosPue);
        myListView.setAdapter(adapter);
    }
}
