/*
 * Declares the token requests for password login and for Facebook, Twitter and Google sign-in.
 * Each returns an AccessToken except Facebook, whose reply decodes into RespuestaFacebook.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface OAuth2Endpoint {

    /**
     * OAuth2 token form: client id and secret, grant type, user credentials and scope are each
     * sent as form fields.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<AccessToken> getToken(@Field("client_id") String clientId, @Field("client_secret") String clientSecret, @Field("grant_type") String grantType, @Field("username") String username, @Field("password") String password, @Field("scope") String scope);

    @FormUrlEncoded
    @POST("/auth/fb")
    public Call<RespuestaFacebook> getTokenFacebook(@Field("fb_access_token") String token);


    /**
     * Sends no body; the numeric user id alone goes in the path, without URL-encoding.
     */
    @POST("/auth/twitter/{userID}")
    Call<AccessToken> getTokenTwitterProvisional(@Path(value="userID", encoded = true) long userID);

    @FormUrlEncoded
    @POST("/auth/twitter")
    public Call<AccessToken> getTokenTwitter(@Field("twitter_access_token") String accessToken, @Field("twitter_access_token_secret") String secretToken);

    @FormUrlEncoded
    @POST("/auth/google")
    public Call<AccessToken> getTokenGoogle(@Field("google_access_token") String token);

}
