/*
 * Plain holder for email, phone and plataforma strings, without JSON annotations.
 */
package com.obrilor.ebusphone.model.PuntoAbordo;

public class VincularSend {

    public String emailPL;
    public String telefonoPL;
    public String plataforma;
}
