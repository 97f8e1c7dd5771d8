/*
 * Runs each job of the ad SDK from the host's side. Every test builds an AdSdkTestRig with the ad
 * positions it needs, then calls init. It may call prefetch to queue placements, calls show to
 * bind the feed, and then drives clicks, scrolls and keys. Results are read from three places:
 * host callbacks in rig.events, HTTP requests the rig's server logged, and the OMID log lines that
 * om gathers. The server answers placements in a fixed order, so a test's positions and prefetch
 * count decide which ad lands at which position.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ad.core.AdManager;
import ads.request.AdConfig;
import app.imageloader.ErrorReporter;
import app.nativo.stories.StoriesActivity;
import app.types.AdType;

import com.wghp.localtv.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * One test per job of the native ad SDK, each from the host's start: AdSdkTestRig puts the
 * stand-in ad server behind the SDK and a RecyclerView feed in an Activity. The placements in
 * stubs/server-data/adserver/sdk/placement.json come in this order, one per request: 101 native,
 * 102 display, 103 auto-play video, 104 click-out, 105 story, 106 VAST video; then no fill.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkJobsTest {
    private AdSdkTestRig rig;

    @After
    public void tearDown() {
        // A test that fails before building its rig leaves this null, so the check stops tearDown
        // from throwing over the real failure.
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void initLoadsTheConfigOnceAndKeepsTheHostActivity() throws Exception {
        rig = new AdSdkTestRig(0);
        rig.init();
        // The config is already loaded after rig.init, because init waits for isLoaded.
        assertTrue(AdConfig.getInstance().isLoaded());
        assertEquals("1001", AdConfig.getInstance().getAppId());
        assertEquals(5000, AdConfig.getInstance().getReadTimeout());
        assertEquals("&ntv_ai=1001&ntv_si=2002", AdConfig.getInstance().getQueryParameters());
        // ErrorReporter keeps the very Activity that was passed to init.
        assertSame(rig.activity, ErrorReporter.getInstance().getContext());
        // A second init on the same AdManager must not fetch the config again; the count below
        // proves only one request was sent.
        AdManager.getInstance().init(rig.activity);
        rig.idle();
        // The single config request carries the SDK version and bundle id parameters.
        assertEquals(1, rig.requests("GET /adserver/sdk/config?", "ntv_sdk=6.0.6", "ntv_bundleid=com.wghp.localtv").size());
    }

    @Test
    public void bindAdFetchesPlacementsAndFillsNativeDisplayAndVideoTemplates() throws Exception {
        // No prefetch, so binding in show is what sends the placement requests.
        rig = new AdSdkTestRig(0, 1, 2);
        rig.init();
        rig.show();
        // Nothing is cached yet: bindAd says false and asks the server; the host re-binds on onAdLoaded.
        assertEquals(Boolean.FALSE, rig.placed.get(0));
        // The wait lasts until position 2 binds true. That happens after its onAdLoaded makes the
        // adapter rebind.
        assertTrue(rig.runUntil(() -> Boolean.TRUE.equals(rig.placed.get(2)), 10000));
        // The three requests are answered in order, so positions 0, 1 and 2 get ads 101, 102 and
        // 103.
        assertEquals("[101, 102, 103]", String.valueOf(List.of(rig.ad(0).adId, rig.ad(1).adId, rig.ad(2).adId)));

        assertEquals("Native: ten tips from the stand-in", this.<TextView>child(0, "title").getText().toString());
        assertEquals("By Stand-in Advertiser", this.<TextView>child(0, "cta").getText().toString());
        assertEquals("2023-11-14", this.<TextView>child(0, "sponsor").getText().toString());

        WebView web = child(1, "web");
        // The display ad's HTML reaches the WebView through loadDataWithBaseURL. The width of 300
        // replaces the template's 1 by 1 layout params.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("href='https://advertiser.example/display'"));
        assertEquals(300, web.getLayoutParams().width);

        assertEquals("Auto-play video", this.<TextView>child(2, "title").getText().toString());
        // Video playback needs a surface, which runUntil supplies to each shown TextureView.
        assertTrue(rig.runUntil(() -> rig.has("video started"), 5000));
        // The first video source the player can take: an MP4, not the HLS playlist before it.
        assertFalse(rig.requests("GET /adserver/media/ad.mp4").isEmpty());
        assertTrue(rig.requests("ad.m3u8").isEmpty());
    }

    @Test
    public void prefetchedAdsGiveCreateAdViewTheirTypeAtEachAdPosition() throws Exception {
        // Seven positions and seven prefetches: six placements answer, and the seventh gets no
        // fill, which arrives as onError.
        rig = new AdSdkTestRig(1, 2, 3, 4, 5, 6, 7);
        rig.init();
        rig.prefetch(7);
        assertTrue(rig.has("onAdLoaded 106 IN_FEED_VIDEO"));
        assertTrue(rig.has("onError No ad available"));
        // Each request names the ads already received, so the server sends the next one.
        assertEquals(1, rig.requests("/adserver/sdk/placement?", "ntv_url=http%3A%2F%2Fpublisher.example%2Fnews",
                "ntv_atf=101%2C102%2C103%2C104%2C105%2C106").size());

        List<AdType> types = new ArrayList<>();
        // Position 0 is not in adPositions, so createAdView gives AD_TYPE_NONE. Positions 1 to 6
        // take ads 101 to 106 in order, with 104 (click-out) counting as native. Position 7 is the
        // no fill.
        for (int position = 0; position <= 7; position++) {
            types.add(AdManager.getInstance().createAdView(AdSdkTestRig.SECTION, rig.list, position));
        }
        assertEquals("[AD_TYPE_NONE, AD_TYPE_NATIVE, AD_TYPE_STANDARD_DISPLAY, AD_TYPE_VIDEO, AD_TYPE_NATIVE, "
                + "AD_TYPE_STORY, AD_TYPE_VIDEO, AD_TYPE_NOFILL]", types.toString());
        // A position keeps the ad it was given.
        assertEquals(AdType.AD_TYPE_STANDARD_DISPLAY, AdManager.getInstance().createAdView(AdSdkTestRig.SECTION, rig.list, 2));
    }

    @Test
    public void aNativeClickOpensTheHostsLandingPageThatLaunchAdFills() throws Exception {
        rig = new AdSdkTestRig(0);
        rig.init();
        // One prefetched native ad, so position 0 is filled at its first bind, without the
        // onAdLoaded rebind.
        rig.prefetch(1);
        rig.show();
        rig.view(0).performClick();
        rig.idle();
        // The native click reaches the host as onTrackEvent with the click pixel URL. Host then
        // starts HostLandingActivity with the ad id and position.
        assertTrue(rig.has("onTrackEvent http://" + rig.server.host() + "/adserver/px.gif?ad=101&ev=click 101"));
        assertEquals(1, rig.requests("/adserver/px.gif?ad=101&ev=clickTracking").size());
        assertEquals(1, rig.requests("/adserver/px.gif?ad=101&ev=dfp").size());

        // The landing Activity is built from the recorded Intent; its onCreate calls launchAd,
        // which fills the page.
        Intent intent = shadowOf(rig.activity).getNextStartedActivity();
        AdSdkTestRig.HostLandingActivity landing =
                Robolectric.buildActivity(AdSdkTestRig.HostLandingActivity.class, intent).setup().get();
        WebView page = landing.findViewById(R.id.default_stories_webView);
        assertEquals(rig.server.baseUrl() + "/adserver/landing/101.html", shadowOf(page).getLastLoadedUrl());
        // attachTracking receives the ad's tracking URLs as a JSON array string.
        assertTrue(rig.has("landing tracking [\"http"));
    }

    @Test
    public void clickOutAndHtmlLinksGoToTheHostAStoryOpensStoriesActivity() throws Exception {
        rig = new AdSdkTestRig(0, 1, 2, 3, 4);
        rig.init();
        rig.prefetch(5);
        rig.show();
        WebView web = child(1, "web");
        // The display WebView's client takes over the link and returns true. The SDK reports it to
        // the host as onRedirect, with the ad's click pixel.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://advertiser.example/display"));
        assertTrue(rig.has("onRedirect http://" + rig.server.host() + "/adserver/px.gif?ad=102&ev=click -> https://advertiser.example/display"));
        // A touch-down on the display WebView alone sends the touch pixel; it is sent off the main
        // thread, hence the wait.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(rig.runUntil(() -> rig.requests("/adserver/px.gif?ad=102&ev=touch").size() == 1, 2000));

        // Positions 3 and 4 must be laid out, or rig.view returns null for them.
        rig.scrollTo(3);
        rig.view(3).performClick();
        rig.idle();
        assertTrue(rig.has("onRedirect http://" + rig.server.host() + "/adserver/px.gif?ad=104&ev=click -> https://advertiser.example/clickout"));
        assertEquals(1, rig.requests("/adserver/px.gif?ad=104&ev=clickTracking").size());
        // Robolectric hands back the most recently started Activity first. The click-out Intent
        // therefore comes before the earlier display redirect.
        assertEquals("https://advertiser.example/clickout", shadowOf(rig.activity).getNextStartedActivity().getDataString());
        assertEquals("https://advertiser.example/display", shadowOf(rig.activity).getNextStartedActivity().getDataString());

        rig.view(4).performClick();
        Intent story = shadowOf(rig.activity).getNextStartedActivity();
        // A story ad's click goes to StoriesActivity, not to the host's landing page.
        assertEquals(StoriesActivity.class.getName(), story.getComponent().getClassName());
        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class, story).setup().get();
        WebView storyView = stories.findViewById(R.id.default_stories_webView);
        assertEquals("<html><body><div id='slide'>slide 0</div></body></html>", shadowOf(storyView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void impressionsViewabilityTrackingPixelsAndOmEvents() throws Exception {
        rig = new AdSdkTestRig(0, 1, 2);
        rig.init();
        List<String> calls = rig.recordTracking();
        rig.prefetch(3);
        rig.show();
        // Inventory pixels as each ad is registered; the viewable impression after viewableDelay.
        assertTrue(rig.runUntil(() -> rig.requests("ev=inventory").size() == 3, 2000));
        assertFalse(calls.contains("onAdClick 101"));
        // onAdClick is the viewable impression, which arrives after the config's viewableDelay.
        assertTrue(rig.runUntil(() -> calls.contains("onAdClick 103"), 3000));
        assertTrue(calls.contains("onAdClick 101") && calls.contains("onAdClick 102"));
        // The video's tracking pixels: base URL + tracking ids + the event's query string.
        assertTrue(rig.runUntil(() -> rig.requests("/adserver/px.gif?ids=1&ad=103&ev=videoStart").size() == 1, 3000));
        // OM: a session per viewable ad, its impression, and the video's media events.
        assertTrue(rig.runUntil(() -> om().contains("firstQuartile"), 5000));
        assertTrue(om().contains("impressionOccurred"));
        assertTrue(om().contains("start duration=8000.0"));
    }

    @Test
    public void anAdWithABadVerificationUrlStillGetsItsViewableImpression() throws Exception {
        // The verification URL in the placement data is replaced with one that cannot be loaded.
        String placement = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                "stubs/server-data/adserver/sdk/placement.json")), "UTF-8").replace("http://{{HOST}}/adserver/omsdk/verify.js", "no url");
        // The rig runs on the placement file with that change applied, with ads at positions 0 and
        // 1.
        rig = new AdSdkTestRig(jalvilix.core.SdkTestRig.dataWith("adserver/sdk/placement.json", placement), 0, 1);
        rig.init();
        List<String> calls = rig.recordTracking();
        rig.prefetch(2);
        rig.show();
        assertTrue(rig.runUntil(() -> calls.contains("onAdClick 101") && calls.contains("onAdClick 102"), 3000));
        // The OM impression is logged even with the bad verification URL.
        assertTrue(rig.runUntil(() -> om().contains("impressionOccurred"), 2000));
    }

    @Test
    public void videoAdPausesOnScrollOpensFullscreenTracksMuteKeysAndProgress() throws Exception {
        rig = new AdSdkTestRig(0, 1, 2);
        rig.init();
        rig.prefetch(3);
        rig.show();
        assertTrue(rig.runUntil(() -> rig.has("video started"), 5000));
        // Scrolled until less than half of the video shows: it pauses.
        rig.scrollBy(400);
        assertTrue(rig.runUntil(() -> rig.has("video paused"), 1000));
        // Exactly one pause pixel for the pause caused by scrolling.
        assertEquals(1, rig.requests("ev=pause").size());
        // Scrolled back: it plays on.
        rig.scrollBy(-400);
        // The resume pixel carries the tracking ids of the resume event.
        assertTrue(rig.runUntil(() -> rig.requests("ids=4&ad=103&ev=resume").size() == 1, 1000));

        // A tap on the video opens the fullscreen dialog, which plays on its own surface.
        TextureView video = child(2, "video");
        // The tap opens the fullscreen dialog. runUntil also gives the dialog's TextureView a
        // surface, so playback goes on there.
        video.performClick();
        assertTrue(rig.runUntil(() -> rig.has("fullscreen opened"), 1000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(rig.runUntil(() -> rig.requests("ev=25").size() == 1, 5000));
        assertEquals(1, rig.requests("ids=5&ad=103&ev=fullscreen").size());

        AudioManager audio = (AudioManager) rig.activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume 0 before each volume-down. Traced against the asserts: the fullscreen open counts
        // as unmute 1, the first down is mute 1, the second down adds nothing, up is unmute 2, and
        // the down after the reset to 0 is mute 2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        key(dialog, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(dialog, KeyEvent.KEYCODE_VOLUME_DOWN);
        key(dialog, KeyEvent.KEYCODE_VOLUME_UP);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        key(dialog, KeyEvent.KEYCODE_VOLUME_DOWN);
        rig.idle();
        // The muted auto-play ad shows its mute indicator.
        assertNotNull(this.<ImageView>child(2, "mute").getDrawable());
        // Opening fullscreen was an unmute; a mute is tracked once until an unmute re-arms it.
        assertEquals(2, rig.requests("ev=mute").size());
        assertEquals(2, rig.requests("ev=unmute").size());

        // Back closes the dialog and sends exitFullscreen once. Playback continues in the feed
        // until videoEnd.
        key(dialog, KeyEvent.KEYCODE_BACK);
        assertFalse(dialog.isShowing());
        assertEquals(1, rig.requests("ev=exitFullscreen").size());
        assertTrue(rig.runUntil(() -> rig.requests("ev=videoEnd").size() == 1, 10000));
        assertEquals(1, rig.requests("ev=50").size());
        assertEquals(1, rig.requests("ev=75").size());
        // Time on content is sent once, with its ntv_tv value.
        assertEquals(1, rig.requests("ad=103&ev=timeOnContent", "ntv_tv=").size());
    }

    @Test
    public void aClickPlaysTheVastVideoThroughIma() throws Exception {
        rig = new AdSdkTestRig(0, 1, 2, 3, 4, 5);
        rig.init();
        rig.prefetch(6);
        rig.show();
        rig.scrollTo(3);
        // The VAST ad at position 5 is typed as video, but its VAST document is not fetched just
        // by being bound.
        assertEquals(AdType.AD_TYPE_VIDEO, rig.types.get(5));
        rig.idle();
        assertTrue(rig.requests("/adserver/vast/ad.xml").isEmpty());
        // The click starts IMA playback, which requests the VAST file and fires its impression and
        // quartile pixels.
        rig.view(5).performClick();
        assertTrue(rig.runUntil(() -> rig.requests("vast=firstQuartile").size() == 1, 10000));
        assertEquals(1, rig.requests("vast=impression").size());
        // The SDK's own videoStart pixel is sent alongside the VAST pixels.
        assertEquals(1, rig.requests("/adserver/px.gif?ids=1&ad=106&ev=videoStart").size());
        assertEquals("https://advertiser.example/vast", rig.ad(5).getRedirectParam());
    }

    @Test
    public void imagesLoadOnceAndComeFromTheCacheWhenTheAdIsBoundAgain() throws Exception {
        rig = new AdSdkTestRig(0);
        rig.init();
        rig.prefetch(1);
        rig.show();
        ImageView image = child(0, "image");
        // The image loads off the main thread, so the test waits until the drawable is set.
        assertTrue(rig.runUntil(() -> image.getDrawable() != null, 3000));
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        // Clearing the drawable and rebinding shows that the image comes back from the cache: only
        // one image request is ever logged.
        image.setImageDrawable(null);
        rig.list.getAdapter().notifyDataSetChanged();
        rig.idle();
        assertNotNull(this.<ImageView>child(0, "image").getDrawable());
        assertEquals(1, rig.requests("/adserver/img/image.png").size());
    }

    private <T extends android.view.View> T child(int position, String tag) {
        // The type is inferred at each call site, so a wrong tag type fails with a
        // ClassCastException.
        return rig.child(position, tag);
    }

    private void key(Dialog dialog, int keyCode) {
        // Both down and up are sent, since some handlers react to only one of them; idle then lets
        // tracking run.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        rig.idle();
    }

    private static String om() {
        // Joins every OMID log message, one per line, so the tests can look for event names with
        // contains.
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OMID")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }
}
