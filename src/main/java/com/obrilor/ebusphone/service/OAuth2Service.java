/*
 * Builds the OAuth2 endpoint with client credentials instead of an access token. It forwards
 * password, Facebook, Twitter-by-id and Google logins to that endpoint.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;

public class OAuth2Service {

    OAuth2Endpoint oAuth2Endpoint = ServiceGenerator.createService(OAuth2Endpoint.class, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

    public Call<AccessToken> getAccessToken(String username, String password) {
        // The grant type is fixed to password and the scope to user.
        return oAuth2Endpoint.getToken("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "password", username, password, "user");
    }

    public Call<RespuestaFacebook> getAccessToken(String fbToken) {
        return oAuth2Endpoint.getTokenFacebook(fbToken);
    }

    public Call<AccessToken> getTokenTwitterProvisional(long userID) {
        return oAuth2Endpoint.getTokenTwitterProvisional(userID);
    }

    public Call<AccessToken> getTokenGoogle(String token) {
        return oAuth2Endpoint.getTokenGoogle(token);
    }
}
