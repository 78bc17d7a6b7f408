/*
 * Gives callers the survey list, detail and answer Calls without any Retrofit setup. Each method
 * passes its arguments to EncuestaEndpoint unchanged and returns the Call unexecuted.
 */
package com.obrilor.ebusphone.service.Notificaciones;

import com.obrilor.ebusphone.model.Notificaciones.ResponderEncuestaRequest;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaEncuesta;
import com.obrilor.ebusphone.model.Notificaciones.RespuestaEncuestasDatos;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.ServiceGenerator;
import com.obrilor.ebusphone.service.TokenManager;

import retrofit2.Call;

public class EncuestasService {

    /**
     * The access token is read once, when the instance is built, and that value is passed to
     * createService for the life of this object.
     */
    EncuestaEndpoint endpoint = ServiceGenerator.createService( EncuestaEndpoint.class, TokenManager.getAccessToken() );

    public Call<RespuestaEncuesta> getEncuestas(){
        return this.endpoint.getEncuestas();
    }

    public Call< RespuestaGenerica< RespuestaEncuestasDatos >> abrirEncuesta(long encuestaId){
        return this.endpoint.abrirEncuesta(encuestaId);
    }

    /**
     * The primitive id is boxed to Long for the endpoint, so it can never be null at that call.
     */
    public Call<RespuestaGenerica> responderEncuesta(long encuestaId, ResponderEncuestaRequest request){
        return this.endpoint.responder(encuestaId, request);
    }

}
