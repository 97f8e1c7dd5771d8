/*
 * Loads an Ad2's HTML body into a StandardDisplayAd's WebView and routes what the page does back
 * to the holder and the slot's listener. inject stores the ad and slot in fields, because the
 * WebViewClient and touch listener created with this object read them later. Page load and load
 * errors go to the holder, navigation becomes a redirect request, and touches send the ad's touch
 * tracking URL.
 */
package ad.display.web;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ad.display.AdTemplate;
import ads.request.Ad2;
import ads.request.AdConfig2;
import ads.request.AdServerClient;
import app.inject.ViewInjector;
import app.logging.Logger;
import app.logging.LoggerFactory;

public class StandardDisplayAdView implements ViewInjector {
    private static final Logger log = LoggerFactory.getLogger(StandardDisplayAdView.class.getName());

    protected StandardDisplayAd holder;

    private Ad2 ad;

    private AdConfig2 slot;

    /**
     * Cleared by the touch request's success callback, after which no further touch requests are
     * sent.
     */
    private boolean clickEnabled = true;

    public StandardDisplayAdView(StandardDisplayAd holder) {
        this.holder = holder;
    }

    @Override
    public void inject(View view, Ad2 ad, AdConfig2 slot) {
        if (view == null) {
            log.error("Error inflating view for NtvStandardDisplayAdInjector!");
            return;
        }
        this.holder.setView(view);
        this.ad = ad;
        this.slot = slot;
        // If the holder has no WebView, the ad and slot are still stored, but nothing is loaded.
        if (this.holder.getWebView() != null) {
            ViewGroup.LayoutParams layoutParams = this.holder.getWebView().getLayoutParams();
            // Ad sizes are in dp. At density 2.0, a 300 dp wide ad becomes 600 px.
            layoutParams.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ad.getWidth().intValue(), view.getResources().getDisplayMetrics());
            // Width and height come from the ad as Integers, so both must be non-null here.
            layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ad.getHeight().intValue(), view.getResources().getDisplayMetrics());
            this.holder.getWebView().setLayoutParams(layoutParams);
            this.holder.getWebView().getSettings().setJavaScriptEnabled(true);
            this.holder.getWebView().setOnTouchListener(this.touchListener);
            this.holder.getWebView().setWebViewClient(this.webViewClient);
            this.holder.getWebView().setWebChromeClient(new WebChromeClient());
            // The HTML is loaded with no base URL, so the page gets no origin to resolve relative
            // links against.
            this.holder.getWebView().loadDataWithBaseURL(null, ad.getHtmlBody(), "text/html", "UTF-8", null);
        }
    }

    @Override
    public AdTemplate getAd() {
        return this.holder;
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView webView, String url) {
            StandardDisplayAdView.this.holder.onPageLoaded();
        }

        // Shows the error text on the holder and marks the ad as not ready.
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            StandardDisplayAdView.this.holder.showError(description);
            StandardDisplayAdView.this.ad.setReady(false);
        }

        // Every navigation with a non-null URL is reported to the listener as a redirect together
        // with the ad's click URL. Returning true keeps the WebView itself from loading that URL.
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url != null) {
                StandardDisplayAdView.this.slot.getListener().onRedirect(StandardDisplayAdView.this.ad.getClickUrl(), url);
                return true;
            }
            return false;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Only ACTION_DOWN counts, so each gesture reports at most once.
        @Override
        public boolean onTouch(View touchedView, MotionEvent event) {
            // Reports touches until the touch tracking request succeeds once.
            if (StandardDisplayAdView.this.clickEnabled && StandardDisplayAdView.this.ad != null &&
                    event.getAction() == MotionEvent.ACTION_DOWN)
                AdServerClient.getInstance().fetchUrl(StandardDisplayAdView.this.ad.getTouchUrl(), new Runnable() {
                    @Override
                    public void run() {
                        StandardDisplayAdView.this.clickEnabled = false;
                    }
                }, null);
            // Returning false leaves the event unconsumed, so the WebView still scrolls and
            // handles taps normally.
            return false;
        }
    };
}
