/*
 * A Runnable whose run method does nothing when invoked.
 */
package com.jalvilix.androidsdk.player.chromecast;

class CastRunnable implements Runnable {

    @Override
    public void run() {
    }
}
