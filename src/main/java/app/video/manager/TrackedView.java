/*
 * Pairs an ad with the view that displays it; only the view changes, when the ad is rebound.
 */
package app.video.manager;

import android.view.View;

import ads.request.Ad2;

class TrackedView {
    View view;
    Ad2 ad;

    TrackedView(View view, Ad2 ad) {
        this.view = view;
        this.ad = ad;
    }

    public Ad2 getAd() {
        return ad;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
