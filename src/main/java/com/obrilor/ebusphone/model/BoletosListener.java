package com.obrilor.ebusphone.model;

import com.obrilor.ebusphone.service.RespuestaBoletosContent;

import java.util.List;

/**
 * Receives the result of BoletosFetcher.RecuperarBoletosAutobus, on success and on failure.
 */
public interface BoletosListener {

    /**
     * @param boletos      all of the user's tickets; empty (never null) on failure
     * @param formasDePago per ticket, reciboPayU.tipoFormaDePago, in the same order as boletos
     * @param cambiados    per ticket, whether it was already changed, in the same order
     * @param error        true when the tickets could not be loaded
     * @param mostrarError message for the user when error is true, otherwise ""
     */
    void boletosAutobusRecuperados(List<RespuestaBoletosContent> boletos, List<String> formasDePago, List<Boolean> cambiados, boolean error, String mostrarError);
}
