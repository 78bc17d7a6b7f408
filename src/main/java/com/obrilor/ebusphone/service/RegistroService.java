/*
 * Thin pass-through that forwards sign-up requests to a RegistroEndpoint built through the
 * one-argument ServiceGenerator.createService, so requests carry no Authorization header. Each
 * method returns the unexecuted Call, and the caller chooses to execute or enqueue it.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;

public class RegistroService {
    /**
     * Built when the service object is constructed, with request logging and the 180-second
     * timeouts that the one-argument createService applies.
     */
    RegistroEndpoint endpoint = ServiceGenerator.createService(RegistroEndpoint.class);

    public Call<RespuestaGenerica> makeLogin (
            String fullName,
            String email,
            String password,
            String matchingPassword,
            String birthday,
            String phone,
            String postalCode,
            String occupation,
            String gender,
            String specialAttention,
            String specialAttentionNotes,
            String signupPoint
    ){
        // Only argument order decides the mapping here. Swapping two String parameters still
        // compiles but sends each value under the wrong field name.
        return endpoint.makeLogin(
                fullName,
                email,
                password,
                matchingPassword,
                birthday,
                phone,
                postalCode,
                occupation,
                gender,
                specialAttention,
                specialAttentionNotes,
                signupPoint
                );
    }
    public Call<RespuestaGenerica> registroFacebook(String fbToken, String fullName, String email){
        return endpoint.registroFacebook(fbToken,fullName, email);
    }

    public Call<RespuestaGenerica> registroTwitterProvisional(long id, String twitterToken, String twitterTokenSecret, String fullname){
        return endpoint.registroTwitterProvisional(id, twitterToken, twitterTokenSecret, fullname);
    }
    /**
     * The parameter is named idToken here but is sent as the google_access_token field.
     */
    public Call<RespuestaRegistro> registroGoogle(String idToken, String fullName, String email){
        return endpoint.registroGoogle(idToken, fullName, email);
    }
}
