/* Stand-in (stubs/): the IMA SDK's ImaSdkFactory, which makes the settings, ad requests, ads loaders and display containers of the stand-in ad service. */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class ImaSdkFactory {

    private static ImaSdkFactory instance;

    private ImaSdkFactory() {
    }

    public static synchronized ImaSdkFactory getInstance() {
        if (instance == null) {
            instance = new ImaSdkFactory();
        }
        return instance;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }

    public AdsRenderingSettings createAdsRenderingSettings() {
        return new AdsRenderingSettings();
    }

    /**
     * An ads loader whose ads play on the container's player.
     */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        // This stub never uses the context, while IMA needs it to build the loader.
        AdsLoader loader = new AdsLoader(settings);
        loader.displayContainer = container;
        return loader;
    }

    /**
     * A container whose ads play on the app's own player.
     */
    public static AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
        return new AdDisplayContainer(container, player);
    }
}
