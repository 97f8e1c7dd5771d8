/* Stand-in (stubs/): ExoPlayer 2.12's DefaultRenderersFactory. The stand-in decodes nothing: its renderers are the track types a player maps tracks to. */
package com.google.android.exoplayer2;

import android.content.Context;

import c.f.b.b.g0;

public class DefaultRenderersFactory {

    /**
     * The context is dropped here; ExoPlayer keeps it to build real renderers.
     */
    public DefaultRenderersFactory(Context context) {
    }

    /**
     * The track type of each renderer, in renderer index order: video, audio, text, metadata.
     */
    public int[] createRendererTypes() {
        return new int[] {g0.TRACK_TYPE_VIDEO, g0.TRACK_TYPE_AUDIO, g0.TRACK_TYPE_TEXT, g0.TRACK_TYPE_METADATA};
    }
}
