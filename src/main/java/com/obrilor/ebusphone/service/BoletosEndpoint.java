/*
 * Declares the Retrofit HTTP contract for trips, seats, destinations and ratings. Retrofit turns
 * each method into a Call that sends nothing until it is executed or enqueued. Seat lock and
 * release post form fields, listings send query parameters, and rating posts a JSON body.
 * BoletosService builds the proxy and forwards to it.
 */
package com.obrilor.ebusphone.service;

import com.obrilor.ebusphone.model.CalificacionRequest;
import com.obrilor.ebusphone.model.ConjuntoCorridas;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface  BoletosEndpoint{

    /**
     * Both seat calls send the same four form fields and decode into the same RespuestaAsientos
     * wrapper. The leading slash in each path makes Retrofit resolve it from the host root of the
     * base URL.
     */
    @FormUrlEncoded
    @POST("/er/bloquearAsientos")
    Call<RespuestaGenerica<RespuestaAsientos>> bloquearAsientos(@Field("origen") String origen, @Field("claveCorrida")String claveCorrida,@Field("asientos")String asientos,@Field("tipoDePasajeros")String tipoDePasajeros);

    @FormUrlEncoded
    @POST("/er/liberarAsientos")
    Call<RespuestaGenerica<RespuestaAsientos>> liberaAsientos(@Field("origen") String origen, @Field("claveCorrida")String claveCorrida,@Field("asientos")String asientos,@Field("tipoDePasajeros")String tipoDePasajeros);

    @GET("/er/destinos")
    Call<RespuestaGenerica<String[]>> getDestinos();


    @GET("/er/corridas-desde")
    Call<RespuestaGenerica<Corrida[]>> corridasDesde(@Query("origen") String origen, @Query("fecha") String fecha);

    @GET("/er/asientosDisponibles")
    Call<RespuestaGenerica<RespuestaAsientos>> asientosDisponibles(@Query("origen") String origen, @Query("claveCorrida") String claveCorrida);

    /**
     * The five query parameters are appended as given, and Retrofit leaves out any that are null.
     */
    @GET("/er/corridas")
    Call<ConjuntoCorridas> recuperarCorridas(@Query("origen") String origen,@Query("destino") String destino,
                                                    @Query("empresa") String empresa, @Query("fechaHoraSalida") String fechaHoraSalida,
                                                    @Query("servicio") String servicio);

    /**
     * The rating goes as a JSON body, and the raw RespuestaGenerica reply leaves its payload
     * untyped.
     */
    @POST("/calificaciones/enviar/{folio}")
    public Call<RespuestaGenerica> calificar(@Path("folio") long folio, @Body CalificacionRequest calificacion);


}
