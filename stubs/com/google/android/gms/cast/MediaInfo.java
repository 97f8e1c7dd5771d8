/* Stand-in (stubs/): the Cast SDK's MediaInfo, the media a LOAD asks the receiver to play (content id, stream type, content type, metadata, custom data); a Parcelable. */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MediaInfo implements Parcelable {

    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;
    private JSONObject customData;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public int getStreamType() {
        return streamType;
    }

    public String getContentType() {
        return contentType;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contentId);
        dest.writeInt(streamType);
        dest.writeString(contentType);
        // Metadata is kept only as its media type here, -1 for none, and with no CREATOR this
        // parcel cannot be read back, unlike the Cast SDK's MediaInfo.
        dest.writeInt(metadata == null ? -1 : metadata.getMediaType());
        dest.writeString(customData == null ? null : customData.toString());
    }

    public static class Builder {
        private final MediaInfo info;

        /**
         * A null or empty content id is accepted here, while the Cast SDK's Builder throws
         * IllegalArgumentException for it.
         */
        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            info.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
