/* Stand-in (stubs/): ExoPlayer 2.12's MappingTrackSelector and MappedTrackInfo, under their obfuscated names c.f.b.b.h2.h_2 / h_2.a_2: maps a media's track groups to the renderers of their track type, then selects. */
package c.f.b.b.h2;

import c.f.b.b.f2.w0;
import c.f.b.b.f2.x0;
import c.f.b.b.g0;

import java.util.ArrayList;
import java.util.List;

public abstract class h_2 {
    public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
    public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;
    public static final int FORMAT_HANDLED = 4;

    /**
     * MappedTrackInfo: the track groups of each renderer.
     */
    public static final class a_2 {
        private final int[] rendererTypes;
        private final x0[] rendererTrackGroups;

        a_2(int[] rendererTypes, x0[] rendererTrackGroups) {
            this.rendererTypes = rendererTypes;
            this.rendererTrackGroups = rendererTrackGroups;
        }

        /**
         * getRendererCount.
         */
        public int c() {
            return rendererTypes.length;
        }

        /**
         * getTrackGroups of a renderer.
         */
        public x0 f(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        /**
         * getTrackSupport: the stand-in's renderers take every format mapped to them.
         */
        public int g(int rendererIndex, int groupIndex, int trackIndex) {
            return FORMAT_HANDLED;
        }

        /**
         * getTypeSupport: whether the renderers of trackType have tracks.
         */
        public int h(int trackType) {
            int support = RENDERER_SUPPORT_NO_TRACKS;
            for (int i = 0; i < rendererTypes.length; i++) {
                if (rendererTypes[i] == trackType && rendererTrackGroups[i].a > 0) {
                    support = RENDERER_SUPPORT_PLAYABLE_TRACKS;
                }
            }
            return support;
        }
    }

    private volatile a_2 currentMappedTrackInfo;

    /**
     * getCurrentMappedTrackInfo: null until a player has prepared media.
     */
    public final a_2 g() {
        return currentMappedTrackInfo;
    }

    /**
     * Called by the player with its renderers' types and the media's track groups: each group goes
     * to the first renderer of its track type.
     */
    public final k_2 selectTracks(int[] rendererTypes, x0 trackGroups) {
        List<List<w0>> mapped = new ArrayList<>();
        for (int i = 0; i < rendererTypes.length; i++) {
            mapped.add(new ArrayList<w0>());
        }
        for (int j = 0; j < trackGroups.a; j++) {
            w0 group = trackGroups.a(j);
            int type = g0.trackTypeOf(group.a(0).sampleMimeType);
            for (int i = 0; i < rendererTypes.length; i++) {
                if (rendererTypes[i] == type) {
                    mapped.get(i).add(group);
                    break;
                }
            }
        }
        x0[] rendererTrackGroups = new x0[rendererTypes.length];
        for (int i = 0; i < rendererTypes.length; i++) {
            rendererTrackGroups[i] = new x0(mapped.get(i).toArray(new w0[0]));
        }
        a_2 info = new a_2(rendererTypes, rendererTrackGroups);
        currentMappedTrackInfo = info;
        return selectTracks(info, rendererTypes);
    }

    protected abstract k_2 selectTracks(a_2 mappedTrackInfo, int[] rendererTypes);
}
