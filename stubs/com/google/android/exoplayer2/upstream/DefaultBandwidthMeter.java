/* Stand-in (stubs/): ExoPlayer 2.12's DefaultBandwidthMeter and its Builder; the stand-in player adapts to no bandwidth, so nothing measures it. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultBandwidthMeter {
    private DefaultBandwidthMeter() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter();
        }
    }
}
