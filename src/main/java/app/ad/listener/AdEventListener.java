package app.ad.listener;

import android.view.View;

import ads.request.Ad2;
import app.video.manager.AdPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks for the events in an ad's life, from loading to impression, click and visibility.
 */
public interface AdEventListener {

    void onAdImpression(View view, Ad2 ad);

    void onAdClick(View view, Ad2 ad);
    
    void onAdLoaded(Ad2 ad);
    
    void onAdFailed(Ad2 ad);
    
    void onAdVisible(View view, Ad2 ad);
    
    /**
     * Gives the names of the events to track, the ad's tracking map and the player for the ad.
     */
    void onAdDataReady(JSONArray events, Ad2 ad, JSONObject map, AdPlayer adPlayer);
}
