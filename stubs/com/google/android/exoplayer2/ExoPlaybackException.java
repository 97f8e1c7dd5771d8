/* Stand-in (stubs/): ExoPlayer 2.12's ExoPlaybackException. */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    /**
     * ExoPlayer 2.12 also defines TYPE_REMOTE and TYPE_OUT_OF_MEMORY; this stub has only these
     * three types.
     */
    public static final int TYPE_UNEXPECTED = 2;

    /**
     * One of TYPE_SOURCE (loading the media failed), TYPE_RENDERER or TYPE_UNEXPECTED.
     */
    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public static ExoPlaybackException createForRenderer(Exception cause) {
        return new ExoPlaybackException(TYPE_RENDERER, cause);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause);
    }

    /**
     * The renderer's exception; only for TYPE_RENDERER.
     */
    public Exception getRendererException() {
        if (type != TYPE_RENDERER) {
            throw new IllegalStateException("Not a renderer error: " + type);
        }
        return (Exception) getCause();
    }
}
