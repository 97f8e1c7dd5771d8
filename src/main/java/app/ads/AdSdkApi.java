/*
 * Public contract for the ad features: ad type lookup by index, prefetch, placement into a view,
 * template registration, landing page setup, initialisation and developer logging.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ad.display.feed.LandingPageAd;
import ad.display.nativead.NativeAd;
import ads.request.AdEventListener;
import app.types.AdType;

import java.util.Map;

public interface AdSdkApi {
    AdType getAdTypeForIndex(String sectionId, ViewGroup parent, int index);

    void enableDevLogs();

    void prefetchAdForSection(String sectionId, AdEventListener callback, Map<String, String> extraParams);

    void init(Context context);

    boolean placeAdInView(View convertView, ViewGroup parent, String sectionId, int position, AdEventListener callback, Map<String, String> extraParams);

    void registerLandingPage(LandingPageAd landingPageAd);

    void registerNativeAd(NativeAd nativeAd);

    void initLandingPage(Activity activity, String sectionId, Integer itemId, int position, Class<?> landingPageActivityClass);
}
