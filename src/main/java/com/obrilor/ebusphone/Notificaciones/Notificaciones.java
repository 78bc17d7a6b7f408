/*
 * Lists the user's push notifications and open surveys together, newest first, with tabs for all,
 * read and unread entries. RecuperaNotis fetches the notifications, fills datos, counts the unread
 * ones into badgeCount and shows them, and only on success calls RecuperaEncuestas.
 * RecuperaEncuestas appends each survey, adds it to the count, sorts datos by date and shows the
 * list again. Because datos, indice and badgeCount are shared by both callbacks, surveys must load
 * after notifications. Tapping an entry opens InicioEncuestaFragment. When EsCalificacion is true,
 * the user's bus tickets are fetched first, and a matching ticket that can still be rated opens
 * CalificarViajeFragment instead.
 */
package com.obrilor.ebusphone.Notificaciones;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obrilor.ebusphone.CalificarViaje.CalificarViajeFragment;
import com.obrilor.ebusphone.EbusFragment;
import com.obrilor.ebusphone.MainActivity;
import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.model.BoletosFetcher;
import com.obrilor.ebusphone.model.BoletosListener;
import com.obrilor.ebusphone.model.Notificaciones.NotificacionesSort;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaEncuesta;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaEncuestasDatos;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaNotificaciones;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaNotificacionesArray;
import com.obrilor.ebusphone.service.Notificaciones.EncuestasService;
import com.obrilor.ebusphone.service.Notificaciones.NotificationPushService;
import com.obrilor.ebusphone.service.RespuestaBoletosContent;
import com.obrilor.ebusphone.utils.AdapterNotis;
import com.obrilor.ebusphone.utils.CustomFontTextView;
import com.obrilor.ebusphone.utils.ExpandableHeightListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for the menu and tab buttons, and as the BoletosListener for the
 * ticket lookup.
 */
public class Notificaciones extends EbusFragment implements View.OnClickListener, BoletosListener {
    List<NotificacionesSort> datos = new ArrayList<>();

    /**
     * Unread notifications plus every survey. It is reset by each RecuperaNotis and pushed to
     * MainActivity and to the launcher badge.
     */
    int badgeCount = 0;
    /**
     * Next insert position in datos. It equals the list's size throughout loading, so each add
     * appends, and surveys land after the notifications.
     */
    int indice = 0;

    CustomFontTextView botonLeidos;
    CustomFontTextView botonNoLeidos;
    CustomFontTextView botonTodos;
    ExpandableHeightListView lv_notis;
    /**
     * Set in onStart and passed to BoletosFetcher, which reports back through
     * boletosAutobusRecuperados.
     */
    Notificaciones myself;
    SwipeRefreshLayout swipe_refresh;
    /**
     * The entry tapped last, kept until the ticket lookup returns.
     */
    NotificacionesSort notificacionValidando;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notificaciones, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        myself = this;
        // IniciaViews ends by fetching, so the list reloads every time the fragment starts,
        // including on return from the back stack.
        IniciaViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.menuButton:
                ((MainActivity)getActivity()).OpenDrawer();
                break;
            case R.id.botonTodos:
                ClickTodos();
                break;
            case R.id.botonLeidos:
                ClickLeidos();
                break;
            case R.id.botonNoLeidos:
                ClickNoLeidos();
                break;
        }
    }

    void IniciaViews(){
        ImageView menuButton = (ImageView)getView().findViewById(R.id.menuButton);
        swipe_refresh = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_refresh);
        botonNoLeidos = (CustomFontTextView)getView().findViewById(R.id.botonNoLeidos);
        botonLeidos = (CustomFontTextView)getView().findViewById(R.id.botonLeidos);
        botonTodos = (CustomFontTextView)getView().findViewById(R.id.botonTodos);
        lv_notis = (ExpandableHeightListView) getView().findViewById(R.id.lv_notis);
        lv_notis.setExpanded(true);

        menuButton.setOnClickListener(this);
        botonNoLeidos.setOnClickListener(this);
        botonLeidos.setOnClickListener(this);
        botonTodos.setOnClickListener(this);
        // Pull-to-refresh repeats the whole load: notifications, then surveys.
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RecuperaNotis();
            }
        });
        RecuperaNotis();
    }

    void RecuperaNotis(){
        ((MainActivity)getActivity()).ChecaNotificaciones();
        ((MainActivity)getActivity()).CachaNotificacion();
        // Reset before the request so the count never builds on a previous load.
        badgeCount = 0;

        swipe_refresh.setRefreshing(true);

        //Configuramos los pestañas para Todos
        botonTodos.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
        botonNoLeidos.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        botonLeidos.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        new NotificationPushService().listaNotificaciones().enqueue(new Callback<RespuestaNotificaciones>() {
            @Override
            public void onResponse(Call<RespuestaNotificaciones> call, Response<RespuestaNotificaciones> response) {
                try{
                    // Stopped first so the spinner ends even when the body is null and the catch
                    // runs. RecuperaEncuestas turns it on again.
                    swipe_refresh.setRefreshing(false);
                    if ( response.body().exito ){
                        Log.d("Marco", "Exito al recuperar las notificaciones");
                        // indice and datos restart here, dropping every entry from a previous
                        // load, surveys included.
                        indice = 0;

                        NotificacionesSort notificacion;
                        datos = new ArrayList<>();
                        List<RespuestaNotificacionesArray> respuesta = response.body().valor;

                        for (int i = 0; i < respuesta.size(); i++){
                            notificacion = new NotificacionesSort();
                            notificacion.SetData(Integer.toString(respuesta.get(i).id),
                                    respuesta.get(i).title,
                                    respuesta.get(i).message,
                                    respuesta.get(i).date,
                                    0,
                                    "noti",
                                    respuesta.get(i).isRead,
                                    respuesta.get(i).reference);

                            datos.add(indice, notificacion);
                            Log.d("Marco", "Compara id: " + datos.get(indice).listData());
                            indice++;

                            // Only unread notifications raise the count. MainActivity's count and
                            // badge are updated with the running total after each item, so they
                            // end at the full unread total. With an empty list they are left for
                            // RecuperaEncuestas to set.
                            if (!respuesta.get(i).isRead){
                                badgeCount++;
                            }

                            ((MainActivity)getActivity()).notificaciones = badgeCount;
                            ((MainActivity)getActivity()).ColocaBadge();
                        }

                        // Notifications are shown at once, before the surveys arrive. Since this
                        // is the only call to RecuperaEncuestas, a failed or unreadable
                        // notification load also skips the surveys.
                        IniciaAdapter(datos);
                        RecuperaEncuestas();
                    } else {
                        Log.d("Marco", "Ocurrió un error al recuperar las notificaciones");
                    }
                } catch (NullPointerException e) {
                    Log.d("Marco", "Ocurrió un error al recuperar las notificaciones: " + e.toString());
                }
            }
            @Override
            public void onFailure(Call<RespuestaNotificaciones> call, Throwable t) {
                swipe_refresh.setRefreshing(false);
                Log.d("Marco", "Ocurrió un error al recuperar las notificaciones: " + t.toString());
            }
        });
    }

    void RecuperaEncuestas() {
        Log.d("MARCO", "Entrmaos a buscar las encuestas en NotificacionesFragment");

        swipe_refresh.setRefreshing(true);
        new EncuestasService().getEncuestas().enqueue(new Callback<RespuestaEncuesta>() {
            @Override
            public void onResponse(Call<RespuestaEncuesta> call, Response<RespuestaEncuesta> response) {
                swipe_refresh.setRefreshing(false);
                try {
                    if (response.body().exito) {
                        Log.d("Marco", "Exito al recuperar las encuestas");

                        // A null body, valor or encuestas list throws NullPointerException, which
                        // is caught below and only logged.
                        List<RespuestaEncuestasDatos> encuestas = response.body().valor.encuestas;
                        NotificacionesSort notificacionSort;

                        for (int i = 0; i < encuestas.size(); i++) {
                            long startTime = 0;
                            long endTime = 0;
                            try {
                                // Day-month-year with 24-hour time; each parsed value becomes
                                // epoch milliseconds.
                                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                // If aplicarDesde fails to parse, neither time is set and both
                                // stay 0. If only aplicarHasta fails, endTime alone stays 0.
                                startTime = format.parse(encuestas.get(i).aplicarDesde).getTime();

                                endTime = format.parse(encuestas.get(i).aplicarHasta).getTime();

                            } catch (ParseException ex) {
                                ex.printStackTrace();
                            }
                            // Built like a notification but with type "encuesta" and false where a
                            // notification passes its isRead flag. irObjetoNotificacion forwards
                            // the type, so the detail screen takes its survey branch.
                            notificacionSort = new NotificacionesSort();
                            notificacionSort.SetData(Integer.toString(encuestas.get(i).id),
                                    encuestas.get(i).titulo,
                                    encuestas.get(i).descripcion,
                                    startTime,
                                    endTime,
                                    "encuesta",
                                    false,
                                    "");

                            datos.add(indice, notificacionSort);
                            Log.d("Marco", "Tenemos esto: " + datos.get(indice).listData());
                            indice++;
                            // Every survey adds one to the badge.
                            badgeCount++;
                        }
                        ((MainActivity) getActivity()).notificaciones = badgeCount;
                        // ShortcutBadger sets the launcher icon's badge number to the combined
                        // count.
                        ShortcutBadger.applyCount(getContext(), badgeCount);
                        // The drawer's badge shows the combined count too, as after the notifications.
                        ((MainActivity) getActivity()).ColocaBadge();

                        //Aqui ordenariamos las tarjetas
                        Collections.sort(datos, new Comparator<NotificacionesSort>() {
                            @Override
                            public int compare(NotificacionesSort o1, NotificacionesSort o2) {
                                // Comparing o2 to o1 gives newest first, and Long.compareTo avoids
                                // the overflow that a subtraction could hit. Dates 100 and 300
                                // sort as 300, 100. Collections.sort is stable, so entries with
                                // equal dates keep their insertion order.
                                return Long.valueOf(o2.date).compareTo(o1.date);
                            }
                        });
                        final List<NotificacionesSort> notis = new ArrayList<>();
                        int cont_noti = 0;
                        for (int s = 0; s < datos.size(); s++) {
                            if(!datos.get(s).isRead) {
                                notis.add(cont_noti, datos.get(s));
                                cont_noti++;
                            }
                        }
                        // The "Todos" tab is the one selected by RecuperaNotis.
                        IniciaAdapter(datos);
                    } else {
                        Log.d("Marco", "Ocurrió un error al recuperar las encuestas");
                    }
                } catch (NullPointerException e) {
                    Log.d("Marco", "Ocurrió un error al recuperar las encuestas: " + e.toString());
                }
            }

            @Override
            public void onFailure(Call<RespuestaEncuesta> call, Throwable t) {
                // On failure the notifications already shown stay in place.
                swipe_refresh.setRefreshing(false);
                Log.d("Marco", "Ocurrió un error al recuperar las encuestas: " + t.toString());
            }
        });
    }

    void IniciaAdapter(final List<NotificacionesSort> datos){
        // Each call binds a new AdapterNotis over the given list, which is either datos or a
        // filtered copy of it.
        lv_notis.setAdapter(new AdapterNotis(getActivity().getBaseContext(),datos));
        ColorDrawable c = new ColorDrawable(getActivity().getResources().getColor(R.color.colorBlanco));
        lv_notis.setDivider(c);
        // The divider height is given in pixels.
        lv_notis.setDividerHeight(10);

        // The handler reads from the list passed in, which shadows the datos field, so position
        // indexes the list currently shown, filtered or not.
        lv_notis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                notificacionValidando = datos.get(position);
                // For entries where EsCalificacion is true, the tickets are fetched first; the
                // result arrives in boletosAutobusRecuperados.
                if ( datos.get(position).EsCalificacion() ){
                    // The loading shown here is ended by HideLoading in boletosAutobusRecuperados.
                    ShowLoading();
                    BoletosFetcher boletosFetcher = new BoletosFetcher(myself);
                    boletosFetcher.RecuperarBoletosAutobus();
                } else {
                    irObjetoNotificacion(datos.get(position));
                }
            }
        });
    }

    void irObjetoNotificacion(NotificacionesSort notificacion){
        Bundle bundle = new Bundle();
        bundle.putString("titulo", notificacion.titulo);
        bundle.putString("mensaje", notificacion.mensaje);
        // The ids were built with Integer.toString, so parsing them back gives the server id.
        bundle.putInt("notificationId", Integer.valueOf(notificacion.id));
        bundle.putBoolean("isRead", notificacion.isRead);
        // InicioEncuestaFragment shows its notification branch only for "noti".
        bundle.putString("tipo", notificacion.tipo);
        InicioEncuestaFragment fragment = new InicioEncuestaFragment();
        fragment.setArguments(bundle);
        // Added to the back stack so Back returns to this list, which then reloads in onStart.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.main_fragment,fragment)
                .addToBackStack(null)
                .commit();
    }

    void ClickNoLeidos(){
        botonTodos.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        botonNoLeidos.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
        botonLeidos.setBackgroundColor(getResources().getColor(android.R.color.transparent));


        // Unread entries in the current datos order, which is date order once the surveys have
        // loaded. cont_noti always equals the list size, so each add appends. Surveys are
        // included, since they carry false in the isRead position.
        List<NotificacionesSort> notificaciones = new ArrayList<>();
        int cont_noti = 0;
        if(datos != null){
           for (int i = 0; i < datos.size();i++){
            if(!datos.get(i).isRead) {
                notificaciones.add(cont_noti, datos.get(i));
                cont_noti++;
            }
        }
        }

        IniciaAdapter(notificaciones);
    }

    void ClickLeidos(){
        botonTodos.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        botonNoLeidos.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        botonLeidos.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));


        // Keeps only entries whose isRead is true, so surveys, added with false, never appear on
        // this tab.
        List<NotificacionesSort> notificaciones = new ArrayList<>();
        int cont_noti = 0;
        for (int i = 0; i < datos.size();i++){
            if(datos.get(i).isRead) {
                notificaciones.add(cont_noti, datos.get(i));
                cont_noti++;
            }
        }

        IniciaAdapter(notificaciones);
    }

    void ClickTodos(){
        //Configuramos los pestañas para Todos
        botonTodos.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corners_round_button));
        botonNoLeidos.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        botonLeidos.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Rebinds the full list, sorted by date if the surveys have loaded.
        IniciaAdapter(datos);
    }

    @Override
    public void boletosAutobusRecuperados(List<RespuestaBoletosContent> boletos, List<String> formasDePago, List<Boolean> cambiados, boolean error, String mostrarError) {
        // Ends the loading shown when the entry was tapped.
        HideLoading();
        for (RespuestaBoletosContent boletosContent : boletos) {
            Log.d("MARCO", "Entrmaos a comparar la referencia: " + notificacionValidando.reference + " y el folio: " + boletosContent.contenido.folioPreimpreso);
            // A ticket matches when its folioPreimpreso equals the entry's reference, it is
            // calificable, and it has no calificacionViaje yet. The first match wins.
            if (boletosContent.contenido.folioPreimpreso.equals(notificacionValidando.reference) && boletosContent.calificable && boletosContent.calificacionViaje == null) {
                ((MainActivity) getActivity()).boletoCalificar = boletosContent;
                // The ticket is handed over through MainActivity.boletoCalificar before
                // CalificarViajeFragment opens.
                CalificarViajeFragment fragment = new CalificarViajeFragment();
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_fragment, fragment)
                        .addToBackStack(null)
                        .commit();
                return;
            }
        }
        // With no matching ticket that can be rated, including an empty list, the entry opens like
        // any other.
        irObjetoNotificacion(notificacionValidando);
    }
}
