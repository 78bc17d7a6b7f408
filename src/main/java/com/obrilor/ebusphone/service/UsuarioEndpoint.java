/*
 * Retrofit routes for the signed-in user: reading and updating the profile, listing tickets,
 * managing saved cards, changing and resetting the password, and revoking the token.
 * UsuarioService builds it with a Bearer header on every request.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface UsuarioEndpoint {

    @GET("/v7/boletos")
    public Call<RespuestaBoletos> getBoletos();

    /**
     * The token to revoke goes as a form field, separate from the Authorization header that sends
     * the call.
     */
    @FormUrlEncoded
    @POST("/oauth/token/revoke")
    public Call<RespuestaGenerica> logout(
            @Field("token") String authToken
    );

    /**
     * The only route typed RespuestaGenerica<UsuarioDatos>, so valor is parsed into a
     * UsuarioDatos. The raw RespuestaGenerica routes leave valor untyped.
     */
    @GET("/v2/me")
    public Call<RespuestaGenerica<UsuarioDatos>> getDatos();

    /**
     * encoded=true puts the id into the path without percent-encoding, which changes nothing for
     * an int.
     */
    @FormUrlEncoded
    @PUT("/user/{id}")
    public Call<RespuestaGenerica> updateDatos(
            @Path(value="id", encoded=true) int id,
            @Field("phone")String phone,
            @Field("birthday")String birthday,
            @Field("fullName")String fullName,
            @Field("postalCode")String postalCode,
            @Field("email") String email
    );

    /**
     * The card number is a long and is sent as its decimal text. The reply's valor is parsed as a
     * FormaDePago.
     */
    @FormUrlEncoded
    @POST("/formaDePago")
    public Call<RespuestaGenerica<FormaDePago>> agregaTarjeta(
            @Field("numeroCC") long numeroCC,
            @Field("codigoSeguridad") String codigoSeguridad,
            @Field("fechaExpiracion") String fechaExpiracion,
            @Field("nombreCompleto") String nombreCompleto,
            @Field("tipo") String tipo);
    @DELETE("/formaDePago/{formaDePagoId}")
    public Call<RespuestaGenerica> deleteTarjeta(
        @Path(value = "formaDePagoId",encoded = true) int formaPagoID);


    @FormUrlEncoded
    @PUT("/user/{id}/password")
    public Call<RespuestaGenerica> updatePassword(
            @Path(value= "id", encoded = true) int id,
            @Field("oldPassword") String oldPassword,
            @Field("password") String password,
            @Field("matchingPassword") String matchingPassword
    );

    /**
     * Needs only an email, so it works without a user id.
     */
    @FormUrlEncoded
    @POST("/user/resetPassword")
    public Call<RespuestaGenerica> resetPassword(
        @Field("email") String email
);


}
