/* Stand-in (stubs/): the IMA SDK's AdsLoader: fetches an ad tag over HTTP off the main thread (or takes the VAST the request holds), parses the VAST with the project's VastParser and hands an AdsManager (or an AdErrorEvent) to its listeners on the main thread. */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.jalvilix.androidsdk.util.HttpFetcher;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.vast.Vast;
import com.jalvilix.androidsdk.util.vast.VastParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    /** Ad tag fetches and tracking pings. */
    static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    private static final int DEFAULT_VAST_LOAD_TIMEOUT_MS = 5000;
    /** Wrapper levels followed, as the project's VastAdParser does. */
    private static final int WRAPPER_LIMIT = 10;

    private final ImaSdkSettings settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    /**
     * Set by ImaSdkFactory.createAdsLoader: the ads then play on its player.
     */
    AdDisplayContainer displayContainer;

    public AdsLoader(ImaSdkSettings settings) {
        this.settings = settings != null ? settings : new ImaSdkSettings();
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                load(request);
            }
        });
    }

    private void load(AdsRequest request) {
        String xml;
        if (request.adTagUrl != null && !request.adTagUrl.isEmpty()) {
            int timeoutMs = request.vastLoadTimeoutMs > 0 ? (int) request.vastLoadTimeoutMs : DEFAULT_VAST_LOAD_TIMEOUT_MS;
            String userAgent = settings.playerType != null
                    ? settings.playerType + "/" + settings.playerVersion : HttpUtil.getUserAgent();
            xml = HttpFetcher.fetch(request.adTagUrl, timeoutMs, userAgent);
            if (xml == null) {
                fail("Unable to fetch the ad tag " + request.adTagUrl);
                return;
            }
        } else if (request.adsResponse != null && !request.adsResponse.isEmpty()) {
            xml = request.adsResponse;
        } else {
            fail("No ad tag URL");
            return;
        }
        // This stub builds only one break, and it is always a preroll; IMA can also read ad rules
        // (VMAP) and schedule mid-roll and post-roll breaks.
        final List<JSONObject> adBreak = new ArrayList<>();
        try {
            Vast vast = VastParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), WRAPPER_LIMIT, true);
            if (vast != null) {
                // A pod (ads with a sequence) plays whole; otherwise the first stand-alone ad.
                JSONArray ads = vast.getAds();
                List<JSONObject> standalone = new ArrayList<>();
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject ad = ads.getJSONObject(i);
                    if (!ad.has("media_url")) {
                        continue;
                    }
                    if (ad.optInt("sequence") > 0) {
                        adBreak.add(ad);
                    } else {
                        standalone.add(ad);
                    }
                }
                if (adBreak.isEmpty() && !standalone.isEmpty()) {
                    adBreak.add(standalone.get(0));
                }
            }
        } catch (Exception e) {
            fail("Unable to read the VAST of " + request.adTagUrl + ": " + e);
            return;
        }
        if (adBreak.isEmpty()) {
            fail("The VAST of " + request.adTagUrl + " has no linear ad to play");
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdsManager manager = new AdsManager(adBreak, settings);
                manager.player = displayContainer != null ? displayContainer.getPlayer() : null;
                AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(manager);
                for (AdsLoadedListener listener : loadedListeners) {
                    listener.onAdsManagerLoaded(event);
                }
            }
        });
    }

    private void fail(String message) {
        final AdErrorEvent event = new AdErrorEvent(new AdError(message));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                    listener.onAdError(event);
                }
            }
        });
    }
}
