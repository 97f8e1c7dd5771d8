package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.VastAd;

import org.json.JSONObject;

import jalvilix.core.PlayerEvent;
import jalvilix.core.VideoSdk;

/**
 * Plays an interactive (VPAID) ad over the video. A JavaScript creative is loaded into a small
 * host page that runs the VPAID calls (initAd, then startAd once loaded); any other creative URL
 * is opened as a page. When the creative stops, is skipped or fails, the view hides and posts
 * VIDEO_ENDED for the ad, so the session plays the next item.
 */
public class JalvilixVpaidView extends WebView {
    private static final String TAG = "JalvilixVpaidView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean playing = false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public JalvilixVpaidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setBackgroundColor(Color.BLACK);
        addJavascriptInterface(new VpaidBridge(), "JalvilixVpaid");
    }

    /**
     * Starts the given ad in this view; null stops the one playing.
     */
    public void setVast(final VastAd vast) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (vast == null || vast.getPlayUrl() == null) {
                    finish(null);
                    return;
                }
                playing = true;
                setVisibility(VISIBLE);
                bringToFront();
                String type = vast.getMediaType();
                if (type != null && type.toLowerCase().contains("javascript")) {
                    loadDataWithBaseURL(vast.getPlayUrl(), hostPage(vast.getPlayUrl()), "text/html", "utf-8", null);
                } else {
                    loadUrl(vast.getPlayUrl());
                }
            }
        });
    }

    private String hostPage(String creativeUrl) {
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (getWidth() / density);
        int height = (int) (getHeight() / density);
        return "<html><body style=\"margin:0;background:#000\">"
                + "<video id=\"slot\" style=\"width:100%;height:100%\" playsinline></video>"
                + "<script>"
                + "function fire(n,u,h){JalvilixVpaid.onAdEvent(n,u||'',!!h);}"
                + "var s=document.createElement('script');"
                + "s.src=" + JSONObject.quote(creativeUrl) + ";"
                + "s.onerror=function(){fire('AdError');};"
                + "s.onload=function(){var ad=getVPAIDAd();"
                + "ad.subscribe(function(){ad.startAd();},'AdLoaded');"
                + "['AdStopped','AdSkipped','AdError'].forEach(function(n){ad.subscribe(function(){fire(n);},n);});"
                + "ad.subscribe(function(u,id,h){fire('AdClickThru',u,h);},'AdClickThru');"
                + "ad.initAd(" + width + "," + height + ",'normal',-1,{AdParameters:''},"
                + "{slot:document.body,videoSlot:document.getElementById('slot'),videoSlotCanAutoPlay:true});};"
                + "document.head.appendChild(s);"
                + "</script></body></html>";
    }

    /**
     * Hides the view; when an ad was playing, tells the session it ended.
     */
    private void finish(String reason) {
        setVisibility(GONE);
        loadUrl("about:blank");
        if (playing) {
            playing = false;
            Logger.info(TAG, "VPAID ad ended: " + reason);
            Bundle data = new Bundle();
            data.putBoolean("curIsAd", true);
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_ENDED, data);
        }
    }

    private class VpaidBridge {
        @JavascriptInterface
        public void onAdEvent(final String name, final String url, final boolean playerHandles) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if ("AdClickThru".equals(name)) {
                        // Only a web page is opened for the creative's click-through.
                        String scheme = Uri.parse(url).getScheme();
                        if (playerHandles && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                        }
                    } else {
                        finish(name);
                    }
                }
            });
        }
    }
}
