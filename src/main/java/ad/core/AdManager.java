/*
 * Lazily creates a single AdManager and, in the same step, stores the SDK controller from
 * AdSdkManager in a static field. Every other public method forwards its arguments unchanged to
 * that controller and returns its result. The constructor is private and getInstance is the only
 * way to get an instance, so the controller is always set before any instance method can run.
 */
package ad.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ad.display.feed.LandingPageAd;
import ad.display.nativead.NativeAd;
import app.types.AdType;
import app.ads.AdSdkApi;
import app.ads.AdSdkManager;
import ads.request.AdEventListener;

import java.util.Map;

public class AdManager {

    @SuppressLint("StaticFieldLeak")
    private static AdManager instance;

    private static AdSdkApi controller;

    private AdManager() {
    }

    /**
     * The first call builds the instance and fetches the controller; each later call returns that
     * same instance.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
            controller = AdSdkManager.getInstance();
        }
        return instance;
    }

    public void release() {
        controller.enableDevLogs();
    }

    public AdType createAdView(String adName, ViewGroup container, int indexPosition) {
        return this.controller.getAdTypeForIndex(adName, container, indexPosition);
    }

    public void init(Context context) {
        this.controller.init(context);
    }

    public void launchAd(Activity activity, String adName, Integer contentId, int indexPosition, Class<?> adResType) {
        this.controller.initLandingPage(activity, adName, contentId, indexPosition, adResType);
    }

    public boolean bindAd(View v, ViewGroup container, String adName, int indexPosition, AdEventListener listener, Map<String,
            String> targetParams) {
       return this.controller.placeAdInView(v, container, adName, indexPosition, listener, targetParams);
    }

    /**
     * Hands the section name, listener and targeting parameters to the controller's prefetch call.
     */
    public void trackEvent(String adName, AdEventListener listener, Map<String, String> targetParams) {
        this.controller.prefetchAdForSection(adName, listener, targetParams);
    }

    /**
     * Synchronized on this instance, so this call and setNativeAd never run at the same time.
     */
    public synchronized void setBannerAd(LandingPageAd landingPageAd) {
        this.controller.registerLandingPage(landingPageAd);
    }

    public synchronized void setNativeAd(NativeAd nativeAd) {
        this.controller.registerNativeAd(nativeAd);
    }
}
