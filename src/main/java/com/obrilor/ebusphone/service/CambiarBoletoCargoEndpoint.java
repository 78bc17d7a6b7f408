/*
 * Declares the paid ticket change. The old folio and the payment method id go into the path
 * without URL-encoding, and the new sale request goes as a JSON body answered with a
 * RespuestaVenta.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CambiarBoletoCargoEndpoint {

    @POST("/v2/er/cambiar/{folio}/{formaDePagoId}")
    public Call<RespuestaGenerica<RespuestaVenta>> cambiarCargo(@Path(value="folio",encoded = true) String folio,
                                                                @Path(value="formaDePagoId",encoded = true) Long formaDePagoId,
                                                                @Body VentaRequest solicitud);
}
