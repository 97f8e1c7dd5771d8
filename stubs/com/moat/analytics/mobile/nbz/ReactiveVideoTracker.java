/* Stand-in (stubs/): the ReactiveVideoTracker of the Moat Mobile SDK (partner build
   com.moat.analytics.mobile.nbz), which is not served and whose service is discontinued. It keeps
   the ad it tracks (ad ids, duration, view), the volume and the last event, and logs every call
   with that state instead of sending Moat's measurement. */
package com.moat.analytics.mobile.nbz;

import android.util.Log;
import android.view.View;

import java.util.Map;

public class ReactiveVideoTracker {

    private static final String TAG = "MoatTracker";

    private final String partnerCode;
    private Map<String, String> adIds;
    private int durationMs;
    private View view;
    private boolean tracking;
    private Double volume = MoatAdEvent.VOLUME_UNMUTED;
    private MoatAdEvent lastEvent;

    ReactiveVideoTracker(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    /**
     * Starts tracking one ad of the given length (ms) shown in the view.
     */
    public boolean trackVideoAd(Map<String, String> adIds, Integer durationMs, View view) {
        this.adIds = adIds;
        this.durationMs = durationMs != null ? durationMs : 0;
        this.view = view;
        tracking = true;
        lastEvent = null;
        report("trackVideoAd");
        return true;
    }

    public void dispatchEvent(MoatAdEvent event) {
        if (!tracking) {
            Log.w(TAG, "event " + event + " ignored: no ad tracked");
            return;
        }
        lastEvent = event;
        report("event " + event);
    }

    public void setPlayerVolume(Double volume) {
        this.volume = volume;
        report("volume " + volume);
    }

    public void stopTracking() {
        report("stopTracking");
        tracking = false;
        view = null;
    }

    private void report(String call) {
        Log.i(TAG, call + " [partner=" + partnerCode + " adIds=" + adIds + " duration=" + durationMs
                + "ms view=" + (view != null ? view.getClass().getSimpleName() : null)
                + " volume=" + volume + " last=" + lastEvent + " tracking=" + tracking + "]");
    }
}
