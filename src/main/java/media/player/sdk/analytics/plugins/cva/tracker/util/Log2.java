/*
 * Filters Android log output against one process-wide threshold: each level method writes through
 * android.util.Log only when on() passes its level, and e is simply another name for error.
 */
package media.player.sdk.analytics.plugins.cva.tracker.util;

import android.util.Log;

/**
 * Log of the CVA tracker. A line is written when its level is at or above {@link #level}.
 */
public class Log2 {

    public enum LogLevel {
        verbose, debug, info, warn, error, off
    }

    /**
     * Public and static, so one threshold applies to every caller and can be changed at run time.
     */
    public static LogLevel level = LogLevel.info;

    private static boolean on(LogLevel l) {
        // Compares enum ordinals, so declaration order matters. With the default info, trace and
        // debug are dropped while info, warn and error pass; off drops everything.
        return level != LogLevel.off && l.ordinal() >= level.ordinal();
    }

    public static void trace(String tag, String msg) {
        if (on(LogLevel.verbose)) Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (on(LogLevel.debug)) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (on(LogLevel.info)) Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (on(LogLevel.warn)) Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (on(LogLevel.error)) Log.e(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
