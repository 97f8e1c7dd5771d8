package com.jalvilix.androidsdk.util;

import android.util.Log;

import com.jalvilix.androidsdk.player.VideoSession;

/**
 * Static logger of the video SDK. Every message goes to android.util.Log under its tag; debug
 * messages also go to the registered session's printDebug.
 */
public class Logger {

    private static volatile VideoSession debugSink;

    /**
     * Makes the given session (the player's, set by initPlayer) receive the debug messages.
     */
    public static void setDebugSink(VideoSession session) {
        debugSink = session;
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
        VideoSession sink = debugSink;
        if (sink != null) {
            sink.printDebug(tag + ": " + message);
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
        debug(tag, message);
    }

    public static void a(String tag, String message) {
        debug(tag, message);
    }

    public static void b(String tag, String message) {
        error(tag, message);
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
