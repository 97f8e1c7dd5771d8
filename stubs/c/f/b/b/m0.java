/* Stand-in (stubs/): ExoPlayer 2.12's ExoPlaybackException, under its obfuscated name c.f.b.b.m0. */
package c.f.b.b;

import java.io.IOException;

public final class m0 extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    /**
     * One of TYPE_SOURCE (loading the media failed), TYPE_RENDERER or TYPE_UNEXPECTED.
     */
    public final int a;

    private m0(int type, Throwable cause) {
        super(cause);
        this.a = type;
    }

    public static m0 createForSource(IOException cause) {
        return new m0(TYPE_SOURCE, cause);
    }

    public static m0 createForRenderer(Exception cause) {
        return new m0(TYPE_RENDERER, cause);
    }

    public static m0 createForUnexpected(RuntimeException cause) {
        return new m0(TYPE_UNEXPECTED, cause);
    }

    /**
     * The renderer's exception; only for TYPE_RENDERER.
     */
    public Exception h() {
        if (a != TYPE_RENDERER) {
            throw new IllegalStateException("Not a renderer error: " + a);
        }
        return (Exception) getCause();
    }
}
