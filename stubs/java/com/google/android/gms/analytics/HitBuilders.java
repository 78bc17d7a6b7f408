// Stand-in for Google Analytics' hit builders (play-services-analytics is not served here).
// Builds the same parameter maps the real builders do, for the stand-in Tracker to keep.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {
        protected final Map<String, String> valores = new HashMap<>();
        private int productos = 0;

        @SuppressWarnings("unchecked")
        protected T set(String clave, String valor) {
            valores.put(clave, valor);
            return (T) this;
        }

        public T addProduct(Product producto) {
            productos++;
            for (Map.Entry<String, String> e : producto.valores().entrySet()) {
                valores.put("&pr" + productos + e.getKey(), e.getValue());
            }
            return set("&pr", String.valueOf(productos));
        }

        public T setProductAction(ProductAction accion) {
            valores.putAll(accion.valores());
            return set("&pa", accion.accion());
        }

        public Map<String, String> build() {
            return new HashMap<>(valores);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
