/*
 * Binds a landing-page ad into a layout supplied by its template. It loads the ad's URL in the
 * template's web view and fills the optional title, sponsor, icon, image, body and date views.
 * injectView first installs the template's layout as an activity's content, then runs the same
 * loading path as inject with page resizing turned on. When the template disables scrolling, the
 * page gets this object as MyApp, its script reports the content height on load, and resize sets
 * the web view to that height on the main thread so the page shows in full without inner
 * scrolling.
 */
package app.inject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ad.display.AdTemplate;
import ad.display.feed.LandingPageAd;
import app.imageloader.ErrorReporter;
import app.logging.Logger;
import app.logging.LoggerFactory;
import ads.request.Ad2;
import ads.request.AdConfig2;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LandingPageInjector implements ViewInjector {
    private static final Logger log = LoggerFactory.getLogger(LandingPageInjector.class.getName());

    private LandingPageAd landingPageAd;

    /**
     * Package-private; instances come from InjectorService.
     */
    LandingPageInjector(LandingPageAd ad) {
        this.landingPageAd = ad;
    }

    @Override
    public void inject(View v, Ad2 ad, AdConfig2 config) {
        // Inject never asks the page for its height, so the web view keeps its layout size.
        loadLandingPage(v, ad, config, false);
    }

    @Override
    public AdTemplate getAd() {
        return this.landingPageAd;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void injectView(Activity activity, final Ad2 ad, AdConfig2 config) {
        try {
            // The layout must be set before the lookup below, which takes the root view of the new
            // content.
            activity.setContentView(this.landingPageAd.getLayout(activity));
            View v = activity.findViewById(android.R.id.content).getRootView();
            loadLandingPage(v, ad, config, true);
        } catch (Exception e) {
            log.error("Error in NtvLandingPageInjector injectView: " + e.getMessage());
        }
    }

    public void loadLandingPage(View v, final Ad2 ad, AdConfig2 config, final boolean resizeContent) {
        if (v == null) return;
        try {
            // Hands the view to the template first, because the web view and optional views are
            // then fetched from it.
            this.landingPageAd.setView(v);
            WebView webView = this.landingPageAd.getWebView();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Only in this case is the MyApp interface registered, so the script call has
                    // a receiver; it sends the body height in CSS pixels to resize.
                    if (!landingPageAd.isScrollEnabled() && resizeContent) {
                        view.loadUrl("javascript:MyApp.resize(document.body.getBoundingClientRect().height)");
                    }
                    landingPageAd.onPageLoaded();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    landingPageAd.showError(description);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        if (url != null) {
                            // Every link opens outside the app through a VIEW intent, and
                            // returning true keeps the web view from navigating; if starting the
                            // activity throws, false lets the web view load the URL itself.
                            view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                            return true;
                        }
                    } catch (Exception e) {
                        log.error("NtvLandingPageinjector shouldOverrideUrlLoading: " + e.getMessage());
                    }
                    return false;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling aborts any page load that hits a certificate error.
                    handler.cancel();
                }
            });

            // The window focus listener API exists only from API 18, so on older devices the
            // timers keep running.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        if (hasFocus) {
                            webView.resumeTimers();
                            webView.onResume();
                            log.debug("webview focus changed, resuming timers.");
                        } else {
                            // Timers are paused for every web view in the process, not just this
                            // one.
                            webView.pauseTimers();
                            webView.onPause();
                            log.debug("webview focus changed, pausing timers.");
                        }
                    }
                });
            }
            if (!this.landingPageAd.isScrollEnabled()) {
                webView.addJavascriptInterface(this, "MyApp");
                // Swallow move events so the page does not scroll inside the web view
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent mv) {
                        // Returning true only for move events leaves taps and other events to the
                        // web view.
                        return mv.getAction() == MotionEvent.ACTION_MOVE;
                    }
                });
                webView.setScrollContainer(false);
            }
            // Loaded after addJavascriptInterface: an interface added later reaches only the next page.
            webView.loadUrl(ad.getUrl());

            if (this.landingPageAd.getTitleView() != null) {
                this.landingPageAd.getTitleView().setText(ad.getTitle());
            }
            if (this.landingPageAd.getSponsorView() != null) {
                this.landingPageAd.getSponsorView().setText(ad.getAuthorName());
            }
            if (this.landingPageAd.getIconView() != null) {
                ErrorReporter.getInstance().loadImage(ad.getLogoUrl(), this.landingPageAd.getIconView(), Ad2.ImageScaling.ASPECT_FIT, false);
            }
            if (this.landingPageAd.getImageView() != null) {
                ErrorReporter.getInstance().loadImage(ad.getPreviewImageUrl(), this.landingPageAd.getImageView(), Ad2.ImageScaling.ASPECT_FILL, true);
            }
            if (this.landingPageAd.getBodyView() != null) {
                this.landingPageAd.getBodyView().setText(ad.getBody());
            }
            if (this.landingPageAd.getDateLabel() != null) {
                String formattedDate = this.landingPageAd.formatDate(ad.getDate());
                if (formattedDate == null) {
                    // Used when the template supplies no format: four-digit year, then month and
                    // day, in US locale so the digits stay Western.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    formattedDate = fmt.format(ad.getDate());
                }
                this.landingPageAd.getDateLabel().setText(formattedDate);
            }

            // Tracking is attached last, after the page load has started and the views are filled.
            this.landingPageAd.attachTracking(ad.getTrackingUrls(), ad.getTrackingScript());
        } catch (Exception e) {
            log.error("Error in NtvLandingPageInjector injectView: " + e.getMessage());
        }
    }

    /** Called from the page's script with the content height in CSS pixels. */
    @JavascriptInterface
    public void resize(final float height) {
        // The bridge calls this on a background thread, so the layout change is posted to the main
        // looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Resources r = landingPageAd.getWebView().getResources();

                    ViewGroup.LayoutParams params = landingPageAd.getWebView().getLayoutParams();
                    // Converts CSS pixels to device pixels, e.g. 500 at density 2.0 gives 1000;
                    // the cast truncates any fraction.
                    params.height = (int) (height * r.getDisplayMetrics().density);
                    // Width is forced to the full screen width in pixels.
                    params.width = r.getDisplayMetrics().widthPixels;
                    landingPageAd.getWebView().setLayoutParams(params);
                } catch (Exception e) {
                    log.error("NtvLandingPageInjector resize(): " + e.getMessage());
                }
            }
        });
    }
}
