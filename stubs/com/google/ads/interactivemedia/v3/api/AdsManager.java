/* Stand-in (stubs/): the IMA SDK's AdsManager: plays one loaded ad break in real time on the main looper (LOADED, CONTENT_PAUSE_REQUESTED, STARTED, AD_PROGRESS, quartiles, COMPLETED per ad, then CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED; PAUSED and RESUMED when paused and resumed, CLICKED when clicked) and pings the VAST's impression and tracking URLs. With the app's own player (an AdDisplayContainer's VideoAdPlayer), the ads play on it instead: loadAd and playAd, and the player's callbacks (play, pause, progress, end, error) drive the events. */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.jalvilix.androidsdk.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IMA's AdsManager is an interface that also offers skip, getAdProgress and discardAdBreak; this
 * stub class has none of these, and its own clock or the app's player drives its events.
 */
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
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    /**
     * The app's player the ads play on, or null to play them on the manager's clock.
     */
    VideoAdPlayer player;
    /**
     * The media handed to player for the current ad.
     */
    private AdMediaInfo currentMedia;
    /**
     * Whether player reports the current media playing, and whether it did since playAd.
     */
    private boolean playerPlaying;
    private boolean mediaStarted;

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
            // Every ad gets pod index 0 and time offset 0 here, because this stub only plays one
            // preroll break; IMA reports the actual break's index and time offset.
            ads.add(new Ad(adBreak.get(i), new AdPodInfo(0, 0, adBreak.size(), i + 1, breakDuration)));
        }
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Told when the app's player fails to play an ad.
     */
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    /**
     * The ad that plays, or before the break starts the first one.
     */
    public Ad getCurrentAd() {
        return ads.get(Math.max(adIndex, 0));
    }

    /**
     * init(AdsRenderingSettings): the break (a pre-roll, at 0 s) is skipped when it plays before
     * playAdsAfterTime.
     */
    public void init(AdsRenderingSettings renderingSettings) {
        // Any positive playAdsAfterTime skips the break here, because its offset is always 0; IMA
        // compares the value with each break's real time offset.
        if (renderingSettings != null && renderingSettings.playAdsAfterTime > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed) {
                        completed = true;
                        fire(AdEvent.AdEventType.ALL_ADS_COMPLETED, null);
                    }
                }
            });
            return;
        }
        init();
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
                if (player != null) {
                    player.addCallback(playerCallback);
                    loadMedia(0);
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
     * The user tapped the ad that plays (the ad UI in its view group): CLICKED, and the VAST's
     * click tracking is pinged.
     */
    public void clicked() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (started && !destroyed && !completed && adIndex >= 0) {
                    Ad ad = ads.get(adIndex);
                    fire(AdEvent.AdEventType.CLICKED, ad);
                    ping(ad, "clicktracking");
                }
            }
        });
    }

    /**
     * Stops the break where it is; no further event comes.
     */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.removeCallback(playerCallback);
        }
    }

    private void startAd(int index) {
        adIndex = index;
        quartilesFired = 0;
        adStartUptimeMs = SystemClock.uptimeMillis();
        Ad ad = ads.get(index);
        if (index > 0) {
            fire(AdEvent.AdEventType.LOADED, ad);
        }
        if (player != null) {
            if (index > 0) {
                loadMedia(index);
            }
            player.playAd(currentMedia);
            // STARTED comes with the player's play, which may already have come.
            if (playerPlaying) {
                onMediaPlay();
            }
            return;
        }
        // Without a player, this stub shows nothing: the ad plays only as elapsed uptime that
        // drives the events, whereas IMA renders the ad video itself.
        adStarted(ad);
        handler.postDelayed(progress, PROGRESS_INTERVAL_MS);
    }

    private void adStarted(Ad ad) {
        fire(AdEvent.AdEventType.STARTED, ad);
        ping(ad, "impression");
        ping(ad, "creativeview");
        ping(ad, "start");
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
            fireQuartilesTo(positionMs, durationMs);
            if (positionMs < durationMs) {
                fire(AdEvent.AdEventType.AD_PROGRESS, ad);
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
                return;
            }
            fire(AdEvent.AdEventType.COMPLETED, ad);
            ping(ad, "complete");
            nextAd();
        }
    };

    private void loadMedia(int index) {
        Ad ad = ads.get(index);
        currentMedia = new AdMediaInfo(ad.getMediaUrl());
        playerPlaying = false;
        mediaStarted = false;
        player.loadAd(currentMedia, ad.getAdPodInfo());
    }

    private void onMediaPlay() {
        Ad ad = ads.get(adIndex);
        if (!mediaStarted) {
            mediaStarted = true;
            adStarted(ad);
        } else if (paused) {
            paused = false;
            fire(AdEvent.AdEventType.RESUMED, ad);
            ping(ad, "resume");
        }
    }

    private void fireQuartilesTo(long positionMs, long durationMs) {
        Ad ad = ads.get(adIndex);
        while (quartilesFired < QUARTILES.length && positionMs >= durationMs * (quartilesFired + 1) / 4) {
            fire(QUARTILES[quartilesFired], ad);
            ping(ad, QUARTILE_TRACKING[quartilesFired]);
            quartilesFired++;
        }
    }

    /**
     * The current ad is over: the next one plays, or the break ends.
     */
    private void endMedia() {
        player.stopAd(currentMedia);
        nextAd();
    }

    /**
     * The next ad plays, or the break ends.
     */
    private void nextAd() {
        if (adIndex + 1 < ads.size()) {
            startAd(adIndex + 1);
        } else {
            endBreak();
        }
    }

    /**
     * The break is over: the content plays on.
     */
    private void endBreak() {
        completed = true;
        fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, ads.get(adIndex));
        fire(AdEvent.AdEventType.ALL_ADS_COMPLETED, null);
    }

    /**
     * Runs task on the main looper when media is still the current one; events wait for start().
     */
    private void onPlayerThread(final AdMediaInfo media, final boolean afterStart, final Runnable task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && !completed && media != null && media == currentMedia && (!afterStart || adIndex >= 0)) {
                    task.run();
                }
            }
        });
    }

    private final VideoAdPlayer.VideoAdPlayerCallback playerCallback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay(AdMediaInfo adMediaInfo) {
            onPlayerThread(adMediaInfo, false, new Runnable() {
                @Override
                public void run() {
                    playerPlaying = true;
                    if (adIndex >= 0) {
                        onMediaPlay();
                    }
                }
            });
        }

        @Override
        public void onPause(AdMediaInfo adMediaInfo) {
            onPlayerThread(adMediaInfo, false, new Runnable() {
                @Override
                public void run() {
                    playerPlaying = false;
                    if (adIndex >= 0 && mediaStarted && !paused) {
                        paused = true;
                        Ad ad = ads.get(adIndex);
                        fire(AdEvent.AdEventType.PAUSED, ad);
                        ping(ad, "pause");
                    }
                }
            });
        }

        @Override
        public void onAdProgress(AdMediaInfo adMediaInfo, final VideoProgressUpdate update) {
            onPlayerThread(adMediaInfo, true, new Runnable() {
                @Override
                public void run() {
                    if (mediaStarted && update.getDurationMs() > 0) {
                        fireQuartilesTo(update.getCurrentTimeMs(), update.getDurationMs());
                        fire(AdEvent.AdEventType.AD_PROGRESS, ads.get(adIndex));
                    }
                }
            });
        }

        @Override
        public void onEnded(AdMediaInfo adMediaInfo) {
            onPlayerThread(adMediaInfo, true, new Runnable() {
                @Override
                public void run() {
                    Ad ad = ads.get(adIndex);
                    fireQuartilesTo(Long.MAX_VALUE / 4, 1);
                    fire(AdEvent.AdEventType.COMPLETED, ad);
                    ping(ad, "complete");
                    endMedia();
                }
            });
        }

        @Override
        public void onError(final AdMediaInfo adMediaInfo) {
            onPlayerThread(adMediaInfo, true, new Runnable() {
                @Override
                public void run() {
                    AdErrorEvent event = new AdErrorEvent(new AdError("The player failed to play " + adMediaInfo.getUrl()));
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                        listener.onAdError(event);
                    }
                    player.stopAd(currentMedia);
                    endBreak();
                }
            });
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
