/*
 * Shows one story's HTML in a full-screen WebView. The launching intent supplies the markup in
 * "ntvStoryData" and a numeric key in "ntvStoryKey". The page gets JavaScript and a StoryBridge
 * under the name "nativoSDK". Before loading, the markup's slide placeholder is filled with the
 * slide number ErrorReporter last stored for that key, so tracking picks up where it stopped. A
 * progress bar stays visible until the page finishes loading.
 */
package app.nativo.stories;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.wghp.localtv.R;

import app.imageloader.ErrorReporter;
import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * This class displays a story inside a WebView
 */
public class StoriesActivity extends Activity {

    private static final Logger logger = LoggerFactory.getLogger(StoriesActivity.class
            .getName());

    ProgressBar progressBar;

    private Integer storyKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Explode());
        }
        // The markup is used below without a null check, so the intent must carry this extra.
        String storyData = getIntent().getStringExtra("ntvStoryData");
        // A missing key becomes -1, which is then used for both the bridge and the slide lookup.
        storyKey = getIntent().getIntExtra("ntvStoryKey", -1);
        setContentView(R.layout.ntv_stories_ad_layout);

        WebView webView = findViewById(R.id.default_stories_webView);
        progressBar = findViewById(R.id.storyProgressBar);
        // JavaScript is required for the page to call the nativoSDK bridge at all.
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ErrorReporter.getInstance().getCookieManager().acceptThirdPartyCookies(webView);
            ErrorReporter.getInstance().getCookieManager()
                    .setAcceptThirdPartyCookies(webView, true);
        }
        // The bridge is registered before loadDataWithBaseURL so that the page's scripts can reach
        // nativoSDK from the first load.
        webView.addJavascriptInterface(new StoryBridge(this, storyKey),
                "nativoSDK");

        // Resume tracking from the slide number that was stored earlier
        storyData = storyData.replace("\"@setSlideNumberTracked\"",
                Integer.toString(ErrorReporter.getInstance().getSlideNumberTracked(storyKey)));

        logger.debug("called slide to restart tracking " +
                ErrorReporter.getInstance().getSlideNumberTracked(storyKey));

        webView.setBackgroundColor(Color.BLACK);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // progressBar is a field so that this anonymous client can hide it.
                progressBar.setVisibility(View.GONE);
            }
        });
        // The base URL gives the inline HTML an origin, so relative links and cookies resolve
        // against that host.
        webView.loadDataWithBaseURL("https://www.adnetwork.example", storyData,
                "text/html; charset=utf-8", "UTF-8", null);
    }
}
