/*
 * debugSink is read once per call, so setting or clearing it concurrently affects only later
 * messages. The info, warn and error levels write only to android.util.Log, and the short forms
 * map onto those levels.
 */
package com.jalvilix.androidsdk.util;

import android.util.Log;

import com.jalvilix.androidsdk.player.VideoSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static logger of the video SDK. Every message goes to android.util.Log under its tag; debug
 * messages also go to the registered session's printDebug, handed on in order by one thread of its
 * own, so that a caller holding a player's lock never waits for the session's.
 */
public class Logger {

    /**
     * volatile, so a session set on one thread is seen by logging calls on other threads.
     */
    private static volatile VideoSession debugSink;

    /**
     * One daemon thread keeps messages in order and does not keep the process alive; its queue has
     * no limit.
     */
    private static final ExecutorService sinkThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Logger");
        t.setDaemon(true);
        return t;
    });

    /**
     * Makes the given session (the player's, set by initPlayer) receive the debug messages.
     */
    public static void setDebugSink(VideoSession session) {
        debugSink = session;
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
        // Copied to a local so the task uses the session set when the message was logged, even if
        // setDebugSink changes it before the task runs.
        final VideoSession sink = debugSink;
        if (sink != null) {
            sinkThread.execute(() -> sink.printDebug(tag + ": " + message));
        }
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    // The short forms some callers use.

    public static void log(String tag, String message) {
        // log is an alias of debug, so its messages also reach the debug sink.
        debug(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }
}
