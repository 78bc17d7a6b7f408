/*
 * Fills a list with one row per passenger: a name field, a pair of male/female toggles and an age
 * field. The full constructor builds the age lists and one gender flag per passenger. getView then
 * seeds each row's age from the seat type codes in compra and repaints the toggles from
 * checkmarks. Tapping a toggle stores the choice, sets noCambies and rebinds every row, so ages
 * are seeded only until the first toggle tap. Tapping an age field opens a CustomPicker with the
 * list for that row's ticket type, and onAceptarClick writes the accepted value back.
 */
package com.obrilor.ebusphone.utils;

import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.obrilor.ebusphone.DatosPasajeroFragment;
import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.service.FoliosBoletos;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the passenger-details rows. It holds one shared name field and one shared age
 * field, which point at whichever row was bound last.
 */
public class DatosPasajeroAdapter extends BaseAdapter implements CustomPicker.PickerDialogListener {

    /**
     * Row count reported by getCount; it stays 0 unless the full constructor sets it.
     */
    int numPasajeros;
    DatosPasajeroFragment fragment;
    boolean PL = false;

    CustomFontEditText nombre_pasajero;
    CustomFontEditText edadPasajero;
    List<FoliosBoletos> boletos;
    /**
     * One flag per row, read by getView: false paints the male toggle on, and true paints the
     * female toggle on.
     */
    List<Boolean> checkmarks;

    /**
     * Age choices as strings, filled by the constructors: edadesNino holds "1" to "12",
     * edadesAdulto "13" to "110" and edadesINAPAM "60" to "110".
     */
    String[] edadesAdulto;
    String[] edadesNino;
    String[] edadesINAPAM;
    String[] edades;
    /**
     * Index last accepted in a picker; every new picker is built with it, whichever age list that
     * picker shows.
     */
    int seleccionEdad;

    String primerNombre;
    String edad;

    /**
     * Becomes true on the first toggle tap. From then on getView stops rewriting ages, so values
     * already chosen survive the rebind that notifyDataSetChanged triggers.
     */
    Boolean noCambies;
    /**
     * Set true once the first passenger taps the warning overlay.
     */
    Boolean cambioNombre;

    Compra compra;
    Context context;
    /**
     * getItem returns these entries, and their count sizes edades.
     */
    String[] dummy = {"Uno", "dos", "tres"};

    public DatosPasajeroAdapter() {
    }

    /**
     * Builds only the child and adult lists; numPasajeros stays 0, so getCount reports no rows.
     */
    public DatosPasajeroAdapter(Context applicationContext, DatosPasajeroFragment fragment){
        context = applicationContext;
        this.fragment = fragment;
        int length = dummy.length;

        edadesNino = new String[12];
        edadesAdulto = new String[98];

        int j = 0;
        // Index i - 1 gets age i, giving "1" at index 0 and "12" at index 11.
        for (int i = 1; i < 13; i++) {
            edadesNino[j] = String.valueOf(i);
            j++;
        }
        j = 0;

        // Index i - 13 gets age i, so there are 98 entries from "13" to "110".
        for (int i = 13; i < 111; i++) {
            edadesAdulto[j] = String.valueOf(i);
            j++;
        }

        edades = new String[length];

        for (int i = 0; i < edades.length; i++) {
            edades[i] = edadesAdulto[0];
        }
    }

    /**
     * Keeps the purchase, the first passenger's name and age, and the loyalty flag in PL, then
     * builds every age list and the gender flags.
     */
    public DatosPasajeroAdapter(Context applicationContext, DatosPasajeroFragment fragment, int numPasajeros, Compra compra, String nombre, boolean programaLealtad, String edad){
        PL = programaLealtad;
        context = applicationContext;
        this.fragment = fragment;
        this.numPasajeros = numPasajeros;
        this.compra = compra;
        primerNombre = nombre;
        this.edad = edad;

        int length = dummy.length;

        this.checkmarks = new ArrayList<>();
        // The loop runs numPasajeros + 1 times, so 3 passengers give 4 flags; all start false,
        // which getView shows as male selected.
        for (int i = 0; i <= this.numPasajeros; i++) {
            checkmarks.add(false);
        }

        edadesNino = new String[12];
        edadesAdulto = new String[98];
        edadesINAPAM = new String[51];

        int j = 0;
        for (int i = 1; i < 13; i++) {
            edadesNino[j] = String.valueOf(i);
            j++;
        }
        j = 0;

        for (int i = 13; i < 111; i++) {
            edadesAdulto[j] = String.valueOf(i);
            j++;
        }
        j = 0;

        // Index i - 60 gets age i: 51 entries from "60" to "110".
        for (int i = 60; i < 111; i++) {
            edadesINAPAM[j] = String.valueOf(i);
            j++;
        }

        edades = new String[length];

        for (int i = 0; i < edades.length; i++) {
            edades[i] = edadesAdulto[0];
        }

        // Both start false so getView seeds ages on the first binds.
        noCambies = false;
        cambioNombre = false;

    }

    @Override
    public int getCount() {
        return numPasajeros;
    }

    @Override
    public Object getItem(int position) {
        return dummy[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        if (view == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.adapter_datos_pasajeros, parent, false);
        }

        final ImageView listener_chafa = view.findViewById(R.id.listener_chafa);

        nombre_pasajero = (CustomFontEditText) view.findViewById(R.id.nombre_pasajero);
        final ToggleButton checkMujer = (ToggleButton) view.findViewById(R.id.checkmarkMujer);
        final ToggleButton checkHombre = (ToggleButton) view.findViewById(R.id.checkmarkHombre);
        edadPasajero = (CustomFontEditText) view.findViewById(R.id.edadPasajero);

        Log.d("Abner", "Posicion " + pos);

        // Only the first passenger of a loyalty-program purchase gets the name-change warning overlay
        if(pos == 0 && PL) {
            // Captures the first row's field in a local so the click handler still edits that
            // field after later binds move nombre_pasajero to other rows.
            final CustomFontEditText nombrePrimero = nombre_pasajero;
            listener_chafa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.d("Abner", "Funcionando");
                    if (pos == 0 && PL){
                        fragment.MostrarAlerta("¡Cuidado!", "Recuerda que para acumular y redimir puntos tu boleto debe tener tu nombre igual al que diste de alta en el programa de lealtad.");
                        // Hides the overlay, records the tap in cambioNombre, and gives the name
                        // field focus with the cursor after its last character.
                        listener_chafa.setVisibility(View.GONE);
                        cambioNombre = true;
                        nombrePrimero.requestFocus() ;
                        nombrePrimero.setSelection(nombrePrimero.getText().length());


                    }
                }
            });
        } else {
            // Views are recycled with their visibility, so every other row hides the overlay
            // itself.
            listener_chafa.setVisibility(View.GONE);
        }

        // Fills the first passenger's name only while the field is empty, so text the user typed
        // is not replaced on a rebind.
        if (pos == 0 && nombre_pasajero.getText().toString().isEmpty()) {
            nombre_pasajero.setText(primerNombre);
        }

        // The position tag lets the shared toggle listeners know which checkmarks entry to change.
        checkHombre.setTag(pos);
        checkHombre.setOnClickListener(ClickCheckHombre);

        checkMujer.setTag(pos);
        checkMujer.setOnClickListener(ClickCheckMujer);

        // Seat type codes map through GetBoletoTipo: "A" gives 0, "M" gives 1 and "S" gives 2.
        String tipoInicial = compra.corridaIda.asientosSeleccionadosTipo.get(pos);
        int tipo = GetBoletoTipo(tipoInicial);

        // On a round trip an "S" seat on either leg makes the row type 2. For example, an outbound
        // "A" with a return "S" ends as 2, which opens the list from 60.
        if(compra.viajeRedondo && (GetBoletoTipo(compra.corridaRegreso.asientosSeleccionadosTipo.get(pos)) == 2 || tipo == 2)) {
            tipo = 2;
        }

        // Row 0 takes the age passed in unless it is empty, in which case the field keeps what it
        // shows. Other rows get the first entry of their list: "13", "1" or "60".
        if(!noCambies) {

            if(tipo == 0) {

                if(pos == 0) {
                    if (!edad.isEmpty()) {
                        edadPasajero.setText(edad);
                    }
                } else {
                    edadPasajero.setText(edadesAdulto[0]);
                }

            } else if(tipo == 1) {

                if(pos == 0) {
                    if (!edad.isEmpty()) {
                        edadPasajero.setText(edad);
                    }
                } else {
                    edadPasajero.setText(edadesNino[0]);
                }

            } else if(tipo == 2) {

                if(pos == 0) {
                    if (!edad.isEmpty()) {
                        edadPasajero.setText(edad);
                    }
                } else {
                    edadPasajero.setText(edadesINAPAM[0]);
                }

            }
        }

        // The tag carries the ticket type that the EdadPicker listener reads to choose which list
        // to show.
        edadPasajero.setOnClickListener(EdadPicker);
        edadPasajero.setTag(tipo);

        // Both drawables are set on every bind so a recycled view never keeps another row's
        // selection.
        if (!checkmarks.get(pos)) {
            checkHombre.setBackgroundResource(R.drawable.radio_button_terminos_on);
            checkMujer.setBackgroundResource(R.drawable.radio_button_terminos_off);
        } else {
            checkHombre.setBackgroundResource(R.drawable.radio_button_terminos_off);
            checkMujer.setBackgroundResource(R.drawable.radio_button_terminos_on);
        }

        view.setTag(pos);
        return view;
    }

    /**
     * Opens an age picker without a target field, so onAceptarClick writes into whichever age
     * field was bound last. Types 0 and 2 both get the adult list here, and any other type gets
     * the child list.
     */
    void EdadPicker(int tipo) {
        String[] edades;

        if (tipo == 0 || tipo == 2) {
            edades = edadesAdulto;
        } else {
            edades = edadesNino;
        }

        FragmentManager fm = fragment.getFragmentManager();
        CustomPicker customPicker = new CustomPicker(fragment.getActivity().getApplicationContext(), 0, edades.length - 1, seleccionEdad, edades, "Selecciona tu edad");
        customPicker.setTargetFragment(fragment, 0);
        customPicker.show(fm, "EdadPicker");
    }

    /**
     * Unknown codes fall back to 0, the same as "A".
     */
    int GetBoletoTipo(String code) {
        int tipo;
        if (code.equals("A")) {
            tipo = 0;
        } else if (code.equals("M")) {
            tipo = 1;
        } else if (code.equals("S")) {
            tipo = 2;
        } else {
            tipo = 0;
        }
        return tipo;
    }

    /**
     * Acts only when the click leaves the toggle checked. It stores true for the row, blocks
     * further age seeding and rebinds all rows, and getView then paints the male toggle off.
     */
    private View.OnClickListener ClickCheckMujer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            ToggleButton button = (ToggleButton) v;
            if (button.isChecked()) {
                button.setBackgroundResource(R.drawable.radio_button_terminos_on);
                checkmarks.set(pos, true);
                noCambies = true;
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Works like the female listener but stores false, so the rebind turns the female toggle off.
     */
    private View.OnClickListener ClickCheckHombre = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            ToggleButton button = (ToggleButton) v;
            if (button.isChecked()) {
                button.setBackgroundResource(R.drawable.radio_button_terminos_on);
                checkmarks.set(pos, false);
                noCambies = true;
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Here type 2 gets the list from 60. The tapped field is passed to the picker, so the accepted
     * age lands in that row rather than in the last bound one.
     */
    private View.OnClickListener EdadPicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("SAMIR", "Entra a Edad Picker");
            int tipoBoleto = (int) v.getTag();

            String[] edades;
            CustomFontEditText text = (CustomFontEditText) v;

            if (tipoBoleto == 0) {
                edades = edadesAdulto;
            } else if (tipoBoleto == 1) {
                edades = edadesNino;
            } else {
                edades = edadesINAPAM;
            }

            FragmentManager fm = fragment.getFragmentManager();
            CustomPicker customPicker = new CustomPicker(fragment.getActivity().getApplicationContext(), 0, edades.length - 1, seleccionEdad, edades, "Selecciona tu edad", text);
            customPicker.setTargetFragment(fragment, 0);
            customPicker.show(fm, "EdadPicker");
        }
    };

    @Override
    public void onAceptarClick(CustomPicker dialog) {
        // The picker value is an index into the list it showed. The age goes into the field that
        // opened the picker, or into the last bound row's field when it was opened without one.
        seleccionEdad = dialog.picker.getValue();
        (dialog.campo != null ? dialog.campo : edadPasajero).setText(dialog.picker.getDisplayedValues()[seleccionEdad]);
    }
}
