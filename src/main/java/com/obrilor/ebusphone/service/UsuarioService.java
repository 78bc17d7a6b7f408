/*
 * Forwards account calls to UsuarioEndpoint instances built with the Bearer token that
 * TokenManager holds when this object is created. setAccessToken must run before construction, and
 * a later token change needs a new instance. Each method returns the unexecuted Call.
 */
package com.obrilor.ebusphone.service;

import retrofit2.Call;

public class UsuarioService {

    /**
     * Both fields are built the same way, each with its own OkHttp client. Password calls use the
     * second field and everything else uses the first.
     */
    UsuarioEndpoint endpoint = ServiceGenerator.createService(
            UsuarioEndpoint.class, TokenManager.getAccessToken());
    UsuarioEndpoint cambiarDatosEndpoint = ServiceGenerator.createService(
            UsuarioEndpoint.class, TokenManager.getAccessToken());

    /**
     * The argument is the token to revoke; the request itself is authenticated with the token
     * captured at construction.
     */
    public Call<RespuestaGenerica> logout(
            String authtoken) {
        return endpoint.logout(authtoken);
    }

    public Call<RespuestaGenerica<UsuarioDatos>> getDatos() {
        return endpoint.getDatos();
    }

    public Call<RespuestaGenerica> updateDatos(int id, String phone, String birthday,
                                                  String fullname, String postalCode, String email) {
        return endpoint.updateDatos(id,
                phone,
                birthday,
                fullname,
                postalCode,
                email
        );
    }

    /**
     * Order decides the mapping: cc_number to numeroCC, security_code to codigoSeguridad,
     * expiration to fechaExpiracion, userName to nombreCompleto, cardType to tipo.
     */
    public Call<RespuestaGenerica<FormaDePago>> agregaTarjeta (
            long cc_number,
            String security_code,
            String expiration,
            String userName,
            String cardType){
        return endpoint.agregaTarjeta(
                cc_number,
                security_code,
                expiration,
                userName,
                cardType);
    }

    public Call<RespuestaBoletos> getBoletos(){
        return endpoint.getBoletos();
    }

    public Call<RespuestaGenerica> deleteTarjeta(int formaPagoId){
        return endpoint.deleteTarjeta(formaPagoId);
    }

    public Call<RespuestaGenerica> actualizarContra(
            int id, String oldPass, String newPass, String rNewPass
    ){
        return cambiarDatosEndpoint.updatePassword(
                id, oldPass, newPass, rNewPass
        );
    }

    public Call<RespuestaGenerica> resetPassword(
            String email
    ){
        return cambiarDatosEndpoint.resetPassword(email);
    }
}
