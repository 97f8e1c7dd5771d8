/*
 * Wraps Thread.sleep so callers need not handle InterruptedException.
 */
package com.jalvilix.androidsdk.util;

/**
 * Thread helpers.
 */
public class ThreadUtil {

    /**
     * Sleeps the calling thread; an interrupt ends the sleep early and stays set.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag lets code further up the stack still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
