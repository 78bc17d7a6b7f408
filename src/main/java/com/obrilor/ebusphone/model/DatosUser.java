package com.obrilor.ebusphone.model;

/**
 * Passenger data for one selected seat. In memory only.
 */
public class DatosUser {

    /**
     * All three fields start null, not "", until the screen fills them.
     */
    public DatosUser() {
    }

    public String nombre;

    /**
     * Age as text; "" when not given. Readers call Integer.valueOf on it.
     */
    public String edad;

    /**
     * "H" or "M".
     */
    public String genero;
}
