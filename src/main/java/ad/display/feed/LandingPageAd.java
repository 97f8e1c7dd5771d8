package ad.display.feed;

import android.app.Activity;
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

    /** The layout the injector sets as the Activity's content. */
    int getLayout(Activity activity);

    /** False makes the page as tall as its content, with the WebView not scrolling itself. */
    boolean isScrollEnabled();

    TextView getDateLabel();

    /** Receives the ad's tracking URLs (JSON array text) and tracking script. */
    void attachTracking(String trackingUrls, String trackingScript);
}
