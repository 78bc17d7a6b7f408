// Stand-in for Google Analytics' Tracker (play-services-analytics is not served here).
// It keeps every hit it is sent, in order, and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> guardado = new HashMap<>(hit);
        if (screenName != null) guardado.put("&cd", screenName);
        hits.add(guardado);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
