/*
 * Turns ad lifecycle callbacks into tracking requests sent through the AdServerClient singleton,
 * reading the tracking URLs from each Ad2's JSON content. Pixel ads and other ads read different
 * keys at each stage: onAdLoaded sends inventory or CPM tracking, onAdFailed sends third-party CPM
 * tags, onAdImpression sends the pixel tag, and onAdClick sends viewable-impression tracking.
 * onAdDataReady moves to the main thread and fires video tracking events, using three name sets
 * held on the ad to hold back repeats. Results are logged at debug level, keyed by the ad's hash
 * code.
 */
package app.ad.listener;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import ads.request.Ad2;
import ads.request.AdServerClient;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.video.manager.AdPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default impression tracking event listener. Handles video tracking, pixel and html impressions.
 */
public class DefaultAdListener implements AdEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultAdListener.class.getName());

    /**
     * Messages are prefixed with ad.hashCode() so lines from one ad instance can be grouped, which
     * means ad must be non-null here.
     */
    private void logAd(Ad2 ad, String msg) {
        LOG.debug(ad.hashCode() + ": " + msg);
    }

    /**
     * Fires the pixel tracking of a pixel {@link Ad2}.
     */
    @Override
    public void onAdImpression(View view, Ad2 ad) {
        // Non-pixel ads keep the empty tag and only log. For pixel ads, the tag is the HTML and
        // getPixelUrl the tracking pixel.
        String pixelTag = "";
        // Only pixel ads get a tag; a pixel ad whose getPixelTag returns null also takes the else
        // branch through the null check below.
        if (ad.isPixelAd()) {
            pixelTag = ad.getPixelTag();
        }
        if (pixelTag != null && !pixelTag.isEmpty()) {
            String pixelUrl = ad.getPixelUrl();
            // The tag HTML and the tracking pixel URL are passed to showPixelHtml together.
            AdServerClient.getInstance().showPixelHtml(pixelTag, pixelUrl);
            logAd(ad, "Pixel tracking fired");
        } else {
            logAd(ad, "Could not fire primary impression. Tracking URL is null.");
        }
    }

    /**
     * Fires the viewable impression tracking of an {@link Ad2}, with third party trackers for viewable impressions.
     */
    @Override
    public void onAdClick(View view, Ad2 ad) {
        // optString returns an empty string for an absent key, so a missing URL reaches the empty
        // check below and nothing is fired.
        String viewabilityUrl = "";
        if (ad.isPixelAd()) {
            viewabilityUrl = ad.getContent().optString("vCPMImpressionPixelUrl");
        } else {
            viewabilityUrl = ad.getContent().optString("viewableInventoryTrackingUrl");
        }
        if (viewabilityUrl == null || viewabilityUrl.isEmpty()) {
            logAd(ad, "Could not fire primary impression. Tracking URL is null.");
            return;
        }
        String thirdParty = "";
        // Third-party viewable trackers are added only when the content sets IsViewableImpression;
        // otherwise an empty string is passed alongside the URL.
        if (ad.getContent().optBoolean("IsViewableImpression")) {
            thirdParty = ad.getContent().optString("thirdPartyVcpmTrackers");
        }
        AdServerClient.getInstance().showPixelHtml(thirdParty, viewabilityUrl);
        if (ad.isPixelAd()) {

            logAd(ad, "Viewable Impression tracking " + (thirdParty.isEmpty() ? "" : " and third party tags") + " fired.");
        } else {
            logAd(ad, "Viewable inventory tracking fired");
        }
    }

    @Override
    public void onAdVisible(View view, Ad2 ad) {
    }

    @Override
    public void onAdLoaded(Ad2 ad) {
        // inventoryUrl stays null when the ad or its content is missing, and TextUtils.isEmpty
        // treats null and empty alike, so both cases end in the not-found log.
        String inventoryUrl = null;
        if (ad != null && ad.isPixelAd()) {
            inventoryUrl = ad.getContent().optString("cpmImpressionPixelUrl");
        } else if (ad != null && ad.getContent() != null) {
            inventoryUrl = ad.getContent().optString("inventoryTrackingUrl");
        } else {
            logAd(ad, "Could not log inventory tracking since adContent is null");
        }

        if (!TextUtils.isEmpty(inventoryUrl)) {
            // fetchUrl takes a success Runnable and a failure Runnable, and here both of them only
            // log.
            AdServerClient.getInstance().fetchUrl(inventoryUrl, new Runnable() {
                @Override
                public void run() {
                    logAd(ad, "Inventory tracking fired.");
                }
            }, new Runnable() {
                @Override
                public void run() {
                    logAd(ad, "Could not perform CPM tracking. Please contact sdksupport@vendor.example");
                }
            });
        } else {
            logAd(ad, "Could not find URL to perform CPM/ inventory tracking.");
        }
    }

    @Override
    public void onAdFailed(Ad2 ad) {
        // The third-party CPM tracker HTML is shown only when the key is present and non-empty,
        // and nothing is logged otherwise.
        if (ad.getContent() != null) {
            String tags = ad.getContent().optString("thirdPartyCpmTrackers");
            if (!TextUtils.isEmpty(tags)) {
                logAd(ad, "Third party tags for CPM impression will be fired.");
                AdServerClient.getInstance().showHtmlBody(tags);
            }
        }
    }

    @Override
    public void onAdDataReady(final JSONArray events, final Ad2 ad, final JSONObject videoTrackingEvents, final AdPlayer player) {
        // Posting to a main-looper Handler runs the whole loop on the UI thread, whichever thread
        // delivers the callback. videoTrackingEvents is read inside the loop, so it must be
        // non-null whenever events is non-null.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (events != null) {
                    for (int i = 0; i < events.length(); i++) {
                        String name = events.optString(i);
                        // Each event name selects its own config object, and names with no entry
                        // are skipped without logging.
                        JSONObject data = videoTrackingEvents.optJSONObject(name);
                        if (data != null) {
                            LOG.debug("Tracking " + name);
                            JSONArray tracking = data.optJSONArray("first");
                            String thirdParty = data.optString("third");
                            String params = data.optString("qs");
                            int frequency = data.optInt("freq");
                            boolean shouldFire = true;

                            // A name already in any of the three sets is skipped. With freq 1,
                            // "start" is added to the one-time set and fires; on the next pass it
                            // is found there and skipped. freq 2 names also enter a set when first
                            // fired, so they are skipped afterwards as well.
                            if (ad.getOneTimeTracked().contains(name)
                                    || ad.getRepeatTracked().contains(name)
                                    || ad.getMuteTracked().contains(name)) {
                                shouldFire = false;
                            } else {
                                switch (frequency) {
                                    case 0:
                                        // With freq 0, only mute and unmute are recorded, so each
                                        // fires once; other freq-0 names are never recorded and
                                        // fire every time.
                                        if (name.equalsIgnoreCase("mute") || name.equalsIgnoreCase("unmute")) {
                                            ad.getMuteTracked().add(name);
                                        }
                                        break;
                                    case 1:
                                        ad.getOneTimeTracked().add(name);
                                        break;
                                    case 2:
                                        ad.getRepeatTracked().add(name);
                                        break;
                                    // Any other freq value records nothing, so that event fires on
                                    // every pass.
                                    default:
                                }
                            }
                            if (shouldFire) {
                                if (ad.getBaseUrl() != null) {
                                    String trackingIds = "";
                                    // The int ids are joined with commas: [12, 7, 3] gives
                                    // "12,7,3". optInt yields 0 for a non-numeric entry, and a
                                    // missing "first" array gives an empty id list.
                                    for (int j = 0; tracking != null && j < tracking.length(); j++) {
                                        int item = tracking.optInt(j);
                                        if (trackingIds.length() > 0)
                                            trackingIds += "," + item;
                                        else
                                            trackingIds += item;
                                    }
                                    // The URL is plain concatenation of base, ids and query
                                    // string: base B, ids "12,7,3" and qs "&x=1" give
                                    // "B12,7,3&x=1".
                                    String url = ad.getBaseUrl() + trackingIds + params;
                                    LOG.debug("fireVideoTrackingWithKeys: " + url);
                                    // The success callback is null, so only failures are logged.
                                    AdServerClient.getInstance().fetchUrl(url, null, new Runnable() {
                                        @Override
                                        public void run() {
                                            LOG.error("Failed to complete tracking request. Please contact sdksupport@vendor.example.");
                                        }
                                    });
                                } else {
                                    LOG.error("Video tracking failed. Could not find base tracking url. Please contact sdksupport@vendor.example.");

                                }
                                // Third-party HTML is shown even when the base URL is null, and
                                // that null is passed on as its base.
                                if (thirdParty != null && !thirdParty.isEmpty()) {
                                    String baseUrl = ad.getBaseUrl();
                                    LOG.debug("baseURL: " + baseUrl + " htmlThirdParty: " + thirdParty);
                                    AdServerClient.getInstance().showHtmlWithBase(baseUrl, thirdParty);
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
