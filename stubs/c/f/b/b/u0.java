/* Stand-in (stubs/): ExoPlayer 2.12's MediaItem and its Builder, under their obfuscated names c.f.b.b.u0 / u0.b_2: the URI of a media and, for client-side ads, the ad tag whose ads play with it. */
package c.f.b.b;

import android.net.Uri;

public final class u0 {
    public final Uri uri;
    /**
     * The ad tag whose ads an ads loader plays with this media, or null.
     */
    public final Uri adTagUri;

    private u0(Uri uri, Uri adTagUri) {
        this.uri = uri;
        this.adTagUri = adTagUri;
    }

    /**
     * fromUri.
     */
    public static u0 c(String uri) {
        return new b_2().i(Uri.parse(uri)).a();
    }

    /**
     * MediaItem.Builder.
     */
    public static final class b_2 {
        private Uri uri;
        private Uri adTagUri;

        public b_2() {
        }

        /**
         * setUri.
         */
        public b_2 i(Uri uri) {
            this.uri = uri;
            return this;
        }

        /**
         * setAdTagUri.
         */
        public b_2 b(Uri adTagUri) {
            this.adTagUri = adTagUri;
            return this;
        }

        /**
         * build.
         */
        public u0 a() {
            return new u0(uri, adTagUri);
        }
    }
}
