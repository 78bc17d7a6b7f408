// Stand-in for Google Analytics' e-commerce Product (play-services-analytics is not served here).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> valores = new HashMap<>();

    public Product setId(String id) { valores.put("id", id); return this; }
    public Product setName(String name) { valores.put("nm", name); return this; }
    public Product setCategory(String category) { valores.put("ca", category); return this; }
    public Product setVariant(String variant) { valores.put("va", variant); return this; }
    public Product setPrice(double price) { valores.put("pr", String.valueOf(price)); return this; }
    public Product setQuantity(int quantity) { valores.put("qt", String.valueOf(quantity)); return this; }

    public Map<String, String> valores() { return valores; }
}
