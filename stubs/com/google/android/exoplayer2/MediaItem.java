/* Stand-in (stubs/): ExoPlayer 2.12's MediaItem and its Builder: the URI of a media and, for client-side ads, the ad tag whose ads play with it. */
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;
    /**
     * The ad tag whose ads an ads loader plays with this media, or null.
     */
    public final Uri adTagUri;

    private MediaItem(Uri uri, Uri adTagUri) {
        this.uri = uri;
        this.adTagUri = adTagUri;
    }

    /**
     * fromUri.
     */
    public static MediaItem c(String uri) {
        return new Builder().i(Uri.parse(uri)).a();
    }

    /**
     * MediaItem.Builder.
     */
    public static final class Builder {
        private Uri uri;
        private Uri adTagUri;

        public Builder() {
        }

        /**
         * setUri.
         */
        public Builder i(Uri uri) {
            this.uri = uri;
            return this;
        }

        /**
         * setAdTagUri.
         */
        public Builder b(Uri adTagUri) {
            this.adTagUri = adTagUri;
            return this;
        }

        /**
         * build.
         */
        public MediaItem a() {
            return new MediaItem(uri, adTagUri);
        }
    }
}
