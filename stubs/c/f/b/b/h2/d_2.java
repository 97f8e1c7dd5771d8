/* Stand-in (stubs/): ExoPlayer 2.12's AdaptiveTrackSelection, under its obfuscated name c.f.b.b.h2.d_2; callers name only its Factory (d_2.d_3). */
package c.f.b.b.h2;

public final class d_2 {
    private d_2() {
    }

    /**
     * Factory: the stand-in plays the first track of a group and never adapts, so it keeps no
     * adaptation parameters.
     */
    public static final class d_3 {
        public d_3(int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
                   int minDurationToRetainAfterDiscardMs, float bandwidthFraction) {
        }
    }
}
