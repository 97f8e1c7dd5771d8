/* Stand-in (stubs/): the IMA SDK's ImaSdkFactory, which makes the settings and ad requests of the stand-in ad service. */
package com.google.ads.interactivemedia.v3.api;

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
}
