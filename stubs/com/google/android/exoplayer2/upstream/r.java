/* Stand-in (stubs/): ExoPlayer 2.12's DefaultBandwidthMeter and its Builder, under their obfuscated names upstream.r / r.b_2: estimates the bandwidth from the transfers of the data sources it is given to. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class r {
    private long bitrateEstimate;

    private r() {
    }

    /**
     * Called when a transfer of bytes, that took elapsedMs, ends.
     */
    public synchronized void onTransfer(long bytes, long elapsedMs) {
        if (elapsedMs > 0 && bytes > 0) {
            bitrateEstimate = bytes * 8000 / elapsedMs;
        }
    }

    /**
     * Bits per second of the last transfer, 0 before any.
     */
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    public static final class b_2 {
        public b_2(Context context) {
        }

        /**
         * build.
         */
        public r a() {
            return new r();
        }
    }
}
