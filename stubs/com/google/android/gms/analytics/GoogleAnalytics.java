/* Stand-in (stubs/): GoogleAnalytics of Google Play services Analytics (Universal Analytics v3,
   com.google.android.gms:play-services-analytics), which is served only on Google's Maven
   repository, not on Maven Central. It makes Trackers that keep and log the hits they are given. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A tracker that sends to the given property (UA-XXXX-Y).
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
