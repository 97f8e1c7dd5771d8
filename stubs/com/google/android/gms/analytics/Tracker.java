/* Stand-in (stubs/): the Tracker of Google Play services Analytics (Universal Analytics v3), which
   is not served on Maven Central. It keeps the parameters set on it (e.g. "&cd5" custom
   dimensions), and logs every hit with those parameters added, instead of sending it to Google. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private final Map<String, String> params = new HashMap<>();
    private int hitCount;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Sets a parameter sent with every later hit; a null value removes it.
     */
    public void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    /**
     * Sends one hit (as built by a HitBuilder); its own parameters win over those set on the
     * tracker.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        hitCount++;
        Log.i(TAG, "hit " + hitCount + " to " + trackingId + ": " + sent);
    }
}
