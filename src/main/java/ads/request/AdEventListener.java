/*
 * Host-app callbacks: shouldOverride lets isAllowed admit extra html ids, getViewClass supplies
 * view classes, and the rest report redirects, errors, renders, loads and tracking events.
 */
package ads.request;

import android.view.View;

import ad.display.AdTemplate;

public interface AdEventListener {
    boolean shouldOverride(String sectionUrl, int htmlId);

    Class<?> getViewClass(int index, Ad2.AdType adType);

    void onRedirect(String url, String redirectUrl);

    void onError(String message);

    void onAdRendered(View view, AdTemplate adTemplate, Ad2 ad);

    void onAdLoaded(String sectionUrl, Ad2 ad);

    void onTrackEvent(String sectionUrl, int htmlId);
}
