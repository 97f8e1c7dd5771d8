/* Stand-in (stubs/): ExoPlayer 2.12's DefaultLoadControl and its Builder, under their obfuscated names c.f.b.b.j0 / j0.a_2; the stand-in player buffers nothing, so it has nothing to set. */
package c.f.b.b;

public final class j0 {
    private j0() {
    }

    public static final class a_2 {
        /**
         * setBufferDurationsMs: the stand-in player loads no media data, so it buffers nothing to
         * control.
         */
        public a_2 c(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        /**
         * build.
         */
        public j0 b() {
            return new j0();
        }
    }
}
