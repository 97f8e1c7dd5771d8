/* Stand-in (stubs/): ExoPlayer 2.12's MediaCodecRenderer, under its obfuscated name c.f.b.b.c2.p. The stand-in decodes nothing; callers name only its DecoderInitializationException (p.a_2). */
package c.f.b.b.c2;

public abstract class p {

    /**
     * DecoderInitializationException: a decoder for a format could not be set up.
     */
    public static class a_2 extends Exception {
        public a_2(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
