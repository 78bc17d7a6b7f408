// Stand-in for Google Analytics' e-commerce ProductAction (play-services-analytics is not served here).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Google Analytics' ProductAction, only the purchase action and three transaction setters
 * exist here.
 */
public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final String accion;
    private final Map<String, String> valores = new HashMap<>();

    public ProductAction(String accion) { this.accion = accion; }

    public ProductAction setTransactionId(String id) { valores.put("&ti", id); return this; }
    public ProductAction setTransactionAffiliation(String a) { valores.put("&ta", a); return this; }
    public ProductAction setTransactionRevenue(double revenue) { valores.put("&tr", String.valueOf(revenue)); return this; }

    public String accion() { return accion; }
    public Map<String, String> valores() { return valores; }
}
