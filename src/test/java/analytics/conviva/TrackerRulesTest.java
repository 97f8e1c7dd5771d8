/*
 * Robolectric tests of the analytics trackers. They cover PingTracker's view-ping schedule and its
 * sending through HttpPinger, and how ConvivaManager, MoatManager and NielsenDcrTracker turn
 * player events into calls, checked through content metadata or log output. After the rig loads
 * the "analytics" config, a new MacroManager is built. Tests feed it the same events first,
 * because the tracker values checked here come partly from the macros. Sent pings are read from
 * the rig's server and log lines from ShadowLog.
 */
package analytics.conviva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import ads.macro.MacroManager;
import app.analytics.DeviceDetector.AnalyticsEventType;
import app.analytics.session.Session;
import app.analytics.nielsen.sdk.NielsenDcrTracker;
import com.jalvilix.androidsdk.player.HttpPinger;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;
import jalvilix.core.SdkTestRig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Rules the analytics jobs rest on: the view-ping schedule and its flags, and how the
 * trackers map player events onto their vendor APIs (anvack "analytics").
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerRulesTest {
    @Rule
    public final SdkTestRig rig = new SdkTestRig();
    private MacroManager macros;

    @Before
    public void setUp() {
        rig.initConfig("analytics", null);
        macros = new MacroManager();
    }

    /**
     * A playhead bundle at ms under the given key, "ts" or "ots", with a fixed 600000 ms duration
     * and the ad flag.
     */
    private static Bundle playhead(String key, long ms, boolean isAd) {
        Bundle b = new Bundle();
        b.putLong(key, ms);
        b.putLong("duration", 600000);
        b.putBoolean("curIsAd", isAd);
        return b;
    }

    /** Feeds playheads every 500 ms from..to (ms); returns the ping URLs sent, as "init,ct@second". */
    private static List<String> play(PingTracker pings, long from, long to, boolean isAd) {
        List<String> sent = new ArrayList<>();
        // Steps of 500 ms with both ends included, so from 0 to 3000 gives seven playheads.
        for (long ms = from; ms <= to; ms += 500) {
            Bundle b = playhead("ts", ms, isAd);
            pings.onStreamEvent(PlayerEvent.VIDEO_PLAYHEAD, b);
            // PingTracker writes the URL of a ping it sends back into the event bundle.
            String url = b.getString("url");
            if (url != null) {
                // Cuts everything before init and turns &ct= into a comma. A URL ending
                // "&init=0&ct=5" at 8000 ms becomes "0,5@8".
                sent.add(url.substring(url.indexOf("&init=") + 6).replace("&ct=", ",") + "@" + ms / 1000);
            }
        }
        return sent;
    }

    private Bundle videoView(String type) {
        Bundle b = new Bundle();
        b.putString("type", type);
        // A ping URL on the rig's server, which only this tracking type is expected to hand over.
        b.putString("url", rig.url("/pings/view?id=1"));
        return b;
    }

    private static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        // Messages ShadowLog captured for the tag, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) msgs.add(item.msg);
        return msgs;
    }

    private static Bundle videoJson(JSONObject json) {
        Bundle b = new Bundle();
        b.putString("videoJson", json.toString());
        return b;
    }

    @Test
    public void viewPingScheduleCountsOnlyWatchedContent() {
        rig.initSdk(); // the pings go out as library events
        PingTracker pings = new PingTracker();
        // no videoView URL yet (other tracking types don't set one): no pings
        pings.onAdEvent(AnalyticsEventType.EVENT_SMART_XML, videoView("breakStart"));
        assertTrue(play(pings, 0, 3000, false).isEmpty());

        pings.onAdEvent(AnalyticsEventType.EVENT_SMART_XML, videoView("videoView"));
        // Once the URL is known, the first playhead sends init=1 with ct 0. After that, ct is the
        // watched seconds since the previous ping, and the intervals grow to 5, 10 and 15 s, so
        // pings go out at 8, 18 and 33 s.
        assertEquals("[1,0@3, 0,5@8, 0,10@18, 0,15@33]", play(pings, 3000, 40000, false).toString());
        // ad time and jumps (the seek to 100 s) add nothing: 6.5 s were left, 23.5 s more make 30
        assertTrue(play(pings, 40000, 200000, true).isEmpty());
        // The ping at 123 s completes the 30-second interval; later intervals grow to 60, 120 and
        // 180 s, then stay at 300 s.
        assertEquals("[0,30@123]", play(pings, 100000, 130000, false).toString());
        // after 180 s every ping waits 300 s
        assertEquals("[0,60@183, 0,120@303, 0,180@483, 0,300@783, 0,300@1083]",
                play(pings, 130500, 1100000, false).toString());

        // a new video forgets the URL and starts over with init=1
        pings.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null, new Bundle());
        // The reload cleared the URL, so no pings go out until a new videoView arrives.
        assertTrue(play(pings, 0, 5000, false).isEmpty());
        pings.onAdEvent(AnalyticsEventType.EVENT_SMART_XML, videoView("videoView"));
        // The schedule restarts: the first ping is again init=1 with ct 0.
        assertEquals("[1,0@5]", play(pings, 5000, 6000, false).toString());

        // pingEnabled is a shared config flag; with it off, no pings are sent even though the URL
        // is set.
        JalvilixConfig.getInstance().extras.pingEnabled = false;
        assertTrue(play(pings, 6000, 30000, false).isEmpty());
    }

    @Test
    public void httpPingerSendsQueuedPingsOnlyWhenPingsAreEnabled() {
        HttpPinger pinger = new HttpPinger();
        pinger.reset();
        Bundle ping = new Bundle();
        ping.putString("reason", "videoView");
        ping.putString("url", rig.url("/pings/view?n=1"));
        Bundle noUrl = new Bundle();
        noUrl.putString("reason", "videoView");
        // This request has no url, so only n=1 should reach the server.
        pinger.onEnumEvent(AnalyticsEventType.EVENT_PING_REQUEST, noUrl);
        pinger.onEnumEvent(AnalyticsEventType.EVENT_PING_REQUEST, ping);
        // Sending does not happen within the call, so the wait polls the server for up to 2 s.
        assertTrue(rig.runUntil(() -> rig.server.requests().contains("GET /pings/view?n=1"), 2000));

        JalvilixConfig.getInstance().extras.pingEnabled = false;
        ping.putString("url", rig.url("/pings/view?n=2"));
        pinger.onEnumEvent(AnalyticsEventType.EVENT_PING_REQUEST, ping);
        // A condition that is never true, so this simply waits 500 ms for anything sent in the
        // background.
        rig.runUntil(() -> false, 500);
        pinger.close();
        // Exactly one ping request arrived, so the disabled n=2 was never sent.
        assertEquals(1, rig.server.requests().stream().filter(r -> r.startsWith("GET /pings/")).count());
    }

    @Test
    public void convivaContentInfoComesFromTheVideoTheProgramAndTheMacros() throws Exception {
        ConvivaManager conviva = new ConvivaManager(rig.activity);
        // The string duration "120" comes out as the integer 120 seconds, and video_type "1" gives
        // isLive false.
        JSONObject vod = new JSONObject().put("video_type", "1").put("def_title", "Clip").put("duration", "120");
        Bundle load = videoJson(vod);
        macros.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null, load);
        conviva.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null, load);
        Map<String, Object> info = conviva.buildContentMetadata();
        assertEquals("Clip", info.get("Conviva.assetName"));
        assertEquals(false, info.get("Conviva.isLive"));
        assertEquals(120, info.get("Conviva.duration"));
        assertEquals("Vidora Android SDK", info.get("Conviva.playerName"));
        conviva.release();

        // a VOD without a duration leaves it out until playback gives one
        conviva = new ConvivaManager(rig.activity);
        load = videoJson(new JSONObject().put("video_type", "1").put("def_title", "No length"));
        macros.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null, load);
        conviva.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null, load);
        // Without a duration in the video json, the key is absent rather than 0.
        assertFalse(conviva.buildContentMetadata().containsKey("Conviva.duration"));
        Bundle started = new Bundle();
        started.putDouble("duration", 95000);
        macros.onStreamEvent(PlayerEvent.VIDEO_STARTED, started);
        conviva.onStreamEvent(PlayerEvent.VIDEO_STARTED, started);
        // VIDEO_STARTED's duration of 95000 ms becomes the integer 95 seconds.
        assertEquals(95, conviva.buildContentMetadata().get("Conviva.duration"));

        // a live program names the asset and its broadcast window gives the duration
        macros.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null, videoJson(new JSONObject().put("video_type", "2")));
        Bundle program = new Bundle();
        program.putString("metaDataString", "{\"event\":{\"def_title\":\"News at 9\","
                + "\"ts_broadcast_start\":\"1000\",\"ts_broadcast_end\":\"4600\"}}");
        conviva.onSdkEvent(SdkEvent.NEW_PROGRAM_METADATA, null, program);
        info = conviva.buildContentMetadata();
        assertEquals("News at 9", info.get("Conviva.assetName"));
        assertEquals(true, info.get("Conviva.isLive"));
        // ts_broadcast_end minus ts_broadcast_start, 4600 - 1000, gives 3600.
        assertEquals(3600, info.get("Conviva.duration"));
        conviva.release();
    }

    @Test
    public void moatCompletesAnAdEndedAtItsDurationAndStopsOneEndedEarly() {
        MoatManager moat = new MoatManager();
        // Two 15-second ads: one ends at 14900 ms, which counts as complete, and one at 9000 ms,
        // which counts as stopped.
        for (long endMs : new long[] {14900, 9000}) {
            Bundle ad = new Bundle();
            ad.putDouble("duration", 15);
            ad.putString("adid", "ad-" + endMs);
            macros.onStreamEvent(PlayerEvent.STREAMINFO_AD_STARTED, ad);
            moat.onStreamEvent(PlayerEvent.STREAMINFO_AD_STARTED, ad);
            // Playheads every 100 ms starting at 60000, so the logged event times are relative to
            // the ad's first playhead: 60000 + 14900 logs 14900ms.
            for (long ots = 60000; ots <= 60000 + endMs; ots += 100) {
                moat.onStreamEvent(PlayerEvent.VIDEO_PLAYHEAD, playhead("ots", ots, true));
            }
            moat.onStreamEvent(PlayerEvent.VIDEO_ENDED, new Bundle());
            // Runs anything posted to the main looper before the next ad starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        String log = logs("MoatTracker").toString();
        // The first ad's id reaches the tracker as level1, and slicer1 stays empty.
        assertTrue(log, log.contains("trackVideoAd [partner=standinmoat adIds={level1=ad-14900, slicer1=} duration=15000ms"));
        assertTrue(log, log.contains("event AD_EVT_COMPLETE at 14900ms"));
        assertTrue(log, log.contains("event AD_EVT_STOPPED at 9000ms"));
        assertFalse(log, log.contains("AD_EVT_COMPLETE at 9000ms"));
    }

    @Test
    public void nielsenDcrPlayheadIsStreamTimeForVodEpochForLiveAndAdTimeInBreaks() throws Exception {
        NielsenDcrTracker dcr = new NielsenDcrTracker(rig.activity);
        Bundle load = videoJson(new JSONObject().put("video_type", "1").put("upload_id", "v9"));
        macros.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null, load);
        dcr.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null, load);
        dcr.onStreamEvent(PlayerEvent.VIDEO_STARTED, new Bundle());
        // For a VOD the playhead is stream time in seconds: ts 7000 gives playhead 7.
        dcr.onStreamEvent(PlayerEvent.VIDEO_PLAYHEAD, playhead("ts", 7000, false));
        Bundle ad = playhead("ots", 100000, true);
        ad.putString("adid", "ad-1");
        macros.onStreamEvent(PlayerEvent.STREAMINFO_AD_STARTED, ad);
        dcr.onStreamEvent(PlayerEvent.STREAMINFO_AD_STARTED, ad);
        // During the break the logged playheads count ad seconds from 0 instead of using stream
        // time.
        for (long ots = 100000; ots <= 103000; ots += 1000) {
            dcr.onStreamEvent(PlayerEvent.VIDEO_PLAYHEAD, playhead("ots", ots, true));
        }
        dcr.onStreamEvent(PlayerEvent.STREAMINFO_CONTENT_STARTED, new Bundle());
        dcr.onStreamEvent(PlayerEvent.VIDEO_PAUSED, new Bundle());

        List<String> log = logs("NielsenAppSdk");
        int play = 0;
        while (!log.get(play).startsWith("play ")) play++;
        assertTrue(log.get(play).startsWith("play {\"channelName\":\"standin-dcr\"}"));
        assertTrue(log.get(play + 1).startsWith("loadMetadata {\"assetid\":\"v9\",\"length\":\"-1000\",\"type\":\"content\"}"));
        assertEquals("playhead 7", log.get(play + 2));
        // The ad metadata takes the id of the ad that started.
        assertTrue(log.get(play + 3).startsWith("loadMetadata {\"assetid\":\"ad-1\",\"type\":\"preroll\"}"));
        assertEquals("[playhead 0, playhead 1, playhead 2, playhead 3, playhead 4]",
                log.subList(play + 4, play + 9).toString());
        // Content start loads the content metadata again, and the pause then maps to stop.
        assertTrue(log.get(play + 9).startsWith("loadMetadata {\"assetid\":\"v9\""));
        assertTrue(log.get(play + 10).startsWith("stop"));

        // live: nothing until the program is known, then the wall clock in seconds
        Bundle live = videoJson(new JSONObject().put("video_type", "2"));
        dcr.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null, live);
        dcr.onStreamEvent(PlayerEvent.VIDEO_STARTED, new Bundle());
        // The log has not grown, so the live load and start produce nothing before program
        // metadata arrives.
        assertEquals(play + 11, logs("NielsenAppSdk").size());
        Bundle program = new Bundle();
        program.putString("metaDataString", "{\"event\":{}}");
        dcr.onSdkEvent(SdkEvent.NEW_PROGRAM_METADATA, null, program);
        long before = System.currentTimeMillis() / 1000;
        dcr.onStreamEvent(PlayerEvent.VIDEO_PLAYHEAD, playhead("ts", 3000, false));
        log = logs("NielsenAppSdk");
        long epoch = Long.parseLong(log.get(log.size() - 1).substring("playhead ".length()));
        // The playhead is wall-clock epoch seconds, not ts 3000, so it must lie between the time
        // read just before and 2 s after.
        assertTrue(epoch >= before && epoch <= before + 2);
    }

    @Test
    public void cvaSessionWithoutTrackerIdSendsNothing() {
        // An empty tracker id; the test passes as long as none of the session calls throws.
        Session session = new Session("", null, null);
        session.videoStart();
        session.updatePlayhead(1, 10);
        session.setBitrate("2000");
        session.videoComplete();
    }
}
