package jalvilix.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Executors;

import ads.macro.JalvilixApiV2;
import app.player.jalvilix.PlayerControllerImpl;
import app.player.jalvilix.RequestHandler;
import app.player.sdk.core.request.SdkRequest;
import app.analytics.AnalyticsManager;
import app.analytics.DeviceDetector.AnalyticsEventListener;
import app.analytics.DeviceDetector.AnalyticsEventType;
import com.jalvilix.androidsdk.player.playable.Playable;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;

/**
 * Single concrete implementation created by VideoSdk.init, which wires up listeners, the executor
 * and the request thread.
 */
public class VideoSdkImpl extends VideoSdk {

    private static final String LOG_TAG = VideoSdk.class.getSimpleName();

    public final LinkedList<SdkRequest> requestQueue = new LinkedList<>();

    /**
     * Request handler thread.
     * */
    private Thread requestThread;

    /**
     * List of player event listeners, used to notify about player actions.
     * */
    public ArrayList<PlayerEventListener> playerListeners = new ArrayList<>();

    /**
     * List of event handlers, used to handle sdk requests.
     * */
    public ArrayList<AnalyticsEventListener> handlers = new ArrayList<>();

    /**
     * List of sdk event listeners, used to notify about sdk actions.
     * */
    private ArrayList<SdkEventListener> sdkListeners = new ArrayList<>();

    /**
     * Whether the request handling thread has been started.
     * */
    public boolean started = false;

    /**
     * Time of the last failover, in milliseconds.
     * */
    public long lastFailoverTime = -1;

    /**
     * Tracking the failover count
     * */
    private int failoverCount = 1;


    /**
     * Tracking if we are currently on a failing over stream
     * */
    public boolean failingOver = false;

    /**
     * analytics manager
     * */
    public AnalyticsManager analytics;

    /**
     * Locks to sync player, sdk and handler event listeners.
     * */
    private final Object sdkLock = new Object();
    /**
     * Each listener list has its own lock, so dispatching one kind of event does not block the
     * others.
     */
    private final Object handlersLock = new Object();
    private final Object playerListenersLock = new Object();

    /**
     * VideoSdkImpl constructor.
     * @param context the application context.
     * @param playerEventListener reference to listener for player events.
     * @param sdkEventListener reference to listener for sdk events.
     * */
    public VideoSdkImpl(Context context, PlayerEventListener playerEventListener, SdkEventListener sdkEventListener) {
        /* Initialize http util with proper user agent. */
        HttpUtil.userAgent = "VDRSDK Android/" + VideoSdk.getVersion() + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") ";

        /* Initialize player controller. */
        controller = new PlayerControllerImpl(this);

        /* Setup thread pool for sdk. */
        VideoSdk.executor = Executors.newFixedThreadPool(2);

        // The request handler drains requestQueue on the request thread.
        RequestHandler reqHandler = new RequestHandler(this);

        /* Initialize request thread to handle queued sdk requests. */
        requestThread = new Thread(reqHandler);
        // Daemon, so this thread never keeps the process alive.
        requestThread.setName("VidoraSDK Request Handler");
        requestThread.setDaemon(true);

        /* Adding user event listeners. */
        playerListeners.add(playerEventListener);
        // The user's listener is added first, so it gets the first chance to consume each event;
        // later listeners only see events it does not handle.
        sdkListeners.add(sdkEventListener);

        /* Setup payload builder as handler and sdk listener. */
        JalvilixApiV2 payloadBuilder = JalvilixApiV2.create(context);
        // The payload builder is added ahead of analytics, so it is asked first.
        handlers.add(payloadBuilder);
        sdkListeners.add(payloadBuilder);

        /* Initialize analytics. */
        analytics = new AnalyticsManager(context);

        /* add manager as:
           the player event listener,
           the library event listener,
           the sdk event listener */
        playerListeners.add(analytics);
        handlers.add(analytics);
        // Analytics comes last, so it only receives events that no earlier listener consumed.
        sdkListeners.add(analytics);

        /* Start request handling if ready. */
        startRequestHandling();
    }

    /**
     * Starts the request handling thread once the controller has a player,
     * then posts SDK_READY.
     * */
    public void startRequestHandling() {
        /* if thread has started, nothing else to do. */
        if (started) {
            // Guards against starting the same Thread twice, which would throw
            // IllegalThreadStateException.
            return;
        }

        /* check if the controller has a player at this point.
         * if it is not, do nothing and wait until it is set. */
        if (controller.getPlayer() == null) {
            // The caller must invoke this again once a player is set, otherwise requests are never
            // handled.
            return;
        }

        // This is set before the thread starts so that enqueueRequest accepts requests right away.
        started = true;

        /* start the thread that will handle registered Sdk requests. */
        requestThread.start();

        // SDK_READY is posted only after the request thread is running.
        VideoSdk.postSdkEvent(SdkEvent.SDK_READY, "VidoraSDK is ready.", new Bundle());
    }

    /**
     * close sdk cleanup, it resets sdk to original state.
     * */
    @Override
    public boolean close() {
        Logger.debug(LOG_TAG, "VidoraSDK::close:");

        // Cleared first so that enqueueRequest refuses new requests while shutting down.
        started = false;

        synchronized (requestQueue) {
            requestQueue.clear();
        }

        try {
            // Waits at most 500 ms; the thread is a daemon, so it cannot block process exit if it
            // is still running.
            requestThread.join(500);
        } catch (InterruptedException e) {
            /* ignoring this exception */
        }
        finally {
            /* close and release application resources */
            if (controller.getPlayer() != null) {
                // Player and analytics cleanup sits in finally, so it runs even when the join is
                // interrupted.
                controller.getPlayer().close();
            }

            if (analytics != null) {
                analytics.flush();
                /* Cleanup */
                analytics = null;
            }

            /* empty all listeners */
            playerListeners = new ArrayList<>();
            // The lists are replaced rather than cleared, so a dispatch already iterating the old
            // list finishes without a ConcurrentModificationException.
            handlers = new ArrayList<>();
            sdkListeners = new ArrayList<>();

            if(player != null) {
                player = null;
            }
        }

        return true;
    }

    /**
     * dispatchLibraryEvent a library event using the SDK queue
     * @param event library event to dispatch.
     * @param args additional information.
     * @return true when event has been successfully dispatched, false otherwise.
     * */
    public boolean dispatchLibraryEvent(AnalyticsEventType event, Bundle args) {

        // A null args becomes an empty Bundle, so handlers never receive null.
        if(args == null) {
            args = new Bundle();
        }

        /* Handling new event. */
        if (event == AnalyticsEventType.EVENT_NEW_EVENT) {
            /* check if the metadata fetching has been disabled. */
            if(!JalvilixConfig.getInstance().extras.fetchMetadataEnabled) {
                // Returns before the handlers loop, so handlers never see this event when fetching
                // is disabled.
                Logger.debug(LOG_TAG, "Fetching metadata from Cloud Media backend disabled.");
                return false;
            }

            Bundle b = new Bundle();
            b.putString("id", args.getString("id"));
            // Assumes the player and its playable are set; if not, this throws.
            b.putString("channelId", controller.getPlayer().getPrimaryItem().getExtras().getString("upload_id"));
            b.putString("type", args.getString("type"));
            /* register request to backend. */
            enqueueRequest(RequestHandler.RequestType.HANDLE_NEW_EVENT, b, null);
        }
        /* Handling go live request. */
        else if (event == AnalyticsEventType.REQUEST_GO_LIVE
                || event == AnalyticsEventType.REQUEST_RESTART_VIDEO_SESSION) {
            // VOD content and URL videos are ignored, and a live MCP video reloads at its stored
            // seek position.
            if (controller.getPlayer() == null) {
                Logger.error(LOG_TAG, "Player is not initialized");
                return false;
            }

            Playable p = controller.getPlayer().getPrimaryItem();

            // Go-live and restart apply only to live content.
            if (p == null || p.isVodContent()) { // We do not support goLive request for VOD content.
                return false;
            }

            /* needs to restart session on current playhead,
               and keep same video type. */
            if (controller.getVideoType() != VideoType.VIDEO_TYPE_URL) {

                // The current playable's load properties are reused, so title and custom data
                // carry over.
                EventPayload loadProps = p.getLoadListener();

                loadProps.playback.startFromSec = p.getExtras().getLong("seekTo", 0);
                loadProps.playback.startFromEventId = p.getExtras().getString("seekToEventId", "");

                // The video is always reloaded as MCP by upload_id.
                controller.load(p.getExtras().getString("upload_id"), VideoType.VIDEO_TYPE_MCP, loadProps);
            }
        }
        /* Handling failover event. */
        else if (event == AnalyticsEventType.REQUEST_VIDEO_FAILOVER) {
            // A failed failover is reported as an unrecoverable playback error.
            if(!tryFailover()) {
                /* failover is not successful. */
                Bundle b = new Bundle();
                b.putBoolean("canRetry", false);
                // Handlers below are still called after the failover branch, so they see every
                // event type.
                dispatchPlayerEvent(PlayerEvent.VIDEO_PLAYBACK_ERROR, b);
            }
        }

        /* loop through event handlers. */
        synchronized (handlersLock)
        {
            // The first handler that returns true stops delivery to the rest.
            for (AnalyticsEventListener handler : handlers) {
                if (handler.onEnumEvent(event, args)) {
                    Logger.debug(LOG_TAG, handler.getClass() + " handled event: " + event);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * dispatchSdkEvent SDK event.
     * @param event Sdk event to dispatch.
     * @param msg description.
     * @param args Additional information.
     * @return true when event has been successfully dispatched, false otherwise.
     * */
    public boolean dispatchSdkEvent(SdkEvent event, String msg, Bundle args) {

        // A null args becomes an empty Bundle.
        if(args == null) {
            args = new Bundle();
        }

        synchronized (sdkLock) {
            /* loop through sdk listeners. */
            for (SdkEventListener listener : sdkListeners) {
                // The first listener that returns true consumes the event, so order in
                // sdkListeners matters.
                if (listener.onEvent(event, msg, args)) {
                    Logger.debug(LOG_TAG, listener.getClass() + " handled event: " + event);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * dispatchPlayerEvent player event.
     * @param event player event.
     * @param args Additional information.
     * @return true when event has been successfully dispatched, false otherwise.
     * */
    public boolean dispatchPlayerEvent(PlayerEvent event, Bundle args) {

        // A null args becomes an empty Bundle.
        if(args == null) {
            args = new Bundle();
        }

        /* Retrieve currently playing playable information. */
        Playable p = null;

        /* check if it is a player error event  */
        if(event == PlayerEvent.VIDEO_PLAYBACK_ERROR && controller.getPlayer() != null) {
            /* allow the error event to be consumed by the player first */
            if(controller.getPlayer().onPlayerEvent(event, args)) {
                // The player gets first refusal on its own errors.
                Logger.debug(LOG_TAG, controller.getPlayer().getClass() + " handled event: " + event);
                return true;
            } else { // Error event not handled by the player, try a failover.

                try {
                    p = controller.getPlayer().getPrimaryItem();
                }
                catch (RuntimeException e) {
                    e.printStackTrace();
                    /* p might not be set */
                    Logger.error(LOG_TAG, "Error trying to find content playable");
                    return false;
                }

                /* Fail over should only occur if we are on a
                 * Live content type */
                if (p != null && !p.isVodContent()) {

                    // This flag alternates on each error, for example error 1 sets it true and
                    // error 2 sets it false, so only every other retry passes it as true.
                    failingOver = !failingOver;

                    /* check if the last failover is older than the interval set in the config */
                    boolean failoverCountReset = lastFailoverTime + JalvilixConfig.getInstance().extras.failoverResetInterval < System.currentTimeMillis();

                    String failoverChannelId = p.getExtras().getString("mcpId");

                    // On a recent failover, this switches to the backup channel instead of
                    // retrying the same mcpId.
                    if (!failoverCountReset) { // the last failover was recent
                        // Try the failover channel if we have one:
                        failoverChannelId = p.getExtras().getString("mcpFailoverChannel");
                        if(failoverChannelId == null) {
                            // we don't have a failover channel
                            dispatchSdkEvent(SdkEvent.VIDEO_FAILOVER_FAILURE, "There is no failover channel", new Bundle());
                        }
                        else {
                            failingOver = false;
                            Bundle failoverArgs = new Bundle();
                            failoverArgs.putString("failoverchannel",failoverChannelId);
                            // If a listener consumes the success event, that listener owns the
                            // switch and no stream is loaded here.
                            boolean isConsumed = dispatchSdkEvent(SdkEvent.VIDEO_FAILOVER_SUCCESS, "There is failover channel. It's " + failoverChannelId,failoverArgs);
                            if(isConsumed) {
                                failoverChannelId = null;
                            }
                        }

                    }
                    // URL-type videos are never failed over and fall through to the listeners.
                    if (failoverChannelId != null && !failoverChannelId.isEmpty() && controller.getVideoType() != VideoType.VIDEO_TYPE_URL) {
                        // We will only try to go for MCP assets
                        // We will not try to play MCP URL for failover channel

                        EventPayload loadProps = p.getLoadListener();

                        loadProps.playback.startFromSec = p.getExtras().getLong("seekTo", 0);
                        loadProps.playback.startFromEventId = p.getExtras().getString("seekToEventId", "");

                        // A true fourth argument is passed only on a fresh, odd-numbered retry of
                        // the same channel.
                        controller.loadWithFailover(failoverChannelId, VideoType.VIDEO_TYPE_MCP, loadProps, failoverCountReset && failingOver, null);
                        // The error is not passed on to listeners once a reload has started.
                        return true;
                    }
                }
            }
        }

        /* loop through player listeners. */
        synchronized (playerListenersLock) {
            // The first listener that returns true consumes the event.
            for (PlayerEventListener listener : playerListeners) {
                if (listener.onPlayerEvent(event, args)) {
                    Logger.debug(LOG_TAG, listener.getClass() + " handled event: " + event);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * enqueueRequest register a sdk request for backend.
     * @param requestType request type.
     * @param args Additional information.
     * @param payload request payload.
     * @return true - when success, false - otherwise.
     * */
    public boolean enqueueRequest(RequestHandler.RequestType requestType, Bundle args, Object payload) {
        // Requests made before start or after close are dropped, and the caller gets false.
        if (!this.started) {
            return false;
        }

        synchronized (requestQueue)
        {
            /* add sdk request. */
            requestQueue.add(new SdkRequest(requestType, args, payload));
        }

        return true;
    }

    /**
     * tryFailover Attempt to failover the video.
     * @return true - when success, false - otherwise.
     * */
    public boolean tryFailover() {
        // Unlike the inline path in dispatchPlayerEvent, this one counts attempts against
        // maxFailoverCount.
        Logger.debug(LOG_TAG, "Trying fail over flow....");
        Playable p = null;
        try {
            p = controller.getPlayer().getPrimaryItem();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            /* p might not be set */
            Logger.error(LOG_TAG, "Error trying to find content playable");
            return false;
        }

        /* fail over should only occur if we are on a Live Content.*/
        if (p == null || p.isVodContent()) { // We do not support failover for VOD content.
            Logger.error(LOG_TAG, "This fail over flow is for Live stream only. Fail over unsuccessful. . .");
            return false;
        }

        String failoverChannelId = p.getExtras().getString("mcpId");

        // Alternates on each attempt and is passed as the fourth loadStream argument.
        failingOver = !failingOver;

        // The count is incremented before the reset check, so a stale window always restarts it at
        // 1.
        failoverCount++;
        /* If the last failover is older than the interval set in the config,
         * reset the failover count */
        if (lastFailoverTime + JalvilixConfig.getInstance().extras.failoverResetInterval < System.currentTimeMillis()) {
            failoverCount = 1;
        }

        /* once the configured number of attempts is exceeded, switch to the failover channel */
        boolean attemptsExhausted = false;
        // For example, with maxFailoverCount 3, attempts 1 to 3 retry mcpId and attempt 4 switches
        // to the backup and resets to 1.
        if (failoverCount > JalvilixConfig.getInstance().extras.maxFailoverCount) {
            failoverCount = 1;
            attemptsExhausted = true;
        }

        if (attemptsExhausted) {
            failoverChannelId = p.getExtras().getString("mcpFailoverChannel");
            if(failoverChannelId == null) {
                Logger.debug(LOG_TAG, "There is no failover channel. We have run out of options!");
                Bundle args = new Bundle();
                dispatchSdkEvent(SdkEvent.VIDEO_FAILOVER_FAILURE, "There is no failover channel",args);
                // Leaves failoverChannelId null, so the check below returns false.
                failoverChannelId = null;
            }
            else {
                failingOver = false;
                Logger.debug(LOG_TAG, "Found fail over channel. We will try to play " + failoverChannelId);
                Bundle args = new Bundle();
                args.putString("failoverchannel",failoverChannelId);
                dispatchSdkEvent(SdkEvent.VIDEO_FAILOVER_SUCCESS, "There is failover channel. It's " + failoverChannelId,args);
            }

        }

        // A missing or empty channel id, or a URL video, counts as a failed failover.
        if (failoverChannelId == null || failoverChannelId.isEmpty() || controller.getVideoType() == VideoType.VIDEO_TYPE_URL) {
            // We will only try to go for MCP assets
            // We will not try to play MCP URL for failover channel
            Logger.debug(LOG_TAG, "Not successful in failing over. . .");
            return false;
        }

        EventPayload loadProps = p.getLoadListener();

        loadProps.playback.startFromSec = p.getExtras().getLong("seekTo", 0);
        loadProps.playback.startFromEventId = p.getExtras().getString("seekToEventId", "");

        // The stream is reloaded as MCP at the stored seek position.
        controller.loadWithFailover(failoverChannelId, VideoType.VIDEO_TYPE_MCP, loadProps, failingOver, null);

        return true;
    }
}
