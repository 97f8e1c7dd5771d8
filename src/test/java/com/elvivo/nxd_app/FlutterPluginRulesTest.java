/*
 * Checks the plug-in view's finer rules through FlutterHost: how play and pause with or without
 * skipAds behave during pre-roll, post-roll and content, and what Dart is told about a multi-ad
 * pod. It also covers how bad keys, failing ad tags, seeks on live streams and unplayable media
 * are reported. start builds a host on the shared data or on data with one file replaced, and
 * close disposes of it after each test.
 */
package com.elvivo.nxd_app;

import static com.elvivo.nxd_app.FlutterPluginJobsTest.LOAD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.google.android.exoplayer2.ui.PlayerView;

import jalvilix.core.SdkTestRig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The view's rules: what play/pause do in each phase, ad pods, ad errors, seek on live, playback errors. */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginRulesTest {
    private FlutterHost host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    private FlutterHost start(File data) throws Exception {
        host = new FlutterHost(data);
        host.createView(0, null);
        return host;
    }

    private FlutterHost start() throws Exception {
        return start(new File("stubs/server-data"));
    }

    @Test
    public void preRollPausesWhileSkipAdsIsOffAndEndsOnAPauseWithSkipAds() throws Exception {
        start().send(LOAD + "}");
        host.send("play");
        assertTrue(host.waitFor("AD_STARTED", 5000));

        // With skipAds false the ad pauses and stays paused: four seconds later, content still has
        // not loaded.
        host.send("pause {\"skipAds\":false}");
        assertTrue(host.waitFor("AD_PAUSED", 2000));
        host.send("wait 4");
        assertFalse(host.names().contains("onVideoLoadSuccess"));
        host.send("play");
        assertTrue(host.waitFor("AD_RESUMED", 2000));

        // Pausing with skipAds true ends the ad instead of pausing it and loads content, and the
        // ad's complete pixel is never sent.
        host.send("pause {\"skipAds\":true}");
        assertTrue(host.waitFor("onStart", 30000));
        assertTrue(host.inOrder("AD_RESUMED", "AD_COMPLETED", "onVideoLoadSuccess"));
        assertFalse(host.rig.requested("GET /px?ad=pre-1&e=complete"));
        // Once content plays, a plain pause pauses the video.
        host.send("pause");
        assertTrue(host.waitFor("onPause", 2000));
    }

    @Test
    public void aClickOnThePreRollPausesItUntilDartPlaysWithSkipAds() throws Exception {
        start().send(LOAD + "}");
        host.send("play");
        assertTrue(host.waitFor("AD_STARTED", 5000));

        // The ad player is the root's second child; clicking its ad overlay reports the click,
        // sends the click pixel and pauses the ad.
        PlayerView adView = (PlayerView) ((ViewGroup) host.view.getView()).getChildAt(1);
        adView.getAdViewGroup().performClick();
        assertTrue(host.waitFor("AD_PAUSED", 2000));
        assertTrue(host.inOrder("AD_CLICKED", "AD_PAUSED"));
        assertTrue(host.rig.runUntil(() -> host.rig.requested("GET /px?ad=pre-1&e=click"), 2000));
        host.send("wait 4");
        assertFalse(host.names().contains("onVideoLoadSuccess"));

        // Play with skipAds true after the click resumes, then ends all ads and loads content.
        host.send("play {\"skipAds\":true}");
        assertTrue(host.waitFor("onStart", 30000));
        assertTrue(host.inOrder("AD_RESUMED", "AD_ALL_ADS_COMPLETED", "onVideoLoadSuccess"));
    }

    @Test
    public void postRollPausesWhileSkipAdsIsOffAndCompletesOnce() throws Exception {
        start().send(LOAD + "}");
        host.send("play");
        assertTrue(host.waitFor("onEnd", 60000));
        // The second AD_STARTED is the post-roll, which begins after content ends.
        assertTrue(host.rig.runUntil(() -> host.count("AD_STARTED") == 2, 5000));

        host.send("pause {\"skipAds\":false}");
        host.send("wait 6");
        assertFalse(host.names().contains("onComplete"));
        // Holding for six seconds with skipAds false keeps onComplete back; play with skipAds true
        // then completes exactly once.
        host.send("play {\"skipAds\":true}");
        assertTrue(host.waitFor("onComplete", 10000));
        host.send("wait 1");
        assertEquals(1, host.count("onComplete"));
    }

    @Test
    public void adPodStartedTellsTheWholePodOnceAndContentLoadsOnce() throws Exception {
        String ad = new String(Files.readAllBytes(Paths.get("stubs/server-data/flutter/preroll.xml")), StandardCharsets.UTF_8);
        String one = ad.substring(ad.indexOf("<Ad "), ad.indexOf("</VAST>"));
        // Two copies of the single pre-roll become a pod with sequence 1 and 2, the second
        // shortened from 3 to 2 seconds, so the pod totals 5.0 seconds.
        String pod = ad.substring(0, ad.indexOf("<Ad ")) + one.replace("<Ad id=\"pre-1\"", "<Ad id=\"pre-1\" sequence=\"1\"")
                + one.replace("<Ad id=\"pre-1\"", "<Ad id=\"pre-2\" sequence=\"2\"").replace("00:00:03", "00:00:02") + "</VAST>";
        start(SdkTestRig.dataWith("flutter/preroll.xml", pod)).send(LOAD + "}");
        host.send("play");

        assertTrue(host.waitFor("onStart", 30000));
        host.send("wait 3");
        assertEquals(1, host.count("adPodStarted"));
        Map<?, ?> info = (Map<?, ?>) host.last("adPodStarted").arguments;
        assertEquals(0, info.get("adPodIndex"));
        assertEquals(2, info.get("numOfAds"));
        assertEquals(5.0, info.get("durations"));
        assertEquals(5.0, info.get("totalDur"));
        assertEquals(1, host.count("onVideoLoadSuccess"));
        // One adPodStarted describes the whole pod rather than one per ad, and
        // AD_ALL_ADS_COMPLETED is not expected here.
        assertFalse(host.names().contains("AD_ALL_ADS_COMPLETED"));
    }

    @Test
    public void sdkKeysThatFailTellDartOnErrorInsteadOfCrashing() throws Exception {
        host = new FlutterHost(new File("stubs/server-data"));
        Map<String, Object> keys = new java.util.HashMap<>();
        // With an unknown app key, load still replies "null", and the failure comes back as
        // onError instead of a loaded video.
        keys.put("appKey", "nosuchanvack");
        keys.put("secKey", host.rig.securityKey);
        host.createView(0, keys);
        assertEquals("null", host.send(LOAD + ",\"withoutAds\":true}"));
        assertTrue(host.waitFor("onError", 2000));
        assertFalse(host.names().contains("onVideoLoadSuccess"));
    }

    @Test
    public void adErrorsStillPlayTheVideoAndComplete() throws Exception {
        // No post-roll beside this pre-roll: its fetch gets no VAST.
        String ad = new String(Files.readAllBytes(Paths.get("stubs/server-data/flutter/preroll.xml")), StandardCharsets.UTF_8);
        start(SdkTestRig.dataWith("flutter/solo-preroll.xml", ad));
        // The ad tag points at none.xml, so an AD_ERROR comes before content; autoPlay is off, so
        // play starts it.
        host.send(LOAD.replace("preroll.xml", "none.xml").replace("\"autoPlay\":true", "\"autoPlay\":false") + "}");
        host.send("play");
        assertTrue(host.waitFor("onStart", 30000));
        assertTrue(host.inOrder("AD_ERROR", "onVideoLoadSuccess", "onStart"));
        host.dispose();
        host.calls.clear();

        // A new view with id 1 opens the channel flanvato1, and calls was cleared, so nothing from
        // the disposed view mixes in.
        host.createView(1, null);
        host.send(LOAD.replace("preroll.xml", "solo-preroll.xml") + "}");
        host.send("play");
        assertTrue(host.waitFor("onComplete", 60000));
        // After the pre-roll, the post-roll fetch goes to solo-postroll.xml; only the pre-roll pod
        // is expected to start, and playback still completes.
        assertTrue(host.rig.requested("GET /flutter/solo-postroll.xml"));
        assertEquals(1, host.count("adPodStarted"));
    }

    @Test
    public void seekOnLiveDoesNothingAndAPlaybackErrorReachesDart() throws Exception {
        // The media list points at none.m3u8, which is expected to fail to play.
        start(SdkTestRig.dataWith("video/nomedia.json", "{\"video_type\":1,\"upload_id\":\"nomedia\","
                + "\"published_urls\":[{\"format\":\"m3u8-variant\",\"embed_url\":\"http://{{HOST}}/media/none.m3u8\"}]}"));
        host.send(LOAD.replace("vod1", "live1").replace("\"isLive\":false", "\"isLive\":true") + ",\"withoutAds\":true}");
        assertTrue(host.waitFor("onStart", 30000));
        // On a live stream a seek is answered but does nothing.
        assertEquals("null", host.send("seek 5000.0"));
        assertFalse(host.names().contains("onSeekVideo"));
        host.dispose();
        host.calls.clear();

        host.createView(1, null);
        host.send(LOAD.replace("vod1", "nomedia") + ",\"withoutAds\":true}");
        assertTrue(host.waitFor("onError", 30000));
        assertTrue(((Map<?, ?>) host.last("onError").arguments).containsKey("errorCode"));
        // Unplayable media reaches Dart as onError with an errorCode, and the video never starts.
        assertFalse(host.names().contains("onStart"));
    }
}
