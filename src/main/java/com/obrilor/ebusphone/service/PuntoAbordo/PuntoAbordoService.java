/*
 * Exposes the link, unlink and lookup calls of PuntoAbordoEndpoint. The request objects pass
 * through untouched, and each method returns a Call that the caller must execute. The endpoint is
 * created with the access token read at construction.
 */
package com.obrilor.ebusphone.service.PuntoAbordo;

import com.obrilor.ebusphone.model.PuntoAbordo.DesvincularSend;
import com.obrilor.ebusphone.model.PuntoAbordo.PuntoAbordoUsuario;
import com.obrilor.ebusphone.model.PuntoAbordo.VincularSend;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.ServiceGenerator;
import com.obrilor.ebusphone.service.TokenManager;

import retrofit2.Call;

public class PuntoAbordoService {

    PuntoAbordoEndpoint endpoint = ServiceGenerator.createService( PuntoAbordoEndpoint.class, TokenManager.getAccessToken() );

    public Call<RespuestaGenerica> vincular(VincularSend data){
        return this.endpoint.vincular(data);
    }

    public Call<RespuestaGenerica> desvincular(DesvincularSend data){
        return this.endpoint.desvincular(data);
    }

    /**
     * Only this method returns a typed RespuestaGenerica, so its data can be read as
     * PuntoAbordoUsuario without a cast.
     */
    public Call<RespuestaGenerica<PuntoAbordoUsuario>> consultar(){
        return this.endpoint.consultar();
    }
}
