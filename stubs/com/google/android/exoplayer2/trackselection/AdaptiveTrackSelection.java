/* Stand-in (stubs/): ExoPlayer 2.12's AdaptiveTrackSelection; callers name only its Factory. */
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    /**
     * Factory: the stand-in plays the first track of a group and never adapts, so it keeps no
     * adaptation parameters.
     */
    public static final class Factory {
        /**
         * All four arguments are ignored in this stub; ExoPlayer's factory uses them to decide
         * when to switch quality.
         */
        public Factory(int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
                   int minDurationToRetainAfterDiscardMs, float bandwidthFraction) {
        }
    }
}
