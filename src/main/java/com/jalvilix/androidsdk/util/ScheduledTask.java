/*
 * Runs callbacks after a delay on one shared daemon timer thread, and polls a condition until it
 * holds or time runs out. schedule wraps the timer's future so the caller can cancel the run
 * before it happens. waitFor needs no timer: it blocks the calling thread and re-checks every
 * POLL_MS through ThreadUtil.sleep.
 */
package com.jalvilix.androidsdk.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Work run later on a timer thread, and waiting for a condition.
 */
public class ScheduledTask {

    private static final long POLL_MS = 20;

    /**
     * One thread serves every task, so callbacks run one after another and a slow callback delays
     * all later ones. The thread is a daemon, so it never keeps the JVM from exiting.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ScheduledTask");
            t.setDaemon(true);
            return t;
        }
    });

    private final ScheduledFuture<?> future;

    private ScheduledTask(ScheduledFuture<?> future) {
        this.future = future;
    }

    /**
     * Runs callback.call(null) once, after delayMs.
     */
    public static ScheduledTask schedule(long delayMs, final Callback callback) {
        // Each call schedules one run; the returned ScheduledTask is the only handle for
        // cancelling it.
        return new ScheduledTask(timer.schedule(new Runnable() {
            @Override
            public void run() {
                // The callback always gets null. An exception it throws is captured in the future
                // rather than raised, and the timer thread goes on to later tasks.
                callback.call(null);
            }
        }, delayMs, TimeUnit.MILLISECONDS));
    }

    /**
     * Stops the task if it has not run yet.
     */
    public void cancel() {
        // false lets a callback that is already running finish; only a run that has not started is
        // dropped.
        future.cancel(false);
    }

    /**
     * Blocks until condition.call(null) gives true or timeoutMs has passed; true when the
     * condition was met.
     */
    public static boolean waitFor(Callback condition, long timeoutMs) {
        // The condition is checked before the deadline test, so even timeoutMs 0 checks it once.
        // After the sleep that crosses the deadline it is checked once more before false is
        // returned.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (Boolean.TRUE.equals(condition.call(null))) {
                return true;
            }
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            // If the thread is interrupted, sleep returns at once with the flag still set, so the
            // loop then polls without pausing until the deadline.
            ThreadUtil.sleep(POLL_MS);
        }
    }
}
