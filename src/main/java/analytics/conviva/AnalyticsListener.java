/*
 * Every dispatcher calls all of its alias methods with a non-short-circuit | and returns true if
 * any of them did, so a tracker gets the event under whichever name it overrides. A subclass that
 * overrides a dispatcher itself bypasses its aliases. release flags the tracker and then runs
 * three hooks in a fixed order.
 */
package analytics.conviva;

import android.os.Bundle;

import app.analytics.DeviceDetector;
import com.jalvilix.androidsdk.player.PlayerUiView;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;

/**
 * Base of every tracker that AnalyticsManager feeds.
 *
 * AnalyticsManager delivers five kinds of call: SDK events (onSdkEvent), player events
 * (onStreamEvent), enum events (onAdEvent), the created player (onPlayerCreated) and release().
 * The trackers handle each kind under their own method name, so each of these hands the call on
 * to every name a tracker may use for it. A tracker overrides one name per kind; the others stay
 * as here and return false.
 */
public abstract class AnalyticsListener {

    /**
     * Set by release(): a released tracker ignores the events it is still handed. Trackers read
     * it under either name.
     */
    protected boolean disabled;
    /**
     * Set together with disabled and never cleared here, so a released tracker stays released.
     */
    protected boolean closed;

    /**
     * The player view last handed to setPlayerView.
     */
    protected PlayerUiView playerView;

    public AnalyticsListener() {
    }

    // ----------------------------------------------------
    // SDK events
    // ----------------------------------------------------

    public boolean onSdkEvent(SdkEvent event, String message, Bundle data) {
        // Uses | rather than || so every alias runs even after one returns true; with ||, a
        // tracker using onEvent would miss any event that onPlayerEvent had already handled.
        return onPlayerEvent(event, message, data) | onEvent(event, message, data)
                | onDataEvent(event, message, data);
    }

    public boolean onPlayerEvent(SdkEvent event, String message, Bundle data) {
        return false;
    }

    public boolean onEvent(SdkEvent event, String message, Bundle data) {
        return false;
    }

    public boolean onDataEvent(SdkEvent event, String message, Bundle data) {
        return false;
    }

    // ----------------------------------------------------
    // Player events
    // ----------------------------------------------------

    public boolean onStreamEvent(PlayerEvent event, Bundle data) {
        // Same rule for player events; this onPlayerEvent is the two-argument overload, separate
        // from the SDK one that takes a message.
        return onPlayerEvent(event, data) | onVideoEvent(event, data) | onPlaybackEvent(event, data);
    }

    public boolean onPlayerEvent(PlayerEvent event, Bundle data) {
        return false;
    }

    public boolean onVideoEvent(PlayerEvent event, Bundle data) {
        return false;
    }

    public boolean onPlaybackEvent(PlayerEvent event, Bundle data) {
        return false;
    }

    // ----------------------------------------------------
    // Enum events
    // ----------------------------------------------------

    public boolean onAdEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {
        // All six aliases for enum events run, in this order, and the result is true when any one
        // returns true.
        return onAnalyticsEvent(eventType, data) | onUserEvent(eventType, data)
                | onInternalEvent(eventType, data) | onExtraEvent(eventType, data)
                | onEnumEvent(eventType, data) | onVastEvent(eventType, data);
    }

    public boolean onAnalyticsEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {
        return false;
    }

    public boolean onUserEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {
        return false;
    }

    public boolean onInternalEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {
        return false;
    }

    public boolean onExtraEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {
        return false;
    }

    public boolean onEnumEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {
        return false;
    }

    public boolean onVastEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {
        return false;
    }

    // ----------------------------------------------------
    // Player attach
    // ----------------------------------------------------

    public void onPlayerCreated(PlayerUiView player) {
        // The view is stored before attachPlayer runs, so an override of attachPlayer can already
        // read playerView.
        setPlayerView(player);
        attachPlayer(player);
    }

    public void setPlayerView(PlayerUiView player) {
        playerView = player;
    }

    public void attachPlayer(PlayerUiView player) {
    }

    // ----------------------------------------------------
    // Release
    // ----------------------------------------------------

    public void release() {
        // The flags are set first, so the hooks below already see the tracker as released.
        disabled = true;
        closed = true;
        // The hooks run in this order: player release, session reset, shutdown. A subclass that
        // overrides release must call super to get both the flags and the hooks.
        onPlayerRelease();
        onSessionReset();
        shutdown();
    }

    public void onPlayerRelease() {
    }

    public void onSessionReset() {
    }

    public void shutdown() {
    }
}
