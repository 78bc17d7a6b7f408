/*
 * Retrofit route that posts a sale as a JSON body, with the payment method id in the path. A null
 * id makes Retrofit throw while building the request.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface VenderEndpoint {

    @POST("/v2/er/vender/{formaDePagoId}")
    public Call<RespuestaGenerica<RespuestaVenta>>vender(
            @Path("formaDePagoId") Long formaDePagoId,
            @Body VentaRequest ventaRequest

    );

}
