/* Stand-in (stubs/): ExoPlayer 2.12's AdsLoader interface (with AdViewProvider a_2 and OverlayInfo c_2), under its obfuscated name c.f.b.b.f2.z0.h_2: the ad service that an AdsMediaSource (j_2) starts when its content is prepared. */
package c.f.b.b.f2.z0;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public interface h_2 {

    /**
     * Where the player shows ads and which of its views lie over them.
     */
    interface a_2 {
        ViewGroup getAdViewGroup();

        View[] getAdOverlayViews();

        /**
         * Each of the overlay views as an OverlayInfo.
         */
        default List<c_2> getAdOverlayInfos() {
            List<c_2> infos = new ArrayList<>();
            View[] views = getAdOverlayViews();
            if (views != null) {
                for (View view : views) {
                    infos.add(new c_2(view));
                }
            }
            return infos;
        }
    }

    /**
     * One view that lies over the ad.
     */
    final class c_2 {
        public final View view;

        public c_2(View view) {
            this.view = view;
        }
    }

    /**
     * Called by the AdsMediaSource when it prepares its content: plays the ads of the loader's
     * ad tag (a loader may hold the preparing thread until its ads are loaded).
     */
    void start(a_2 adViewProvider);

    /**
     * Gives a loader built without an ad tag the ad tag of the media item whose ads it plays.
     */
    void setAdTagUri(android.net.Uri adTagUri);
}
