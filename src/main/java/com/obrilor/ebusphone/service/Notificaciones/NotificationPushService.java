/*
 * Passes each push-notification operation to a NotificationPushEndpoint built per instance. It
 * returns unexecuted Calls, so the caller chooses synchronous or asynchronous execution and reads
 * the RespuestaGenerica result.
 */
package com.obrilor.ebusphone.service.Notificaciones;

import com.obrilor.ebusphone.model.Notificaciones.RespuestaNotificaciones;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.ServiceGenerator;
import com.obrilor.ebusphone.service.TokenManager;

import retrofit2.Call;

public class NotificationPushService {

    /**
     * Built when the service is constructed. The access token current at that moment is the one
     * passed to createService, and this instance never sees later changes.
     */
    NotificationPushEndpoint endpoint = ServiceGenerator.createService( NotificationPushEndpoint.class, TokenManager.getAccessToken() );

    /**
     * The token passed here and to eliminaDispositivo is the same identifier. Here it is sent as a
     * form field, and in eliminaDispositivo as a query parameter.
     */
    public Call<RespuestaGenerica> registraDispositivo(String token){
        return this.endpoint.registraDispositivo(token);
    }

    public Call<RespuestaGenerica> eliminaDispositivo(String token){
        return this.endpoint.eliminaDispositivo(token);
    }

    public Call<RespuestaNotificaciones> listaNotificaciones(){
        return this.endpoint.listaNotificaciones();
    }

    public Call<RespuestaGenerica> marcaNotificacion(int id){
        return this.endpoint.marcaNotificacion(id);
    }

    public Call<RespuestaGenerica> eliminaNotificacion(int id){
        return this.endpoint.eliminaNotificacion(id);
    }

}
