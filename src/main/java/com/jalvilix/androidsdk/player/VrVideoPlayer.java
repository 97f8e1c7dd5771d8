/*
 * Drives a VrVideoView through the shared PlaybackState machine and reports progress as player and
 * library events through VideoSdk. The constructor registers a listener and starts the polling
 * thread, so pollPlayback runs alongside caller and listener calls. Every overridden method except
 * getDebugInfo, and the listener's state updates, lock on the player instance. load leaves the
 * player Idle until onLoadSuccess moves it to Ready, start plays the view, and pollPlayback
 * switches to Playing once the position reaches 40 ms. pause and resume toggle between Paused and
 * Playing, while stop, completion and errors return to Idle.
 */
package com.jalvilix.androidsdk.player;

import android.net.Uri;
import android.os.Bundle;

import app.analytics.DeviceDetector;
import jalvilix.core.VideoSdk;
import jalvilix.core.PlayerEvent;
import jalvilix.core.JalvilixConfig;

import com.jalvilix.androidsdk.player.playable.Playable;
import com.jalvilix.androidsdk.util.Logger;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONObject;

/**
 * Polls the VR view from the shared 200 ms loop to infer start, buffering and stalls, because the
 * view's listener reports only load, load error and completion.
 */
public class VrVideoPlayer extends MediaPlayerAbstraction {

    private static final String TAG = "c";
    private VrVideoView videoView;
    private Playable mediaSource;

    /**
     * -1 means no seek is waiting; any other value is a target in ms.
     */
    private long pendingSeekPosition = -1;
    /**
     * Position seen on the previous poll; 0 means not yet set, so the next poll only records the
     * position.
     */
    private long lastPosition;

    public VrVideoPlayer(VrVideoView videoView) {
        this.videoView = videoView;
        this.videoView.setInfoButtonEnabled(false);
        // The listener and the polling thread are both set up here, so pollPlayback can run before
        // load is called; it returns early while Idle.
        this.videoView.setEventListener(new VrEventListener());

        startPolling();
    }

    private void fireError(String message, int code) {
        // Only the first error after a reset is reported; later ones are logged and dropped until
        // reset clears inError.
        if(inError) {
            Logger.warn(TAG, "Ignoring error as we are already in error state!");
            return;
        }
        inError = true;
        if(videoView != null) {
            videoView.pauseVideo();
        }
        setState(PlaybackState.Idle, "fireError()");

        // Load errors arrive with code -1 and stalls with -4; err_extra is always -1 and canRetry
        // always true.
        Bundle err = new Bundle();
        err.putInt("err_what", code);
        err.putInt("err_extra", -1);
        err.putString("message", message);
        err.putBoolean("canRetry", true);
        VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PLAYBACK_ERROR, err);
    }

    private class VrEventListener extends VrVideoEventListener {
        @Override
        public void onLoadSuccess() {
            // Ready is set under the player's lock, and the prepared event is posted after the
            // lock is released.
            synchronized (VrVideoPlayer.this) {
                setState(PlaybackState.Ready, "onLoadSuccess()");
            }
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PREPARED, new Bundle());
        }

        @Override
        public void onLoadError(String errorMessage) {
            synchronized (VrVideoPlayer.this) {
                fireError(errorMessage, -1);
            }
        }

        @Override
        public void onCompletion() {
            synchronized (VrVideoPlayer.this) {
                setState(PlaybackState.Idle, "onCompletion()");
            }
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_ENDED, new Bundle());
            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.UPDATE_PLAY_PAUSE_ICON, null);
        }
    }

    @Override
    public synchronized boolean restoreVolume() {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return false;
        }
        videoView.setVolume(volume);
        return true;
    }

    @Override
    public synchronized void reset() {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return;
        }
        mediaSource = null;
        super.reset();
    }

    @Override
    public synchronized boolean setVolume(float volume) {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return false;
        }
        // The stored value is what restoreVolume reapplies after mute.
        this.volume = volume;
        videoView.setVolume(volume);
        return true;
    }

    @Override
    public synchronized boolean seekTo(long ms) {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return false;
        }
        // The target is recorded even when the seek is applied at once; start replays any value
        // that is not -1 after playVideo.
        pendingSeekPosition = ms;
        try {
            EnumSet<PlaybackState> seekStates = EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused);
            // A seek while Idle, such as seekTo(30000) during loading, leaves 30000 pending and
            // returns false; start then plays and seeks to it once the player is Ready.
            if(seekStates.contains(playbackState)) {
                videoView.seekTo(ms);
                pendingSeekPosition = -1;
                return true;
            }
        } catch(IllegalStateException e) {
            // If the view rejects the seek, false is returned with ms still pending.
            return false;
        }
        Logger.warn(TAG, "Seek video has failed. state: " + playbackState);
        return false;
    }

    @Override
    public synchronized boolean load(final Playable playableMediaSource) {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return false;
        }
        // reset clears the previous source, error and buffering state before the new source is
        // stored.
        this.reset();
        this.mediaSource = playableMediaSource;
        final String currentUrl = playableMediaSource.getCurrentUrl().toString();

        Playable.StreamType streamType;
        // A missing or NULL type rejects the load after the source has already been stored.
        if( (streamType = playableMediaSource.getType()) == null || streamType == Playable.StreamType.NULL) {
            Logger.warn(TAG, "Unsupported video format at " + currentUrl);
            return false;
        }
        VrVideoView.Options options = new VrVideoView.Options();

        // Only M3U8 streams set the HLS input format; other types keep the default options.
        if (streamType == Playable.StreamType.M3U8) {
            options.inputFormat = VrVideoView.Options.FORMAT_HLS;
        }

        // Convert file path into Uri for loadVideo()
        Uri videoUri = Uri.parse(currentUrl);

        Logger.info(TAG, "lastRequestedPlayURL: " + currentUrl);
        try {
            videoView.loadVideo(videoUri, options);
        } catch (IOException e) {
            // An I/O failure returns false and leaves the Idle state set by reset.
            e.printStackTrace();
            return false;
        }
        // State stays Idle while loading; the listener's onLoadSuccess moves it to Ready.
        setState(PlaybackState.Idle, "prepare()");
        return true;
    }

    @Override
    public synchronized long getDuration() {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return 0;
        }
        if (videoView == null) {
            return 0;
        }
        if (mediaSource == null) {
            return 0;
        }
        // Duration is read from the view only after loading has succeeded; Idle and each guard
        // above give 0.
        EnumSet<PlaybackState> durationStates = EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused);
        if(durationStates.contains(playbackState)) {
            return videoView.getDuration();
        }
        return 0;
    }

    @Override
    public synchronized long getPosition() {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return 0;
        }
        // While Idle the view is not queried, so the position reads 0 during loading and after
        // stop.
        if (playbackState == PlaybackState.Idle) {
            return 0;
        }
        return videoView.getCurrentPosition();
    }

    @Override
    public JSONObject getDebugInfo() {
        // Returns an empty object; no debug fields are collected.
        return new JSONObject();
    }

    @Override
    public synchronized boolean mute() {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return false;
        }
        // Silences the view without touching the stored volume, so restoreVolume can bring it
        // back.
        videoView.setVolume(0f);
        return true;
    }

    @Override
    public synchronized boolean pause() {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return false;
        }
        // Pause works only from Playing, so a Ready player that has not yet reached 40 ms cannot
        // be paused.
        if (playbackState == PlaybackState.Playing) {
            videoView.pauseVideo();
            setState(PlaybackState.Paused, "pause()");
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PAUSED, null);
            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            Logger.warn(TAG, "Pause video has failed for the current state: " + playbackState);
            return false;
        }
    }

    @Override
    public synchronized void pollPlayback() {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return;
        }
        // Idle covers loading, stopped, completed and failed players, so none of them are polled.
        if (playbackState == PlaybackState.Idle) {
            return;
        }

        final int checkDelay = 200;
        long position;

        // A reading of -1 is treated as not yet loaded and skipped without touching any counter.
        if( (position = this.videoView.getCurrentPosition()) == -1) {
            // Transient state - waiting video to be loaded
            return;
        }

        // While the position reads 0, every poll lands here, so buffering and stall counting begin
        // only after the first nonzero position.
        if( lastPosition == 0 ) {
            /* initialize last position */
            lastPosition = position;
            bufferingTicks = 0;
        } else {
            // Apart from the buffering flag, this reduces to Playing with an unchanged position.
            // Five such polls in a row, about one second, start buffering.
            if (playbackState != PlaybackState.Paused && lastPosition == position && !buffering && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
                if (++bufferingTicks >= 5) {
                    buffering = true;
                    bufferingTicks = 0;

                    VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                }
            } else if (buffering && (lastPosition != position)) {
                bufferingTicks = 0;
                buffering = false;

                VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
            } else {
                // Any other case, including Ready and Paused, clears the tick count, so the five
                // polls must be consecutive.
                bufferingTicks = 0;
            }

            // This counts only while Playing, since a paused position does not move. With a
            // stallTimeout of 10000 the error fires after 51 unchanged polls, roughly 10 s.
            if (playbackState == PlaybackState.Playing && lastPosition == position ) {
                /* Video stalled */
                errorCount++;
                if (errorCount > JalvilixConfig.getInstance().extras.stallTimeoutMillis / checkDelay) {
                    // fireError sets Idle, so later polls return early until a new load succeeds.
                    fireError("Stalled too long", -4);
                    return;
                }
            } else if( lastPosition != position && errorCount > 0 ) {
                /* reset error count if playback continued. */
                Logger.warn(TAG, "Err count reset");
                errorCount = 0;
            }
            /* cache last position for next position */
            lastPosition = position;
        }

        // Playback is recognised only once the view reports at least 40 ms and no seek is waiting;
        // this poll, not start, moves Ready to Playing and posts VIDEO_STARTED.
        if (playbackState == PlaybackState.Ready && position >= 40) {
            /* Video started playing and Video position has advanced from last known position */
            if (pendingSeekPosition < 0) {
                setState(PlaybackState.Playing, "start()");
                VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_STARTED, new Bundle());
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.UPDATE_PLAY_PAUSE_ICON, null);
            }
        } else if (playbackState == PlaybackState.Playing && !buffering) {
            // Each Playing poll outside buffering posts the playhead, about five times a second,
            // using the position as ts as well.
            Bundle playhead = new Bundle();
            playhead.putLong("ts", position);
            playhead.putLong("position", position);
            playhead.putLong("duration", videoView.getDuration());
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PLAYHEAD, playhead);
        }
    }

    @Override
    public synchronized boolean resume() {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return false;
        }
        // Resume works only from Paused.
        if (playbackState == PlaybackState.Paused) {
            videoView.playVideo();
            setState(PlaybackState.Playing, "resume()");
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_RESUMED, null);
            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            Logger.warn(TAG, "Resume video has failed for the current state: " + playbackState);
            return false;
        }
    }

    @Override
    public synchronized boolean start() {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return false;
        }
        // Only Ready can start, and the state stays Ready here; a second call before playback is
        // detected plays again and returns true.
        if (playbackState == PlaybackState.Ready) {
            videoView.playVideo();
            if (pendingSeekPosition != -1) {
                // The black screen is requested before the pending seek is applied, and the target
                // is then cleared.
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.SHOW_BLACK_SCREEN, new Bundle());
                videoView.seekTo(pendingSeekPosition);
                pendingSeekPosition = -1;
            }
        } else {
            Logger.warn(TAG, "Start video has failed for the current state: " + playbackState);
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (isClosed()) {
            Logger.warn(TAG, VrVideoPlayer.class + " is called after being closed.");
            return false;
        }
        EnumSet<PlaybackState> stoppableStates = EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused);
        if (stoppableStates.contains(playbackState)) {
            // The view is only paused; the player drops to Idle, and within this class only
            // onLoadSuccess sets Ready again, which start requires.
            videoView.pauseVideo();
            setState(PlaybackState.Idle, "stop()");
            Bundle end = new Bundle();
            // isStopped tells a stop apart from natural completion, whose VIDEO_ENDED bundle is
            // empty.
            end.putBoolean("isStopped", true);
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_ENDED, end);
            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            Logger.info(TAG, "Stop is ignored. Current state: " + playbackState);
            return false;
        }
    }
}
