/*
 * Declares promo-code quoting and selling. Both post the sale request as JSON and pass the code or
 * its token as a query parameter, and vender also puts the payment method id in the path.
 */
package com.obrilor.ebusphone.service;

import com.obrilor.ebusphone.model.BoletoCotizacion;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PromocionesEndpoint {
    @POST("/v2/er/promocion/vender/{formaDePagoId}")
    public Call<RespuestaGenerica<RespuestaVenta>> vender(@Path("formaDePagoId") Long formaDePagoId, @Query("tokenCodigoPromocional") String token, @Body VentaRequest venta);

    @POST("/v2/er/promocion/cotizar/")
    public Call<RespuestaGenerica<ArrayList<BoletoCotizacion>>> cotizar(@Query("codigoPromocional") String codigoPromocional, @Body VentaRequest venta);
}
