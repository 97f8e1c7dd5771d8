/* Stand-in (stubs/): the session object of Akamai's Media Analytics (QoS) SDK for Android
   (com.akamai.android.analytics), which is not served. It keeps the state it is told (viewer id,
   custom data, session and play state, the playhead the player reports) and logs every call with
   that state, instead of sending Akamai's beacons. */
package com.akamai.android.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class AnalyticsPlugin {

    private static final String TAG = "AkamaiAnalytics";

    private final String configUrl;
    private final HashMap<String, String> data = new HashMap<>();
    private String viewerId;
    private PluginCallBacks callbacks;
    private String state = "idle";
    private boolean inAd;
    private int bitrate;

    public AnalyticsPlugin(Context context, String configUrl) {
        this.configUrl = configUrl;
        Log.i(TAG, "plugin created, config " + configUrl);
    }

    public void setViewerId(String viewerId) {
        this.viewerId = viewerId;
        Log.i(TAG, "viewerId " + viewerId);
    }

    public void setData(String name, String value) {
        data.put(name, value);
        Log.i(TAG, "data " + name + "=" + value);
    }

    public void handleSessionInit(PluginCallBacks callbacks) {
        this.callbacks = callbacks;
        state = "init";
        inAd = false;
        report("sessionInit", "config=" + configUrl + " viewerId=" + viewerId + " data=" + data);
    }

    public void handlePlaying() {
        state = "playing";
        report("playing", null);
    }

    public void handlePause() {
        state = "paused";
        report("pause", null);
    }

    public void handleResume() {
        state = "playing";
        report("resume", null);
    }

    public void handleBufferStart() {
        state = "buffering";
        report("bufferStart", null);
    }

    public void handleBufferEnd() {
        state = "playing";
        report("bufferEnd", null);
    }

    public void handleBitRateSwitch(int bitrate) {
        report("bitrateSwitch", this.bitrate + " -> " + bitrate);
        this.bitrate = bitrate;
    }

    public void handleAdStart(String adId) {
        inAd = true;
        report("adStart", adId);
    }

    public void handleAdComplete() {
        inAd = false;
        report("adComplete", null);
    }

    public void handleError(String error) {
        state = "error";
        report("error", error);
    }

    public void handlePlayEnd(String reason) {
        report("playEnd", reason);
        state = "idle";
        inAd = false;
        callbacks = null;
    }

    private void report(String event, String detail) {
        String position = callbacks == null ? "-"
                : callbacks.streamHeadPosition() + "/" + callbacks.streamLength()
                        + (callbacks.isLive() ? " live" : " vod");
        Log.i(TAG, event + (detail != null ? " " + detail : "") + " [state=" + state
                + " ad=" + inAd + " pos=" + position + "]");
    }
}
