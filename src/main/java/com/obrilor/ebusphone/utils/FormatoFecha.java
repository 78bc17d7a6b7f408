/*
 * Plain holder of two public string fields and no behavior.
 */
package com.obrilor.ebusphone.utils;

public class FormatoFecha {
    public String formatoCorrrida;
    public String formatoRegistro;
}
