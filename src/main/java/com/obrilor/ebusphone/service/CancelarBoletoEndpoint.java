/*
 * Declares ticket cancellation, which sends the folio as a single form field and decodes the reply
 * into RespuestaCancelarBoleto.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CancelarBoletoEndpoint {

    @FormUrlEncoded
    @POST("/er/cancelar")
    public Call<RespuestaGenerica<RespuestaCancelarBoleto>> cancelar(@Field("folio") String folio);
}
