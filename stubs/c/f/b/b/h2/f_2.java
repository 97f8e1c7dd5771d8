/* Stand-in (stubs/): ExoPlayer 2.12's DefaultTrackSelector with its ParametersBuilder and SelectionOverride, under their obfuscated names c.f.b.b.h2.f_2 / f_2.e_2 / f_2.f_3. Video and audio renderers play the first track of their first group, text and metadata ones only a track chosen by an override. */
package c.f.b.b.h2;

import android.content.Context;

import c.f.b.b.f2.x0;
import c.f.b.b.g0;
import c.f.b.b.q0;

import java.util.HashMap;
import java.util.Map;

public class f_2 extends h_2 {

    /**
     * SelectionOverride: the group and tracks a renderer is to play.
     */
    public static final class f_3 {
        public final int groupIndex;
        public final int[] tracks;

        public f_3(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    /**
     * ParametersBuilder: selection overrides, each for a renderer and the track groups it had.
     */
    public static final class e_2 {
        private final Map<Integer, f_3> overrides;
        private final Map<Integer, x0> overrideGroups;

        e_2(Map<Integer, f_3> overrides, Map<Integer, x0> overrideGroups) {
            this.overrides = new HashMap<>(overrides);
            this.overrideGroups = new HashMap<>(overrideGroups);
        }

        /**
         * setSelectionOverride.
         */
        public e_2 h(int rendererIndex, x0 groups, f_3 override) {
            overrides.put(rendererIndex, override);
            overrideGroups.put(rendererIndex, groups);
            return this;
        }
    }

    private Map<Integer, f_3> overrides = new HashMap<>();
    private Map<Integer, x0> overrideGroups = new HashMap<>();

    public f_2(Context context, d_2.d_3 trackSelectionFactory) {
    }

    /**
     * buildUponParameters.
     */
    public synchronized e_2 m() {
        return new e_2(overrides, overrideGroups);
    }

    /**
     * setParameters: applies to the next selection.
     */
    public synchronized void L(e_2 builder) {
        overrides = new HashMap<>(builder.overrides);
        overrideGroups = new HashMap<>(builder.overrideGroups);
    }

    @Override
    protected synchronized k_2 selectTracks(a_2 mappedTrackInfo, int[] rendererTypes) {
        q0[] selections = new q0[rendererTypes.length];
        for (int i = 0; i < rendererTypes.length; i++) {
            x0 groups = mappedTrackInfo.f(i);
            f_3 override = overrides.get(i);
            if (override != null && overrideGroups.get(i) == groups && override.tracks.length > 0) {
                selections[i] = groups.a(override.groupIndex).a(override.tracks[0]);
            } else if (groups.a > 0 && (rendererTypes[i] == g0.TRACK_TYPE_VIDEO || rendererTypes[i] == g0.TRACK_TYPE_AUDIO)) {
                selections[i] = groups.a(0).a(0);
            }
        }
        return new k_2(selections);
    }
}
