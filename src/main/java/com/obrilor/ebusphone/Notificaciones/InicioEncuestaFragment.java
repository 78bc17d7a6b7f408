/*
 * Shows one entry from the notifications list, either a push notification or a survey, depending
 * on the "tipo" argument. For a notification it shows the text, marks the notification read on the
 * server if it was unread, and offers deletion through NotificationPushService. For a survey,
 * AbrirEncuesta loads it and MostrarPregunta renders one question at a time. SiguientePregunta
 * records each answer into contestadas and follows the chosen answer's next-question link, and
 * ResponderEncuesta sends the answers. The server calls are asynchronous Retrofit callbacks that
 * share encuesta, preguntaActual, contestadas and encuestaTerminada, and their errors reach the
 * user through AlertaDialog.
 */
package com.obrilor.ebusphone.Notificaciones;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrilor.ebusphone.MainActivity;
import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.model.Notificaciones.Pregunta;
import com.obrilor.ebusphone.model.Notificaciones.ResponderEncuestaRequest;
import com.obrilor.ebusphone.model.Notificaciones.Respuesta;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaEncuestasDatos;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaPreguntas;
import com.obrilor.ebusphone.model.Notificaciones.RespuestasEncuestas;
import com.obrilor.ebusphone.service.Notificaciones.EncuestasService;
import com.obrilor.ebusphone.service.Notificaciones.NotificationPushService;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.utils.AlertaDialog;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles its own button clicks and, as AlertaListener, the accept action of the alerts it shows.
 */
public class InicioEncuestaFragment extends Fragment implements View.OnClickListener, AlertaDialog.AlertaListener {
    InicioEncuestaFragment myself;

    /**
     * Looked up again by IniciaView on every onStart and then used by the survey steps.
     */
    TextView tx_contestar, tx_pregunta, tx_siguiente;
    RadioGroup rg_respuestas;
    EditText et_respuesta;
    /**
     * The survey opened with "Contestar encuesta", the question on screen and the answers given so
     * far, in the order siguientePreguntaId led to them.
     */
    RespuestaEncuestasDatos encuesta;
    /**
     * The question on screen. SiguientePregunta writes the user's answer text and answer id onto
     * it before moving on.
     */
    RespuestaPreguntas preguntaActual;
    /**
     * Answered questions in the order they were answered, each with exactly one Respuesta.
     * AbrirEncuesta replaces this with an empty list, and ResponderEncuesta sends it as the
     * request body.
     */
    ArrayList<Pregunta> contestadas;
    /**
     * Set only after the server accepts the answers. onAceptarClick leaves the screen only while
     * this is true, so every other alert simply closes.
     */
    boolean encuestaTerminada = false;

    /**
     * Copied from the fragment arguments in IniciaView.
     */
    boolean isRead = false;
    /**
     * Holds the notification id when tipo is "noti". Otherwise AbrirEncuesta passes it to the
     * survey service as the survey id.
     */
    int notificationId = 0;
    String tipoNotificacion = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_inicio_encuesta, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the views are looked up and the arguments re-read each time the
        // fragment becomes visible again.
        IniciaView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.menuButton:
                ((MainActivity)getActivity()).OpenDrawer();
                break;
            case R.id.tx_borrar:
                Borrar();
                break;
            case R.id.tx_contestar:
                AbrirEncuesta();
                break;
            case R.id.tx_siguiente:
                SiguientePregunta();
                break;
        }
    }

    void IniciaView(){
        // getView is non-null here because onStart only runs after onCreateView has returned the
        // layout.
        ImageView menuButton = (ImageView)getView().findViewById(R.id.menuButton);
        TextView tx_titulo = (TextView)getView().findViewById(R.id.tx_titulo);
        TextView tx_mensaje = (TextView)getView().findViewById(R.id.tx_mensaje);
        TextView tx_borrar = (TextView)getView().findViewById(R.id.tx_borrar);
        tx_contestar = (TextView)getView().findViewById(R.id.tx_contestar);
        tx_pregunta = (TextView)getView().findViewById(R.id.tx_pregunta);
        tx_siguiente = (TextView)getView().findViewById(R.id.tx_siguiente);
        rg_respuestas = (RadioGroup)getView().findViewById(R.id.rg_respuestas);
        et_respuesta = (EditText)getView().findViewById(R.id.et_respuesta);

        myself = this;

        Bundle bundle=this.getArguments();
        // Notificaciones passes "noti" for push notifications and "encuesta" for surveys. Any
        // value other than "noti" takes the survey branch below.
        tipoNotificacion = bundle.getString("tipo");
        String titulo = bundle.getString("titulo");
        String mensaje = bundle.getString("mensaje");

        notificationId = bundle.getInt("notificationId");
        isRead = bundle.getBoolean("isRead");

        if (tipoNotificacion.equals("noti")){
            tx_titulo.setText(titulo);
            // Removes every literal "<Msj>" marker from the message before showing it.
            tx_mensaje.setText(mensaje.replace("<Msj>", ""));
            tx_borrar.setVisibility(View.VISIBLE);

            // Only unread notifications are reported to the server as read.
            if (!isRead)
                MarcaLeido();
        } else {
            tx_titulo.setText(titulo);
            tx_mensaje.setText(mensaje);
            tx_borrar.setVisibility(View.GONE);
            // A survey not yet started offers to answer it; its id is notificationId.
            tx_contestar.setVisibility(encuesta == null ? View.VISIBLE : View.GONE);
        }

        // The same click handler serves all four views; onClick dispatches them by id.
        menuButton.setOnClickListener(this);
        tx_borrar.setOnClickListener(this);
        tx_contestar.setOnClickListener(this);
        tx_siguiente.setOnClickListener(this);
    }

    /**
     * Loads the survey's questions and shows the first one (lowest orden).
     */
    void AbrirEncuesta() {
        new EncuestasService().abrirEncuesta(notificationId).enqueue(new Callback<RespuestaGenerica<RespuestaEncuestasDatos>>() {
            @Override
            public void onResponse(Call<RespuestaGenerica<RespuestaEncuestasDatos>> call, Response<RespuestaGenerica<RespuestaEncuestasDatos>> response) {
                try {
                    // A null body throws NullPointerException here, and the catch turns it into
                    // the connection-error alert.
                    if (response.body().exito) {
                        encuesta = response.body().valor;
                        // A fresh list drops any answers left over from an earlier failed
                        // submission.
                        contestadas = new ArrayList<>();
                        // The strict < keeps the earlier listed question when two share an orden.
                        // For orden values 3, 1, 2, the second question is shown first.
                        RespuestaPreguntas primera = encuesta.preguntas.get(0);
                        for (RespuestaPreguntas pregunta : encuesta.preguntas) {
                            if (pregunta.orden < primera.orden) primera = pregunta;
                        }
                        // The button is hidden so the survey cannot be loaded twice while it is
                        // being answered.
                        tx_contestar.setVisibility(View.GONE);
                        MostrarPregunta(primera);
                    } else {
                        MostrarAlerta(getString(R.string.oops), response.body().mensaje, "ALERTA");
                    }
                } catch (NullPointerException e) {
                    Log.d("Marco", "Ocurrió un error al abrir la encuesta: " + e.toString());
                    MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica<RespuestaEncuestasDatos>> call, Throwable t) {
                Log.d("Marco", "Ocurrió un error al abrir la encuesta: " + t.toString());
                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
            }
        });
    }

    /**
     * OPCION questions list their answers to choose one; ABIERTA questions take typed text.
     */
    void MostrarPregunta(RespuestaPreguntas pregunta) {
        preguntaActual = pregunta;
        // Any tipoPregunta other than ABIERTA, null included, is treated as a choice question,
        // because the equals call is made on the literal.
        boolean abierta = "ABIERTA".equals(pregunta.tipoPregunta);
        tx_pregunta.setText(pregunta.texto);
        // Clears the previous question's buttons, and with them any checked state, before the new
        // ones are added.
        rg_respuestas.removeAllViews();
        for (RespuestasEncuestas respuesta : pregunta.respuestas) {
            // A button is built for every answer, even on an ABIERTA question where the group is
            // hidden. RadioGroup assigns each added button an id so getCheckedRadioButtonId can
            // report it.
            RadioButton opcion = new RadioButton(getActivity());
            opcion.setText(respuesta.texto);
            // The answer object travels in the tag so SiguientePregunta can read it back from the
            // checked button.
            opcion.setTag(respuesta);
            rg_respuestas.addView(opcion);
        }
        et_respuesta.setText("");
        // The first answer's text serves as the typing hint, or an empty hint when the question
        // has no answers.
        et_respuesta.setHint(pregunta.respuestas.isEmpty() ? "" : pregunta.respuestas.get(0).texto);
        tx_pregunta.setVisibility(View.VISIBLE);
        tx_siguiente.setVisibility(View.VISIBLE);
        rg_respuestas.setVisibility(abierta ? View.GONE : View.VISIBLE);
        et_respuesta.setVisibility(abierta ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the user's answer on the question and goes on to its siguientePreguntaId; with none
     * left the answers are sent.
     */
    void SiguientePregunta() {
        RespuestasEncuestas elegida;
        if ("ABIERTA".equals(preguntaActual.tipoPregunta)) {
            preguntaActual.respuestaUsuario = et_respuesta.getText().toString().trim();
            // An empty or whitespace-only answer stops here without recording anything, so the
            // same question stays on screen.
            if (preguntaActual.respuestaUsuario.isEmpty()) {
                MostrarAlerta(getString(R.string.oops), getString(R.string.encuesta_escribe_respuesta), "ALERTA");
                return;
            }
            // Typed answers are tied to the question's first answer. Its id, orden and
            // siguientePreguntaId are the ones used below.
            elegida = preguntaActual.respuestas.get(0);
        } else {
            // With nothing checked, getCheckedRadioButtonId returns -1 and findViewById finds no
            // view, so the result is null.
            View marcada = rg_respuestas.findViewById(rg_respuestas.getCheckedRadioButtonId());
            if (marcada == null) {
                MostrarAlerta(getString(R.string.oops), getString(R.string.encuesta_elige_respuesta), "ALERTA");
                return;
            }
            elegida = (RespuestasEncuestas) marcada.getTag();
            preguntaActual.respuestaUsuario = elegida.texto;
        }
        // The chosen answer's id is kept as text, on the question and in the Respuesta that is
        // sent.
        preguntaActual.idRespuestaUsuario = String.valueOf(elegida.id);

        Respuesta respuesta = new Respuesta();
        respuesta.respuestaId = preguntaActual.idRespuestaUsuario;
        respuesta.respuestaString = preguntaActual.respuestaUsuario;
        respuesta.orden = elegida.orden;
        // One entry is appended per answered screen, so contestadas follows the path the user
        // actually took.
        Pregunta contestada = new Pregunta();
        contestada.preguntaId = preguntaActual.id;
        contestada.preguntaString = preguntaActual.texto;
        contestada.respuestas = new ArrayList<>();
        contestada.respuestas.add(respuesta);
        contestadas.add(contestada);

        // Example: an answer with siguientePreguntaId 7 shows the question whose id is 7. A null
        // link, or one that matches no question, ends the survey and submits it.
        if (elegida.siguientePreguntaId != null) {
            for (RespuestaPreguntas pregunta : encuesta.preguntas) {
                if (pregunta.id == elegida.siguientePreguntaId) {
                    MostrarPregunta(pregunta);
                    return;
                }
            }
        }
        ResponderEncuesta();
    }

    /**
     * POST /encuestas/{id}; on success mensajeAlFinalizar is shown and accepting it goes back to the
     * notifications, where the answered survey is no longer offered.
     */
    void ResponderEncuesta() {
        ResponderEncuestaRequest request = new ResponderEncuestaRequest();
        request.preguntas = contestadas;
        // The survey id comes from the loaded encuesta, not from notificationId.
        new EncuestasService().responderEncuesta(encuesta.id, request).enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                try {
                    if (response.body().exito) {
                        // Must be set before the alert is shown so that accepting the alert
                        // navigates away.
                        encuestaTerminada = true;
                        // Hides the question widgets so nothing more can be answered while the
                        // success message is up.
                        tx_pregunta.setVisibility(View.GONE);
                        rg_respuestas.setVisibility(View.GONE);
                        et_respuesta.setVisibility(View.GONE);
                        tx_siguiente.setVisibility(View.GONE);
                        MostrarAlerta(getString(R.string.exito), encuesta.mensajeAlFinalizar, "EXITO");
                    } else {
                        // The answers start over from the first question.
                        encuesta = null;
                        // Showing the button again lets AbrirEncuesta reload the survey and reset
                        // contestadas.
                        tx_contestar.setVisibility(View.VISIBLE);
                        MostrarAlerta(getString(R.string.oops), response.body().mensaje, "ALERTA");
                    }
                } catch (NullPointerException e) {
                    // A null body ends up here and is shown as a connection error.
                    Log.d("Marco", "Ocurrió un error al responder la encuesta: " + e.toString());
                    MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                Log.d("Marco", "Ocurrió un error al responder la encuesta: " + t.toString());
                MostrarAlerta(getString(R.string.oops), getString(R.string.error_conexion), "ALERTA");
            }
        });
    }

    void MostrarAlerta(String titulo, String mensaje, String tipo) {
        FragmentManager fm = getFragmentManager();
        AlertaDialog dialog = new AlertaDialog(titulo, mensaje, tipo);
        // Makes this fragment the dialog's target fragment; onAceptarClick below is this
        // fragment's AlertaListener handler.
        dialog.setTargetFragment(InicioEncuestaFragment.this, 0);
        dialog.show(fm, "Alerta");
    }

    @Override
    public void onAceptarClick(AlertaDialog alertaDialog, boolean b) {
        if (encuestaTerminada) {
            // Pushed onto the back stack, so Back returns to this screen.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_fragment, new Notificaciones())
                    .addToBackStack(null)
                    .commit();
        }
    }

    void MarcaLeido() {
        new NotificationPushService().marcaNotificacion(notificationId).enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                try {
                    // Success and failure are only logged; nothing on screen changes.
                    if (response.body().exito) {
                        Log.d("Marco", "Exito al marcar la notificacion como leida");
                    } else {
                        Log.d("Marco", "Ocurrió un error al marcar la notificacion como leida");
                    }
                } catch (NullPointerException e){
                    Log.d("Marco", "Ocurrió un error al marcar la notificacion como leida: " + e.toString());
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                Log.d("Marco", "Ocurrió un error al marcar la notificacion como leida: " + t.toString());
            }
        });
    }

    public void Borrar() {
        // Deletion is only reachable for "noti" entries, because IniciaView hides the button for
        // surveys.
        new NotificationPushService().eliminaNotificacion(notificationId).enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                try {
                    if (response.body().exito) {
                        // On success a fresh Notificaciones list replaces this screen. A failure
                        // is only logged.
                        Notificaciones fragment = new Notificaciones();
                        // Runs inside an async callback; if the fragment was detached meanwhile
                        // getFragmentManager may be null, and that NPE is swallowed by the catch
                        // below. The answer may come after the app went to the background.
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.main_fragment, fragment)
                                .addToBackStack(null)
                                .commitAllowingStateLoss();
                    } else {
                        Log.d("Marco", "Ocurrió un error al eliminar las notificaciones");
                    }
                } catch (NullPointerException e){
                    Log.d("Marco", "Ocurrió un error al eliminar las notificaciones: " + e.toString());
                }
            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                Log.d("Marco", "Ocurrió un error al eliminar las notificaciones: " + t.toString());
            }
        });
    }
}
