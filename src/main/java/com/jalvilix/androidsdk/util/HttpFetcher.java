/*
 * Wraps HttpUtil.getString with thread handling. The synchronous fetch runs inline on a background
 * thread; on the main thread it submits to a shared pool of daemon threads and waits with a time
 * limit. The asynchronous fetch always runs on the pool and reports through a Callback.
 */
package com.jalvilix.androidsdk.util;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the text at a url with a timeout; null on any failure. Safe to call from the main
 * thread: there the request runs on a worker thread and the caller waits for its result.
 */
public class HttpFetcher {

    private static final String TAG = "HttpFetcher";

    /**
     * A cached pool creates threads as needed and reuses idle ones; daemon threads do not keep the
     * process alive.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpFetcher");
            t.setDaemon(true);
            return t;
        }
    });

    public static String fetch(String url, int timeoutMs) {
        // Uses HttpUtil's user agent as it is at the moment of the call.
        return fetch(url, timeoutMs, HttpUtil.getUserAgent());
    }

    public static String fetch(final String url, final int timeoutMs, final String userAgent) {
        Callable<String> task = new Callable<String>() {
            @Override
            public String call() {
                return HttpUtil.getString(url, timeoutMs, userAgent);
            }
        };
        // Off the main thread the request runs right here; getString already turns network
        // failures into null, so this catch only sees other exceptions.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                return task.call();
            } catch (Exception e) {
                return null;
            }
        }
        Future<String> result = worker.submit(task);
        try {
            // Connect and read each have timeoutMs.
            return result.get(2L * timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // cancel(true) interrupts the worker, and the caller gets null whatever the worker
            // does next.
            result.cancel(true);
            Logger.warn(TAG, "Fetching " + url + " failed: " + e);
            return null;
        }
    }

    /**
     * Fetches on a worker thread and hands the text (or null) to callback.call there.
     */
    public static void fetch(final String url, final int timeoutMs, final Callback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The callback runs on the pool thread, not the main thread, so it must post any
                // UI work itself.
                callback.call(HttpUtil.getString(url, timeoutMs));
            }
        });
    }
}
