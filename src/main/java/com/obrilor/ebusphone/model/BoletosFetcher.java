package com.obrilor.ebusphone.model;

import android.util.Log;

import com.obrilor.ebusphone.service.RespuestaBoletos;
import com.obrilor.ebusphone.service.RespuestaBoletosContent;
import com.obrilor.ebusphone.service.UsuarioService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads all of the user's tickets, with no date filter, and reports them to a BoletosListener
 * together with each ticket's payment type and changed flag (the same lists MisBoletosFragment
 * builds). The listener is always called; on failure it gets empty lists and error = true.
 */
public class BoletosFetcher {

    /**
     * Passed to the listener only when error is true.
     */
    private static final String ERROR_CONEXION = "No se pudieron recuperar tus boletos. Revisa tu conexión e intenta de nuevo.";

    private BoletosListener listener;

    public BoletosFetcher(BoletosListener listener) {
        this.listener = listener;
    }

    public void RecuperarBoletosAutobus() {
        // Asynchronous; the listener is called on the main thread by Retrofit.
        new UsuarioService().getBoletos().enqueue(new Callback<RespuestaBoletos>() {
            @Override
            public void onResponse(Call<RespuestaBoletos> call, Response<RespuestaBoletos> response) {
                try {
                    // Retrofit gives a null body for a non-2xx or empty response. That case and a
                    // null content list both report an error.
                    if (response.body() != null && response.body().content != null) {
                        List<RespuestaBoletosContent> boletos = response.body().content;
                        List<String> formasDePago = new ArrayList<>();
                        List<Boolean> arregloCambiados = new ArrayList<>();
                        // Same order as the server list, one entry per ticket.
                        for (int i = 0; i < boletos.size(); i++) {
                            // A ticket without reciboPayU gets a null entry, so the lists stay the
                            // same length as boletos.
                            formasDePago.add(boletos.get(i).reciboPayU != null ? boletos.get(i).reciboPayU.tipoFormaDePago : null);
                            arregloCambiados.add(boletos.get(i).cambiado);
                        }
                        listener.boletosAutobusRecuperados(boletos, formasDePago, arregloCambiados, false, "");
                    } else {
                        Log.d("BoletosFetcher", "Error al recuperar los boletos, response is null");
                        ReportarError();
                    }
                } catch (NullPointerException e) {
                    Log.d("BoletosFetcher", "Error a la hora de recuperar los boletos: " + e.toString());
                    ReportarError();
                }
            }

            @Override
            public void onFailure(Call<RespuestaBoletos> call, Throwable t) {
                Log.d("BoletosFetcher", "Error a la hora de recuperar los boletos en el onFailure: " + t.toString());
                ReportarError();
            }
        });
    }

    /**
     * New empty lists on every call, so the listener may keep or modify them.
     */
    private void ReportarError() {
        listener.boletosAutobusRecuperados(new ArrayList<RespuestaBoletosContent>(), new ArrayList<String>(),
                new ArrayList<Boolean>(), true, ERROR_CONEXION);
    }
}
