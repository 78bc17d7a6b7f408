/*
 * Forwards sales to a VenderEndpoint built with the Bearer token that TokenManager holds when this
 * object is created, so the token must be set first.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;

public class VenderService {

    VenderEndpoint endpoint = ServiceGenerator.createService(VenderEndpoint.class, TokenManager.getAccessToken());

    public Call<RespuestaGenerica<RespuestaVenta>> vender(
            Long formaDePagoId,
            VentaRequest ventaRequest
    ) {
        return endpoint.vender(formaDePagoId, ventaRequest);

    }
}
