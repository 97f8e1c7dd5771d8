/* Stand-in (stubs/): PAL's NonceManager, one generated nonce and the ad impressions and clicks reported against it (kept and logged, as there is no PAL server here). */
package com.google.ads.interactivemedia.pal;

import android.util.Log;

public class NonceManager {

    private static final String TAG = "PAL";

    private final String nonce;
    private int impressions;
    private int clicks;

    NonceManager(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * Only counted and logged; PAL sends an impression ping for the nonce.
     */
    public synchronized void sendAdImpression() {
        impressions++;
        Log.i(TAG, "Ad impression " + impressions + " for nonce " + nonce);
    }

    public synchronized void sendAdClick() {
        clicks++;
        Log.i(TAG, "Ad click " + clicks + " for nonce " + nonce);
    }
}
