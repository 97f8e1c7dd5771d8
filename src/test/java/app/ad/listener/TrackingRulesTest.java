/*
 * Drives ViewabilityTracker, DefaultAdListener and VideoTrackingManager directly, not through the
 * feed, with an AdSdkTestRig to supply the SDK, the looper and an HTTP server. Viewability rules
 * are read from the calls list, which the recording listener from setUp fills with "name adId"
 * strings. track clears that list before each ad, so one assertion covers one ad's sequence. Video
 * and time-on-content rules are read from the requests the rig's server logged. Those requests
 * leave the main thread, so every such check waits through runUntil instead of asserting at once.
 */
package app.ad.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import ads.request.Ad2;
import app.ads.AdSdkTestRig;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules impressions and video tracking rest on: ViewabilityTracker's thresholds and delay,
 * DefaultAdListener's de-duplication and URLs, VideoTrackingManager's event maps and time on content.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {
    /**
     * Built fresh for each test in setUp, so every test starts with newly reset SDK singletons and
     * its own server.
     */
    private AdSdkTestRig rig;
    /**
     * Shared by every test; track clears it and then returns a copy, so the list can be read again
     * while the looper keeps adding calls.
     */
    private List<String> calls;

    @Before
    public void setUp() throws Exception {
        rig = new AdSdkTestRig();
        // Must come before recordTracking: the recording listener is added next to the listeners
        // the loaded config selects, so it needs init to have finished.
        rig.init();
        calls = rig.recordTracking();
    }

    @After
    public void tearDown() {
        // Stops only the rig's HTTP server; the SDK singletons are reset by the next rig's
        // constructor.
        rig.close();
    }

    /**
     * Tracks an ad (id = visible percent) whose view shows that share of itself at the bottom of a
     * plain container, and gives the tracking calls after ms.
     */
    private List<String> track(int visiblePercent, String config, boolean pixel, long ms) throws Exception {
        // Clearing here means the returned list holds only this ad's calls, even though earlier
        // ads' trackers may still be running.
        calls.clear();
        FrameLayout container = new FrameLayout(rig.activity);
        rig.activity.setContentView(container);
        // Lays the container out so getHeight is its real height before the margin below is
        // computed from it.
        rig.idle();
        FrameLayout adView = new FrameLayout(rig.activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        // The ad is 100 pixels tall, so a top margin of container height minus visiblePercent
        // leaves exactly visiblePercent rows inside the container. For example, 60 leaves 60 of
        // 100 rows, which is 60% in view at the bottom edge.
        params.topMargin = container.getHeight() - visiblePercent;
        container.addView(adView, params);
        ViewabilityTracker tracker = new ViewabilityTracker(container);
        // A null config reaches setConfig as null, which is the no-config case asserted below.
        tracker.setConfig(config == null ? null : new JSONObject(config));
        // The ad id is the visible percent, so each recorded call names the share its ad was
        // tracked at.
        tracker.startTrackingOnPixel(adView, Ad2.fromJson(new JSONObject().put("adId", visiblePercent)
                .put("adAvailable", true).put("pixelAd", pixel)));
        // The condition is never true, so the wait always covers the full ms of simulated time, in
        // 50 ms steps.
        rig.runUntil(() -> false, ms);
        return new ArrayList<>(calls);
    }

    @Test
    public void aViewableImpressionNeedsMoreThanTheRatioForTheDelayOnce() throws Exception {
        String config = "{\"viewableRatio\":50,\"viewableDelay\":1000}";
        // 60% is above the ratio, but 800 ms is short of the 1000 ms delay, so only the loaded and
        // failed calls have come. The viewable impression shows up as onAdClick.
        assertEquals("[onAdLoaded 60, onAdFailed 60]", track(60, config, false, 800).toString());
        calls.clear();
        // Another 2000 ms passes the 1000 ms delay, and onAdClick 60 appears exactly once. Later
        // checks do not repeat it.
        rig.runUntil(() -> false, 2000);
        assertEquals("[onAdClick 60]", calls.toString());
        // Exactly the ratio is not enough, nor is any share without a config.
        assertEquals("[onAdLoaded 50, onAdFailed 50]", track(50, config, false, 3000).toString());
        assertEquals("[onAdLoaded 100, onAdFailed 100]", track(100, null, false, 3000).toString());
        // Without a delay the impression comes with the first check.
        assertTrue(track(70, "{\"viewableRatio\":50}", false, 100).contains("onAdClick 70"));
        // A pixel ad is in view at exactly the ratio: its pixel once, then the viewable impression.
        assertEquals("[onAdLoaded 50, onAdFailed 50, onAdImpression 50, onAdClick 50]",
                track(50, config, true, 3000).toString());
        // An ad tracked before the config is set gets its timer when the config comes.
        calls.clear();
        FrameLayout container = new FrameLayout(rig.activity);
        rig.activity.setContentView(container);
        rig.idle();
        FrameLayout adView = new FrameLayout(rig.activity);
        container.addView(adView, new FrameLayout.LayoutParams(100, 100));
        ViewabilityTracker tracker = new ViewabilityTracker(container);
        // No config has been given yet, so the tracker has no ratio or delay when it registers
        // this fully visible ad.
        tracker.startTrackingOnPixel(adView, Ad2.fromJson(new JSONObject().put("adId", 1).put("adAvailable", true)));
        tracker.setConfig(new JSONObject(config));
        // Gives the tracker a layout pass after the config has arrived. The 2000 ms budget covers
        // the config's 1000 ms delay.
        container.requestLayout();
        assertTrue(rig.runUntil(() -> calls.contains("onAdClick 1"), 2000));
    }

    @Test
    public void videoEventsFireByTheirFrequencyToTheBaseUrlWithTheirIdsAndQuery() throws Exception {
        // The base URL ends in "ids=", so each event's tracking ids are joined on right after it,
        // followed by the event's qs.
        Ad2 ad = Ad2.fromJson(new JSONObject().put("adAvailable", true)
                .put("baseUrl", rig.server.baseUrl() + "/t?ids=")
                .put("trackingJson", new JSONObject("{\"map\":{"
                        + "\"every\":{\"first\":[1,2],\"qs\":\"&e=every\",\"freq\":0},"
                        + "\"play\":{\"first\":[3],\"qs\":\"&e=play\",\"freq\":1},"
                        + "\"ad\":{\"first\":[4],\"qs\":\"&e=ad\",\"freq\":2},"
                        + "\"mute\":{\"first\":[5],\"qs\":\"&e=mute\",\"freq\":0}}}")));
        JSONObject map = ad.getTrackingJson().getJSONObject("map");
        // "unknown" has no entry in the map and sends nothing, which is why the total below is 3 +
        // 2 + 1 + 1 = 7.
        JSONArray events = new JSONArray("[\"every\",\"play\",\"ad\",\"mute\",\"unknown\"]");
        DefaultAdListener listener = new DefaultAdListener();
        listener.onAdDataReady(events, ad, map, null);
        // The same events a second time: by the counts below, play (freq 1) and ad (freq 2) are
        // not sent again, while every (freq 0) is.
        listener.onAdDataReady(events, ad, map, null);
        rig.idle();
        // A new play forgets the once-per-play events.
        ad.setTrackedEvents(new ArrayList<>());
        // After the reset, play (freq 1) sends a second time, but ad (freq 2) stays at one. Freq 2
        // therefore outlives a new play.
        listener.onAdDataReady(events, ad, map, null);
        // Requests go out off the main thread, so the test waits for all seven before counting
        // them one by one.
        assertTrue(rig.runUntil(() -> rig.requests("/t?").size() == 7, 2000));
        assertEquals(3, rig.requests("GET /t?ids=1,2&e=every").size());
        assertEquals(2, rig.requests("GET /t?ids=3&e=play").size());
        assertEquals(1, rig.requests("GET /t?ids=4&e=ad").size());
        // mute sends only once across the three calls, although its freq is 0 like every.
        assertEquals(1, rig.requests("GET /t?ids=5&e=mute").size());
        // An event without tracking ids still goes to the base URL with its query.
        map.put("noIds", new JSONObject("{\"qs\":\"&e=noIds\",\"freq\":1}"));
        listener.onAdDataReady(new JSONArray("[\"noIds\"]"), ad, map, null);
        // An event with no ids gives "ids=" directly followed by its query string.
        assertTrue(rig.runUntil(() -> rig.requests("GET /t?ids=&e=noIds").size() == 1, 2000));
    }

    @Test
    public void progressKeysBecomeMillisecondsAndTimeOnContentSendsWholeSeconds() throws Exception {
        Ad2 ad = Ad2.fromJson(new JSONObject().put("adAvailable", true)
                .put("timeOnContentUrl", rig.server.baseUrl() + "/toc?ad=1")
                .put("trackingJson", new JSONObject("{\"progress\":{\"content\":{"
                        + "\"percentile\":{\"25.5\":[\"q1\"],\"50\":[\"mid\"]},\"position\":{\"4\":[\"at4\"],\"7\":[\"at7\"]},"
                        + "\"continuous\":{\"3\":[\"c3\"]},\"cumulative\":{\"10\":[\"t10\"]}},"
                        + "\"other\":{\"position\":{\"1\":[\"x\"]}}}}")));
        VideoTrackingManager tracking = new VideoTrackingManager(ad, null);
        // Keys are turned into milliseconds against an 8000 ms video. Percentile 50 gives 4000,
        // positions 4 and 7 give 4000 and 7000, continuous 3 gives 3000 and cumulative 10 gives
        // 10000. The "other" progress block does not appear in any map.
        tracking.buildEventMaps(8000);
        // 50% of 8 s and the 4 s position share one key: the later one wins.
        assertEquals("{2000=[\"q1\"], 4000=[\"at4\"], 7000=[\"at7\"]}", new TreeMap<>(tracking.getPercentEvents()).toString());
        // Continuous and cumulative events are kept in maps of their own, separate from the shared
        // percent/position map.
        assertEquals("{3000=[\"c3\"]}", tracking.getContinuousEvents().toString());
        assertEquals("{10000=[\"t10\"]}", tracking.getCumulativeEvents().toString());

        // Four time-on-content calls produce only the two requests asserted below, each carrying
        // whole seconds.
        tracking.fireTimeOnContent(0.05f, VideoTrackingManager.TimeOnContentType.NtvTimeOnContentValueIncrement);
        tracking.fireTimeOnContent(2.7f, VideoTrackingManager.TimeOnContentType.NtvTimeOnContentValueIncrement);
        tracking.fireTimeOnContent(1.0f, VideoTrackingManager.TimeOnContentType.NtvTimeOnContentValueIncrement);
        tracking.fireTimeOnContent(3.6f, VideoTrackingManager.TimeOnContentType.NtvTimeOnContentValueTotal);
        assertTrue(rig.runUntil(() -> rig.requests("/toc?").size() == 2, 2000));
        // After the ad's own URL come the config's query parameters; the total-type request also
        // carries ntv_tv.
        assertEquals("[GET /toc?ad=1&ntv_ai=1001&ntv_si=2002&ntv_v=2, GET /toc?ad=1&ntv_ai=1001&ntv_si=2002&ntv_v=2&ntv_tv=5]",
                rig.requests("/toc?").toString());
    }
}
