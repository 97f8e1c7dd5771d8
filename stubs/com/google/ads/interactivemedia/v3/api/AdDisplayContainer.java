/* Stand-in (stubs/): the IMA SDK's AdDisplayContainer: the view the ads show in and the app's own video player that plays them. */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {

    private final VideoAdPlayer player;

    /**
     * @param adContainer where the ad UI shows; the stand-in draws none
     */
    AdDisplayContainer(ViewGroup adContainer, VideoAdPlayer player) {
        this.player = player;
    }

    public VideoAdPlayer getPlayer() {
        return player;
    }
}
