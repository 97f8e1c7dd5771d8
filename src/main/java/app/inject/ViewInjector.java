/*
 * Contract for injectors: expose the wrapped ad template and bind an ad into a view.
 */
package app.inject;

import android.view.View;

import ad.display.AdTemplate;
import ads.request.Ad2;
import ads.request.AdConfig2;

public interface ViewInjector {
    AdTemplate getAd();
    void inject(View view, Ad2 ad, AdConfig2 config);
}
