/*
 * Measures named intervals. begin stores System.nanoTime under a name in a shared map, and end
 * removes that entry and logs the elapsed milliseconds. Access to the map is locked, so calls may
 * come from different threads. start and stop are aliases of begin and end.
 */
package com.jalvilix.androidsdk.util;

import java.util.HashMap;

/**
 * Named timings: begin (or start) notes the time, end (or stop) logs how long it took. Begin and
 * end may run on different threads.
 */
public class Trace {

    private static final String TAG = "Trace";

    /**
     * Keyed by name, so overlapping timings need different names.
     */
    private static final HashMap<String, Long> started = new HashMap<>();

    public static void begin(String name) {
        synchronized (started) {
            // A second begin for the same name before its end restarts that name's clock.
            started.put(name, System.nanoTime());
        }
    }

    public static void end(String name) {
        Long t0;
        synchronized (started) {
            t0 = started.remove(name);
        }
        // An end with no matching begin, or a second end, logs nothing.
        if (t0 != null) {
            // Integer division truncates: 1,999,999 ns is logged as 1 ms.
            Logger.debug(TAG, name + " took " + (System.nanoTime() - t0) / 1000000 + " ms");
        }
    }

    public static void start(String name) {
        begin(name);
    }

    public static void stop(String name) {
        end(name);
    }
}
