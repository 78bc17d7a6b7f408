/*
 * Builds four Retrofit endpoint proxies and forwards each public method to one of them, returning
 * the unexecuted Call. Trip, seat, destination and rating calls go through BoletosEndpoint. Ticket
 * change, paid change and cancellation each use their own endpoint interface. No method adds logic
 * beyond passing arguments, so callers own execution, threading and error handling.
 */
package com.obrilor.ebusphone.service;

import com.obrilor.ebusphone.model.CalificacionRequest;
import com.obrilor.ebusphone.model.ConjuntoCorridas;

import retrofit2.Call;

public class BoletosService {

    /**
     * TokenManager.getAccessToken is read here and in the three fields below, once each, when the
     * service object is constructed. No method reads it again, so every call uses the value it
     * held at that moment.
     */
    BoletosEndpoint endpoint = ServiceGenerator.createService(BoletosEndpoint.class,
            TokenManager.getAccessToken());
    CambiarBoletoEndpoint cambiarBoletoEndpoint = ServiceGenerator.createService(CambiarBoletoEndpoint.class,
            TokenManager.getAccessToken());

    CambiarBoletoCargoEndpoint cambiarBoletoCargoEndpoint = ServiceGenerator.createService(CambiarBoletoCargoEndpoint.class,
            TokenManager.getAccessToken());
    CancelarBoletoEndpoint cancelarBoletoEndpoint = ServiceGenerator.createService(CancelarBoletoEndpoint.class,
            TokenManager.getAccessToken());


    public  Call<RespuestaGenerica<String[]>> getDestinos(){
        return endpoint.getDestinos();
    }

    public Call<RespuestaGenerica<Corrida[]>> corridasDesde(String origen, String fecha) {

        return endpoint.corridasDesde(origen,fecha);
    }
    public Call<RespuestaGenerica<RespuestaAsientos>> asientosDisponibles(String origen, String claveCorrida) {

        return endpoint.asientosDisponibles(origen,claveCorrida);
    }


    public  Call<RespuestaGenerica<RespuestaAsientos>> bloquearAsientos(String origen, String claveCorrida,String asientos,String tipoDePasajeros){
        return endpoint.bloquearAsientos(origen,claveCorrida,asientos,tipoDePasajeros);
    }

    public  Call<RespuestaGenerica<RespuestaAsientos>> liberaAsientos(String origen, String claveCorrida,String asientos,String tipoDePasajeros){
        return endpoint.liberaAsientos(origen,claveCorrida,asientos,tipoDePasajeros) ;
    }

    public  Call<ConjuntoCorridas> recuperarCorridas(String origen, String destino,
                                                     String empresa, String fechaHoraSalida,
                                                     String servicio){

        return endpoint.recuperarCorridas(origen,destino,empresa,fechaHoraSalida,servicio);
    }


    public  Call<RespuestaGenerica> calificar(long folio, CalificacionRequest calificacion){
        return endpoint.calificar(folio,calificacion);
    }


    public Call<RespuestaGenerica<RespuestaVenta>> cambiar(String folio, Asiento asiento) {
        return cambiarBoletoEndpoint.cambiar(folio, asiento);
    }

    /**
     * The service takes the request first, but the endpoint wants the old folio and the payment id
     * as path segments and the request as the body, hence the reordering. A null formDePagoId
     * makes Retrofit reject the path value when the Call runs.
     */
    public Call<RespuestaGenerica<RespuestaVenta>> cambiarCargo(VentaRequest ventaRequest, String folioAnterior, Long formDePagoId) {
        return cambiarBoletoCargoEndpoint.cambiarCargo(folioAnterior, formDePagoId, ventaRequest);
    }

    public Call<RespuestaGenerica<RespuestaCancelarBoleto>> cancelar(String folio) {
        return cancelarBoletoEndpoint.cancelar(folio);
    }
}
