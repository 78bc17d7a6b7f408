/*
 * Shows a trip-rating screen for the ticket held in MainActivity.boletoCalificar, takes a score
 * from a SeekBar plus a short questionnaire, and posts the answers to the rating service. onStart
 * wires the views and prefills trip and passenger data. The score button then fixes the score,
 * which picks the positive or negative option list and the follow-up question: advisor data above
 * 6, a contact request at 6 or below. Each radio group and option checkbox calls checkAnswers,
 * which decides whether the send button is shown. The send button builds a CalificacionRequest
 * from the fields those listeners filled, and on a successful reply accepting the thank-you alert
 * replaces the screen with TipoCompraFragment.
 */
package com.obrilor.ebusphone.CalificarViaje;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.obrilor.ebusphone.EbusFragment;
import com.obrilor.ebusphone.MainActivity;
import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.TipoCompraFragment;
import com.obrilor.ebusphone.model.CalificacionRequest;
import com.obrilor.ebusphone.model.RespuestaContacto;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.RespuestaBoletosContent;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.CustomFontEditText;
import com.obrilor.ebusphone.utils.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen state lives in fields shared by the listeners below. The score and answer fields are only
 * read when the send button runs enviarInformacion.
 */
public class CalificarViajeFragment extends EbusFragment implements View.OnClickListener, AlertaDialog.AlertaListener, CompoundButton.OnCheckedChangeListener {
    CalificarViajeFragment myself;

    LinearLayout aceptarButton;
    LinearLayout setCalifButton;

    TextView califLabel;
    List<ToggleButton> estrellas;
    List<ImageButton> respuestas;

    List<CustomFontTextView> respuestasText;
    CustomFontTextView headerBien, headerMal;

    List<String> respuestasBien, respuestasMal, respSeleccionadas;

    RadioButton viajadoantes, contact_si;

    RadioGroup question2, q2b_groupradio, contact_groupradio, q3_groupradio;

    ToggleButton checkmarkSi, checkmarkNo;

    ToggleButton checkmark1, checkmark2;

    ToggleButton checkmark3, checkmark4;

    ToggleButton checkmark5;

    int numberOfCheckboxesChecked = 0;

    /**
     * Number of option checkboxes currently ticked. The checkbox listener keeps it equal to the
     * size of opcionesArr, setCalif resets it to zero when it builds the options, and checkAnswers
     * needs it above zero.
     */
    int optionsChecked = 0;

    CustomFontEditText contactName, contactMail, contactPhone, asesorName, asesorID, asesorTerminal;

    /**
     * Set only after the server confirms the rating. While it is false, accepting an alert leaves
     * the screen as it is.
     */
    boolean aceptandoAlerta = false;


    CustomFontEditText otroTexto;




    /**
     * Ticket being rated, copied from MainActivity in IniciaView. Its origin, destination,
     * passenger name, owner contact data and folio feed both the screen and the request.
     */
    RespuestaBoletosContent boletoCalificar;

    CustomFontTextView nombreText, fechaText;

    CustomFontTextView origenCiudad, origenTerminal, destinoCiudad, destinoTerminal;

    ImageView back;

    LinearLayout firstQuestion;

    /**
     * Texts of the chosen answers in q2b_groupradio and q3_groupradio. IniciaView sets them, and
     * colaborador, to empty strings only while hacecuanto is still null, so a later start keeps
     * earlier choices.
     */
    String hacecuanto, motivo;

    String colaborador;

    Object[][] contactInfo;

    /**
     * Options offered when the score is 7 or more. setCalif turns each entry into one checkbox,
     * and that checkbox's text is what gets sent as the answer, so editing an entry changes the
     * value sent to the service.
     */
    public static String []respuestas_positivo ={
            "Mi consulta/compra en web/app fue rápida y sencilla",
            "Se cumplen todas las medidas de prevención",
            "El personal de taquillas es amable y la terminal está en excelente estado",
            "La sala de espera es cómoda y mi abordaje fue ágil, ordenado y seguro",
            "Mi salida fue puntual",
            "Los autobuses son cómodos, limpios y seguros",
            "El tiempo de viaje fue ideal",
            "La relación precio - servicio es el adecuado",
            "Mi equipaje me fue entregado correctamente",
            "El manejo del conductor fue prudente y seguro",
    };

    /**
     * Options offered when the score is 6 or less; ticked entries are sent as the negative options
     * of the request.
     */
    public static String []respuestas_negativo ={
            "No se respeta la sana distancia abordo/Pasajeros no usan cubrebocas",
            "El equipajero no me dio un buen servicio",
            "No me acomodaron del todo las opciones de horario de salida",
            "El trato/calidad de atención del asesor en taquillas fue deficiente",
            "Precio del boleto muy alto",
            "Tuve problemas en consultar/comprar en la web/app",
            "Manejo inseguro/imprudente del conductor",
            "Asesor de ventas/conductor/equipajero sin cubre bocas",
    };

    LinearLayout datosregistro_layout;

    /**
     * Score fixed by setCalif from the SeekBar; it stays 0 until then. Every branch splits it at
     * the same point: above 6 (for integers, the same as not below 7) counts as positive.
     */
    int calificacion = 0;
    /**
     * contactar follows the contact radio group and primeravez follows the second question; both
     * go into the request unchanged.
     */
    boolean contactar = false, primeravez = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calificar_viaje_layout, container, false);

    }

    SeekBar seekBar;

    @Override
    public void onStart() {
        super.onStart();
        // The whole view is wired again each time the fragment starts; the answer strings and the
        // shown answers are kept once a score is set.
        myself = this;
        IniciaView();
    }

    LinearLayout layoutRespuestas, layoutContactar, pregunta2blayout, layoutR5;

    LinearLayout contactQuestion, asesorQuestion;

    String[] usingArray;


    void IniciaView(){
        seekBar = (SeekBar)getView().findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        if (hacecuanto == null) {
            hacecuanto = "";
            motivo = "";
            colaborador = "";
        }
        int calificacionInicial = seekBar.getProgress();
        califLabel = (TextView)getView().findViewById(R.id.califNumber);
        califLabel.setText(""+calificacionInicial);
        estrellas = new ArrayList<>();
        respuestas = new ArrayList<>();
        respSeleccionadas = new ArrayList<>();
        respuestasText = new ArrayList<>();

        nombreText = (CustomFontTextView)getView().findViewById(R.id.nombreText);
        fechaText = (CustomFontTextView)getView().findViewById(R.id.fechaText);

        headerMal = (CustomFontTextView)getView().findViewById(R.id.texto_mal);
        headerBien = (CustomFontTextView)getView().findViewById(R.id.texto_bien);

        origenCiudad = (CustomFontTextView)getView().findViewById(R.id.origenCiudad);
        origenTerminal = (CustomFontTextView)getView().findViewById(R.id.origenTerminal);
        destinoCiudad = (CustomFontTextView)getView().findViewById(R.id.destinoCiudad);
        destinoTerminal = (CustomFontTextView)getView().findViewById(R.id.destinoTerminal);

        contactName = (CustomFontEditText) getView().findViewById(R.id.nombre_registro);
        contactMail = (CustomFontEditText) getView().findViewById(R.id.email);
        contactPhone = (CustomFontEditText) getView().findViewById(R.id.phone);
        asesorName = (CustomFontEditText) getView().findViewById(R.id.nombre_asesor);
        asesorID = (CustomFontEditText) getView().findViewById(R.id.id_asesor);
        asesorTerminal = (CustomFontEditText) getView().findViewById(R.id.terminal_asesor);

        back = (ImageView)getView().findViewById(R.id.btn_back);
        viajadoantes = (RadioButton)getView().findViewById(R.id.q2_a1);
        contact_si = (RadioButton)getView().findViewById(R.id.contact_si);

        layoutRespuestas = (LinearLayout)getView().findViewById(R.id.layout_respuestas);
        layoutContactar = (LinearLayout)getView().findViewById(R.id.layout_contactar);

        datosregistro_layout = (LinearLayout)getView().findViewById(R.id.datosregistro_layout);

        contactQuestion = (LinearLayout)getView().findViewById(R.id.pregunta5_blayout);

        contact_groupradio = (RadioGroup)getView().findViewById(R.id.contact_groupradio);

        asesorQuestion = (LinearLayout)getView().findViewById(R.id.pregunta5_layout);


        firstQuestion = (LinearLayout) getView().findViewById(R.id.first_question);
        pregunta2blayout = (LinearLayout)getView().findViewById(R.id.pregunta2blayout);

        // The bar's enabled state records whether setCalif has run. The bar stays enabled and the
        // questions hidden until the score is confirmed, and once the bar is disabled this check
        // leaves the questions shown.
        if (seekBar.isEnabled())
            layoutRespuestas.setVisibility(View.GONE);

        aceptarButton = (LinearLayout)getView().findViewById(R.id.boton_aceptar);
        aceptarButton.setOnClickListener(this);

        setCalifButton = (LinearLayout)getView().findViewById(R.id.boton_setCalif);
        setCalifButton.setOnClickListener(this);

        question2 = (RadioGroup)getView().findViewById(R.id.q2_groupradio);
        q2b_groupradio = (RadioGroup)getView().findViewById(R.id.q2b_groupradio);
        q3_groupradio = (RadioGroup)getView().findViewById(R.id.q3_groupradio);

        // Answer a2 opens the follow-up group q2b and a1 closes it; primeravez is true only for
        // a1. Either way checkAnswers runs, and while q2b is hidden it no longer requires an
        // answer there.
        question2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.q2_a2:

                        pregunta2blayout.setVisibility(View.VISIBLE);
                        checkAnswers();

                        primeravez = false;

                        break;

                    case R.id.q2_a1:

                        pregunta2blayout.setVisibility(View.GONE);


                        primeravez = true;

                        checkAnswers();

                        break;

                }
            }
        });

        // Yes shows the contact fields and makes enviarInformacion validate and send them. No
        // hides them and sends empty contact data.
        contact_groupradio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.contact_si:
                        datosregistro_layout.setVisibility(View.VISIBLE);
                        contactar = true;

                        checkAnswers();

                        break;

                    case R.id.contact_no:

                        datosregistro_layout.setVisibility(View.GONE);
                        contactar = false;

                        checkAnswers();

                        break;

                }
            }


        });

        // The chosen button's label is stored as the reason. checkAnswers only needs the group to
        // have a selection, so reading the text after calling it does not change the result.
        q3_groupradio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checkAnswers();
                RadioButton mradioButton = (RadioButton) group.findViewById(checkedId);
                motivo = mradioButton.getText().toString();
            }
        });

        q2b_groupradio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checkAnswers();
                RadioButton mradioButton = (RadioButton) group.findViewById(checkedId);
                hacecuanto = mradioButton.getText().toString();
            }
        });


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });



        // MainActivity must hold the ticket before this fragment starts; everything shown below
        // comes from it.
        boletoCalificar = ((MainActivity)getActivity()).boletoCalificar;
        origenTerminal.setText(ObtenerNombreCompleto(boletoCalificar.origenSolicitado));
        origenCiudad.setText(ObtenerCiudad(boletoCalificar.origenSolicitado));
        destinoTerminal.setText(ObtenerNombreCompleto(boletoCalificar.destinoSolicitado));
        destinoCiudad.setText(ObtenerCiudad(boletoCalificar.destinoSolicitado));

        // Solo se muestra el primer nombre del pasajero
        String[] partesNombre = boletoCalificar.contenido.nombrePasajero.split("\\s+");
        // Splitting on runs of whitespace turns a name such as "first second" into two parts, and
        // only "first" is shown.
        if(partesNombre.length > 0){
            nombreText.setText(partesNombre[0]);
        }else{
            nombreText.setText(boletoCalificar.contenido.nombrePasajero);
        }
        // The contact form is prefilled with that first name and the ticket owner's email and
        // phone, so a user who asks to be contacted can send them unchanged.
        contactName.setText(nombreText.getText());
        contactMail.setText(boletoCalificar.propietario.email);
        contactPhone.setText(boletoCalificar.propietario.phone);
        fechaText.setText(boletoCalificar.fechaFormateada());
    }




    @Override
    public void onClick(View v) {
        // Both buttons share this handler; any other view id is ignored.
        switch (v.getId()){
            case R.id.boton_aceptar:
                enviarInformacion();
                break;
            case R.id.boton_setCalif:
                setCalif();
                break;
        }

    }


    /**
     * Requires an answer to question 2, an answer to q2b when it is shown, an answer to q3, and at
     * least one ticked option. For example, with question 2 answered a1, q3 answered and two
     * options ticked, the first condition fails on visibility and the second passes.
     */
    void checkAnswers(){
        System.out.println("Checked ID :: "+(pregunta2blayout.getVisibility() == View.VISIBLE));
        System.out.println("array :: "+opcionesArr);
        if(question2.getCheckedRadioButtonId() != -1 && pregunta2blayout.getVisibility() == View.VISIBLE && q2b_groupradio.getCheckedRadioButtonId() != -1 && q3_groupradio.getCheckedRadioButtonId() != -1 && optionsChecked > 0
                || question2.getCheckedRadioButtonId() != -1 && pregunta2blayout.getVisibility() != View.VISIBLE && q3_groupradio.getCheckedRadioButtonId() != -1 && optionsChecked > 0 ) {
            // Con calificación baja también se exige responder si se desea contacto
            if(calificacion < 7){
                // Below 7 the button is made visible only once yes or no has been chosen for
                // contact.
                if(contact_groupradio.getCheckedRadioButtonId() != -1){
                    aceptarButton.setVisibility(View.VISIBLE);
                }
            }else{
                aceptarButton.setVisibility(View.VISIBLE);
            }


        }else{
            // A missing answer to question 2, q2b, q3 or the options hides the send button.
            aceptarButton.setVisibility(View.GONE);
        }
    }

    /**
     * Freezes the score and builds the answer list. Hiding setCalifButton keeps a second press
     * from adding another set of checkboxes to firstQuestion.
     */
    void setCalif(){
        seekBar.setEnabled(false);
        calificacion = seekBar.getProgress();
        setCalifButton.setVisibility(View.GONE);
        layoutRespuestas.setVisibility(View.VISIBLE);

        // Example: a score of 7 picks the ten positive options and asks for advisor data; a score
        // of 6 picks the eight negative options and asks whether to be contacted.
        if(calificacion > 6){

            usingArray = respuestas_positivo;
            headerBien.setVisibility(View.VISIBLE);
            headerMal.setVisibility(View.GONE);

            contactQuestion.setVisibility(View.GONE);
            asesorQuestion.setVisibility(View.VISIBLE);

        }else{

            usingArray = respuestas_negativo;
            headerBien.setVisibility(View.GONE);
            headerMal.setVisibility(View.VISIBLE);

            contactQuestion.setVisibility(View.VISIBLE);
            asesorQuestion.setVisibility(View.GONE);
        }


        // The font is loaded once and shared by every generated checkbox.
        Typeface lexendRegular = ResourcesCompat.getFont(getActivity(), R.font.lexend_regular);

        // The options start unticked, as the checkboxes built below.
        optionsChecked = 0;
        opcionesArr.clear();

        // Ids start at 1002 because i is raised before setId, so the ten positive options get 1002
        // to 1011.
        int i = 1001;
        for(String opcion :usingArray){
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setText(opcion);
            Boolean sichecked = checkBox.isChecked();
            i++;
            checkBox.setId(i);
            checkBox.setTextSize(14);
            checkBox.setTypeface(lexendRegular);
            checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            firstQuestion.addView(checkBox);


            // Keeps optionsChecked and opcionesArr in step. Ticking adds the option text at the
            // end, unticking removes the first equal entry, and both refresh the send button.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(b){
                            optionsChecked++;
                            String texto = checkBox.getText().toString();
                            System.out.println("el texto es :: " + texto);
                            opcionesArr.add(texto);
                            System.out.println("selected :: " + opcionesArr);


                        }else{
                            optionsChecked--;
                            opcionesArr.remove((String)checkBox.getText());
                            System.out.println("selected :: " + opcionesArr);

                        }
                    checkAnswers();

                }
            });

            // Permite como máximo tres opciones seleccionadas
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                        // By the time this runs, the click has already toggled the box and its
                        // change listener has counted it, so a fourth tick shows optionsChecked as
                        // 4. Unticking here fires the change listener again, which brings the
                        // count back to 3 and drops the text.
                        if(optionsChecked > 3){
                            if(checkBox.isChecked()){
                                checkBox.setChecked(false);
                            }
                        }else{
                            numberOfCheckboxesChecked++;
                        }

                    checkAnswers();
                }
            });


        }

    }

    /**
     * Builds and sends the rating. A failed contact check returns before any request is made, and
     * both Retrofit callbacks call HideLoading.
     */
    void enviarInformacion(){
        checkAnswers();

        String [] opcionesPositivas = {};
        String [] opcionesNegativas = {};
        String nombreContacto = "";
        String correoContacto = "";
        String telefonoContacto = "";
        String asesorinfo = "";
        System.out.println("contactaaar eeees :: "+contactar);
        System.out.println("la calificación eees :: "+calificacion);

        BoletosService service = new BoletosService();
        // Only one option array is filled and the other stays empty. It is chosen by the same
        // threshold as setCalif, so it matches the list that was shown.
        if(calificacion > 6){
            asesorName.getText();
            asesorID.getText();
            asesorTerminal.getText();
            System.out.println("text :: "+ asesorName.getText() + asesorID.getText() + asesorTerminal.getText());
            // Advisor fields are joined with no separator, so name A, id 12 and terminal T are
            // sent as A12T; empty fields add nothing.
            asesorinfo += asesorName.getText().toString() + asesorID.getText().toString() + asesorTerminal.getText().toString();
            opcionesPositivas = opcionesArr.toArray(new String[0]);
        }else{

            opcionesNegativas = opcionesArr.toArray(new String[0]);
            if(contactar){
                contactName.getText();
                contactPhone.getText();
                contactMail.getText();
                // Checked in the order name, phone, email. The first empty field gets an error and
                // the send stops, so any later empty field is only flagged on a later press.
                if(TextUtils.isEmpty(contactName.getText().toString())) {
                    contactName.setError("No puede estar vacío");
                    return;
                }
                if(TextUtils.isEmpty(contactPhone.getText().toString())){
                    contactPhone.setError("No puede estar vacío");
                    return;
                }
                if(TextUtils.isEmpty(contactMail.getText().toString())) {
                    contactMail.setError("No puede estar vacío");
                    return;
                }

                nombreContacto = contactName.getText()+"";
                correoContacto = contactMail.getText()+"";
                    telefonoContacto = contactPhone.getText()+"";
                System.out.println("contact text :: "+ contactName.getText() + contactPhone.getText() + contactMail.getText());

            }
        }



        // Without a contact request the contact object carries three empty strings.
        RespuestaContacto contacto = new RespuestaContacto(nombreContacto, correoContacto, telefonoContacto);
        CalificacionRequest rqst = new CalificacionRequest(calificacion, false, contactar, opcionesPositivas, opcionesNegativas, primeravez, hacecuanto, motivo, "", contacto, asesorinfo);

        System.out.println("rqst:");
        Log.d("CALIFICAR", rqst.toString());

        Gson gson = new Gson();
        Log.e("CALIFICAR", gson.toJson(rqst));
        // The folio must be a decimal number that fits in a long; otherwise Long.parseLong throws
        // before the request is queued.
        service.calificar(Long.parseLong(boletoCalificar.contenido.folioPreimpreso), rqst).enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                HideLoading();
                Log.e("CALIFICAR", gson.toJson(response.body()));
                RespuestaGenerica respuesta = response.body();
                // A reply counts as success only with a body whose exito is true; an error status
                // gives a null body and shows the error alert.
                if (respuesta != null && respuesta.exito) {
                    int calif = calificacion;
                    String mensaje;
                    if(contactar){
                        mensaje = "Gracias por tus comentarios. En un lapso máximo de 24 horas un asesor de atención al cliente te estará contactando para conocer más de tu caso";
                    }else{
                        mensaje = "Gracias por tus comentarios, nos ayudan a mejorar nuestro servicio";
                    }
                    // Set before the alert is shown so that accepting it in onAceptarClick leads
                    // on to TipoCompraFragment.
                    aceptandoAlerta = true;

                    getFragmentManager();

                    MostrarExitoManita("¡Gracias!", mensaje);

                } else {
                    MostrarErrorAlCalificar();
                }
            }
            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                HideLoading();
                // Network or conversion failures show the same error alert and leave the screen as
                // it is, so the user can press send again.
                MostrarErrorAlCalificar();
            }
        });

    }

    void MostrarErrorAlCalificar() {
        MostrarAlerta("Error", "Ocurrió un error al enviar tu calificación. Intenta nuevamente más tarde.");
    }

    @Override
    public void onAceptarClick(AlertaDialog diag, boolean confirmado) {
        // The flag is cleared first so that a later alert accepted on this fragment does not
        // navigate again.
        if (aceptandoAlerta) {
            aceptandoAlerta = false;
            // The new fragment replaces main_fragment and the transaction goes on the back stack,
            // so back returns to this screen.
            TipoCompraFragment nextFrag = new TipoCompraFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment, nextFrag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * The label follows the bar while it moves, but the score itself is only taken when setCalif
     * runs.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            califLabel.setText(progress+"");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        compoundButton.getId();
    }

    /**
     * Texts of the ticked options, in tick order. setCalif clears it, and enviarInformacion copies
     * it into the positive or negative array of the request.
     */
    List <String> opcionesArr = new ArrayList<>();

}
