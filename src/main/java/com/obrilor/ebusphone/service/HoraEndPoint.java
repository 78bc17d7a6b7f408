/*
 * Declares GET /hora, whose body Retrofit decodes into a Long.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;
import retrofit2.http.GET;

public interface HoraEndPoint {

    @GET("/hora")
    Call<Long> getTiempo();
}
