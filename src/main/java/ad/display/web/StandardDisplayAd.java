/*
 * Contract for a web-based display ad: its WebView and load callbacks.
 */
package ad.display.web;

import android.webkit.WebView;

import ad.display.AdTemplate;

public interface StandardDisplayAd extends AdTemplate {
    WebView getWebView();

    void onPageLoaded();

    void showError(String message);
}
