/*
 * Declares the Retrofit routes for creating an account: one full sign-up form and three social
 * sign-ups that send a provider token with the name and email. Every route posts form-encoded
 * fields. Each returns a Call that does nothing until it is executed or enqueued.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RegistroEndpoint {

    /**
     * Each argument becomes one form field under the quoted name, and Retrofit leaves a null
     * argument out of the body.
     */
    @FormUrlEncoded
    @POST("/signup")
    public Call<RespuestaGenerica> makeLogin(
            @Field("fullName") String fullName,
            @Field("email") String email,
            @Field("password")String password,
            @Field("matchingPassword") String matchingPassword,
            @Field("birthday")String birthday,
            @Field("phone")String phone,
            @Field("postalCode")String postalCode,
            @Field("occupation")String occupation,
            @Field("gender")String gender,
            @Field("specialAttention")String specialAttention,
            @Field("specialAttentionNotes")String specialAttentionNotes,
            @Field("signupPoint")String signupPoint);

    /**
     * This path has no leading slash, so Retrofit resolves it against the base URL's path instead
     * of the host root. With a base URL that has no path, both forms reach the same place.
     */
    @FormUrlEncoded
    @POST("signup/fb")
    public Call<RespuestaGenerica> registroFacebook(
            @Field("fb_access_token") String fbToken,
            @Field("fullName") String fullName,
            @Field("email") String email
    );
    /**
     * Unlike the other sign-up routes, the reply here is parsed as RespuestaRegistro.
     */
    @FormUrlEncoded
    @POST("/signup/google")
    public Call<RespuestaRegistro> registroGoogle(
            @Field("google_access_token") String googleToken,
            @Field("fullName") String fullName,
            @Field("email") String email
    );

    /**
     * The Twitter user id is put into the URL path as written, without percent-encoding. The token
     * and its secret go as form fields.
     */
    @FormUrlEncoded
    @POST("/signup/twitter/{userID}")
    public Call<RespuestaGenerica> registroTwitterProvisional(
            @Path(value = "userID", encoded = true) long id,
            @Field("twitter_access_token") String twitterToken,
            @Field("twitter_access_token_secret") String twitterTokenSecret,
            @Field("fullName") String fullname
    );
}
