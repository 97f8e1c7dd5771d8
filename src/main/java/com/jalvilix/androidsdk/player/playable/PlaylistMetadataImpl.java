/*
 * Holds eight playlist metadata strings in an immutable value object that only the nested Builder
 * can create, because the constructor is private. A caller sets any subset of fields on a Builder,
 * chaining the setters, then calls build, which copies the builder's current values into a new
 * instance; fields never set stay null. equals, hashCode and toString all walk the same eight
 * fields in the same order. Adding or removing a field therefore means updating the constructor,
 * the builder, build and all three of those methods together.
 */
package com.jalvilix.androidsdk.player.playable;

final class PlaylistMetadataImpl extends PlaylistMetadata {
    /**
     * Any field may be null; nothing in this class checks for or rejects null.
     */
    private final String streamCueSec;
    private final String streamCue;
    private final String streamInfo;
    private final String segmentInfo;
    private final String streamId;
    private final String timedMetadata;
    private final String cdnProvider;
    private final String sessionId;

    @Override
    public String getCdnProvider() {
        return this.cdnProvider;
    }

    @Override
    public String getSegmentInfo() {
        return this.segmentInfo;
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public String getStreamCue() {
        return this.streamCue;
    }

    @Override
    public String getStreamCueSec() {
        return this.streamCueSec;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PlaylistMetadata) {
            PlaylistMetadata other = (PlaylistMetadata)o;
            // Each field is compared in a null-safe way: two nulls match, a null never matches a
            // non-null, and non-null strings use String.equals; the && chain stops at the first
            // mismatch.
            return (this.streamCueSec == null ? other.getStreamCueSec() == null : this.streamCueSec.equals(other.getStreamCueSec())) && (this.streamCue == null ? other.getStreamCue() == null : this.streamCue.equals(other.getStreamCue())) && (this.streamInfo == null ? other.getStreamInfo() == null : this.streamInfo.equals(other.getStreamInfo())) && (this.segmentInfo == null ? other.getSegmentInfo() == null : this.segmentInfo.equals(other.getSegmentInfo())) && (this.streamId == null ? other.getStreamId() == null : this.streamId.equals(other.getStreamId())) && (this.timedMetadata == null ? other.getTimedMetadata() == null : this.timedMetadata.equals(other.getTimedMetadata())) && (this.cdnProvider == null ? other.getCdnProvider() == null : this.cdnProvider.equals(other.getCdnProvider())) && (this.sessionId == null ? other.getSessionId() == null : this.sessionId.equals(other.getSessionId()));
        }
        // Anything that is not a PlaylistMetadata, including null, is unequal.
        return false;
    }

    @Override
    public String getStreamId() {
        return this.streamId;
    }

    @Override
    public String getStreamInfo() {
        return this.streamInfo;
    }

    @Override
    public String getTimedMetadata() {
        return this.timedMetadata;
    }

    @Override
    public int hashCode() {
        return (((((((1000003 ^ (this.streamCueSec == null ? 0 : this.streamCueSec.hashCode())) * 1000003 ^ (this.streamCue == null ? 0 : this.streamCue.hashCode())) * 1000003 ^ (this.streamInfo == null ? 0 : this.streamInfo.hashCode())) * 1000003 ^ (this.segmentInfo == null ? 0 : this.segmentInfo.hashCode())) * 1000003 ^ (this.streamId == null ? 0 : this.streamId.hashCode())) * 1000003 ^ (this.timedMetadata == null ? 0 : this.timedMetadata.hashCode())) * 1000003 ^ (this.cdnProvider == null ? 0 : this.cdnProvider.hashCode())) * 1000003 ^ (this.sessionId == null ? 0 : this.sessionId.hashCode());
    }

    @Override
    public String toString() {
        return "JalvilixPlaylistMetadata{streamCueSec=" + this.streamCueSec + ", streamCue=" + this.streamCue + ", streamInfo=" + this.streamInfo + ", segmentInfo=" + this.segmentInfo + ", streamId=" + this.streamId + ", timedMetadata=" + this.timedMetadata + ", cdnProvider=" + this.cdnProvider + ", sessionId=" + this.sessionId + "}";
    }

    /**
     * Private, so instances come only from Builder.build; the arguments are stored as given, with
     * no validation.
     */
    private PlaylistMetadataImpl(String streamCueSec, String streamCue, String streamInfo, String segmentInfo, String streamId, String timedMetadata, String cdnProvider, String sessionId) {
        this.streamCueSec = streamCueSec;
        this.streamCue = streamCue;
        this.streamInfo = streamInfo;
        this.segmentInfo = segmentInfo;
        this.streamId = streamId;
        this.timedMetadata = timedMetadata;
        this.cdnProvider = cdnProvider;
        this.sessionId = sessionId;
    }

    /**
     * Mutable and reusable: build can be called many times, and each call makes a new instance
     * from the values set so far. Later setter calls do not change instances already built,
     * because the strings are copied by reference into final fields.
     */
    static final class Builder extends PlaylistMetadata.PlaylistMetadataBuilder {
        private String streamCueSec;
        private String streamCue;
        private String streamInfo;
        private String segmentInfo;
        private String streamId;
        private String timedMetadata;
        private String cdnProvider;
        private String sessionId;

        Builder() {
        }

        @Override
        public PlaylistMetadata.PlaylistMetadataBuilder setCdnProvider(String cdnProvider) {
            this.cdnProvider = cdnProvider;
            return this;
        }

        @Override
        public PlaylistMetadata build() {
            // The argument order must match the private constructor's parameter order; every
            // parameter is a String, so swapping two would still compile.
            return new PlaylistMetadataImpl(this.streamCueSec, this.streamCue, this.streamInfo, this.segmentInfo, this.streamId, this.timedMetadata, this.cdnProvider, this.sessionId);
        }

        @Override
        public PlaylistMetadata.PlaylistMetadataBuilder setSegmentInfo(String segmentInfo) {
            this.segmentInfo = segmentInfo;
            return this;
        }

        @Override
        public PlaylistMetadata.PlaylistMetadataBuilder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        @Override
        public PlaylistMetadata.PlaylistMetadataBuilder setStreamCue(String streamCue) {
            this.streamCue = streamCue;
            return this;
        }

        @Override
        public PlaylistMetadata.PlaylistMetadataBuilder setStreamCueSec(String streamCueSec) {
            this.streamCueSec = streamCueSec;
            return this;
        }

        @Override
        public PlaylistMetadata.PlaylistMetadataBuilder setStreamId(String streamId) {
            this.streamId = streamId;
            return this;
        }

        @Override
        public PlaylistMetadata.PlaylistMetadataBuilder setStreamInfo(String streamInfo) {
            this.streamInfo = streamInfo;
            return this;
        }

        @Override
        public PlaylistMetadata.PlaylistMetadataBuilder setTimedMetadata(String timedMetadata) {
            this.timedMetadata = timedMetadata;
            return this;
        }
    }
}
