/*
 * Wraps HoraEndPoint, building it once per instance with the access token read at construction.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;

public class HoraService  {

    HoraEndPoint horaEndpoint = ServiceGenerator.createService(
            HoraEndPoint.class,
            TokenManager.getAccessToken());


    public Call<Long> getTiempo() {
        return horaEndpoint.getTiempo();
    }
}
