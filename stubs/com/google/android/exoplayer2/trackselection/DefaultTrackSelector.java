/* Stand-in (stubs/): ExoPlayer 2.12's DefaultTrackSelector with its ParametersBuilder and SelectionOverride. Video and audio renderers play the first track of their first group, text and metadata ones only a track chosen by an override. */
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import c.f.b.b.g0;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

public class DefaultTrackSelector extends MappingTrackSelector {

    /**
     * SelectionOverride: the group and tracks a renderer is to play.
     */
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    /**
     * ParametersBuilder: selection overrides, each for a renderer and the track groups it had.
     */
    public static final class ParametersBuilder {
        private final Map<Integer, SelectionOverride> overrides;
        private final Map<Integer, TrackGroupArray> overrideGroups;

        ParametersBuilder(Map<Integer, SelectionOverride> overrides, Map<Integer, TrackGroupArray> overrideGroups) {
            this.overrides = new HashMap<>(overrides);
            this.overrideGroups = new HashMap<>(overrideGroups);
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            overrides.put(rendererIndex, override);
            overrideGroups.put(rendererIndex, groups);
            return this;
        }
    }

    private Map<Integer, SelectionOverride> overrides = new HashMap<>();
    private Map<Integer, TrackGroupArray> overrideGroups = new HashMap<>();

    public DefaultTrackSelector(Context context, AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    public synchronized ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(overrides, overrideGroups);
    }

    /**
     * setParameters: applies to the next selection.
     */
    public synchronized void setParameters(ParametersBuilder builder) {
        overrides = new HashMap<>(builder.overrides);
        overrideGroups = new HashMap<>(builder.overrideGroups);
    }

    @Override
    protected synchronized TrackSelectionArray selectTracks(MappedTrackInfo mappedTrackInfo, int[] rendererTypes) {
        Format[] selections = new Format[rendererTypes.length];
        for (int i = 0; i < rendererTypes.length; i++) {
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(i);
            SelectionOverride override = overrides.get(i);
            // The groups are compared by identity here, so an override set against an earlier
            // mapping is ignored; ExoPlayer compares track group arrays by content.
            if (override != null && overrideGroups.get(i) == groups && override.tracks.length > 0) {
                selections[i] = groups.get(override.groupIndex).getFormat(override.tracks[0]);
            } else if (groups.length > 0 && (rendererTypes[i] == g0.TRACK_TYPE_VIDEO || rendererTypes[i] == g0.TRACK_TYPE_AUDIO)) {
                selections[i] = groups.get(0).getFormat(0);
            }
        }
        return new TrackSelectionArray(selections);
    }
}
