/* Stand-in (stubs/): the IMA SDK's AdsManager: plays one loaded ad break in real time on the main looper (LOADED, CONTENT_PAUSE_REQUESTED, STARTED, AD_PROGRESS, quartiles, COMPLETED per ad, then CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED; PAUSED and RESUMED when paused and resumed) and pings the VAST's impression and tracking URLs. */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.jalvilix.androidsdk.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsManager {

    private static final String TAG = "IMA";
    private static final long PROGRESS_INTERVAL_MS = 250;
    private static final AdEvent.AdEventType[] QUARTILES = {
            AdEvent.AdEventType.FIRST_QUARTILE, AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE};
    private static final String[] QUARTILE_TRACKING = {"firstquartile", "midpoint", "thirdquartile"};

    private final ImaSdkSettings settings;
    private final List<Ad> ads = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();

    private boolean started;
    private boolean destroyed;
    private int adIndex = -1;
    private long adStartUptimeMs;
    private int quartilesFired;
    private boolean paused;
    private long pausedPositionMs;
    private boolean completed;

    /**
     * @param adBreak the ads of one preroll break, in play order, as util.vast.Vast states them
     */
    AdsManager(List<JSONObject> adBreak, ImaSdkSettings settings) {
        this.settings = settings;
        double breakDuration = 0;
        for (JSONObject ad : adBreak) {
            breakDuration += ad.optDouble("duration", 0);
        }
        for (int i = 0; i < adBreak.size(); i++) {
            ads.add(new Ad(adBreak.get(i), new AdPodInfo(0, 0, adBreak.size(), i + 1, breakDuration)));
        }
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Announces the first ad (LOADED); without break auto-play also AD_BREAK_READY.
     */
    public void init() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                fire(AdEvent.AdEventType.LOADED, ads.get(0));
                if (!settings.autoPlayAdBreaks) {
                    fire(AdEvent.AdEventType.AD_BREAK_READY, null);
                }
            }
        });
    }

    /**
     * Plays the break; later calls do nothing.
     */
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (started || destroyed) {
                    return;
                }
                started = true;
                fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, ads.get(0));
                startAd(0);
            }
        });
    }

    /**
     * Pauses the ad that plays (PAUSED); does nothing while none plays.
     */
    public void pause() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started || destroyed || completed || paused) {
                    return;
                }
                paused = true;
                pausedPositionMs = SystemClock.uptimeMillis() - adStartUptimeMs;
                handler.removeCallbacks(progress);
                Ad ad = ads.get(adIndex);
                fire(AdEvent.AdEventType.PAUSED, ad);
                ping(ad, "pause");
            }
        });
    }

    /**
     * Plays a paused ad on from where it was (RESUMED).
     */
    public void resume() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!paused || destroyed) {
                    return;
                }
                paused = false;
                adStartUptimeMs = SystemClock.uptimeMillis() - pausedPositionMs;
                Ad ad = ads.get(adIndex);
                fire(AdEvent.AdEventType.RESUMED, ad);
                ping(ad, "resume");
                handler.post(progress);
            }
        });
    }

    /**
     * Stops the break where it is; no further event comes.
     */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void startAd(int index) {
        adIndex = index;
        quartilesFired = 0;
        adStartUptimeMs = SystemClock.uptimeMillis();
        Ad ad = ads.get(index);
        if (index > 0) {
            fire(AdEvent.AdEventType.LOADED, ad);
        }
        fire(AdEvent.AdEventType.STARTED, ad);
        ping(ad, "impression");
        ping(ad, "creativeview");
        ping(ad, "start");
        handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
    }

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (destroyed) {
                return;
            }
            Ad ad = ads.get(adIndex);
            long durationMs = Math.round(ad.getDuration() * 1000);
            long positionMs = SystemClock.uptimeMillis() - adStartUptimeMs;
            while (quartilesFired < QUARTILES.length && positionMs >= durationMs * (quartilesFired + 1) / 4) {
                fire(QUARTILES[quartilesFired], ad);
                ping(ad, QUARTILE_TRACKING[quartilesFired]);
                quartilesFired++;
            }
            if (positionMs < durationMs) {
                fire(AdEvent.AdEventType.AD_PROGRESS, ad);
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
                return;
            }
            fire(AdEvent.AdEventType.COMPLETED, ad);
            ping(ad, "complete");
            if (adIndex + 1 < ads.size()) {
                startAd(adIndex + 1);
            } else {
                completed = true;
                fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, ad);
                fire(AdEvent.AdEventType.ALL_ADS_COMPLETED, null);
            }
        }
    };

    private void fire(AdEvent.AdEventType type, Ad ad) {
        AdEvent event = new AdEvent(type, ad);
        if (settings.debugMode) {
            Log.d(TAG, event.toString());
        }
        for (AdEvent.AdEventListener listener : eventListeners) {
            listener.onAdEvent(event);
        }
    }

    /**
     * GETs, off the main thread, the ad's tracking URLs of the given (lower-case) VAST event.
     */
    private void ping(Ad ad, String event) {
        JSONArray tracking = ad.json.optJSONArray("tracking");
        if (tracking == null) {
            return;
        }
        for (int i = 0; i < tracking.length(); i++) {
            JSONObject entry = tracking.optJSONObject(i);
            if (entry != null && event.equalsIgnoreCase(entry.optString("type")) && entry.has("url")) {
                final String url = entry.optString("url");
                AdsLoader.NETWORK.execute(new Runnable() {
                    @Override
                    public void run() {
                        HttpUtil.getString(url, 5000);
                    }
                });
            }
        }
    }
}
