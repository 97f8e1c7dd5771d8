package app.ad.listener;

import android.view.View;

import app.ad.sdk.model.Ad;
import app.video.manager.AdPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks for the events in an ad's life, from loading to impression, click and visibility.
 */
public interface AdEventListener {

    void onAdImpression(View view, Ad ad);

    void onAdClick(View view, Ad ad);
    
    void onAdLoaded(Ad ad);
    
    void onAdFailed(Ad ad);
    
    void onAdVisible(View view, Ad ad);
    
    /**
     * Gives the raw ad array and data along with the player for the ad.
     */
    void onAdDataReady(JSONArray ads, Ad ad, JSONObject data, AdPlayer adPlayer);
}
