/*
 * Holds the playback state, error and buffering counters, volume and weakly held listeners that
 * concrete players share. It also runs a background thread that calls pollPlayback every 200 ms
 * until the player is closed. Subclasses implement the transport methods and pollPlayback, and
 * move between Idle, Ready, Playing and Paused through setState, which logs each transition. reset
 * returns the shared fields to their starting values and to Idle. close waits briefly for the
 * polling thread and then marks the player closed; after that, reset only logs a warning.
 */
package com.jalvilix.androidsdk.player;

import com.google.android.exoplayer2.source.ads.AdsLoader;

import com.jalvilix.androidsdk.player.playable.Playable;
import com.jalvilix.androidsdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class MediaPlayerAbstraction extends BasePlayer {
    private static final String TAG = "g";

    public enum PlaybackState {
        Idle,
        Ready,
        Playing,
        Paused
    }

    protected PlaybackState playbackState = PlaybackState.Idle;

    protected boolean buffering;
    protected boolean inError;

    protected int bufferingTicks = 0;
    protected int errorCount = 0;

    protected boolean autoPlay;

    protected Thread playbackThread;
    protected float volume = 0.9f;

    protected List<String> queuedEvents = new ArrayList<>();

    /**
     * Both listeners are held weakly, so the player does not keep the ads loader or the view
     * provider alive.
     */
    protected WeakReference<com.google.android.exoplayer2.ext.ima.ImaAdsLoader> playerListener;
    protected WeakReference<AdsLoader.AdViewProvider> sourceListener;



    @Override
    protected void close() {
        // Joins the polling thread for at most 1000 ms; an interrupt is printed and closing goes
        // on.
        try {
            if (playbackThread != null) {
                playbackThread.join(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.close();
    }

    @Override
    public void reset() {
        // After close, reset only warns; otherwise it clears the error and buffering flags, both
        // counters and the queued events before returning to Idle.
        if (isClosed()) {
            Logger.warn(TAG, MediaPlayerAbstraction.this.getClass() + " is called after being closed.");
            return;
        }
        inError = false;
        buffering = false;
        errorCount = 0;
        bufferingTicks = 0;
        queuedEvents.clear();
        setState(PlaybackState.Idle, "resetComponent()");
    }

    protected void setState(final PlaybackState newState, final String details) {
        Logger.info(TAG, "Set state: " + playbackState + " -> " + newState + "\t " + details);
        this.playbackState = newState;
    }

    public void setPlayerListener(com.google.android.exoplayer2.ext.ima.ImaAdsLoader listener) {
        this.playerListener = new WeakReference<>(listener);
    }

    /**
     * Sets the source listener, held as a weak reference.
     *
     * @param listener : Listener for handling media source events.
     */
    public void setSourceListener(AdsLoader.AdViewProvider listener) {
        this.sourceListener = new WeakReference<>(listener);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    protected PlaybackState getState() {
        return this.playbackState;
    }
    /**
     * Get autoplay state
     */
    public boolean isAutoPlay() {
        return autoPlay;
    }

    protected void startPolling() {
        // Polls the playback every 200 ms until the player is closed.
        final Runnable periodicRunnable = new Runnable() {
            @Override
            public void run() {
                // Counts only polls spent in Idle; logging on multiples of 100 prints a wait
                // message on the first Idle poll and then about every 20 s (100 × 200 ms).
                long startTimeStamp = 0;
                while (!isClosed()) {
                    try {
                        // An interrupt is swallowed, so it only cuts this sleep short; the loop
                        // ends only when the player is closed.
                        Thread.sleep(200);
                    } catch (InterruptedException e) { }
                    if (MediaPlayerAbstraction.this.isClosed()) {
                        Logger.info(TAG, "Stopping periodic event handler.");
                        break;
                    }
                    if (MediaPlayerAbstraction.this.getState() == PlaybackState.Idle) {
                        if (startTimeStamp % 100 == 0) {
                            Logger.info(TAG, "Waiting in state: " + MediaPlayerAbstraction.this.getState());
                        }
                        startTimeStamp++;
                    }
                    // Called on every tick in any state, so each pollPlayback must handle Idle
                    // itself.
                    MediaPlayerAbstraction.this.pollPlayback();
                }
                Logger.info(TAG, "Stopped periodic event handler.");
            }
        };
        // start the periodic event handler thread
        playbackThread = new Thread(periodicRunnable);
        // Each call creates a new thread and replaces the stored reference, and close joins only
        // that latest thread.
        playbackThread.setName("MediaPlayerAbstraction");
        playbackThread.start();
    }

    public abstract boolean restoreVolume();

    public abstract boolean setVolume(float volume);

    public abstract boolean seekTo(long ms);

    public abstract boolean load(final Playable playableMediaSource);

    public abstract long getDuration();

    public abstract long getPosition();

    public abstract JSONObject getDebugInfo();

    public abstract boolean mute();

    public abstract boolean pause();

    public abstract void pollPlayback();

    public abstract boolean resume();

    public abstract boolean start();

    public abstract boolean stop();
}
