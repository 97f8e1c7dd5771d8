package app.video.manager;

import android.view.View;

import app.ad.sdk.model.Ad;

/**
 * Pairs an ad with the view whose visibility is measured on scroll; the view can be replaced when
 * the ad is registered again.
 */
class TrackedView {
    View view;
    Ad ad;

    TrackedView(View view, Ad ad) {
        this.view = view;
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
