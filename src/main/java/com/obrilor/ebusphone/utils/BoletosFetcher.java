/*
 * Loads the user's tickets through UsuarioService and reports the ones bought in the last few
 * minutes through a BoletosFetcherCallback. The network reply first fills per-ticket payment-type
 * and changed-flag lists. IniciaLista then keeps the tickets whose trip starts after a point 20
 * minutes ago. BuscaBoletosSolicitados narrows those to transactions from the last three minutes.
 * A non-empty result goes to BoletosEncontrados; a null body, a null in the reply, a network
 * failure or an empty result all go to ErrorAlCargarBoletos.
 */
package com.obrilor.ebusphone.utils;

import android.util.Log;

import com.obrilor.ebusphone.service.FoliosBoletos;
import com.obrilor.ebusphone.service.RespuestaBoletos;
import com.obrilor.ebusphone.service.RespuestaBoletosContent;
import com.obrilor.ebusphone.service.UsuarioService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BoletosFetcher
{
    /**
     * Rebuilt by each IniciaLista call and read by BuscaBoletosSolicitados, so the two must run in
     * that order.
     */
    List<RespuestaBoletosContent> boletosFiltrados;
    private BoletosFetcherCallback callback;
    /**
     * Entry i of this list and of arregloCambiados belongs to item i of the reply content.
     */
    List<String> formasDePago;
    List<Boolean> arregloCambiados;

    public BoletosFetcher(BoletosFetcherCallback callback)
    {
        this.callback = callback;
    }

    public void RecuperaBoletos()
    {
        // The request runs asynchronously; Retrofit delivers these callbacks on the Android main
        // thread by default.
        new UsuarioService().getBoletos().enqueue(new Callback<RespuestaBoletos>()
        {
            @Override
            public void onResponse(Call<RespuestaBoletos> call, Response<RespuestaBoletos> response) {
                // A null in the response chain, such as a missing content list, ends up as
                // ErrorAlCargarBoletos; a ticket without reciboPayU gets a null payment type.
                try {
                    // Retrofit gives a null body for a non-successful HTTP reply, which is
                    // reported as an error here.
                    if (response.body() != null) {
                        formasDePago = new ArrayList<>();
                        arregloCambiados = new ArrayList<>();
                        for (int i = 0; i < response.body().content.size(); i++)
                        {
                            // A ticket without a reciboPayU adds null so that the list stays
                            // aligned with the content indexes.
                            formasDePago.add(response.body().content.get(i).reciboPayU != null ? response.body().content.get(i).reciboPayU.tipoFormaDePago : null);
                            arregloCambiados.add(response.body().content.get(i).cambiado);
                        }
                        IniciaLista(response.body().content);
                    } else {
                        Log.d("MisBoletos", "Error al recuperar mis boletos, response is null");
                        BoletosFetcher.this.callback.ErrorAlCargarBoletos();
                    }
                } catch (NullPointerException e) {
                    BoletosFetcher.this.callback.ErrorAlCargarBoletos();
                }
            }

            @Override
            public void onFailure(Call<RespuestaBoletos> call, Throwable t)
            {
                Log.d("MisBoletos", "Error a la hora de recuperar los boletos en el onFailure: " + t.toString());
                BoletosFetcher.this.callback.ErrorAlCargarBoletos();
            }
        });
    }

    void IniciaLista(List<RespuestaBoletosContent> content)
    {
        Log.d("MisBoletos", "Vamos a listar los boletos en el adapter");
        boletosFiltrados = new ArrayList<>();

        // The departure cutoff is 20 minutes before now: a trip that left 15 minutes ago is kept
        // and one that left 25 minutes ago is dropped.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -20);
        Date before20minutes = calendar.getTime();
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        sdf2.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        Log.d("SAMIR", "Hace diez minutos eran las: " + sdf2.format(before20minutes));

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        for (RespuestaBoletosContent r : content)
        {
            try
            {
                // Trip date and time are joined as "dd/MM/yyyy HH:mm" and read at -06:00; a ticket
                // whose text does not parse is logged and left out.
                Date dateTest = simpleDateFormat.parse(r.contenido.fechaViaje + " " + r.contenido.horaViaje);
                if (dateTest.after(before20minutes))
                {
                    boletosFiltrados.add(r);
                }
            }
            catch (ParseException ex)
            {
                Log.d("SAMIR", "Ocurrió un error al formatear la fecha: " + ex.toString());
            }
        }

        Log.d("BROMIO", "Tenemos: " + boletosFiltrados.size() + " boletos activos");

        BuscaBoletosSolicitados();
    }

    void BuscaBoletosSolicitados()
    {
        List<String> boletosSolicitadosIdentificadores = new ArrayList<>();
        List<FoliosBoletos> boletosSolicitados = new ArrayList<>();
        Calendar date2 = Calendar.getInstance();
        Date ahora = date2.getTime();
        // 180000 ms is three minutes, the window for counting a purchase as just made.
        Date before3minutes = new Date(date2.getTimeInMillis() - 180000L);
        Log.d("BROMIO", "La fecha hace tres minutos es: " + before3minutes.toString());
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        sdf2.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        // This replacement formatter has no fixed zone and is used only for the log line below.
        sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Log.d("SAMIR", "Hace tres minutos eran las: " + sdf2.format(ahora));
        for (RespuestaBoletosContent r : boletosFiltrados)
        {
            try
            {

                // fechaHoraTransaccion has minute precision, so a purchase made late in a minute
                // counts as made at its start and can drop out of the window up to a minute early.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
                Date myDate = sdf.parse(r.contenido.fechaHoraTransaccion);
                if (myDate.after(before3minutes))
                {
                    boletosSolicitados.add(new FoliosBoletos(r.contenido));
                    Log.d("BROMIO", "Añadimos un boleto de los que acaba de comprar");
                }
            }
            catch (ParseException ex)
            {
                Log.d("BROMIO", "Error al parsear la fecha");
            }
        }

        // No recent purchase is reported the same way as a load failure.
        if (boletosSolicitados.size() > 0)
        {
            callback.BoletosEncontrados(boletosSolicitados);
        }
        else
        {
            callback.ErrorAlCargarBoletos();
        }
    }

}
