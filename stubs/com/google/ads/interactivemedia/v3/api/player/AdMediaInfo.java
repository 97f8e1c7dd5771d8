/* Stand-in (stubs/): the IMA SDK's AdMediaInfo, the media file of one ad that the SDK hands to the app's video player. */
package com.google.ads.interactivemedia.v3.api.player;

public class AdMediaInfo {

    private final String url;

    public AdMediaInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
