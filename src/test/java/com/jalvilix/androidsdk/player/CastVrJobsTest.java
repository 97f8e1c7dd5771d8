/*
 * Runs the SDK's real start with the cast or VR switch set on JalvilixConfig.trackerState between
 * initConfig and initSdk, then checks the effects through the Cast framework's session objects and
 * the VR view. The cast tests start a session by clicking a MediaRouteButton. They then read the
 * messages sent on the custom namespace and the MediaInfo the SDK loaded onto the remote client. A
 * second click ends the session, and playback goes back to the local player. The VR tests cover
 * playback, pause, resume and seek, a failed load, and a pause longer than the stall timeout. A
 * session can be left on the shared CastContext, so tearDown closes the SDK before ending it.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import jalvilix.core.EventPayload;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkTestRig;
import jalvilix.core.VideoType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cast job (a cast session takes the playback over to the device and hands it back) and the VR
 * job (the VR player plays when trackerState.useVrPlayer is set), through the SDK's real start. Both switches
 * are fields the app sets on JalvilixConfig.trackerState; no config key drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class CastVrJobsTest {
    /**
     * Custom channel the SDK sends its handshake message on. Sent messages are read per namespace.
     */
    private static final String NAMESPACE = "urn:x-cast:com.jalvilix.chromecast";

    @Rule
    public final SdkTestRig rig = new SdkTestRig();

    /** The SDK closes first, so that it does not hear the end of the session left on the device. */
    @After
    public void tearDown() {
        rig.close();
        if (rig.activity != null) {
            // Ending with true also stops casting, so the next test starts without a session. The
            // step is skipped when there is no activity to get the CastContext from.
            sessions().endCurrentSession(true);
        }
    }

    private SessionManager sessions() {
        // Needs rig.activity, so it is only usable once the rig has created one.
        return CastContext.getSharedInstance(rig.activity).getSessionManager();
    }

    /** Starts the SDK with casting on, loads vod1 and plays it for 2 s; returns the app's cast button. */
    private MediaRouteButton playWithCasting(EventPayload payload, String videoToken) throws Exception {
        rig.initConfig("basic", null);
        // Set after initConfig and before initSdk, the order every test here uses for these
        // switches.
        JalvilixConfig.getInstance().trackerState.chromecastEnabled = true;
        rig.initSdk();
        rig.controller().loadWithFailover("vod1", VideoType.VIDEO_TYPE_MCP, payload, false, videoToken);
        // Playing for at least 2 s gives a nonzero local position for the handover check.
        assertTrue(rig.runUntil(() -> rig.playhead() >= 2000, 10000));
        // A new button on the rig's activity. Each click below toggles the cast session on or off.
        return new MediaRouteButton(rig.activity);
    }

    @Test
    public void castSessionTakesThePlaybackOverAndHandsItBack() throws Exception {
        MediaRouteButton castButton = playWithCasting(EventPayload.create(), null);
        long localPosition = rig.playhead();

        castButton.performClick();
        CastSession session = sessions().getCurrentCastSession();
        // Waits until the SDK has loaded media on the remote client, which marks the handover as
        // done.
        assertTrue(rig.runUntil(() -> session.getRemoteMediaClient().getMediaInfo() != null, 3000));
        assertTrue(rig.has(PlayerEvent.CHROMECAST_CONNECTED));
        // The handshake carries anvack and the rig's security key. Without a video token, no token
        // fields appear.
        assertEquals("[{\"anvack\":\"basic\",\"securityKey\":\"" + rig.securityKey + "\"}]",
                session.getSentMessages(NAMESPACE).toString());
        MediaInfo media = session.getRemoteMediaClient().getMediaInfo();
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
        assertEquals("application/x-mpegurl", media.getContentType());
        JSONObject custom = media.getCustomData();
        assertEquals("basic", custom.getString("anvack"));
        assertEquals("vod1", custom.getString("upload_id"));
        // The device starts at or after the local position, so playback continues rather than
        // restarting.
        assertTrue(custom.getInt("seekTo") >= localPosition);
        assertTrue(session.getRemoteMediaClient().isPlaying());

        // The condition is never true, so this only runs the rig for 2 s to let the device move
        // ahead.
        rig.runUntil(() -> false, 2000);
        long castPosition = session.getRemoteMediaClient().getApproximateStreamPosition();
        // Clears recorded events, so the waits below see only what happens after the disconnect.
        rig.events.clear();
        castButton.performClick();
        assertTrue(rig.waitFor(PlayerEvent.CHROMECAST_DISCONNECTED, 2000));
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PLAYHEAD, 10000));
        // the local player goes on from where the device was (its last progress report)
        assertTrue(rig.playhead() > castPosition - 500);
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PLAYLIST_COMPLETED, 15000));
    }

    @Test
    public void castSessionCarriesTheVideoTokenAndTheCastUserData() throws Exception {
        EventPayload payload = EventPayload.create();
        payload.chromecastUserData.put("profile", "kids");
        MediaRouteButton castButton = playWithCasting(payload, "tok-1");

        castButton.performClick();
        CastSession session = sessions().getCurrentCastSession();
        assertTrue(rig.runUntil(() -> session.getRemoteMediaClient().getMediaInfo() != null, 3000));
        // With a video token, the handshake carries videoToken and useToken in place of the
        // security key.
        assertEquals("[{\"anvack\":\"basic\",\"videoToken\":\"tok-1\",\"useToken\":true}]",
                session.getSentMessages(NAMESPACE).toString());
        JSONObject custom = session.getRemoteMediaClient().getMediaInfo().getCustomData();
        assertEquals("tok-1", custom.getString("token"));
        // The payload's chromecastUserData arrives as the userData object in the media's custom
        // data.
        assertEquals("kids", custom.getJSONObject("userData").getString("profile"));

        // the device stops when the session ends; a new session loads the video on it again
        castButton.performClick();
        // Checked right after the click, with no wait, so the device has already stopped.
        assertFalse(session.getRemoteMediaClient().isPlaying());
        assertTrue(rig.waitFor(PlayerEvent.CHROMECAST_DISCONNECTED, 2000));
        castButton.performClick();
        CastSession again = sessions().getCurrentCastSession();
        assertTrue(rig.runUntil(() -> again.getRemoteMediaClient().getMediaInfo() != null, 3000));
        // The new session loads the same video, vod1.
        assertEquals("vod1", again.getRemoteMediaClient().getMediaInfo().getCustomData().getString("upload_id"));
    }

    @Test
    public void vrPlayerPlaysTheVideoWhenUseVrPlayerIsSet() throws Exception {
        rig.initConfig("basic", null);
        JalvilixConfig.getInstance().trackerState.useVrPlayer = true;
        rig.initSdk();
        rig.load("vod1");

        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));
        // The VR view reports vod1's 10 s duration, which the playhead > 8000 check below also
        // relies on.
        assertEquals(10000, rig.view.videoApi.getVrView().getDuration());
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PLAYLIST_COMPLETED, 20000));
        assertTrue(rig.count(PlayerEvent.VIDEO_PLAYHEAD) > 3);
        assertTrue(rig.playhead() > 8000);
    }

    @Test
    public void vrPlayerControlsAndAFailedLoad() throws Exception {
        rig.initConfig("basic", null);
        JalvilixConfig.getInstance().trackerState.useVrPlayer = true;
        rig.initSdk();
        rig.load("vod1");
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));

        assertTrue(rig.controller().pause());
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PAUSED, 2000));
        long paused = rig.view.videoApi.getVrView().getCurrentPosition();
        // Runs 1 s while paused; the VR view's position must not move.
        rig.runUntil(() -> false, 1000);
        assertEquals(paused, rig.view.videoApi.getVrView().getCurrentPosition());
        assertTrue(rig.controller().resume());
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_RESUMED, 2000));
        assertTrue(rig.controller().seek(70));
        assertTrue(rig.runUntil(() -> rig.playhead() >= 7000, 3000));

        rig.events.clear();
        // A URL the rig does not serve. Loading it must raise a playback error and never start.
        rig.load(rig.url("/media/missing.m3u8"));
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PLAYBACK_ERROR, 5000));
        assertFalse(rig.has(PlayerEvent.VIDEO_STARTED));
    }

    @Test
    public void vrPlayerPausedLongerThanTheStallTimeoutResumes() throws Exception {
        rig.initConfig("basic", null);
        JalvilixConfig.getInstance().trackerState.useVrPlayer = true;
        rig.initSdk();
        rig.load("vod1");
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));
        JalvilixConfig.getInstance().extras.stallTimeoutMillis = 400;    // 3 unchanged polls of 200 ms

        assertTrue(rig.controller().pause());
        Thread.sleep(2000);                                              // the poll thread runs in real time
        rig.runUntil(() -> false, 500);
        // Paused for well past the stall timeout, no playback error is raised and resume still
        // succeeds, so a deliberate pause is not treated as a stall.
        assertFalse(rig.has(PlayerEvent.VIDEO_PLAYBACK_ERROR));
        assertTrue(rig.controller().resume());
    }

    @Test
    public void aMessageQueuedJustBeforeTheSessionEndsIsDropped() throws Exception {
        rig.initConfig("basic", null);
        // Built directly, without initSdk, only to send one message on a session started by hand.
        com.jalvilix.androidsdk.player.chromecast.ChromecastManager cast = new com.jalvilix.androidsdk.player.chromecast.ChromecastManager(rig.activity);
        CastSession session = sessions().startSession();
        // The send is accepted while the session is live. The main looper has not yet run.
        assertTrue(cast.sendCustomMessage("{}"));
        sessions().endCurrentSession(true);
        // Idling the main looper after the session ended runs whatever was queued. The empty list
        // shows the message was dropped, not delivered to the ended session.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[]", session.getSentMessages(NAMESPACE).toString());
    }
}
