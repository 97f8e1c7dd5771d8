/*
 * Implements the player controller over a shared VideoSdkImpl session. initPlayer wraps the given
 * view in a VideoSession, registers it with the session, configures player buttons, attaches
 * trackers and starts request handling. Loading never plays directly: loadWithFailover validates
 * input, forwards playback options as analytics events, then enqueues a STOP and a play request
 * chosen by VideoType. Pause, resume, seek, volume and mute go straight to the VideoSession, and
 * until initPlayer succeeds most methods log an error and return false or null.
 */
package app.player.jalvilix;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.VideoSdk;
import jalvilix.core.VideoSdkImpl;
import jalvilix.core.EventPayload;
import jalvilix.core.SdkEvent;
import jalvilix.core.VideoType;

import app.analytics.DeviceDetector.AnalyticsEventType;
import app.player.api.PlayerController;

import com.jalvilix.androidsdk.player.PalManager;
import com.jalvilix.androidsdk.player.PlayerUiView;
import com.jalvilix.androidsdk.player.VideoSession;
import com.jalvilix.androidsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerControllerImpl extends PlayerController {
    /**
     * Logs use the VideoSdk class's simple name, so entries from this controller share the SDK's
     * tag.
     */
    private static final String tag = VideoSdk.class.getSimpleName();
    private final VideoSdkImpl session;
    /**
     * Last type routed to a play request by loadWithFailover; null until the first such load.
     */
    private VideoType videoType = null;
    /**
     * Set by initPlayer; null is the not-initialized state that every player-dependent method
     * checks first.
     */
    private VideoSession player = null;

    public PlayerControllerImpl(VideoSdkImpl sdk) {
        this.session = sdk;
    }

    @Override
    public VideoType getVideoType() {
        return videoType;
    }

    @Override
    public JSONObject getStatus() {
        Logger.debug(tag, "JalvilixSDK::getStatus:");
        // Before initPlayer this returns null rather than an empty object.
        if (player == null) {
            Logger.error(tag, "Player is not initialized");
            return null;
        }
        return player.getVideoStatus();
    }

    @Override
    public VideoSession getPlayer() {
        return player;
    }

    @Override
    public boolean initPlayer(Context c, PlayerUiView mAnvPlayer) {
        Logger.debug(tag, "JalvilixSDK::initPlayer:");
        // Both arguments are required; rejecting them here leaves the session and its lists
        // unchanged.
        if (c == null || mAnvPlayer == null) {
            Logger.error(tag, "Player initialization failed. Do not pass null parameters");
            return false;
        }
        // The view is stored on the session before the VideoSession is built, because the
        // constructor receives it through session.player.
        session.player = mAnvPlayer;
        player = new VideoSession(c, session.player);
        Logger.setDebugSink(player);
        // Inserting at index 0 puts this session ahead of existing entries in both lists; a second
        // initPlayer call adds another entry instead of replacing the first.
        session.playerListeners.add(0, player);
        session.handlers.add(0, player);
        session.player.videoApi.setAdFullScreenButtonVisibility(View.GONE);
        session.player.videoApi.setAdFullScreenButtonEnabled(false);
        session.player.videoApi.setButtonIcon(PlayerUiView.ButtonState.PLAY, null);
        session.player.videoApi.setButtonIcon(PlayerUiView.ButtonState.PAUSE, null);
        session.player.controlBarApi.setButtonVisibility(PlayerUiView.ControlBarButton.FULLSCREEN, View.VISIBLE);
        session.analytics.attachPlayer(mAnvPlayer);
        // The PAL tracker is looked up by class simple name and may be absent; it is only attached
        // when found.
        PalManager palManager = (PalManager) session.analytics.getTracker(PalManager.class.getSimpleName());
        if (palManager != null) {
            palManager.attachPlayer(session.player);
        }
        // Request handling starts only after the player, lists and trackers above are in place.
        session.startRequestHandling();
        return true;
    }

    @Override
    public boolean load(String videoId, VideoType type, EventPayload params) {
        Logger.debug(tag, "JalvilixSDK::load() "+ videoId + " | " + type);
        // A plain load clears the session's failover flag, which loadWithFailover itself never
        // touches.
        session.failingOver = false;
        return loadWithFailover(videoId, type, params, false, null);
    }

    @Override
    public boolean loadWithFailover(String videoId, VideoType type, EventPayload params, boolean isFailover, String videoToken) {
        // The token is logged only as *** when present, keeping its value out of the log.
        Logger.debug(tag, "JalvilixSDK::load() "+ videoId + " | " + type + " | failover:" + isFailover + " | token:" + (videoToken != null ? "***" : null));
        // Updated on every call, including calls rejected by the checks below.
        session.lastFailoverTime = System.currentTimeMillis();
        if (videoId == null || videoId.isEmpty()) {
            Logger.error(tag, "Please don't set video to null.");
            return false;
        }
        if (player == null) {
            Logger.error(tag, "Player is not initialized");
            return false;
        }

        session.dispatchSdkEvent(SdkEvent.VIDEO_LOAD_STARTED, "Video load has started.", null);

        // setup params if any
        updatePlaybackOptions(params);
        // For null params, updatePlaybackOptions returns false, but that result is ignored and
        // loading continues. The STOP is enqueued before any play request, so it is queued ahead
        // of the one below.
        session.enqueueRequest( RequestHandler.RequestType.STOP, null, null );
        try {
            Logger.debug(tag, "JalvilixSDK::load() JalvilixConfig: "+ JalvilixConfig.getConfig().toString(1));
            Logger.debug(tag, "JalvilixSDK::load() JalvilixPlaybackOptions: "+ params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle b = new Bundle();
        // The id goes under mcpId for every type, including URL loads; the token is only added
        // when non-empty, so RequestHandler reads null otherwise.
        b.putString("mcpId", videoId);
        if (videoToken!= null && videoToken.length()>0) {
            b.putString("videoToken", videoToken);
        }
        b.putBoolean("isFailover", isFailover );

        // For MCP loads, a nonce request is queued ahead of PLAY_MCP only while the PAL tracker is
        // open, which is the same condition the handler checks before reading the nonce. If type
        // matches none of the three branches, only the STOP is queued, videoType keeps its old
        // value and the method still returns true.
        if(type == VideoType.VIDEO_TYPE_MCP){
            PalManager palManager = (PalManager) session.analytics.getTracker(PalManager.class.getSimpleName());
            if (palManager != null && palManager.isOpen()) {
                session.enqueueRequest(RequestHandler.RequestType.PAL_GENERATE_NONCE, b, params);
            }
            session.enqueueRequest(RequestHandler.RequestType.PLAY_MCP, b, params);
            videoType = VideoType.VIDEO_TYPE_MCP;
        }else if(type == VideoType.VIDEO_TYPE_MCP_DIRECT){
            session.enqueueRequest(RequestHandler.RequestType.PLAY_MCP_DIRECT, b, params);
            videoType = VideoType.VIDEO_TYPE_MCP_DIRECT;
        }else if(type == VideoType.VIDEO_TYPE_URL){
            session.enqueueRequest(RequestHandler.RequestType.PLAY_URL, b, params);
            videoType = VideoType.VIDEO_TYPE_URL;
        }

        VideoSdk.postLibraryEvent(AnalyticsEventType.LOAD_REQUESTED, b);
        return true;
    }

    @Override
    public boolean mute() {
        Logger.debug(tag, "JalvilixSDK::mute:");
        if (player == null) {
            Logger.error(tag, "Player is not initialized");
            return false;
        }
        return player.mute();
    }

    @Override
    public boolean pause() {
        Logger.debug(tag, "JalvilixSDK::pause:");
        if (player == null) {
            Logger.error(tag, "Player is not initialized");
            return false;
        }
        return player.pause();
    }

    @Override
    public boolean resume() {
        Logger.debug(tag, "JalvilixSDK::resume:");
        if (player == null) {
            Logger.error(tag, "Player is not initialized");
            return false;
        }
        return player.resumeVideo();
    }

    @Override
    public boolean seek(int pcnt) {
        Logger.debug(tag, "JalvilixSDK::seek: "+ pcnt);
        if (player == null) {
            Logger.error(tag, "Player is not initialized");
            return false;
        }
        // Values above 100 become 98, e.g. 150 seeks to 98 percent; 100 and negative values pass
        // through unchanged.
        if( pcnt > 100 ) pcnt = 98;
        return player.seekVideoPercent(pcnt);
    }

    @Override
    public boolean setVolume(float volume) {
        Logger.debug(tag, "JalvilixSDK::setVolume: "+ volume);
        if (player == null) {
            Logger.error(tag, "Player is not initialized");
            return false;
        }
        return player.setVolume(volume);
    }

    @Override
    public boolean stop() {
        Logger.debug(tag, "JalvilixSDK::stop: ");
        if (player == null) {
            Logger.error(tag, "Player is not initialized");
            return false;
        }

        session.enqueueRequest(RequestHandler.RequestType.STOP, null, null);
        return true;
    }

    @Override
    public boolean unmute() {
        Logger.debug(tag, "JalvilixSDK::unmute: ");
        if (player == null) {
            Logger.error(tag, "Player is not initialized");
            return false;
        }

        return player.unmute();
    }

    /**
     * Setup the player playback options
     */
    public boolean updatePlaybackOptions(EventPayload params) {
        Logger.debug(tag, "JalvilixSDK::updatePlaybackOptions: " + params);
        if (params == null) {
            Logger.error(tag, "Please don't set JalvilixPlaybackOptions to null.");
            return false;
        }
        if (player == null) {
            Logger.error(tag, "Player is not initialized");
            return false;
        }

        // Each non-null data object is sent in its toString form as its own library event; with
        // neither present, the call still returns true.
        if (params.customData != null) {
            Bundle b = new Bundle();
            b.putString("userData", params.customData.toString());
            session.dispatchLibraryEvent(AnalyticsEventType.EVENT_USER_DATA, b);
        }

        if (params.chromecastUserData != null) {
            Bundle b = new Bundle();
            b.putString("chromecastUserData", params.chromecastUserData.toString());
            session.dispatchLibraryEvent(AnalyticsEventType.EVENT_CHROMECAST_USER_DATA, b);
        }

        return true;
    }
}
