/*
 * Declares the Retrofit POSTs for the loyalty-program paths. Linking and unlinking send JSON
 * bodies, and a client lookup returns its typed data as PuntoAbordoUsuario.
 */
package com.obrilor.ebusphone.service.PuntoAbordo;

import com.obrilor.ebusphone.model.PuntoAbordo.DesvincularSend;
import com.obrilor.ebusphone.model.PuntoAbordo.PuntoAbordoUsuario;
import com.obrilor.ebusphone.model.PuntoAbordo.VincularSend;
import com.obrilor.ebusphone.service.RespuestaGenerica;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PuntoAbordoEndpoint {

    @POST("/programa-de-lealtad/vincular")
    Call<RespuestaGenerica> vincular(@Body VincularSend body);

    @POST("/programa-de-lealtad/desvincular")
    Call<RespuestaGenerica> desvincular( @Body DesvincularSend body );

    /**
     * Takes no arguments, so the request carries no parameters of its own.
     */
    @POST("/programa-de-lealtad/consultar-cliente")
    Call<RespuestaGenerica<PuntoAbordoUsuario>> consultar();
}
