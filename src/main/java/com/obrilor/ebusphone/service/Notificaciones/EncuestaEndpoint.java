/*
 * Declares the Retrofit calls for surveys. They list the surveys for the mobile client type, fetch
 * one survey by id and post an answer to that same id path. Each method only builds a Call, and
 * the caller must execute or enqueue it.
 */
package com.obrilor.ebusphone.service.Notificaciones;

import com.obrilor.ebusphone.model.Notificaciones.ResponderEncuestaRequest;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaEncuesta;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaEncuestasDatos;
import com.obrilor.ebusphone.service.RespuestaGenerica;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EncuestaEndpoint {

    @GET("/encuestas?tipo_cliente=APPMOVIL")
    Call<RespuestaEncuesta> getEncuestas();

    /**
     * With encoded = true the id goes into the path without URL-encoding. A long renders only
     * digits and a minus sign, so nothing here needs escaping.
     */
    @GET("/encuestas/{encuestaId}")
    Call<RespuestaGenerica< RespuestaEncuestasDatos >> abrirEncuesta(@Path(value = "encuestaId", encoded = true) long encuestaId);

    @POST("/encuestas/{encuestaId}")
    Call<RespuestaGenerica> responder(@Path("encuestaId") Long encuestaId, @Body ResponderEncuestaRequest body);
}
