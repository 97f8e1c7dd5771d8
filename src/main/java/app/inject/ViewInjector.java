package app.inject;

import android.view.View;

import app.ad.AdTemplate;
import app.model.Ad2;
import app.model.AdConfig2;

public interface ViewInjector {
    AdTemplate getAd();
    void inject(View view, Ad2 ad, AdConfig2 config);
}
