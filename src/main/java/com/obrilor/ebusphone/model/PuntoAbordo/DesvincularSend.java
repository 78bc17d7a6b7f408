/*
 * Plain holder for a single plataforma string, with no JSON annotations.
 */
package com.obrilor.ebusphone.model.PuntoAbordo;

public class DesvincularSend {

    public String plataforma;
}
