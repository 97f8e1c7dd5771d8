/*
 * Plays a Playable on a Cast receiver by turning it into a MediaInfo load request. load runs on
 * the caller's thread: it resets state, builds custom data from the configuration, the Playable's
 * extras and any user data set earlier, and posts the request to a main-looper handler. The
 * handler looks up the current session's remote media client, moves the status and progress
 * listeners onto it and starts the load with autoplay. Progress updates record the position, and
 * close writes that position back into the Playable's extras so a later load starts from it.
 * Volume, seek, transport and position queries report false, zero or null.
 */
package com.jalvilix.androidsdk.player.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jalvilix.core.JalvilixConfig;
import com.jalvilix.androidsdk.player.MediaPlayerAbstraction;
import com.jalvilix.androidsdk.player.playable.Playable;
import com.jalvilix.androidsdk.util.CastDataUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ChromecastPlayer extends MediaPlayerAbstraction {

    /**
     * Command
     */
    private enum LoadCommand {
        /**
         * Its ordinal, 0, is the Message what value shared by load and handleMessage.
         */
        Load;

        public boolean matches(int what) {
            return this.ordinal() == what;
        }
    }

    /**
     * Held weakly so the player does not keep the Context alive; each handled load resolves it
     * again.
     */
    private final WeakReference<Context> contextRef;

    /**
     * The client from the last load that got past every check; removeListeners detaches from it,
     * and it is null before then.
     */
    private RemoteMediaClient remoteMediaClient;

    private Handler castMessageHandler;

    /**
     * When non-empty it goes to the custom data builder; null or empty passes null instead.
     */
    private String userDataString;

    /**
     * The Playable of the last load, kept so close can store the resume position in its extras.
     */
    private Playable currentRequest;

    /**
     * Last progress in milliseconds from the progress listener; reset sets it back to 0.
     */
    private long seekPosition;

    private JSONObject userData;

    private final MediaStatusListener statusListener = new MediaStatusListener();

    private final ProgressListener progressListener = new ProgressListener();

    public ChromecastPlayer(Context context) {
        super();
        contextRef = new WeakReference<>(context);

        initHandler();

        startPolling();
    }

    private void initHandler() {
        this.castMessageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Loads queued before close are dropped here rather than started.
                if (isClosed()) {
                    Logger.w("JalvilixChromecastPlayer", getClass() + " is called after being closed.");
                    return;
                }

                int what = msg.what;
                Object extras = msg.obj;

                Bundle bundle = null;
                if(extras != null) {
                    bundle = (Bundle) extras;
                }

                if (LoadCommand.Load.matches(what)) {
                    // Each link of the chain is checked in turn; a missing one is logged and the
                    // handler returns, leaving the previous client and its listeners attached.
                    if(CastContext.getSharedInstance(contextRef.get()) == null) {
                        Logger.w("JalvilixChromecastPlayer", "load() is failed, CastContext is not available");
                        return;
                    }

                    if(CastContext.getSharedInstance(contextRef.get()).getSessionManager() == null) {
                        Logger.w("JalvilixChromecastPlayer", "load() is failed, SessionManager is not available");
                        return;
                    }

                    if(CastContext.getSharedInstance(contextRef.get()).getSessionManager().getCurrentCastSession() == null) {
                        Logger.w("JalvilixChromecastPlayer", "load() is failed, CastSession is not available");
                        return;
                    }

                    if(CastContext.getSharedInstance(contextRef.get()).getSessionManager().getCurrentCastSession().getRemoteMediaClient() == null) {
                        Logger.w("JalvilixChromecastPlayer", "load() is failed, RemoteMediaClient is not available");
                        return;
                    }

                    // Refetched on every load so the client belongs to the session current at that
                    // moment. The listeners move from the previous client, so each is added once.
                    removeListeners();
                    remoteMediaClient = CastContext.getSharedInstance(contextRef.get()).getSessionManager().getCurrentCastSession().getRemoteMediaClient();

                    // Add listener to remote media client
                    remoteMediaClient.addListener(statusListener);
                    // Progress arrives about every 100 ms, which bounds how stale the position
                    // saved by close can be.
                    remoteMediaClient.addProgressListener(progressListener, 100L);

                    MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder();
                    // Playback begins as soon as the receiver loads the media, with no separate
                    // start call.
                    builder.setAutoplay(true);
                    // The Bundle is assumed present here; load always supplies it, with seekTo
                    // defaulting to 0.
                    builder.setPlayPosition(bundle.getLong("seekTo"));
                    final MediaLoadOptions options = builder.build();

                    MediaInfo mediaInfo = bundle.getParcelable("mediaInfo");
                    // The request goes to the client fetched just above, so it plays on the
                    // session that was current when the handler ran.
                    remoteMediaClient.load(mediaInfo, options);
                }
            }
        };
    }

    /**
     * Takes effect on the next load; a load already posted keeps the custom data built earlier.
     */
    public void setUserDataString(String userDataString) {
        this.userDataString = userDataString;
    }

    /**
     * Stored as given; load passes it on unchanged, null included.
     */
    public void setUserData(JSONObject userData) {
        this.userData = userData;
    }

    @Override
    public synchronized void close() {
        if (currentRequest != null) {
            // Stores progress as seekTo, so loading the same Playable again uses it both in the
            // custom data and as the play position; for example, 45000 ms of progress becomes
            // seekTo 45000.
            currentRequest.getExtras().putLong("seekTo", seekPosition);
        }
        // Listeners come off the last client, but the client reference itself is kept.
        removeListeners();

        super.close();
    }

    private void removeListeners() {
        if (remoteMediaClient != null) {
            remoteMediaClient.removeListener(statusListener);
            remoteMediaClient.removeProgressListener(progressListener);
        }
    }

    @Override
    public synchronized void reset() {
        // After a reset, a close saves nothing into any Playable because currentRequest is null.
        currentRequest = null;
        seekPosition = 0;

        super.reset();
    }

    @Override
    public boolean load(final Playable playable) {
        if (isClosed()) {
            Logger.w("JalvilixChromecastPlayer", ChromecastPlayer.class + " is called after being closed.");
            return false;
        }

        // Calling load without close first discards the previous Playable's position, since reset
        // zeroes seekPosition without saving it.
        reset();

        currentRequest = playable;

        JSONObject jsonObject;
        // The branches differ only in passing userDataString or null.
        if (userDataString != null && userDataString.length() > 0) {
            // The seekTo extra is narrowed to int here, while the play position below keeps it as
            // a long.
            jsonObject = CastDataUtil.buildCustomData(JalvilixConfig.getInstance().anvack, playable.getExtras().getString("upload_id"), (int) playable.getExtras().getLong("seekTo"), userData, userDataString);
        } else {
            jsonObject = CastDataUtil.buildCustomData(JalvilixConfig.getInstance().anvack, playable.getExtras().getString("upload_id"), (int) playable.getExtras().getLong("seekTo"), userData, null);
        }

        // The state becomes Idle before the request is even posted.
        setState(MediaPlayerAbstraction.PlaybackState.Idle, "prepare()");

        // Create a meta data obj
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);

        // Setup media info
        final MediaInfo mediaInfo = new MediaInfo.Builder("http://127.0.0.1/index.html")
                .setStreamType(playable.isVodContent() ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(playable.getType().getMimeType())
                .setMetadata(mediaMetadata)
                .setCustomData(jsonObject)
                .build();

        Bundle extras = new Bundle();
        extras.putParcelable("mediaInfo", mediaInfo);
        // Defaults to 0 when the extra is missing, so a Playable without one starts at the
        // beginning.
        extras.putLong("seekTo", playable.getExtras().getLong("seekTo", 0));
        Message message = castMessageHandler.obtainMessage(LoadCommand.Load.ordinal(), extras);
        // true only means the request was queued; problems found by the handler are just logged.
        message.sendToTarget();
        return true;
    }

    @Override
    public boolean restoreVolume() {
        // Volume is not handled by this player, so both volume calls return false.
        return false;
    }

    @Override
    public boolean setVolume(float volumeValue) {
        return false;
    }

    @Override
    public boolean seekTo(long position) {
        // Seeking is not forwarded to the receiver; false is returned.
        return false;
    }

    @Override
    public long getDuration() {
        // Duration and position are not read from the receiver and are always 0; the tracked
        // seekPosition is not exposed through them.
        return 0;
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public boolean start() {
        // The transport calls return false without contacting the receiver.
        return false;
    }

    @Override
    public boolean resume() {
        return false;
    }

    @Override
    public boolean pause() {
        return false;
    }

    @Override
    public boolean mute() {
        return false;
    }

    @Override
    public boolean stop() {
        return false;
    }

    @Override
    public JSONObject getDebugInfo() {
        // No debug information is built here; callers get null.
        return null;
    }

    @Override
    public void pollPlayback() {
    }

    private class ProgressListener implements RemoteMediaClient.ProgressListener {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            // Each update overwrites the last value, which close later writes into the Playable.
            seekPosition = progressMs;
        }
    }

    /**
     * Remote Media Client
     */
    private class MediaStatusListener implements RemoteMediaClient.Listener {


        /**
         * Every status callback is empty; the listener is attached and removed alongside the
         * progress listener.
         */
        @Override
        public void onStatusUpdated() {
        }

        @Override
        public void onMetadataUpdated() {
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
        }

        @Override
        public void onAdBreakStatusUpdated() {
        }
    }
}
