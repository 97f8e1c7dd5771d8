package app.player.jalvilix;

import android.content.Context;
import android.os.Bundle;

import app.player.sdk.core.JalvilixConfig;
import jalvilix.core.JalvilixSdk;
import jalvilix.core.JalvilixSdkImpl;
import jalvilix.core.EventPayload;
import jalvilix.core.SdkEvent;
import jalvilix.core.VideoType;

import app.analytics.DeviceDetector.AnalyticsEventType;
import app.player.api.PlayerController;

import com.jalvilix.androidsdk.player.n_2;
import com.jalvilix.androidsdk.player.s;
import com.jalvilix.androidsdk.player.y;
import com.jalvilix.androidsdk.util.d_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call except load and loadWithFailover returns false, or null for getStatus, until
 * initPlayer has set the player. load and loadWithFailover also return false in that case.
 */
public class PlayerControllerImpl extends PlayerController {
    private static final String tag = JalvilixSdk.class.getSimpleName();
    private final JalvilixSdkImpl session;
    private VideoType videoType = null;
    private s player = null;

    public PlayerControllerImpl(JalvilixSdkImpl sdk) {
        this.session = sdk;
    }

    @Override
    public VideoType getVideoType() {
        return videoType;
    }

    @Override
    public JSONObject getStatus() {
        d_2.a(tag, "JalvilixSDK::getStatus:");
        if (player == null) {
            d_2.b(tag, "Player is not initialized");
            return null;
        }
        return player.v();
    }

    @Override
    public s getPlayer() {
        return player;
    }

    @Override
    public boolean initPlayer(Context c, n_2 mAnvPlayer) {
        d_2.a(tag, "JalvilixSDK::initPlayer:");
        // On a null argument the session is left untouched, and no listener or handler is added.
        if (c == null || mAnvPlayer == null) {
            d_2.b(tag, "Player initialization failed. Do not pass null parameters");
            return false;
        }
        session.player = mAnvPlayer;
        player = new s(c, session.player);
        d_2.d(player);
        // Index 0 places this player ahead of any listeners and handlers already registered.
        session.playerListeners.add(0, player);
        session.handlers.add(0, player);
        session.player.c_4.f(8);
        session.player.c_4.e(false);
        session.player.c_4.g(n_2.e_2.PLAY, null);
        session.player.c_4.g(n_2.e_2.PAUSE, null);
        session.player.b.a(n_2.d_2.FULLSCREEN, 0);
        session.analytics.register(mAnvPlayer);
        y palManager = (y) session.analytics.getModule(y.class.getSimpleName());
        if (palManager != null) {
            palManager.c(session.player);
        }
        // This runs last, so queued work is dispatched only after the player and its module are
        // wired up.
        session.dispatchNext();
        return true;
    }

    @Override
    public boolean load(String videoId, VideoType type, EventPayload params) {
        d_2.a(tag, "JalvilixSDK::load() "+ videoId + " | " + type);
        // A fresh load clears the failover state. It then behaves like a non-failover load with no
        // token.
        session.failingOver = false;
        return loadWithFailover(videoId, type, params, false, null);
    }

    @Override
    public boolean loadWithFailover(String videoId, VideoType type, EventPayload params, boolean isFailover, String videoToken) {
        d_2.a(tag, "JalvilixSDK::load() "+ videoId + " | " + type + " | failover:" + isFailover + " | token:" + (videoToken != null ? "***" : null));
        // The time is stamped before validation, so even a rejected call updates lastFailoverTime.
        session.lastFailoverTime = System.currentTimeMillis();
        if (videoId == null || videoId.isEmpty()) {
            d_2.b(tag, "Please don't set video to null.");
            return false;
        }
        if (player == null) {
            d_2.b(tag, "Player is not initialized");
            return false;
        }

        session.dispatchSdkEvent(SdkEvent.VIDEO_LOAD_STARTED, "Video load has started.", null);

        // setup params if any
        updatePlaybackOptions(params);
        // STOP is queued before any play request, so the FIFO handler stops the current item
        // before the new one loads.
        session.enqueueRequest( RequestHandler.RequestType.STOP, null, null );
        // A JSONException here affects only the diagnostic output, never the load.
        try {
            d_2.a(tag, "JalvilixSDK::load() JalvilixConfig: "+ JalvilixConfig.getConfig().toString(1));
            d_2.a(tag, "JalvilixSDK::load() JalvilixPlaybackOptions: "+ params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle b = new Bundle();
        b.putString("mcpId", videoId);
        // The token is stored only when it is non-empty. Otherwise the handler reads null for
        // "videoToken".
        if (videoToken!= null && videoToken.length()>0) {
            b.putString("videoToken", videoToken);
        }
        b.putBoolean("isFailover", isFailover );

        if(type == VideoType.VIDEO_TYPE_MCP){
            y palManager = (y) session.analytics.getModule(y.class.getSimpleName());
            // The nonce request is queued only under the same condition that makes PLAY_MCP pass a
            // nonce.
            if (palManager != null && palManager.o()) {
                session.enqueueRequest(RequestHandler.RequestType.PAL_GENERATE_NONCE, b, params);
            }
            session.enqueueRequest(RequestHandler.RequestType.PLAY_MCP, b, params);
            // videoType is set only for the three known types. For any other type, no play request
            // is queued, videoType keeps its old value, and LOAD_REQUESTED is still posted with
            // true returned.
            videoType = VideoType.VIDEO_TYPE_MCP;
        }else if(type == VideoType.VIDEO_TYPE_MCP_DIRECT){
            session.enqueueRequest(RequestHandler.RequestType.PLAY_MCP_DIRECT, b, params);
            videoType = VideoType.VIDEO_TYPE_MCP_DIRECT;
        }else if(type == VideoType.VIDEO_TYPE_URL){
            session.enqueueRequest(RequestHandler.RequestType.PLAY_URL, b, params);
            videoType = VideoType.VIDEO_TYPE_URL;
        }

        JalvilixSdk.postLibraryEvent(AnalyticsEventType.LOAD_REQUESTED, b);
        return true;
    }

    @Override
    public boolean mute() {
        d_2.a(tag, "JalvilixSDK::mute:");
        if (player == null) {
            d_2.b(tag, "Player is not initialized");
            return false;
        }
        return player.w();
    }

    @Override
    public boolean pause() {
        d_2.a(tag, "JalvilixSDK::pause:");
        if (player == null) {
            d_2.b(tag, "Player is not initialized");
            return false;
        }
        return player.x();
    }

    @Override
    public boolean resume() {
        d_2.a(tag, "JalvilixSDK::resume:");
        if (player == null) {
            d_2.b(tag, "Player is not initialized");
            return false;
        }
        return player.y();
    }

    @Override
    public boolean seek(int pcnt) {
        d_2.a(tag, "JalvilixSDK::seek: "+ pcnt);
        if (player == null) {
            d_2.b(tag, "Player is not initialized");
            return false;
        }
        // Only values above 100 are changed, and they become 98 rather than 100. Negative values
        // pass through unchanged.
        if( pcnt > 100 ) pcnt = 98;
        return player.m(pcnt);
    }

    @Override
    public boolean setVolume(float volume) {
        d_2.a(tag, "JalvilixSDK::setVolume: "+ volume);
        if (player == null) {
            d_2.b(tag, "Player is not initialized");
            return false;
        }
        return player.l(volume);
    }

    @Override
    public boolean stop() {
        d_2.a(tag, "JalvilixSDK::stop: ");
        if (player == null) {
            d_2.b(tag, "Player is not initialized");
            return false;
        }

        // The stop is queued rather than done here, so it runs after requests already waiting.
        // True means queued, not stopped.
        session.enqueueRequest(RequestHandler.RequestType.STOP, null, null);
        return true;
    }

    @Override
    public boolean unmute() {
        d_2.a(tag, "JalvilixSDK::unmute: ");
        if (player == null) {
            d_2.b(tag, "Player is not initialized");
            return false;
        }

        return player.z();
    }

    /**
     * Setup the player playback options
     */
    public boolean updatePlaybackOptions(EventPayload params) {
        d_2.a(tag, "JalvilixSDK::updatePlaybackOptions: " + params);
        // Null params are rejected before the player check, so this returns false even with a
        // ready player.
        if (params == null) {
            d_2.b(tag, "Please don't set JalvilixPlaybackOptions to null.");
            return false;
        }
        if (player == null) {
            d_2.b(tag, "Player is not initialized");
            return false;
        }

        // Each payload field is forwarded as its toString() form, and only when it is non-null.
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
