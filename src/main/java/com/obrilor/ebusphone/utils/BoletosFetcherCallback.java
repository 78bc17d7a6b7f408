/*
 * Receives BoletosFetcher's result: a list of FoliosBoletos for recent purchases, or an error
 * signal.
 */
package com.obrilor.ebusphone.utils;

import com.obrilor.ebusphone.service.FoliosBoletos;

import java.util.List;

public interface BoletosFetcherCallback
{
    void BoletosEncontrados(List<FoliosBoletos> boletos);

    void ErrorAlCargarBoletos();
}
