/* Stand-in (stubs/): ExoPlayer 2.12's Cue (one caption), under its obfuscated name c.f.b.b.g2.c_2. */
package c.f.b.b.g2;

public final class c_2 {
    /**
     * The cue's text.
     */
    public final CharSequence a;

    public c_2(CharSequence text) {
        this.a = text;
    }
}
