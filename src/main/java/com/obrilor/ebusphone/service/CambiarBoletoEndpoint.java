/*
 * Declares the ticket change call, which posts the new Asiento as JSON under the folio; the folio
 * is put into the path without URL-encoding.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CambiarBoletoEndpoint {

    @POST("/er/cambiar/{folio}")
    public Call<RespuestaGenerica<RespuestaVenta>> cambiar(@Path(value="folio",encoded = true) String folio, @Body Asiento asiento);

}
