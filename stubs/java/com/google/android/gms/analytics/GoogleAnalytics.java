// Stand-in for Google Analytics' entry point (play-services-analytics is not served here).
// It hands out Trackers that keep their hits locally.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instancia;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instancia == null) instancia = new GoogleAnalytics();
        return instancia;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
