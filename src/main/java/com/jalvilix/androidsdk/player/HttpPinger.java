/*
 * Queues ping requests that arrive as analytics events and sends each one as an HTTP GET on a
 * background thread, logging how long each ping took or that it failed. The event callback and the
 * thread share pingQueue, whose monitor guards every access in the event callback and the thread
 * and carries wait/notify between them. The running flag is shared as well: close clears it and
 * the thread checks it in both of its loops. No thread exists until reset is called, because reset
 * creates PingerThread and that constructor starts it; close then stops the loop and waits up to
 * 500 ms for it to end.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import app.analytics.DeviceDetector;

import jalvilix.core.JalvilixConfig;

import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;

import java.util.ArrayList;
import java.util.Date;

public class HttpPinger extends BasePlayer implements DeviceDetector.AnalyticsEventListener {

    /**
     * FIFO of pending pings; its monitor is the lock and the wait/notify channel between
     * onEnumEvent and the pinger thread.
     */
    private final ArrayList<PingRequest> pingQueue = new ArrayList<>();
    /**
     * Set to false by close; the thread exits once it sees it false.
     */
    private boolean running = true;
    private PingerThread pingerThread;

    /**
     * Terminate the thread and release all resources.
     */
    @Override
    public void close() {
        // Cleared first so that a thread in its 300 ms timed wait sees it on its next wake-up and
        // returns.
        running = false;
        super.close();
        if (pingerThread != null && pingerThread.isAlive()) {
            try {
                // Bounded wait: close returns after 500 ms even if a GET is still in progress.
                pingerThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onEnumEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {

        // Other event types fall through and return false.
        if(eventType == DeviceDetector.AnalyticsEventType.EVENT_PING_REQUEST) {
            if(JalvilixConfig.getInstance().extras.pingEnabled == false) {
                return false;
            }
            String reason = data.getString("reason");
            String url = data.getString("url");
            // A request missing either reason or url is dropped without logging.
            if(reason != null && url != null) {
                PingRequest pingReq = new PingRequest(reason, url);

                /*
                 * Lock the queue just long enough to add one item, then notify the thread.
                 */
                synchronized (pingQueue) {
                    Logger.debug("HttpPinger", "Ping request received for: " + reason);
                    pingQueue.add(pingReq);
                    // Wakes the pinger thread if it is waiting on the empty queue.
                    pingQueue.notify();
                }
            }
        }
        return false;
    }

    @Override
    public void reset() {
        // After close, reset only logs; no new thread is started.
        if (isClosed()) {
            Logger.error("HttpPinger", HttpPinger.class + " is called after being closed.");
            return;
        }
        // reset starts a new thread only when no pinger thread is still running.
        if (pingerThread == null || !pingerThread.isAlive()) {
            // Creating the thread is enough to run it, since PingerThread's constructor calls
            // start().
            pingerThread = new PingerThread();
        }
        // Drops any pings still queued from before the reset.
        pingQueue.clear();
    }

    private class PingRequest {
        private String reason;
        private String url;
        private PingRequest(String reason, String url) {
            this.reason = reason;
            this.url = url;
        }
    }

    private class PingerThread extends Thread {

        public PingerThread() {
            super("PingerThread");
            Logger.debug("HttpPinger", "Pinger thread is created");
            this.start();
        }

        /**
         * Sends queued pings until the pinger is closed.
         */
        @Override
        public void run() {

            while (running) {
                PingRequest ping;
                synchronized (pingQueue) {
                    // The 300 ms timeout makes the thread recheck running even when no notify
                    // arrives, so close is noticed within about 300 ms.
                    while (pingQueue.size() == 0 && running) {
                        try {
                            pingQueue.wait(300);
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                    }

                    /*
                     * If no longer running, end the thread.
                     */
                    if (!running) {
                        Logger.debug("HttpPinger", "Pinger is terminated.");
                        return;
                    }
                    // Removes from the front, so pings go out in the order they were queued.
                    ping = pingQueue.remove(0);
                    pingQueue.notify();
                }

                // The GET runs outside the queue lock, so new requests can be queued while a ping
                // is in flight.
                synchronized (this) {

                    Logger.debug("HttpPinger", "Pinging for : "+ping.reason);
                    long t0 = new Date().getTime();
                    String result = HttpUtil.get( ping.url, 3);
                    long t1 = new Date().getTime();

                    // A null result from HttpUtil.get is treated as a failed ping.
                    if (result == null) {
                        Logger.info("HttpPinger", "PINGING FAILED. " + ping.reason + " ==> "  + ping.url);
                    } else if (!ping.reason.equalsIgnoreCase("Index update")) {
                        Logger.info("HttpPinger", "Pinged for " + ping.reason +" in " + (t1-t0) + " ms: " + ping.url);
                    }
                }
            }
            Logger.debug("HttpPinger", "Pinger is terminated.");
        }
    }
}
