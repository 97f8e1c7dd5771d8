/* Stand-in (stubs/): ExoPlayer 2.12's ImaAdsLoader (IMA extension) with its Builder: requests its ad tag through the stand-in IMA AdsLoader and plays the loaded break when its AdsMediaSource starts it, handing the ad events to its listener (the content waits until the ads are loaded, and holds while the break plays); a tap on the ad view group clicks the ad. */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

public final class ImaAdsLoader implements AdsLoader {

    private static final String TAG = "ImaAdsLoader";

    public static final class Builder {
        private int vastLoadTimeoutMs = -1;
        private AdEvent.AdEventListener adEventListener;
        private AdErrorEvent.AdErrorListener adErrorListener;
        private ImaSdkSettings imaSdkSettings;

        public Builder(Context context) {
        }

        /**
         * setVastLoadTimeoutMs: how long fetching the ad tag may take.
         */
        public Builder setVastLoadTimeoutMs(int vastLoadTimeoutMs) {
            this.vastLoadTimeoutMs = vastLoadTimeoutMs;
            return this;
        }

        /**
         * setMediaLoadTimeoutMs: the stand-in loads no ad media.
         */
        public Builder setMediaLoadTimeoutMs(int mediaLoadTimeoutMs) {
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public ImaAdsLoader buildForAdTag(Uri adTagUri) {
            return new ImaAdsLoader(this, adTagUri);
        }

        /**
         * build: the ad tag comes with the media item whose ads the loader plays.
         */
        public ImaAdsLoader build() {
            return new ImaAdsLoader(this, null);
        }
    }

    private Uri adTagUri;
    private final int vastLoadTimeoutMs;
    private final AdEvent.AdEventListener adEventListener;
    private final AdErrorEvent.AdErrorListener adErrorListener;
    private final com.google.ads.interactivemedia.v3.api.AdsLoader imaAdsLoader;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Player player;
    private boolean adsRequested;
    private boolean startRequested;
    private AdsManager adsManager;
    private boolean released;
    /**
     * Open once the ad tag's ads are loaded (or failed to): the AdsMediaSource prepares its
     * content only then, so that a pre-roll plays before it.
     */
    private final java.util.concurrent.CountDownLatch adsKnown = new java.util.concurrent.CountDownLatch(1);

    private ImaAdsLoader(Builder builder, Uri adTagUri) {
        this.adTagUri = adTagUri;
        this.vastLoadTimeoutMs = builder.vastLoadTimeoutMs;
        this.adEventListener = builder.adEventListener;
        this.adErrorListener = builder.adErrorListener;
        ImaSdkSettings settings = builder.imaSdkSettings != null
                ? builder.imaSdkSettings : ImaSdkFactory.getInstance().createImaSdkSettings();
        this.imaAdsLoader = new com.google.ads.interactivemedia.v3.api.AdsLoader(settings);
        imaAdsLoader.addAdsLoadedListener(new com.google.ads.interactivemedia.v3.api.AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
                onAdsLoaded(event.getAdsManager());
            }
        });
        imaAdsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
            @Override
            public void onAdError(AdErrorEvent event) {
                Log.w(TAG, "Ad error: " + event.getError().getMessage());
                if (adErrorListener != null) {
                    adErrorListener.onAdError(event);
                }
                adsKnown.countDown();
            }
        });
    }

    /**
     * setPlayer: the player the ads play in. Another player, or none, ends the break of the
     * previous one.
     */
    public void setPlayer(Player player) {
        if (this.player != null && player != this.player && adsManager != null) {
            adsManager.destroy();
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
    }

    /**
     * Pausing and resuming the player pauses and resumes the ad that plays.
     */
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (adsManager != null) {
                if (playWhenReady) {
                    adsManager.resume();
                } else {
                    adsManager.pause();
                }
            }
        }
    };

    /**
     * release: the break stops and no ad event comes any more.
     */
    public void release() {
        released = true;
        adsKnown.countDown();
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
    }

    @Override
    public void setAdTagUri(Uri adTagUri) {
        if (this.adTagUri == null) {
            this.adTagUri = adTagUri;
        }
    }

    /**
     * setSupportedContentTypes (C.TYPE_* of the content the player can play): the stand-in's ads
     * play whatever the content is.
     */
    public void setSupportedContentTypes(int... contentTypes) {
    }

    /**
     * requestAds: fetches the ad tag now, so the break is ready when the content starts.
     */
    public void requestAds(ViewGroup adViewGroup) {
        // The view group is ignored here; ExoPlayer's loader shows its ads in it.
        requestAds();
    }

    @Override
    public void start(AdsLoader.AdViewProvider adViewProvider) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                startRequested = true;
                // A tap on the view group the ads show in is a click on the ad.
                adViewProvider.getAdViewGroup().setOnClickListener(view -> {
                    if (adsManager != null) {
                        adsManager.clicked();
                    }
                });
                requestAds();
                if (adsManager != null) {
                    adsManager.start();
                }
            }
        });
        // The AdsMediaSource calls this while it prepares (off the main thread): its content
        // waits until the ads are known, at most the VAST load timeout.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                adsKnown.await((vastLoadTimeoutMs > 0 ? vastLoadTimeoutMs : 5000) + 1000L, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void requestAds() {
        if (adsRequested) {
            return;
        }
        adsRequested = true;
        AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();
        request.setAdTagUrl(adTagUri != null ? adTagUri.toString() : null);
        if (vastLoadTimeoutMs > 0) {
            request.setVastLoadTimeout(vastLoadTimeoutMs);
        }
        imaAdsLoader.requestAds(request);
    }

    private void onAdsLoaded(AdsManager manager) {
        if (released) {
            return;
        }
        adsManager = manager;
        manager.addAdEventListener(new AdEvent.AdEventListener() {
            @Override
            public void onAdEvent(AdEvent event) {
                // The content holds while the break plays, as the AdsMediaSource's ad group does.
                if (player instanceof com.google.android.exoplayer2.SimpleExoPlayer && (event.getType() == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED
                        || event.getType() == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED)) {
                    ((com.google.android.exoplayer2.SimpleExoPlayer) player).setPlayingAd(event.getType() == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
                }
                if (adEventListener != null) {
                    adEventListener.onAdEvent(event);
                }
            }
        });
        manager.init();
        if (startRequested) {
            manager.start();
        }
        adsKnown.countDown();
    }
}
