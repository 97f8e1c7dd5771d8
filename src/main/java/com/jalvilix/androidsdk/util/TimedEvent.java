/*
 * Holds an event due at a stream time: its kind from TimedEventType and a Bundle of values read
 * and written through small accessors.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * An event due at a stream time (ms): its type and the values it carries.
 */
public class TimedEvent {

    public enum TimedEventType {
        EVENT_METADATA,
        EVENT_AD,
        EVENT_AD_FINISHED,
        EVENT_608,
        EVENT_TTML,
        EVENT_CC
    }

    private final long time;
    private final TimedEventType type;
    /**
     * The Bundle is held, not copied, so getData and put share it with whoever passed it in.
     * toBundle is the way to get a separate copy.
     */
    private final Bundle data;

    public TimedEvent(long time, TimedEventType type, Bundle data) {
        this.time = time;
        this.type = type;
        this.data = data;
    }

    /**
     * Starts with an empty Bundle, so put and getInt work without null checks.
     */
    public TimedEvent(long time, TimedEventType type) {
        this(time, type, new Bundle());
    }

    public long getTime() {
        return time;
    }

    /**
     * Same value as getTime.
     */
    public long getTimestamp() {
        return time;
    }

    public TimedEventType getType() {
        return type;
    }

    public Bundle getData() {
        return data;
    }

    public int getInt(String key) {
        // Bundle.getInt gives 0 for a missing key or a value of another type. Values added through
        // put are strings, so they read back as 0 here.
        return data.getInt(key);
    }

    public void put(String key, String value) {
        data.putString(key, value);
    }

    /** A copy of the values, to hand on in an event. */
    public Bundle toBundle() {
        return new Bundle(data);
    }
}
