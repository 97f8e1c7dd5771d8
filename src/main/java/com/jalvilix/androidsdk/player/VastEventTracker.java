/*
 * Tracks the progress of a VAST ad and turns it into tracking pings and analytics events. An
 * incoming VAST JSON from the analytics bus becomes the current ad and resets a small state
 * machine. Playhead events then move it through start and the three quartiles. Content start,
 * slate, video end, a following ad start or pod end closes the ad out, catching up any missed
 * milestones. Each ping is posted as a library ping-request bundle carrying a URL and a reason.
 * The current ad is guarded by a reentrant lock, which the handlers hold for their whole body, so
 * nested calls such as setVast can take it again.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import app.analytics.DeviceDetector.AnalyticsEventListener;
import app.analytics.DeviceDetector.AnalyticsEventType;
import jalvilix.core.VideoSdk;
import jalvilix.core.PlayerEvent;
import jalvilix.core.PlayerEventListener;

import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.VastAd;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class VastEventTracker extends BasePlayer implements  PlayerEventListener, AnalyticsEventListener {
    private final String tag = VastEventTracker.class.getSimpleName();
    /**
     * The ad currently tracked, or null when none is active. It is cleared once the ad is closed
     * out.
     */
    private VastAd vast;
    /**
     * Latest playhead taken from VIDEO_PLAYHEAD, in the same units as the quartile marks.
     */
    private long playheadMs;
    private ReentrantLock lock = null;
    /**
     * Playhead at the first playhead event after the ad starts; -1 means it has not been captured
     * yet. setVast sets it back to -1.
     */
    private long startTime = -1;
    /**
     * Starts at COMPLETE, so playhead events move nothing until setVast sets the state to NEW.
     */
    private VastState vastState = VastState.COMPLETE;
    /**
     * Absolute playhead marks for 25%, 50% and 75% of the ad, computed from startTime and the ad's
     * duration.
     */
    private long[] quartileTimes = new long[3];

    protected VastEventTracker() {
        lock = new ReentrantLock();
    }

    /**
     * Drops the ad under the lock and marks tracking complete. startTime and the quartile marks
     * are left as they are; setVast resets startTime before the next ad is tracked.
     */
    @Override
    public void reset() {
        lock.lock();
        try {
            vast = null;
        } finally {
            lock.unlock();
        }

        vastState = VastState.COMPLETE;
    }

    /**
     * Looks up the URLs for an event name in the ad's tracking map, lower-casing the name first so
     * that firstQuartile matches the key firstquartile. It posts one ping request per URL. With no
     * ad, no name, no map or no entry it posts nothing, and only the missing-map and missing-entry
     * cases are logged.
     */
    private void firePing(String reason) {
        if (vast == null || reason == null)
            return;

        reason = reason.toLowerCase(Locale.US);
        if (vast.getTrackingEvents() == null || vast.getTrackingEvents().get(reason) == null) {
            Logger.warn(tag, "Cannot ping " + reason + "Event tracker not found.");
            return;
        }

        for (String url : vast.getTrackingEvents().get(reason)) {
            Bundle pingBundle = new Bundle();
            pingBundle.putString("reason", reason);
            pingBundle.putString("url", url);
            Logger.debug(tag, "Ping for " + reason);
            VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_PING_REQUEST, pingBundle);
        }
    }

    /**
     * Posts one ping request per URL, with the reason as given rather than lower-cased. There is
     * no null check, so the list must be non-null.
     */
    private void pingUrls(List<String> urls, String reason) {
        for (String url : urls) {
            Bundle pingBundle = new Bundle();
            pingBundle.putString("reason", reason);
            pingBundle.putString("url", url);

            VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_PING_REQUEST, pingBundle);
        }
    }

    /**
     * Milestones reached for the current ad, in order. COMPLETE also stands for no ad being
     * tracked.
     */
    private enum VastState {
        NEW,
        STARTED,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        COMPLETE
    }

    /**
     * Catches up in one call. Each if tests the state the previous block just set, so from NEW it
     * fires the opening pings, all three quartiles and complete, and from a later state only the
     * rest. complete and EVENT_AD_COMPLETE are posted in every case, and the state ends at
     * COMPLETE. Example: called at MIDPOINT, it pings thirdQuartile and then complete. vast must
     * be non-null, because the log line reads it.
     */
    private void advanceState() {
        Logger.debug(tag, "Hurry Vast mediaTS:" + (playheadMs - startTime) + " dur" + vast.getDuration() + " state" + vastState);

        if (vastState == VastState.NEW) {
            firePing("creativeView");
            firePing("impression");
            firePing("start");
            vastState = VastState.STARTED;
            Logger.debug(tag, "Vast push started.");
        }
        if (vastState == VastState.STARTED) {
            firePing("firstQuartile");
            vastState = VastState.FIRST_QUARTILE;
            Logger.debug(tag, "Vast push firstQuartile.");
            VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_25_PERCENT, null);
        }
        if (vastState == VastState.FIRST_QUARTILE) {
            firePing("midpoint");
            vastState = VastState.MIDPOINT;
            Logger.debug(tag, "Vast push midpoint.");
            VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_50_PERCENT, null);
        }
        if (vastState == VastState.MIDPOINT) {
            firePing("thirdQuartile");
            vastState = VastState.COMPLETE;
            Logger.debug(tag, "Vast push thirdQuartile.");
            VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_75_PERCENT, null);
        }
        firePing("complete");
        Logger.debug(tag, "Vast push complete.");
        VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_COMPLETE, null );
        vastState = VastState.COMPLETE;
    }

    /**
     * Returns false without doing anything once closed. Otherwise it runs under the lock and
     * returns false.
     */
    @Override
    public boolean onPlayerEvent(PlayerEvent event, Bundle data) {

        if(isClosed())
            return false;

        lock.lock();
        try {

            // These four ping only while an ad is set, because firePing returns early when there
            // is none.
            if (event == PlayerEvent.VIDEO_PAUSED) {
                firePing("pause");
            } else if (event == PlayerEvent.VIDEO_RESUMED) {
                firePing("resume");
            } else if (event == PlayerEvent.VIDEO_MUTED) {
                firePing("mute");
            } else if (event == PlayerEvent.VIDEO_UNMUTED) {
                firePing("unmute");
            } else if (event == PlayerEvent.STREAMINFO_AD_STARTED && vast != null && vastState == VastState.NEW) {
                firePing("creativeView");
                firePing("impression");
                firePing("start");
                vastState = VastState.STARTED;

            } else if ((event == PlayerEvent.STREAMINFO_AD_STARTED
                    || event == PlayerEvent.STREAMINFO_CONTENT_STARTED
                    || event == PlayerEvent.VIDEO_ENDED
                    || event == PlayerEvent.STREAMINFO_SLATE_STARTED
            ) && vast != null) {

                // From THIRD_QUARTILE only complete remains; any other state is caught up through
                // advanceState, which also ends with complete. The ad is dropped either way.
                if (vastState == VastState.THIRD_QUARTILE) {
                    firePing("complete");
                    vastState = VastState.COMPLETE;
                    VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_COMPLETE, null);
                } else // if we get a notification that an Ad is being played and we missed some quartiles, catch up.
                    advanceState();

                vast = null;

            } else if (event == PlayerEvent.VIDEO_PLAYHEAD) {
                // ots takes precedence over ts. A bundle carrying neither gives 0,
                // Bundle.getLong's default.
                if (data.containsKey("ots"))
                    playheadMs = data.getLong("ots");
                else
                    playheadMs = data.getLong("ts");

                // The first playhead after the start only captures startTime and the quartile
                // marks; quartiles are checked from the next playhead on. Example: startTime 10000
                // and duration 30000 give a quarter of 7500, so the marks are 17500, 25000 and
                // 32500.
                if (vastState == VastState.STARTED && vast != null) {
                    if (startTime == -1) {
                        startTime = playheadMs;
                        // Integer division drops the remainder, so a duration of 30003 also gives
                        // 7500.
                        int quater = (vast.getDuration() / 4);
                        for (int idx = 0; idx < 3; ++idx)
                            quartileTimes[idx] = startTime + (idx + 1) * quater;
                        Logger.debug("VAST_TS", "SET TS \t" + playheadMs + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | " + quartileTimes[2] + "\t" + vast.getDuration());
                    } else if (playheadMs > quartileTimes[0]) {
                        vastState = VastState.FIRST_QUARTILE;
                        firePing("firstQuartile");
                        Logger.debug("VAST_TS", "1/4\t" + playheadMs + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | " + quartileTimes[2] + "\t" + vast.getDuration());
                        VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_25_PERCENT, null);
                    }
                } else {
                    // Midpoint and third quartile are checked only in the state just before each
                    // of them. A single playhead event therefore advances at most one milestone.
                    if (playheadMs > quartileTimes[1] && vast != null && vastState == VastState.FIRST_QUARTILE) {
                        vastState = VastState.MIDPOINT;
                        firePing("midpoint");
                        Logger.debug("VAST_TS", "2/4\t" + playheadMs + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | " + quartileTimes[2] + "\t" + vast.getDuration());
                        VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_50_PERCENT, null);
                    } else if (playheadMs > quartileTimes[2] && vast != null && vastState == VastState.MIDPOINT) {
                        vastState = VastState.THIRD_QUARTILE;
                        firePing("thirdQuartile");
                        Logger.debug("VAST_TS", "3/4\t" + playheadMs + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | " + quartileTimes[2] + "\t" + vast.getDuration());
                        VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_75_PERCENT, null);
                    }
                }

            }
        } finally {
            lock.unlock();
        }

        return false;
    }

    @Override
    public void close() {
        reset();
        super.close();
    }

    /**
     * Uses the same closed check and the same lock as onPlayerEvent, and likewise returns false.
     */
    @Override
    public boolean onEnumEvent(AnalyticsEventType mediaEvent, Bundle mediaEventBundle) {

        if(isClosed())
            return false;

        lock.lock();
        try {

            // A new VAST that arrives while another ad is held first closes the old ad out with
            // its remaining pings. setVast runs with the lock already held, which the reentrant
            // lock allows. On a parse error the old ad, now at COMPLETE, stays as the current ad.
            if (mediaEvent == AnalyticsEventType.EVENT_INCOMING_VAST_AD) {
                if (vast != null) {
                    advanceState();
                }
                String vastJson = mediaEventBundle.getString("vast");
                try {
                    JSONObject vj = new JSONObject(vastJson);
                    setVast(new VastAd(vj));
                } catch (JSONException je) {
                    Logger.error(tag, "Unable to parse vast json: " + je.getLocalizedMessage()+"\t\t"+vastJson);
                }
            } else if (mediaEvent == AnalyticsEventType.EVENT_AD_POD_END) {
                if (vast != null) {
                    if (vastState == VastState.THIRD_QUARTILE) {
                        firePing("complete");
                        vastState = VastState.COMPLETE;
                        VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_COMPLETE, null);
                    } else // if we get a notification that an Ad is being played and we missed some quartiles, catch up.
                        advanceState();

                    vast = null;
                }
                VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_PING_REQUEST, mediaEventBundle);
            } else if (mediaEvent == AnalyticsEventType.EVENT_VAST_CLICKED) {
                // The tracking-map key used here is clicktracking, because firePing lower-cases
                // the name.
                firePing("ClickTracking");
            } else if (mediaEvent == AnalyticsEventType.EVENT_VAST_ICON_CLICKED) {
                // An icon click with no ad returns early, while an icon display with no ad is only
                // logged.
                if (vast == null) {
                    Logger.error(tag, "VAST object is null when pinging icon click trackers.");
                    return false;
                }
                pingUrls(vast.getIconClickTrackers(), "IconClickTracking");
            } else if (mediaEvent == AnalyticsEventType.EVENT_VAST_ICON_DISPLAYED) {
                if (vast != null)
                    pingUrls(vast.getIconViewTrackers(), "IconViewTracking");
                else
                    Logger.error(tag, "VAST object is null when pinging icon click trackers.");
            }
        } finally {
            lock.unlock();
        }

        return false;
    }

    /**
     * Installs an ad and sets the state to NEW with startTime cleared. The next ad start then
     * fires the opening pings, and the next playhead recaptures the quartile marks. After close it
     * refuses and returns false.
     */
    protected boolean setVast(VastAd v) {

        if(isClosed()) {
            Logger.error(tag, VastEventTracker.class+" is called after being closed.");
            return false;
        }

        lock.lock();
        try {
            vast = v;
        } finally {
            lock.unlock();
        }

        startTime = -1;
        vastState = VastState.NEW;

        return true;
    }

    /**
     * Returns the first URL under the lower-cased clickthrough key of the ad's tracking map. It
     * returns null when closed, when there is no ad, or when that entry is absent or empty.
     */
    protected String getClickThroughUrl() {

        if(isClosed()) {
            Logger.error(tag, VastEventTracker.class+" is called after being closed.");
            return null;
        }

        lock.lock();
        try {
            String clickThrough = "ClickThrough".toLowerCase(Locale.US);
            if(vast==null)
                return null;
            else if(vast.getTrackingEvents().get(clickThrough) == null)
                return null;
            else if(vast.getTrackingEvents().get(clickThrough).size() <= 0 )
                return null;
            else
                return vast.getTrackingEvents().get(clickThrough).get(0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Where the current ad's "why this ad" icon leads, or null.
     */
    protected String getIconClickThroughUrl() {
        // Reads the field once into a local without taking the lock, so the null check and the
        // call both use the same object.
        VastAd ad = vast;
        return ad == null ? null : ad.getIconClickThroughUrl();
    }

    protected String getAdId() {
        return vast.getAdId();
    }
}
