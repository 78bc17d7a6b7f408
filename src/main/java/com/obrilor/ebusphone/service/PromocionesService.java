/*
 * Forwards promo quoting and selling to PromocionesEndpoint, whose proxy is built once with the
 * access token read at construction. The quote returns a list of BoletoCotizacion and the sale a
 * RespuestaVenta, each wrapped in RespuestaGenerica.
 */
package com.obrilor.ebusphone.service;

import com.obrilor.ebusphone.model.BoletoCotizacion;

import java.util.ArrayList;

import retrofit2.Call;

public class PromocionesService {
    PromocionesEndpoint endpoint = ServiceGenerator.createService(PromocionesEndpoint.class,
            TokenManager.getAccessToken());

    public Call<RespuestaGenerica<ArrayList<BoletoCotizacion>>> cotizarBoleto(String codigoPromocional, VentaRequest ventaRequest) {
        return endpoint.cotizar(codigoPromocional, ventaRequest);
    }

    public Call<RespuestaGenerica<RespuestaVenta>> vender(Long formaDePagoId, String tokenCodigoPromocional, VentaRequest venta) {
        return endpoint.vender(formaDePagoId, tokenCodigoPromocional, venta);
    }

}
