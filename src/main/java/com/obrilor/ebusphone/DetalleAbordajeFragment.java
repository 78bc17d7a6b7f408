/*
 * Shows the boarding-point detail screen for one of two cities: a title, a directions paragraph, a
 * small icon and a large image that is either a map or a photo. The selection lives in isCDMX and
 * index, which pick entries from the parallel title and direction arrays and from the Get*
 * drawable lookups. SetupCDMX and SetupPUE push the current selection into every view. onStart
 * finds the views, sets this fragment as the click listener and restores the selection from the
 * arguments. onClick changes the selection and writes it back to the arguments, so a later onStart
 * restores it.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class DetalleAbordajeFragment extends Fragment implements View.OnClickListener {

    //region VARIABLES BOTONES

    ImageView back;
    ImageView botonVer;
    ImageButton prevFlecha;
    ImageButton nextFlecha;
    TextView cdmxBoton;
    TextView pueblaBoton;
    View cdmxLinea;
    View pueblaLinea;

    TextView boton_text;
    TextView dirText;
    TextView tituloText;
    ImageView iconoImage;
    ImageView mapaIcono;

    /**
     * The CDMX title and direction arrays are parallel, so entry i of each describes the same
     * terminal. Their length of four sets the wrap bounds in ClickNext and ClickBack and the cases
     * in the drawable and coordinate lookups.
     */
    String[] titulosCDMX = {"El Ángel CDMX", "Miyana", "Centro Comercial Patio Santa Fe", "WTC (Hotel Bel Air)" };
    /**
     * The Puebla arrays hold a single terminal, so index must be 0 whenever isCDMX is false.
     */
    String[] titulosPuebla = {"Paseo Destino" };

    String[] dirCDMX= {"Nuestro equipo de ebus te espera en el nuevo Terrapuerto el Ángel ubicado en Calle Río Tiber 98. Col. Cuauhtémoc (a dos calles del ángel de la independencia).",
            "Nuestro equipo de EBUS te espera en Blvd. Miguel de Cervantes Saavedra 210, Granada, Miguel Hidalgo. A un costado de Miyana.",
            "Calle Isaac Costero Tudanca esq. Av. Prolongación José Vasco de Quiroga.",
            "Nuestro equipo te espera en Calle Dakota 95 Col Nápoles dentro del Bel Air Business Hotel & Suites (antes Holiday Inn Express) a media cuadra de WTC.",};
    String[] dirPuebla = {"Blvd. Municipio Libre 1923, Reserva Territorial Atlixcáyotl. Puebla, Pue."};

    /**
     * True while the large image shows the photo instead of the map. It is kept only in this
     * field, not in the arguments, and both Setup methods read it so that changing terminal keeps
     * the current mode.
     */
    Boolean verFoto = false;

    /**
     * The current selection: which city's arrays are in use, and the position within them.
     */
    boolean isCDMX=true;
    int index =0;

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to container itself.
        return inflater.inflate(R.layout.fragment_detalle_abordar,container,false);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Views are looked up here rather than in onCreateView, which relies on getView() being
        // non-null by onStart. This runs on every start, so the listeners are set again each time.
        cdmxLinea = getView().findViewById(R.id.cdmxLinea);
        pueblaLinea = getView().findViewById(R.id.pueblaLinea);

        back = (ImageView)getView().findViewById(R.id.btn_back);
        iconoImage = (ImageView)getView().findViewById(R.id.iconoImage);

        botonVer = (ImageView)getView().findViewById(R.id.botonVer);
        botonVer.setOnClickListener(this);
        boton_text = (TextView)getView().findViewById(R.id.boton_text);
        tituloText = (TextView)getView().findViewById(R.id.tituloText);
        // These first texts and the icon use the field values from before the arguments are read.
        // The SetupCDMX or SetupPUE call below overwrites them with the restored selection.
        tituloText.setText(titulosCDMX[index]);
        dirText = (TextView)getView().findViewById(R.id.dirText);
        dirText.setText(dirCDMX[index]);
        mapaIcono=(ImageView)getView().findViewById(R.id.mapa_icon);
        iconoImage=(ImageView)getView().findViewById(R.id.iconoImage);
        Drawable icono = GetIconoCDMX(index);
        iconoImage.setImageDrawable(icono);

        prevFlecha=(ImageButton)getView().findViewById(R.id.prevFlecha);
        prevFlecha.setOnClickListener(this);
        nextFlecha=(ImageButton)getView().findViewById(R.id.nextFlecha);
        nextFlecha.setOnClickListener(this);
        cdmxBoton=(TextView)getView().findViewById(R.id.cdmxBoton);
        pueblaBoton=(TextView)getView().findViewById(R.id.pueblaBoton);
        cdmxBoton.setOnClickListener(this);
        pueblaBoton.setOnClickListener(this);
        mapaIcono.setOnClickListener(this);

        pueblaBoton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        Bundle bundle = getArguments();
        if( bundle!=null){
            // When arguments exist but lack the key, the false default opens the screen on Puebla.
            // With no arguments at all, the field's initial true keeps CDMX.
            isCDMX = bundle.getBoolean("isCDMX",false);
            index = bundle.getInt("index",0);
        }

        if(isCDMX)
            SetupCDMX();
        else
            SetupPUE();

        // The back arrow pops the fragment back stack without going through onClick, so it leaves
        // the stored arguments unchanged.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

    }
    //region MAPA
    Drawable GetIconoCDMX(int posicion){
        Drawable imagen = null;

        // Positions 0 to 3 match the entries of titulosCDMX, and any other value falls back to the
        // position-0 icon.
        switch (posicion){
            case 0:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.angel_punto);
                break;
            case 1:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.miyana_punto);
                break;
            case 2:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.santafe_punto);
                break;
            case 3:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.wtc_punto);
                break;
            default:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.angel_punto);
                break;
        }
        return imagen;
    }
    Drawable GetIconoPue(int posicion){
        Drawable imagen = null;

        // Puebla has only position 0, so both branches return the same icon.
        switch (posicion){
            case 0:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.puebla_punto);
                break;
            default:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.puebla_punto);
                break;
        }
        return imagen;

    }

    Drawable GetMapaCDMX(int posicion){
        Drawable imagen = null;

        // Uses the same position mapping as the icon lookup: 0 to 3 give each terminal's map, and
        // anything else gives the position-0 map.
        switch (posicion){
            case 0:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.mapa_elangel);
                break;
            case 1:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.mapa_miyana);
                break;
            case 2:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.mapa_santafe);
                break;
            case 3:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.mapa_wtc);
                break;
            default:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.mapa_elangel);
                break;
        }
        return imagen;
    }
    public Drawable GetMapaPue(int posicion){
        Drawable imagen = null;

        switch (posicion){
            case 0:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.mapa_pasdest);
                break;
            default:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.mapa_pasdest);
                break;
        }
        return imagen;
    }
    Drawable GetFotosPue(int posicion){
        Drawable imagen = null;

        switch (posicion){
            case 0:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.foto_pasdest);
                break;
            default:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(),R.drawable.foto_pasdest);
                break;
        }
        return imagen;
    }
    Drawable GetFotosCDMX(int posicion){
        Drawable imagen = null;

        // Photo counterpart of GetMapaCDMX, used while verFoto is true; out-of-range positions
        // also fall back to position 0.
        switch (posicion){
            case 0:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.destino_elangel);
                break;
            case 1:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.foto_miyana);
                break;
            case 2:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.foto_santafe);
                break;
            case 3:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.foto_wtc);
                break;
            default:
                imagen = ContextCompat.getDrawable(getActivity().getBaseContext(), R.drawable.destino_elangel);
                break;
        }
        return imagen;
    }

    //endregion

    //region events
    @Override
    public void onClick(View v) {
        // All clickable views share this listener, so it dispatches by view id. Ids without a case
        // match nothing, and only the argument update below runs.
        switch(v.getId()){
            case R.id.nextFlecha: ClickNext(); break;
            case R.id.prevFlecha: ClickBack(); break;
            case R.id.botonVer: ClickVer(); break;
            // The city buttons reset index to 0 before setup because the arrays differ in length:
            // a CDMX index of 2 would be past the end of the one-entry Puebla arrays.
            case R.id.cdmxBoton: index = 0; SetupCDMX(); break;
            case R.id.pueblaBoton: index = 0; SetupPUE(); break;
            case R.id.mapa_icon: AbrirEnGoogleMaps();  break;
        }
        // The arguments follow the navigation, so onStart shows this terminal again on return.
        if(getArguments()!=null){
            getArguments().putBoolean("isCDMX",isCDMX);
            getArguments().putInt("index",index);
        }
    }

    //region METODOS PARA ABRIR EN GOOGLE MAPS
    void AbrirEnGoogleMaps(){
        // The selected terminal's query parameter is appended to the Maps search URL, giving
        // "...api=1&query=<lat>,<lng>". ACTION_VIEW lets the system choose an app that can handle
        // the link.
        Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&"+ObtenerLatitudLongitud());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
    }

    // Parámetro "query" con las coordenadas de la terminal seleccionada
    String ObtenerLatitudLongitud(){
        // This stays empty when the city and index match no case, and the URL then ends in "&"
        // with no query.
        String ubicacion= "";

        if(isCDMX){
            switch (index){
                case 0: ubicacion = "query=19.429337429804473,-99.16855210424386"; break;
                case 1: ubicacion = "query=19.439641,-99.1995083"; break;
                case 2: ubicacion = "query=19.377610,-99.253489"; break;
                case 3: ubicacion = "query=19.3955666,-99.1746801"; break;
            }
        }else{
            switch (index){
                case 0: ubicacion = "query=19.0088701,-98.244707";
                break;
            }
        }

        return ubicacion;
    }

    //endregion


    void ClickVer(){
        // Each press flips between photo and map. The label names what the next press will do:
        // "Regresar" goes back to the map, and "Ver Foto" shows the photo.
        verFoto =!verFoto;

        if(verFoto){
            boton_text.setText("Regresar");
            if(isCDMX)
                mapaIcono.setImageDrawable(GetFotosCDMX(index));
            else
                mapaIcono.setImageDrawable(GetFotosPue(index));
        }
        else{
            boton_text.setText("Ver Foto");
            if(isCDMX)
                mapaIcono.setImageDrawable(GetMapaCDMX(index));
            else
                mapaIcono.setImageDrawable(GetMapaPue(index));
        }
    }

    void ClickNext(){
        // Moves forward with wrap-around. In CDMX, index 3 becomes 4 and is reset to 0; in Puebla
        // the single entry means index always returns to 0.
        index +=1;

        if(isCDMX){
            if(index >3) index =0;
            SetupCDMX();
        }else{
            if(index >0) index =0;
            SetupPUE();
        }

    }

    void ClickBack(){
        // Moves backward with wrap-around. In CDMX, index 0 becomes -1 and is set to 3; in Puebla
        // it is put back to 0.
        index -=1;

        if(isCDMX){
            if(index <0) index =3;
            SetupCDMX();
        }else{
            if(index <0) index =0;
            SetupPUE();
        }

    }

    void SetupCDMX(){
        // Sets the city flag itself, so callers in onClick only need to set index. index must
        // already be within 0 to 3 for the array lookups below.
        isCDMX=true;

        // Highlights the CDMX tab with the rounded background and clears the other tab to
        // transparent.
        cdmxBoton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
        pueblaBoton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        iconoImage.setImageDrawable(GetIconoCDMX(index));

        dirText.setText(dirCDMX[index]);
        tituloText.setText(titulosCDMX[index]);
        // The drawable for the large image depends on verFoto, so the current map or photo mode
        // carries over when the terminal changes.
        if(verFoto)
            mapaIcono.setImageDrawable(GetFotosCDMX(index));
        else
            mapaIcono.setImageDrawable(GetMapaCDMX(index));
    }

    void SetupPUE(){
        // Mirror of SetupCDMX for Puebla. index must be 0 here, since dirPuebla and titulosPuebla
        // each have one entry.
        isCDMX=false;

        cdmxBoton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        pueblaBoton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));

        iconoImage.setImageDrawable(GetIconoPue(index));

        dirText.setText(dirPuebla[index]);
        tituloText.setText(titulosPuebla[index]);
        mapaIcono.setImageDrawable(GetMapaPue(index));

        // This choice by verFoto sets the final image, replacing the map set just above when photo
        // mode is on.
        if(verFoto)
            mapaIcono.setImageDrawable(GetFotosPue(index));
        else
            mapaIcono.setImageDrawable(GetMapaPue(index));

    }

    //endregion
}
