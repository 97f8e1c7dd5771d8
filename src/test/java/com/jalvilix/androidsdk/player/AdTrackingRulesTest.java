/*
 * Drives StreamInfo and VastEventTracker directly inside a started SDK and reads what they post
 * back through SdkTestRig. The first test feeds stream-state changes and two VAST cues of one pod.
 * It checks which ad, pod, slate and content events appear and which tracking URLs are requested.
 * The second test walks one VAST ad through playheads, a pause and content start, then checks each
 * ping's reason. The successive assertions show that rig.take drains what it returns, so each
 * pings() call sees only the pings requested since the previous call.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.analytics.DeviceDetector.AnalyticsEventType;

import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkTestRig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server-side ad tracking rules: the stream states and VAST cues of StreamInfo, and the VAST
 * tracking pings of VastEventTracker along an ad's playheads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTrackingRulesTest {
    @Rule
    public final SdkTestRig rig = new SdkTestRig();

    @Before
    public void setUp() {
        rig.start("basic", null);
    }

    /**
     * Collects the reason of every ping request since the last take and sorts it. This lets
     * assertions compare against a fixed alphabetical list such as "[complete, pause]".
     */
    private List<String> pings() {
        List<String> reasons = new ArrayList<>();
        for (Bundle b : rig.take(AnalyticsEventType.EVENT_PING_REQUEST)) {
            reasons.add(b.getString("reason"));
        }
        Collections.sort(reasons);           // the SDK's two event threads may hand them over in any order
        return reasons;
    }

    @Test
    public void streamStatesAndVastCuesBecomeAdPodAdAndContentEvents() throws Exception {
        StreamInfo info = new StreamInfo();
        info.onStreamStateChanged("ad", new JSONObject());
        info.onStreamStateChanged("ad", new JSONObject());          // no change, nothing new
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_AD_STARTED, 1000));
        assertEquals(1, rig.count(PlayerEvent.STREAMINFO_ADPOD_STARTED));
        // The state change carried an empty JSON object, with no duration, and the pod comes out
        // with duration -1.
        assertEquals(-1, rig.last(PlayerEvent.STREAMINFO_ADPOD_STARTED).data.getDouble("duration"), 0);
        info.onStreamStateChanged("slate", null);
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_SLATE_STARTED, 1000));

        String meta = rig.url("/ssai/vastmeta1.json");
        JSONObject cue = new JSONObject().put("type", "midroll").put("vast_meta_url", meta).put("ad_count", 2)
                .put("duration", 2).put("pod_duration", 4);
        // Each cue is copied through toString before sequence is put, because JSONObject.put
        // changes the object it is called on. With the copy, the first ad keeps sequence 1 even if
        // its object is read after the second call.
        info.startVastAd(new JSONObject(cue.toString()).put("sequence", 1));
        info.startVastAd(new JSONObject(cue.toString()).put("sequence", 2));
        // Three AD_STARTED events: one from the "ad" state and one per VAST cue. The adid of the
        // last one is ssai-ad-2, following its sequence.
        assertTrue(rig.runUntil(() -> rig.count(PlayerEvent.STREAMINFO_AD_STARTED) == 3, 1000));
        assertEquals(2, rig.count(PlayerEvent.STREAMINFO_ADPOD_STARTED));        // one pod for both ads
        Bundle second = rig.last(PlayerEvent.STREAMINFO_AD_STARTED).data;
        assertEquals("ssai-ad-2", second.getString("adid"));
        assertEquals(2, second.getInt("seq"));
        Bundle first = null;                  // the two event threads may hand the ads over in any order
        for (Bundle b : rig.take(AnalyticsEventType.EVENT_INCOMING_VAST_AD)) {
            if ("ssai-ad-1".equals(b.getString("adid"))) first = b;
        }
        assertEquals(2, new JSONObject(first.getString("vast")).getInt("duration"));
        // Two ads of one pod give a single "AdBreak-slot impression" ping, not one per ad.
        assertEquals(1, Collections.frequency(pings(), "AdBreak-slot impression"));   // breakStart, once

        info.onStreamStateChanged("master", null);
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_CONTENT_STARTED, 1000));
        List<Bundle> podEnd = rig.take(AnalyticsEventType.EVENT_AD_POD_END);
        // Switching to "master" ends the pod, and the pod-end event carries the breakEnd tracking
        // URL served by the rig.
        assertEquals(rig.url("/track/ssai1?e=breakEnd"), podEnd.get(0).getString("url"));
    }

    @Test
    public void vastTrackerPingsEachQuartileAtItsPlayheadAndCatchesUpWhenTheAdEnds() throws Exception {
        VastEventTracker tracker = new VastEventTracker();
        // An 8 s ad, so its quarter points fall at 2, 4 and 6 s of ad time. The pause entry is
        // only requested on VIDEO_PAUSED.
        JSONObject ad = new JSONObject("{\"ad_id\":\"a\",\"duration\":8,\"tracking\":["
                + "{\"type\":\"impression\",\"url\":\"http://t/i\"},{\"type\":\"start\",\"url\":\"http://t/s\"},"
                + "{\"type\":\"firstQuartile\",\"url\":\"http://t/1\"},{\"type\":\"midpoint\",\"url\":\"http://t/2\"},"
                + "{\"type\":\"thirdQuartile\",\"url\":\"http://t/3\"},{\"type\":\"complete\",\"url\":\"http://t/c\"},"
                + "{\"type\":\"pause\",\"url\":\"http://t/p\"}]}");
        Bundle incoming = new Bundle();
        incoming.putString("vast", ad.toString());
        tracker.onEnumEvent(AnalyticsEventType.EVENT_INCOMING_VAST_AD, incoming);
        tracker.onPlayerEvent(PlayerEvent.STREAMINFO_AD_STARTED, new Bundle());
        // Starting the ad after its VAST came in gives the impression and start pings together.
        assertEquals("[impression, start]", pings().toString());

        // The samples straddle each quarter point. Measured from the first ots of 10000, the
        // values 11900 and 12100 sit at 1.9 s and 2.1 s around 2 s, 14100 lands just past 4 s, and
        // 15900 and 16100 sit around 6 s.
        for (long ots : new long[] {10000, 11900, 12100, 14100, 15900, 16100}) {
            Bundle playhead = new Bundle();
            playhead.putLong("ots", ots);
            playhead.putLong("ts", 4000);
            tracker.onPlayerEvent(PlayerEvent.VIDEO_PLAYHEAD, playhead);
        }
        assertEquals("[firstquartile, midpoint, thirdquartile]", pings().toString());
        tracker.onPlayerEvent(PlayerEvent.VIDEO_PAUSED, new Bundle());
        // Content starting ends the ad and fires complete, which joins the pause ping requested
        // just before.
        tracker.onPlayerEvent(PlayerEvent.STREAMINFO_CONTENT_STARTED, new Bundle());
        assertEquals("[complete, pause]", pings().toString());

        // an ad that ends (the next one comes) before its quartiles gets them all at once
        tracker.onEnumEvent(AnalyticsEventType.EVENT_INCOMING_VAST_AD, incoming);
        // The sorted list holds the catch-up quartiles and complete of the ad cut short, alongside
        // impression and start. No pause appears because none was sent.
        tracker.onEnumEvent(AnalyticsEventType.EVENT_INCOMING_VAST_AD, incoming);
        assertEquals("[complete, firstquartile, impression, midpoint, start, thirdquartile]", pings().toString());
        tracker.onPlayerEvent(PlayerEvent.VIDEO_ENDED, new Bundle());
        // VIDEO_ENDED still produces pings for the ad left open by the last incoming event.
        assertFalse(pings().isEmpty());
    }
}
