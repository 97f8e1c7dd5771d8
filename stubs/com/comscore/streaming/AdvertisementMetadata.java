/* Stand-in (stubs/): comScore streaming advertisement metadata, built with its Builder: the ad's
   media type (pre-, mid- or post-roll code) and the content metadata it belongs to. */
package com.comscore.streaming;

public class AdvertisementMetadata {

    private final int mediaType;
    private final ContentMetadata relatedContent;

    private AdvertisementMetadata(int mediaType, ContentMetadata relatedContent) {
        this.mediaType = mediaType;
        this.relatedContent = relatedContent;
    }

    @Override
    public String toString() {
        return "{mediaType=" + mediaType + ", relatedContent=" + relatedContent + "}";
    }

    public static class Builder {
        private int mediaType;
        private ContentMetadata relatedContent;

        public Builder mediaType(int type) {
            mediaType = type;
            return this;
        }

        public Builder relatedContentMetadata(ContentMetadata content) {
            relatedContent = content;
            return this;
        }

        public AdvertisementMetadata build() {
            return new AdvertisementMetadata(mediaType, relatedContent);
        }
    }
}
