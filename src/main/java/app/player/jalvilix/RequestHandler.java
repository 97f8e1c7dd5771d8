/*
 * Processes the session's request queue in a loop: while session.started is true, run waits on
 * session.requestQueue in 50 ms steps, then takes requests from the front until the queue is
 * empty, all inside the queue's lock. Each request is dispatched by its RequestType. Play requests
 * resolve a playlist through VideoLoader and hand it to the controller's VideoSession, and STOP
 * stops that session. Adobe requests become HANDLE_ADOBE_COMMAND library events, and feed requests
 * fetch URLs and emit MCP_FEED_READY events.
 */
package app.player.jalvilix;

import android.os.Bundle;

import jalvilix.core.VideoSdk;
import jalvilix.core.VideoSdkImpl;
import jalvilix.core.EventPayload;
import jalvilix.core.SdkEvent;
import app.player.sdk.core.request.SdkRequest;

import app.analytics.DeviceDetector.AnalyticsEventType;
import app.analytics.VideoLoader;

import com.jalvilix.androidsdk.player.playable.Playable;
import com.jalvilix.androidsdk.player.PalManager;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.Pair;

import java.util.ArrayList;

/**
 * Request handlers for video playback and other common tasks, processed from
 * the session's request queue.
 */
public class RequestHandler implements Runnable {

    /**
     * Each of the twelve constants has exactly one branch in run(); PlayerControllerImpl queues
     * the PAL, play and STOP kinds.
     */
    public enum RequestType {
        ADOBE_CHECK_AUTHN,
        ADOBE_LOGIN,
        ADOBE_LOGIN_TEMPPASS,
        ADOBE_LOGOUT,
        ADOBE_SET_SELECTED_MVPD,
        JALVILIX_GET_MCP_FEED,
        PAL_GENERATE_NONCE,
        PLAY_MCP,
        PLAY_MCP_DIRECT,
        PLAY_URL,
        STOP,
        HANDLE_NEW_EVENT
    }
    private final VideoSdkImpl session;
    private static final String tag = VideoSdk.class.getSimpleName();

    public RequestHandler(VideoSdkImpl session) {
        this.session = session;
    }

    /**
     * Fetches each feed url and emits the fetched MCP feed as an SDK event.
     */
    private void emitMcpFeed(Bundle request) {
        // The request bundle must carry a urls string list, since it is iterated directly.
        ArrayList<String> urls = request.getStringArrayList("urls");
        for (String url: urls) {
            // A null result from the retrying GET (argument 3) skips that URL, so one event is
            // emitted per successful fetch; e.g. three URLs with one failure give two events.
            String result = HttpUtil.getWithRetry(url, 3);
            if (result == null) continue;
            Bundle bundle = new Bundle();
            bundle.putString("mcpFeed", result);
            bundle.putString("url", url.toString());
            session.dispatchSdkEvent(SdkEvent.MCP_FEED_READY, "MCP Feed is ready", bundle);
        }
    }

    /**
     * Packs the command name and its extras (null for commands without arguments) under command
     * and commandExtra, and dispatches them as one library event.
     */
    private void sendAdobeCommand(String command, Bundle b) {
        Bundle bundle = new Bundle();
        bundle.putString("command", command);
        bundle.putBundle("commandExtra", b);
        session.dispatchLibraryEvent(AnalyticsEventType.HANDLE_ADOBE_COMMAND, bundle);
    }

    @Override
    public void run() {
        // Rechecked after each full drain, so clearing session.started ends the loop once the
        // current batch is done.
        while (session.started) {
            synchronized (session.requestQueue) {
                // The timed wait releases the lock while idle and rechecks about every 50 ms, so
                // new requests or a cleared session.started are noticed even without a notify.
                while (session.requestQueue.isEmpty() && session.started) {
                    try {
                        session.requestQueue.wait(50);
                    } catch (InterruptedException e) {
                        // an interrupted wait just checks the queue again
                        continue;
                    }
                }

                // This inner loop ignores session.started, so every request already queued is
                // processed before the flag is read again.
                while (!session.requestQueue.isEmpty()) {
                    SdkRequest request = session.requestQueue.removeFirst();
                    // Fetches the nonce synchronously, so it is ready when the PLAY_MCP request
                    // queued after it calls getNonce. loadWithFailover queues this type only when
                    // the tracker exists and is open.
                    if (request.type == RequestType.PAL_GENERATE_NONCE) {
                        PalManager palManager = (PalManager) session.analytics.getTracker(PalManager.class.getSimpleName());
                        palManager.fetchNonceSynchronous();
                    } else if (request.type == RequestType.PLAY_MCP) {
                        // Stays null unless the module exists and isOpen() returns true.
                        String nonce = null;
                        PalManager palManager = (PalManager) session.analytics.getTracker(PalManager.class.getSimpleName());
                        if (palManager != null && palManager.isOpen()) {
                            nonce = palManager.getNonce();
                        }
                        // Bundle keys match those written by loadWithFailover; videoToken reads
                        // null when it was not added there.
                        Pair loadResult = VideoLoader.loadVideo(request.bundle.getString("mcpId"),
                                request.bundle.getBoolean("isFailover"),
                                (EventPayload) request.payload,
                                request.bundle.getString("videoToken"),
                                nonce);
                        // The Pair's first value is the playlist and its second the Playable
                        // passed along with it; a null result or an empty list logs an error and
                        // nothing plays.
                        if (loadResult != null && ((ArrayList) loadResult.first).size() > 0) {
                            if (session.controller.getPlayer() != null) {
                                session.controller.getPlayer().playPlaylist((ArrayList) loadResult.first, (Playable) loadResult.second);
                            } else {
                                Logger.error(tag, "Player is not initialized");
                            }
                        } else {
                            Logger.error(tag, "Playlist to be played is empty.");
                        }

                    } else if (request.type == RequestType.PLAY_MCP_DIRECT) {
                        // Same flow as PLAY_MCP through loadVideoJson, without a nonce.
                        Pair loadResult = VideoLoader.loadVideoJson(request.bundle.getString("mcpId"),
                                request.bundle.getBoolean("isFailover"),
                                (EventPayload) request.payload,
                                request.bundle.getString("videoToken"));
                        if (loadResult != null && ((ArrayList) loadResult.first).size() > 0) {
                            if (session.controller.getPlayer() != null) {
                                session.controller.getPlayer().playPlaylist((ArrayList) loadResult.first, (Playable) loadResult.second);
                            } else {
                                Logger.error(tag, "Player is not initialized");
                            }
                        } else {
                            Logger.error(tag, "Playlist to be played is empty.");
                        }

                    } else if (request.type == RequestType.PLAY_URL) {
                        // Only the id and payload are used here; the failover flag and token in
                        // the bundle are ignored.
                        Pair loadResult = VideoLoader.loadDirectUrl(request.bundle.getString("mcpId"),(EventPayload) request.payload);
                        if (loadResult != null && ((ArrayList) loadResult.first).size() > 0) {
                            if (session.controller.getPlayer() != null) {
                                session.controller.getPlayer().playPlaylist((ArrayList) loadResult.first, (Playable) loadResult.second);
                            } else {
                                Logger.error(tag, "Player is not initialized");
                            }
                        } else {
                            Logger.error(tag, "Playlist to be played is empty.");
                        }

                    } else if (request.type == RequestType.HANDLE_NEW_EVENT) {
                        // A missing type defaults to mcpid. The match ignores case, so MCPID
                        // yields true and any other value yields false.
                        String val = request.bundle.getString("type", "mcpid");
                        VideoLoader.handleLinearMetadata(request.bundle.getString("id"),
                                request.bundle.getString("channelId"), val.equalsIgnoreCase("mcpid")
                                );
                    } else if (request.type == RequestType.STOP) {
                        if (session.controller.getPlayer() != null) {
                            session.controller.getPlayer().stopVideo(true);
                        } else {
                            Logger.error(tag, "Player is not initialized");
                        }
                    } else if (request.type == RequestType.ADOBE_CHECK_AUTHN) {
                        sendAdobeCommand("checkAuthN", null);
                    } else if (request.type == RequestType.ADOBE_LOGIN) {
                        sendAdobeCommand("login", null);
                    } else if (request.type == RequestType.ADOBE_LOGIN_TEMPPASS) {
                        sendAdobeCommand("loginTempPass", request.bundle);
                    } else if (request.type == RequestType.ADOBE_LOGOUT) {
                        // On PlayerControllerImpl, stop() only enqueues a STOP request, so the
                        // logout command below is not held back by stopping playback.
                        session.controller.stop();
                        sendAdobeCommand("logout", null);
                    } else if (request.type == RequestType.ADOBE_SET_SELECTED_MVPD) {
                        sendAdobeCommand("setSelectedMVPD", request.bundle);
                    } else if (request.type == RequestType.JALVILIX_GET_MCP_FEED) {
                        // The feed fetches run inside the synchronized block, holding the queue
                        // lock for their whole duration.
                        emitMcpFeed(request.bundle);
                    }
                }
            }
        }
    }
}
