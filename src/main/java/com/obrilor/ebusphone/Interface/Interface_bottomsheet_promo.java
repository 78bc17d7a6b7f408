/*
 * Declares a single callback, capturar_codigo_promo, taking no arguments and returning nothing.
 */
package com.obrilor.ebusphone.Interface;

public interface Interface_bottomsheet_promo {
    public void capturar_codigo_promo();
}
