package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Build;
import android.net.Uri;

import app.analytics.DeviceDetector.AnalyticsEventType;
import cva.tracker.core.VideoAnalytics;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;
import jalvilix.core.SdkTestRig;
import jalvilix.core.VideoSdk;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The video SDK's analytics jobs through its real start: the view pings, the analytics trackers of
 * the active plugins (anvack "analytics"; their vendor SDKs log what they are told), and the ad
 * macros. The stream "ssai1" has a server-side ad break of two ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    @Rule
    public final SdkTestRig rig = new SdkTestRig(); // points cva.host.url at the server's /cva

    /** The CVA tracker keeps its first instance for the process: each test starts as a new app does. */
    @Before
    public void newCvaTracker() {
        ReflectionHelpers.setStaticField(VideoAnalytics.class, "instance", null);
    }

    /** True when a vendor SDK (its log tag) logged a message that contains every part. */
    static boolean logged(String tag, String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            for (String part : parts) all &= item.msg.contains(part);
            if (all) return true;
        }
        return false;
    }

    @Test
    public void viewPingsGoToTheStreamsVideoViewUrl() throws Exception {
        rig.start("basic", null);
        rig.load("ssai1");

        assertTrue(rig.runUntil(() -> rig.requested("GET /track/ssai1?e=videoView&init=1&ct=0"), 10000));
    }

    @Test
    public void activeTrackersReportAPlayWithAnAdBreak() throws Exception {
        rig.start("analytics", null);
        rig.load("ssai1");
        // a pause before the ad break, for comScore
        assertTrue(rig.runUntil(() -> logged("comScore", "notifyPlay", "content"), 10000));
        assertTrue(rig.controller().pause());
        rig.runUntil(() -> false, 500);
        assertTrue(rig.controller().resume());
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PLAYLIST_COMPLETED, 40000));
        rig.runUntil(() -> false, 500);

        assertTrue(logged("BasicTracker", "SDK event VIDEO_LOAD_SUCCESS"));
        // comScore (stand-in): content and ad metadata, then play/end: the pause ends the content
        // comScore keeps its configuration for the process, so an earlier test may have added a client
        assertTrue(logged("comScore", "start app=Standin clients=[[publisherId=1000001]"));
        assertTrue(logged("comScore", "notifyPlay", "content {uniqueId=ssai1, publisherName=Standin TV",
                "c3=standin-c3", "length=14000, mediaType=111"));
        assertTrue(logged("comScore", "notifyPlay", "advertisement {mediaType=212, relatedContent={uniqueId=ssai1"));
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("comScore")) {
            String[] w = item.msg.split(" ");
            if (w[0].startsWith("notify")) calls.add(w[0] + " " + w[4]);
        }
        assertEquals(Arrays.asList("notifyPlay content", "notifyEnd content", "notifyPlay content",
                "notifyPlay advertisement", "notifyEnd advertisement", "notifyPlay advertisement",
                "notifyEnd advertisement", "notifyPlay content", "notifyEnd content"), calls);
        // Conviva's own SDK (served); its heartbeats need an https gateway, so they are not sent here
        assertTrue(logged("CONVIVA", "Session.start(): assetName=Stand-in VOD with a server-side ad break"));
        assertTrue(logged("CONVIVA", "changing player state from UNKNOWN to PLAYING"));
        assertTrue(logged("GoogleAnalytics", "to UA-0000000-1", "&ea=video: player load", "&cd1=VOD"));
        assertTrue(logged("GoogleAnalytics", "&ea=video: ad start"));
        assertTrue(logged("GoogleAnalytics", "&ea=video: complete"));
        assertTrue(logged("NielsenAppSdk", "play {\"channelName\":\"standin-dcr\"}"));
        assertTrue(logged("NielsenAppSdk", "loadMetadata {\"assetid\":\"ssai1\""));
        assertTrue(logged("NielsenAppSdk", "loadMetadata {\"assetid\":\"ssai-ad-1\",\"type\":\"preroll\"}"));
        assertTrue(logged("AdobeMobileSdk", "configured with app id standin/launch/1"));
        assertTrue(logged("AdobeMobileSdk", "media.playerName=" + VideoSdk.getSdkName()));
        assertTrue(logged("AdobeMediaTracker", "sessionStart", "media.id=ssai1"));
        assertTrue(logged("AdobeMediaTracker", "AdStart", "ad.id=ssai-ad-1"));
        assertTrue(logged("AdobeMediaTracker", "sessionEnd"));
        assertTrue(logged("HeartbeatTracker", "Session started", "media.id=ssai1"));
        assertTrue(logged("AkamaiAnalytics", "sessionInit", "viewerId=viewer-1", "title=ssai1"));
        assertTrue(logged("AkamaiAnalytics", "adStart"));
        assertTrue(logged("AkamaiAnalytics", "playEnd"));
        assertTrue(logged("MoatTracker", "trackVideoAd [partner=standinmoat adIds={level1=ssai-ad-1, slicer1=ssai1}"));
        assertTrue(logged("MoatTracker", "event AD_EVT_START"));
        assertTrue(logged("OmidSdk", "activate"));
        assertTrue(logged("OmidAdSession", "session 1 impression"));
        assertTrue(logged("OmidAdSession", "session 1 video start"));
        // CVA over HTTP: its config, then one ping per event
        assertTrue(rig.requested("GET /cva/v1/trackers/standin-tracker"));
        for (String event : new String[] {"player_loaded", "video_start", "ad_start", "video_complete"}) {
            assertTrue(event, rig.server.requests().stream().anyMatch(
                    r -> r.startsWith("GET /cva/ping?") && r.contains("e%3Aid=" + event + "&")));
        }
    }

    @Test
    public void nielsenTvrFollowsTheLiveProgramAndItsId3Tags() throws Exception {
        rig.start("analytics", null);
        rig.load("live1");
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));

        Bundle cue = new Bundle();
        String payload = URLEncoder.encode("{\"type\":\"cid\",\"upip\":\"EP0002\"}", "UTF-8");
        cue.putByteArray("metadata", ("type=cue&payload=" + payload).getBytes("UTF-8"));
        cue.putLong("timestamp", 1000);
        VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_NEW_METADATA, cue);
        assertTrue(rig.waitFor(SdkEvent.NEW_PROGRAM_METADATA, 5000));
        rig.runUntil(() -> false, 500);
        String id3 = "www.nielsen.com/X100zdCIGeIlgZnkYj6UvQ==/ZxsVfS2Mq3zHBvaB0gEUsQ==/00000/00000/00";
        Bundle tag = new Bundle();
        tag.putByteArray("metadata", id3.getBytes("UTF-8"));
        VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_NEW_METADATA, tag);
        assertTrue(rig.runUntil(() -> logged("NielsenAppSdk", "ID3 " + id3), 3000));
        // the playhead goes to the SDK in seconds, as the player's milliseconds / 1000
        assertTrue(rig.runUntil(() -> logged("NielsenAppSdk", "playhead "), 3000));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NielsenAppSdk")) {
            if (item.msg.startsWith("playhead ")) assertTrue(item.msg, Long.parseLong(item.msg.split(" ")[1]) <= rig.playhead() / 1000);
        }

        assertTrue(logged("NielsenAppSdk", "started: {\"appid\":\"PSTANDIN-TVR\""));
        assertTrue(logged("NielsenAppSdk", "play {\"channelName\":\"EP0002\"}"));
        assertTrue(logged("NielsenAppSdk", "loadMetadata", "\"program\":\"Late Movie\"", "\"tmsid\":\"MV0002\"", "\"stationId\":\"live1\""));
        // live GA hits wait for the program, then go out under its title
        assertTrue(logged("GoogleAnalytics", "&ea=video: player load", "&el=Late Movie", "&cd1=Live"));
    }

    @Test
    public void adTagMacrosAreFilledBeforeTheTagIsRequested() throws Exception {
        String tag = rig.url("/adserver/vast/ad.xml?iu=%2F123%2Fstandin&correlator=0&cust_params="
                + Uri.encode("pl={{PLAYER_NAME}}&v={{PLAYER_VERSION}}&mvpd={{MVPD}}&os={{SYSTEM_NAME}}"));
        JSONObject dfp = new JSONObject().put("clientSide", new JSONObject().put("adTagUrl", tag)
                .put("customParams", new JSONObject().put("dev", "{{DEVICE}}").put("other", "{{UNKNOWN}}")));
        rig.start("basic", new JSONObject().put("plugins", new JSONObject().put("dfp", dfp)));
        rig.load("vod1");
        assertTrue(rig.runUntil(() -> rig.requested("GET /adserver/vast/ad.xml"), 10000));

        Uri uri = Uri.parse(rig.url(rig.requests("GET /adserver/vast/ad.xml").get(0).substring(4)));
        assertEquals("/123/standin", uri.getQueryParameter("iu"));
        int correlator = Integer.parseInt(uri.getQueryParameter("correlator"));
        assertTrue(correlator >= 100000 && correlator < 200000);
        Uri custParams = Uri.parse("?" + uri.getQueryParameter("cust_params"));
        assertEquals("Vidora Android SDK", custParams.getQueryParameter("pl"));
        assertEquals("6.0.6", custParams.getQueryParameter("v"));
        assertEquals("Android " + Build.VERSION.RELEASE, custParams.getQueryParameter("os"));
        assertEquals(Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL, custParams.getQueryParameter("dev"));
        assertEquals("{{UNKNOWN}}", custParams.getQueryParameter("other"));
        // a macro without a value (no MVPD) drops its parameter
        assertEquals(null, custParams.getQueryParameter("mvpd"));
    }
}
