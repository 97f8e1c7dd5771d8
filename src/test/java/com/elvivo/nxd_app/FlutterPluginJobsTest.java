/*
 * Runs the plug-in's main jobs through FlutterHost against the stubs/server-data server. Attaching
 * registers the view factory, loading plays a video with or without pre-roll and post-roll ads,
 * and Dart's control calls reach the player and report back. Each test builds its host, through
 * start or directly, and close disposes of it afterwards.
 */
package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.androidsdk.player.PlayerUiView;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plug-in's jobs, with FlutterHost playing the engine and Dart as the example does. */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginJobsTest {
    /**
     * The string has no closing brace, so each test appends more fields, such as withoutAds, and
     * then "}".
     */
    static final String LOAD = "load {\"videoId\":\"vod1\",\"isLive\":false,\"autoPlay\":true,\"startMuted\":false,"
            + "\"adTagUrl\":\"http://{{HOST}}/flutter/preroll.xml\"";

    private FlutterHost host;

    @After
    public void close() {
        // Guarded because a test may fail before it assigns host.
        if (host != null) host.close();
    }

    private FlutterHost start() throws Exception {
        host = new FlutterHost(new File("stubs/server-data"));
        host.createView(0, null);
        return host;
    }

    @Test
    public void attachRegistersTheViewFactory() throws Exception {
        host = new FlutterHost(new File("stubs/server-data"));
        assertTrue(host.factories.get("nxd/jalvilix_video") instanceof JalvilixViewFactory);

        host.createView(3, null);
        ViewGroup root = (ViewGroup) host.view.getView();
        assertTrue(root.getChildAt(0) instanceof PlayerUiView);
        // The third child of the view's root is expected to be hidden right after creation.
        assertEquals(View.GONE, root.getChildAt(2).getVisibility());
        // A call the view handles with success(null) comes back as the string "null".
        assertEquals("null", host.call("closeplayer", null));
    }

    @Test
    public void loadWithoutAdsPlaysTheVideo() throws Exception {
        start().send(LOAD + ",\"withoutAds\":true}");

        assertTrue(host.waitFor("onEnd", 30000));
        assertTrue(host.inOrder("onVideoLoadSuccess", "onPrepared", "onStart", "onPlayHead", "onEnd"));
        assertTrue(((Map<?, ?>) host.last("onVideoLoadSuccess").arguments).get("videoJson").toString()
                .contains("\"upload_id\":\"vod1\""));
        // The video is expected to be 10000 ms long, as the playhead's total reports.
        assertEquals(10000L, ((Map<?, ?>) host.last("onPlayHead").arguments).get("total"));
        assertFalse(host.names().contains("adPodStarted"));
        assertTrue(host.waitFor("onComplete", 2000));
        // With withoutAds, no request under /flutter/ is made, so the ad tag is never fetched.
        assertFalse(host.rig.requested("GET /flutter/"));
    }

    @Test
    public void loadWithAdsPlaysThePreRollThenTheVideo() throws Exception {
        start().send(LOAD + "}");
        host.send("wait 2");
        // Even with autoPlay true, content does not load before Dart sends play.
        assertFalse(host.names().contains("onVideoLoadSuccess"));

        host.send("play");
        assertTrue(host.waitFor("onStart", 30000));
        assertTrue(host.inOrder("adPodStarted", "AD_STARTED", "AD_COMPLETED", "onVideoLoadSuccess", "onStart"));
        Map<?, ?> pod = (Map<?, ?>) host.last("adPodStarted").arguments;
        assertEquals(1, pod.get("numOfAds"));
        // A single 3-second ad is reported as durations 3.0.
        assertEquals(3.0, pod.get("durations"));
        assertEquals("video/mp4", pod.get("type"));
        assertTrue(host.rig.requested("GET /px?ad=pre-1&e=impression"));
        host.send("wait 1");
        // Content must load only once after the pre-roll.
        assertEquals(1, host.count("onVideoLoadSuccess"));
    }

    @Test
    public void playlistEndPlaysThePostRollThenCompletes() throws Exception {
        // The post-roll URL is the pre-roll one with every "preroll" turned into "postroll", so
        // "preroll.xml?slot=preroll" leads to "postroll.xml?slot=postroll".
        start().send(LOAD.replace("preroll.xml", "preroll.xml?slot=preroll") + "}");
        host.send("play");

        assertTrue(host.waitFor("onComplete", 60000));
        assertTrue(host.rig.requested("GET /flutter/postroll.xml?slot=postroll"));
        assertEquals(2, host.count("adPodStarted"));
        assertEquals("video/webm", ((Map<?, ?>) host.last("adPodStarted").arguments).get("type"));
        // The post-roll pod starts after content ends; two pods are expected, the last one in
        // video/webm.
        assertTrue(host.names().indexOf("onEnd") < host.names().lastIndexOf("adPodStarted"));
        host.send("wait 2");
        assertEquals(1, host.count("onComplete"));
    }

    @Test
    public void controlsReachTheVideo() throws Exception {
        start().send(LOAD + ",\"withoutAds\":true}");
        assertTrue(host.waitFor("onStart", 30000));

        host.send("pause");
        assertTrue(host.waitFor("onPause", 2000));
        host.send("play");
        assertTrue(host.waitFor("onResume", 2000));
        host.send("seek 5000.0");
        // The JSON number 5000.0 arrives as a Double, and the seek is reported back with a Double.
        assertTrue(host.last("onSeekVideo").arguments instanceof Double);
        // 50 % of the 10 s video: the playhead (about 1 s before) gets there sooner than playing could.
        assertTrue(host.rig.runUntil(() -> playhead() >= 5000, 2000));
        assertTrue(playhead() < 6500);

        host.send("mute");
        host.send("unmute");
        host.send("setvolume 0.5");
        assertTrue(host.waitFor("onUnmute", 2000) && host.names().contains("onMute"));
        View captions = host.view.getView().findViewById(com.media.sdk.R.id.jalvilixCC);
        boolean before = captionsShown(captions);
        host.send("turnoncaptions");
        // Each turnoncaptions toggles the overlay, so two calls restore the starting state.
        assertEquals(!before, captionsShown(captions));
        host.send("turnoncaptions");
        assertEquals(before, captionsShown(captions));
        assertEquals("null", host.send("closeplayer"));
        // Methods the view does not know are answered with notImplemented.
        assertEquals(FlutterHost.NOT_IMPLEMENTED, host.send("rewind"));

        host.send("dispose");
        host.calls.clear();
        // After dispose the player sends no more playhead updates, and the channel no longer
        // handles play.
        host.send("wait 2");
        assertFalse(host.names().contains("onPlayHead"));
        assertEquals(FlutterHost.NOT_IMPLEMENTED, host.send("play"));
    }

    private long playhead() {
        // Gives 0 before any playhead report; otherwise elapsed is read from the latest report.
        return host.last("onPlayHead") == null ? 0 : (Long) ((Map<?, ?>) host.last("onPlayHead").arguments).get("elapsed");
    }

    /** Whether the CC overlay shows its text cues or its 608 rows. */
    private static boolean captionsShown(View cc) {
        return cc.findViewById(com.media.sdk.R.id.ccText).getVisibility() == View.VISIBLE
                || cc.findViewById(com.media.sdk.R.id.cc608Holder).getVisibility() == View.VISIBLE;
    }
}
