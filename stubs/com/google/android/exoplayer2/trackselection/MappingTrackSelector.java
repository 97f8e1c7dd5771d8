/* Stand-in (stubs/): ExoPlayer 2.12's MappingTrackSelector and MappedTrackInfo: maps a media's track groups to the renderers of their track type, then selects. */
package com.google.android.exoplayer2.trackselection;

import c.f.b.b.g0;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

public abstract class MappingTrackSelector {
    public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
    public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;
    public static final int FORMAT_HANDLED = 4;

    /**
     * MappedTrackInfo: the track groups of each renderer.
     */
    public static final class MappedTrackInfo {
        private final int[] rendererTypes;
        private final TrackGroupArray[] rendererTrackGroups;

        MappedTrackInfo(int[] rendererTypes, TrackGroupArray[] rendererTrackGroups) {
            this.rendererTypes = rendererTypes;
            this.rendererTrackGroups = rendererTrackGroups;
        }

        public int getRendererCount() {
            return rendererTypes.length;
        }

        /**
         * getTrackGroups of a renderer.
         */
        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        /**
         * getTrackSupport: the stand-in's renderers take every format mapped to them.
         */
        public int getTrackSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return FORMAT_HANDLED;
        }

        /**
         * getTypeSupport: whether the renderers of trackType have tracks.
         */
        public int getTypeSupport(int trackType) {
            // Only no-tracks or playable is returned here; ExoPlayer also reports unsupported
            // tracks and tracks that exceed the renderer's capabilities.
            int support = RENDERER_SUPPORT_NO_TRACKS;
            for (int i = 0; i < rendererTypes.length; i++) {
                if (rendererTypes[i] == trackType && rendererTrackGroups[i].length > 0) {
                    support = RENDERER_SUPPORT_PLAYABLE_TRACKS;
                }
            }
            return support;
        }
    }

    private volatile MappedTrackInfo currentMappedTrackInfo;

    /**
     * getCurrentMappedTrackInfo: null until a player has prepared media.
     */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /**
     * Called by the player with its renderers' types and the media's track groups: each group goes
     * to the first renderer of its track type.
     */
    public final TrackSelectionArray selectTracks(int[] rendererTypes, TrackGroupArray trackGroups) {
        List<List<TrackGroup>> mapped = new ArrayList<>();
        for (int i = 0; i < rendererTypes.length; i++) {
            mapped.add(new ArrayList<TrackGroup>());
        }
        for (int j = 0; j < trackGroups.length; j++) {
            TrackGroup group = trackGroups.get(j);
            int type = g0.trackTypeOf(group.getFormat(0).sampleMimeType);
            // A group with no renderer of its type is dropped here; ExoPlayer keeps such groups as
            // the unmapped track groups of the mapping.
            for (int i = 0; i < rendererTypes.length; i++) {
                if (rendererTypes[i] == type) {
                    mapped.get(i).add(group);
                    break;
                }
            }
        }
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[rendererTypes.length];
        for (int i = 0; i < rendererTypes.length; i++) {
            rendererTrackGroups[i] = new TrackGroupArray(mapped.get(i).toArray(new TrackGroup[0]));
        }
        MappedTrackInfo info = new MappedTrackInfo(rendererTypes, rendererTrackGroups);
        currentMappedTrackInfo = info;
        return selectTracks(info, rendererTypes);
    }

    protected abstract TrackSelectionArray selectTracks(MappedTrackInfo mappedTrackInfo, int[] rendererTypes);
}
