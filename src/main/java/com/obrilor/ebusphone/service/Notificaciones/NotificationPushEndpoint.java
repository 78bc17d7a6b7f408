/*
 * Declares the Retrofit calls for push notifications. They register and remove a device token,
 * mark a notification opened or deleted, and list sent messages. Each returns a Call that the
 * caller runs.
 */
package com.obrilor.ebusphone.service.Notificaciones;

import com.obrilor.ebusphone.model.Notificaciones.RespuestaNotificaciones;
import com.obrilor.ebusphone.service.RespuestaGenerica;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NotificationPushEndpoint {

    // Registrar en la base del API
    @FormUrlEncoded
    @POST("/push/register")
    Call<RespuestaGenerica> registraDispositivo(@Field("token") String token);

    /**
     * Form-encoded, so the id travels in the request body as notification_id=value. The delete
     * call below uses the same encoding.
     */
    @FormUrlEncoded
    @POST("/push/open")
    Call<RespuestaGenerica> marcaNotificacion( @Field("notification_id") int id);

    @FormUrlEncoded
    @POST("/push/delete")
    Call<RespuestaGenerica> eliminaNotificacion( @Field("notification_id") int id);

    /**
     * A DELETE here carries no form body, so the token goes in the query string instead.
     */
    @DELETE("push/unregister")
    Call<RespuestaGenerica> eliminaDispositivo( @Query("token") String token );

    @GET("/push/sent-messages")
    Call<RespuestaNotificaciones> listaNotificaciones();



}
