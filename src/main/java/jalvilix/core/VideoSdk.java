package jalvilix.core;

import android.content.Context;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import app.player.api.PlayerController;
import app.analytics.DeviceDetector.AnalyticsEventType;
import com.jalvilix.androidsdk.player.PlayerUiView;
import com.jalvilix.androidsdk.util.Logger;

/**
 * VideoSdk provides all the functionality available in the SDK.
 **/
public abstract class VideoSdk {

    /**
     * class TAG to be used on the Logger class when tagging messages.
     * */
    private final static String TAG = "VidoraSDK";

    /**
     * Executor delivering queued events.
     * */
    protected static ExecutorService executor;

    /**
     * QueuedEvent to manage outgoing events.
     * */
    private static class QueuedEvent {

        /**
         * Exactly one of the three event fields is set, depending on which constructor was used.
         */
        private PlayerEvent playerEvent;

        private SdkEvent sdkEvent;

        private AnalyticsEventType libraryEvent;

        private Bundle data;

        private String message;

        @Override
        public String toString() {
            // Checked in the same order as EventDispatcher, so the label matches the type that
            // would be dispatched.
            if(playerEvent != null) {
                return playerEvent.toString();
            } else if(libraryEvent != null) {
                return libraryEvent.toString();
            } else if(sdkEvent != null) {
                return sdkEvent.toString();
            }
            return "Event is not set.";
        }

        /**
         * QueuedEvent
         * @param event playerEvent
         * @param data extra info
         * */
        private QueuedEvent(PlayerEvent event, Bundle data) {
            this.playerEvent = event;
            this.data = data;
        }

        /**
         * QueuedEvent
         * @param event sdkEvent
         * @param message description of the event
         * @param data extra info
         * */
        private QueuedEvent(SdkEvent event, String message, Bundle data) {
            this.sdkEvent = event;
            this.message = message;
            this.data = data;
        }

        /**
         * QueuedEvent
         * @param event libraryEvent
         * @param data extra info
         * */
        private QueuedEvent(AnalyticsEventType event, Bundle data) {
            this.libraryEvent = event;
            this.data = data;
        }

    }

    /**
     * VideoSdkImpl singleton instance.
     * */
    private static VideoSdkImpl instance;

    /**
     * List of events that will be delivered.
     * */
    protected static final LinkedList<QueuedEvent> eventQueue = new LinkedList<>();

    /**
     * Event delivery.
     * */
    private static void dispatchNext() {
        // Each post schedules one dispatcher, and each dispatcher polls one event, so queue size
        // and task count stay matched.
        try {
            // With a pool of two threads, two events can be delivered at once, so listeners may
            // see events out of post order.
            executor.execute(new EventDispatcher());
        }
        catch (RejectedExecutionException e) {
            /* no action needed */
        }
    }

    /**
     * EventDispatcher for outgoing events.
     * */
    private static class EventDispatcher implements Runnable {

        /**
         * Runs on an executor thread, not the posting thread.
         */
        @Override
        public void run() {
            QueuedEvent event;
            synchronized (eventQueue)
            {
                /* get event to deliver */
                event = eventQueue.poll();
            }

            // This can happen when a dispatcher finds the queue already drained by an earlier one.
            if (event == null) {
                Logger.error(TAG, "Event list empty, cannot publish anything");
                return;
            }

            // instance is static and never cleared in the shown code, so this guard only matters
            // before init.
            if(instance == null) {
                Logger.error(TAG, "Vidora SDK is closed! Cannot publish event:" + event);
                return;
            }

            /* determine event type: SDK event, player event or library event*/
            if (event.playerEvent != null) {
                instance.dispatchPlayerEvent(event.playerEvent, event.data);
            }
            else if (event.libraryEvent != null) {
                instance.dispatchLibraryEvent(event.libraryEvent, event.data);
            }
            else if (event.sdkEvent != null) {
                instance.dispatchSdkEvent(event.sdkEvent, event.message, event.data);
            }
        }
    }

    /**
     * PlayerController reference.
     * */
    public PlayerController controller;

    /**
     * PlayerUiView reference.
     * */
    public PlayerUiView player;

    /**
     * init initializes the SDK singleton instance.
     * @param context reference to application context
     * @param playerEventListener reference to listener for player events
     * @param sdkEventListener reference to listener for sdk events
     * @return the SDK instance.
     * */
    public static VideoSdk init(Context context, PlayerEventListener playerEventListener, SdkEventListener sdkEventListener) {

        // The config must exist before init, because the dispatch and failover code reads it
        // without a null check.
        if (JalvilixConfig.getInstance() == null) {
            throw new SdkException("VidoraConfig instance cannot be null");
        }

        // Each call replaces the singleton and creates a new executor, but the old instance is not
        // closed here.
        instance = new VideoSdkImpl(context, playerEventListener, sdkEventListener);
        return instance;
    }

    /**
     * Post a player event using the SDK queue.
     * @param event playerEvent event to post.
     * @param data any additional information.
     * */
    public static void postPlayerEvent(PlayerEvent event, Bundle data) {
        // The queue is guarded by its own monitor, since producers and executor threads touch it
        // concurrently.
        synchronized (eventQueue) {
            /* queuing event */
            eventQueue.offer(new QueuedEvent(event, data));
        }
        // Dispatch runs outside the lock so that delivery never blocks other posters.
        dispatchNext();
    }

    /**
     * Post a library event using the SDK queue.
     * @param event libraryEvent event to post.
     * @param data any additional information.
     * */
    public static void postLibraryEvent(AnalyticsEventType event, Bundle data) {
        synchronized (eventQueue) {
            /* queuing event */
            eventQueue.offer(new QueuedEvent(event, data));
        }
        dispatchNext();
    }

    /**
     * Post a sdk event using the SDK queue.
     * @param event sdk event to post.
     * @param message description for the event.
     * @param data any additional information.
     * */
    public static void postSdkEvent(SdkEvent event, String message, Bundle data) {
        synchronized (eventQueue) {
            /* queuing event */
            eventQueue.offer(new QueuedEvent(event, message, data));
        }
        dispatchNext();
    }

    /**
     * close turns off the SDK No more events will be delivered.
     * @return boolean represents sdk closing status.
     * */
    public abstract boolean close();

    /**
     * Get SDK Name.
     * @return String representing sdk name.
     * */
    public static String getSdkName() {
        return "Vidora Android SDK";
    }

    /**
     * getVersions get SDK version number.
     * @return String representing SDK version number.
     * */
    public static String getVersion() {
        return "6.0.6";
    }

    /**
     * Get user agent info.
     * @return String representing application agent value.
     * */
    public static String getUserAgent() {
        return "Vidora Android SDK/6.0.6";
    }
}
