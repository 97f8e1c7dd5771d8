/* Stand-in (stubs/): ExoPlayer 2.12's MediaItem and its Builder: the URI of a media and, for client-side ads, the ad tag whose ads play with it. */
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
    /**
     * Top-level here; ExoPlayer keeps the URI in playbackProperties, which is null when none was
     * set.
     */
    public final Uri uri;
    /**
     * The ad tag whose ads an ads loader plays with this media, or null.
     */
    public final Uri adTagUri;

    private MediaItem(Uri uri, Uri adTagUri) {
        this.uri = uri;
        this.adTagUri = adTagUri;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(Uri.parse(uri)).build();
    }

    public static final class Builder {
        private Uri uri;
        private Uri adTagUri;

        public Builder() {
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setAdTagUri(Uri adTagUri) {
            this.adTagUri = adTagUri;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri, adTagUri);
        }
    }
}
