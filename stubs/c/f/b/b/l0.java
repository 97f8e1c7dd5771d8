/* Stand-in (stubs/): ExoPlayer 2.12's DefaultRenderersFactory, under its obfuscated name c.f.b.b.l0. The stand-in decodes nothing: its renderers are the track types a player maps tracks to. */
package c.f.b.b;

import android.content.Context;

public class l0 {

    public l0(Context context) {
    }

    /**
     * The track type of each renderer, in renderer index order: video, audio, text, metadata.
     */
    public int[] createRendererTypes() {
        return new int[] {g0.TRACK_TYPE_VIDEO, g0.TRACK_TYPE_AUDIO, g0.TRACK_TYPE_TEXT, g0.TRACK_TYPE_METADATA};
    }
}
