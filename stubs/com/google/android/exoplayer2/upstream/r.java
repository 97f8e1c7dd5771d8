/* Stand-in (stubs/): ExoPlayer 2.12's DefaultBandwidthMeter and its Builder, under their obfuscated names upstream.r / r.b_2; the stand-in player adapts to no bandwidth, so nothing measures it. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class r {
    private r() {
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
