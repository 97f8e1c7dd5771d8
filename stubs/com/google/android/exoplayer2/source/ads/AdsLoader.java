/* Stand-in (stubs/): ExoPlayer 2.12's AdsLoader interface (with AdViewProvider and OverlayInfo): the ad service that an AdsMediaSource starts when its content is prepared. */
package com.google.android.exoplayer2.source.ads;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public interface AdsLoader {

    /**
     * Where the player shows ads and which of its views lie over them.
     */
    interface AdViewProvider {
        ViewGroup getAdViewGroup();

        View[] getAdOverlayViews();

        /**
         * Each of the overlay views as an OverlayInfo.
         */
        default List<OverlayInfo> getAdOverlayInfos() {
            List<OverlayInfo> infos = new ArrayList<>();
            View[] views = getAdOverlayViews();
            if (views != null) {
                for (View view : views) {
                    // ExoPlayer's OverlayInfo also records a purpose and a reason, which this one
                    // lacks.
                    infos.add(new OverlayInfo(view));
                }
            }
            return infos;
        }
    }

    /**
     * One view that lies over the ad.
     */
    final class OverlayInfo {
        public final View view;

        public OverlayInfo(View view) {
            this.view = view;
        }
    }

    /**
     * Called by the AdsMediaSource when it prepares its content: plays the ads of the loader's
     * ad tag (a loader may hold the preparing thread until its ads are loaded).
     */
    void start(AdViewProvider adViewProvider);

    /**
     * Gives a loader built without an ad tag the ad tag of the media item whose ads it plays.
     */
    void setAdTagUri(android.net.Uri adTagUri);
}
