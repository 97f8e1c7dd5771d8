/*
 * Tracks the current Cast session and sends text messages over it on the main thread. The
 * constructor reads any session already current, then registers a listener that replaces or clears
 * the stored session as sessions start, resume or end, and posts connection events to the SDK.
 * sendCustomMessage checks state on the calling thread and queues a message to a main-looper
 * handler, which checks the session again before sending. It also keeps JSON user data taken from
 * analytics events, and close removes the session listener on the main thread.
 */
package com.jalvilix.androidsdk.player.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.analytics.DeviceDetector;
import jalvilix.core.PlayerEvent;
import jalvilix.core.VideoSdk;
import com.jalvilix.androidsdk.player.BasePlayer;
import com.jalvilix.androidsdk.util.Logger;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromecastManager extends BasePlayer implements DeviceDetector.AnalyticsEventListener {

    // Session
    private final SessionManagerListener<CastSession> sessionListener = new SessionListener();

    /**
     * Session Mgr
     */
    private final SessionManager sessionManager;

    /**
     * Cast Session
     */
    private CastSession castSession;

    /**
     * Message Handler
     */
    private Handler castMessageHandler;

    /**
     * Message Type
     */
    private enum MessageType {
        /**
         * Its ordinal, 0, is the Message what value that sendCustomMessage and the handler agree
         * on, so adding constants before it would break that pairing.
         */
        SendCustomMessage;

        /**
         * Compares by ordinal, so a raw Message.what can be tested without a lookup table.
         */
        public boolean matches(int what) {
            return this.ordinal() == what;
        }
    }

    /**
     * <p/>
     * Session Listener
     *
     */
    private class SessionListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // A started session both replaces the stored one and announces two events, each with
            // an empty Bundle.
            castSession = session;
            VideoSdk.postPlayerEvent(PlayerEvent.CHROMECAST_CONNECTED, new Bundle());
            VideoSdk.postPlayerEvent(PlayerEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED, new Bundle());
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Clearing it makes sendCustomMessage refuse further text and makes the handler drop
            // any message already queued.
            castSession = null;
            VideoSdk.postPlayerEvent(PlayerEvent.CHROMECAST_DISCONNECTED, new Bundle());
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed session is stored but, unlike a started one, posts no connection events.
            castSession = session;
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    }

    /**
     * Default Constructor
     */
    public ChromecastManager(Context context) {
        super();

        // Init message handler
        initHandler();

        // Session MGr
        sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        // Read at construction; the session listener keeps it current afterwards.
        castSession = sessionManager.getCurrentCastSession();
        // Registration follows the initial read, so a session that starts later still reaches
        // castSession through the listener.
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
    }

    private void initHandler() {
        // Bound to the main looper, so sending runs on the main thread whichever thread called
        // sendCustomMessage.
        this.castMessageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int mtype = msg.what;
                Object mdata = msg.obj;

                Bundle mdataBundle = null;
                if (mdata != null) {
                    mdataBundle = (Bundle) mdata;
                }

                if (MessageType.SendCustomMessage.matches(mtype)) {
                    // Reads the text that sendCustomMessage stored under the same key.
                    String customMessage = mdataBundle.getString("customMessage");

                    // Uses the current session; the namespace must match the one the receiver
                    // listens on.
                    if (castSession != null) {
                        castSession.sendMessage("urn:x-cast:com.jalvilix.chromecast", customMessage);
                    }
                }
            }
        };
    }

    /**
     * <p/>
     * Unregister listeners
     */
    private void unregisterListener() {
        // Removal is posted to the main looper, so close returns before the listener is actually
        // detached.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sessionManager != null) {
                    sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
                }
            }
        });
    }

    @Override
    protected void reset() {

    }

    @Override
    protected void close() {
        // Only detaches the session listener; the stored session and user data are left as they
        // are.
        unregisterListener();
    }

    /**
     * User data from parent Analytics consumer
     */
    private JSONObject userData;

    // Analytics Listener
    @Override
    public boolean onEnumEvent(DeviceDetector.AnalyticsEventType eventType, Bundle eventBundle) {
        // Only the user data event is handled, and every event returns false whatever its type.
        if (eventType == DeviceDetector.AnalyticsEventType.EVENT_CHROMECAST_USER_DATA) {
            String jsonDataString = eventBundle.getString("chromecastUserData");
            if (jsonDataString != null) {
                try {
                    // Each valid payload replaces the previous object; malformed JSON prints a
                    // stack trace and keeps the earlier value, and a missing key changes nothing.
                    userData = new JSONObject(jsonDataString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    // Posts the message to the main thread, where it is sent over the current cast session
    public boolean sendCustomMessage(String customMessage) {
        // Returns false without queueing anything once closed or when no session is current.
        if (isClosed()) {
            Logger.w("JalvilixChromecastManager", ChromecastManager.class + " is called after being closed.");
            return false;
        }

        // This check runs on the caller's thread; a session that ends after it is caught by the
        // handler's own check.
        if (castSession == null) {
            Logger.w("JalvilixChromecastManager", "sendCustomMessage() has failed. CastSession is not available");
            return false;
        }

        Bundle extras = new Bundle();
        extras.putString("customMessage", customMessage);
        // what is the SendCustomMessage ordinal and obj the Bundle, the pair handleMessage
        // decodes.
        Message message = castMessageHandler.obtainMessage(MessageType.SendCustomMessage.ordinal(), extras);
        message.sendToTarget();
        // true means queued, not delivered: the handler still drops the text if the session is
        // gone by the time it runs.
        return true;
    }

    /**
     * null until an analytics event supplies valid JSON.
     */
    public JSONObject getUserData() {
        return userData;
    }
}
