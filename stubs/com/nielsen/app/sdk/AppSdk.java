/* Stand-in (stubs/): Nielsen's App SDK (com.nielsen.app.sdk.AppSdk, DCR and DTVR measurement),
   which is not served on Maven Central. It keeps what the tracker tells it (app config, play
   info, loaded metadata, playhead, ID3 tags) and logs every call with that state instead of
   sending Nielsen's pings; start-up and closing are reported to the IAppNotifier. */
package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSdk {

    private static final String TAG = "NielsenAppSdk";

    /**
     * These codes are private to this stub and need not match the event codes that Nielsen's SDK
     * reports to an IAppNotifier.
     */
    private static final int EVENT_STARTUP = 1;
    private static final int EVENT_INVALID_CONFIG = 2;
    private static final int EVENT_CLOSED = 3;

    private final IAppNotifier notifier;
    private final boolean valid;

    private JSONObject playInfo;
    private JSONObject metadata;
    private long playhead = -1;
    private boolean playing;
    private boolean closed;

    /**
     * The app config as JSON text (appid, appname, appversion, sfcode).
     */
    public AppSdk(Context context, String config, IAppNotifier notifier) {
        this(context, parse(config), notifier);
    }

    public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
        this.notifier = notifier;
        // Without an app id the SDK cannot measure anything.
        valid = context != null && config != null && config.optString("appid").length() > 0;
        if (valid) {
            Log.i(TAG, "started: " + config);
            notify(EVENT_STARTUP, "started for appid " + config.optString("appid"));
        } else {
            Log.e(TAG, "invalid config: " + config);
            notify(EVENT_INVALID_CONFIG, "invalid config");
        }
    }

    public boolean isValid() {
        return valid && !closed;
    }

    public void play(String channelInfo) {
        play(parse(channelInfo));
    }

    /**
     * Starts measuring the given channel (channelName).
     */
    public void play(JSONObject channelInfo) {
        if (!accepts("play") || channelInfo == null) {
            return;
        }
        playInfo = channelInfo;
        playing = true;
        report("play " + channelInfo);
    }

    public void loadMetadata(String metadata) {
        loadMetadata(parse(metadata));
    }

    /**
     * The content or ad now playing; replaces the metadata loaded before.
     */
    public void loadMetadata(JSONObject metadata) {
        if (!accepts("loadMetadata") || metadata == null) {
            return;
        }
        this.metadata = metadata;
        report("loadMetadata " + metadata);
    }

    /**
     * Playhead in seconds: the stream position for VOD, epoch seconds for live.
     */
    public void setPlayheadPosition(long position) {
        if (!accepts("setPlayheadPosition")) {
            return;
        }
        playhead = position;
        Log.d(TAG, "playhead " + position + (playing ? "" : " (not playing)"));
    }

    /**
     * An ID3 tag of the stream (www.nielsen.com/...).
     */
    public void sendID3(String id3) {
        if (!accepts("sendID3")) {
            return;
        }
        report("ID3 " + id3);
    }

    public void stop() {
        if (!accepts("stop")) {
            return;
        }
        playing = false;
        report("stop");
    }

    public void close() {
        if (closed) {
            return;
        }
        playing = false;
        closed = true;
        report("close");
        notify(EVENT_CLOSED, "closed");
    }

    private boolean accepts(String call) {
        if (!valid || closed) {
            Log.w(TAG, call + " ignored: SDK " + (closed ? "closed" : "not valid"));
            return false;
        }
        return true;
    }

    private void report(String event) {
        Log.i(TAG, event + " [playing=" + playing + " channel=" + playInfo + " playhead=" + playhead
                + " metadata=" + metadata + "]");
    }

    private void notify(int code, String description) {
        if (notifier != null) {
            notifier.onAppSdkEvent(System.currentTimeMillis() / 1000, code, description);
        }
    }

    private static JSONObject parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "not JSON: " + json);
            return null;
        }
    }
}
