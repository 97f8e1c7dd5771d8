/*
 * Holds the stream tag values extracted from a playlist, all as plain strings, and converts them
 * into a JSON object for the metadata event. Values are set once through the builder and read back
 * through the abstract getters.
 */
package com.jalvilix.androidsdk.player.playable;

import com.google.auto.value.AutoValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable value built through its builder (PlaylistMetadataImpl); a field left unset is
 * null.
 */
@AutoValue
public abstract class PlaylistMetadata {
    /**
     * Each call returns a fresh builder; setters can be called in any order and build() freezes
     * the values.
     */
    public static PlaylistMetadataBuilder builder() {
        return new PlaylistMetadataImpl.Builder();
    }

    /**
     * Cue seconds are kept as the raw text from the tag, not parsed into a number.
     */
    public abstract String getStreamCueSec();

    public abstract String getStreamCue();

    public abstract String getStreamInfo();

    public abstract String getStreamId();

    public abstract String getSegmentInfo();

    public abstract String getTimedMetadata();

    public abstract String getCdnProvider();

    public abstract String getSessionId();

    /**
     * putOpt skips null values, so absent fields are left out of the JSON. Keys follow the jalvilix*
     * naming that PalManager reads for the session ID.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject result = new JSONObject();
        // The JSON keys are fixed strings here, separate from the playlist tag names they are
        // filled from.
        result.putOpt("jalvilixStreamCueSec", getStreamCueSec());
        result.putOpt("jalvilixStreamCue", getStreamCue());
        result.putOpt("jalvilixStreamInfo", getStreamInfo());
        result.putOpt("jalvilixStreamId", getStreamId());
        result.putOpt("jalvilixSegmentInfo", getSegmentInfo());
        result.putOpt("jalvilixTimedMetadata", getTimedMetadata());

        result.putOpt("jalvilixCDNProvider", getCdnProvider());
        result.putOpt("jalvilixSessionID", getSessionId());
        return result;
    }

    @AutoValue.Builder
    abstract static class PlaylistMetadataBuilder {
        /**
         * Fields whose setters were never called read back as null.
         */
        public abstract PlaylistMetadata build();

        public abstract PlaylistMetadataBuilder setStreamCueSec(String cueSec);

        public abstract PlaylistMetadataBuilder setStreamCue(String cue);

        public abstract PlaylistMetadataBuilder setStreamInfo(String info);

        public abstract PlaylistMetadataBuilder setStreamId(String id);

        public abstract PlaylistMetadataBuilder setSegmentInfo(String segmentInfo);

        public abstract PlaylistMetadataBuilder setTimedMetadata(String timedMetadata);

        public abstract PlaylistMetadataBuilder setCdnProvider(String provider);

        public abstract PlaylistMetadataBuilder setSessionId(String sessionId);
    }
}
