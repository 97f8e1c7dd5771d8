package ad.display.feed;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ad.display.AdTemplate;

import java.util.Date;

/**
 * Holder for a landing-page ad. It combines text and image views with a WebView and load and error
 * callbacks.
 */
public interface LandingPageAd extends AdTemplate {
    TextView getBodyView();

    TextView getCtaView();

    String formatDate(Date date);

    ImageView getIconView();

    ImageView getImageView();

    boolean isAttached();

    void onPageLoaded();

    TextView getSponsorView();

    TextView getTitleView();

    void showError(String message);

    void showLabel(String label, String value);

    WebView getWebView();
}
