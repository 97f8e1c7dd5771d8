/*
 * Declares the abstract contract a player backend fulfils: attach to an Android context and player
 * view, load a video by id and VideoType with an optional failover flag and token, control
 * playback, volume and mute, and report status as JSON. Most operations return a boolean success
 * flag, and getPlayer exposes the underlying VideoSession.
 */
package app.player.api;

import android.content.Context;

import jalvilix.core.EventPayload;
import jalvilix.core.VideoType;

import com.jalvilix.androidsdk.player.PlayerUiView;
import com.jalvilix.androidsdk.player.VideoSession;

import org.json.JSONObject;

/**
 * The player's controller
 */
public abstract class PlayerController {
    public abstract boolean initPlayer(Context context, PlayerUiView mAnvPlayer);
    public abstract boolean setVolume(float pcnt);
    public abstract boolean load(String videoId, VideoType type, EventPayload params);
    public abstract boolean loadWithFailover(String videoId, VideoType type, EventPayload params, boolean failover, String videoToken);
    public abstract boolean pause();
    public abstract boolean resume();
    public abstract boolean seek(int percent);
    public abstract JSONObject getStatus();
    public abstract boolean stop();
    public abstract boolean mute();
    public abstract boolean unmute();
    public abstract VideoType getVideoType();

    public abstract VideoSession getPlayer();
}
