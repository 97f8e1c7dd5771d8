/*
 * Runs the SDK end to end through SdkTestRig. Each test starts a named configuration, loads a
 * stream id and then waits on three things: the player, SDK and analytics events the rig records,
 * the HTTP requests its server saw, and the state of views inside the player view. The helpers
 * turn common checks into runUntil conditions: how far the playhead got, which icon a button
 * shows, answering a confirmation dialog and taking the activity it started. Timeouts are in
 * milliseconds, and most waits are asserted, so a wait that runs out fails the test.
 */
package jalvilix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import app.analytics.DeviceDetector.AnalyticsEventType;
import app.resources.ResourceIds;
import com.jalvilix.androidsdk.player.PlayerUiView;
import com.media.sdk.R;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The video SDK's player jobs (player UI, HLS ad timeline, server-side ad tracking, IMA and VAST
 * ads, PAL, captions), each through its real start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * Provides the harness each test uses to start the SDK, load a stream, and observe events,
     * requests and views.
     */
    @Rule
    public final SdkTestRig rig = new SdkTestRig();

    /**
     * True once the rig's current playhead, in milliseconds, has reached ms; used as a runUntil
     * condition.
     */
    private boolean playedTo(long ms) {
        return rig.playhead() >= ms;
    }

    /**
     * Scans the recorded events in order and returns the position of the first VIDEO_PLAYHEAD
     * strictly beyond ms, or -1 when there is none. With playheads 2000, 4000 and 5000 recorded, a
     * call with 2500 returns 4000.
     */
    private long firstPlayheadAfter(long ms) {
        for (SdkTestRig.Event e : rig.events) {
            if (e.type == PlayerEvent.VIDEO_PLAYHEAD && e.data.getLong("position") > ms) return e.data.getLong("position");
        }
        return -1;
    }

    /**
     * Finds a view by id inside the rig's player view. The type comes from the caller's
     * assignment, so a wrong target type fails there with ClassCastException.
     */
    private <T extends View> T view(int id) {
        return rig.view.findViewById(id);
    }

    /**
     * Returns the drawable resource id an ImageButton was drawn from, so the play toggle can be
     * compared with ResourceIds.play or ResourceIds.pause.
     */
    private int icon(int id) {
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Answers the dialog on screen (after the main looper brought it up) with its positive button. */
    private void answerYes() {
        // The dialog comes up through the main looper, so it may not exist right after the click;
        // this waits up to 3 s for one that is showing.
        assertTrue(rig.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing the shadow's latest dialog makes the next call wait for a new dialog instead of
        // answering this one again.
        ShadowAlertDialog.reset();
    }

    private Intent openedPage() {
        // Waits up to 3 s for an activity start to be recorded. getNextStartedActivity then
        // removes it, so the next call sees only later starts, and null comes back when nothing
        // was started.
        rig.runUntil(() -> shadowOf(rig.activity).peekNextStartedActivity() != null, 3000);
        return shadowOf(rig.activity).getNextStartedActivity();
    }

    @Test
    public void playerUiFollowsPlaybackAndItsControlsDriveIt() throws Exception {
        rig.start("basic", null);
        rig.view.controlBarApi.setButtonVisibility(PlayerUiView.ControlBarButton.FULLSCREEN, View.VISIBLE);
        rig.view.closedCaptionApi.setTextSize(30);
        rig.load("vod1");

        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));
        assertTrue(rig.runUntil(() -> playedTo(3000), 5000));
        // Lets the main looper run for 100 ms so the UI catches up with playback before the views
        // are read.
        rig.runUntil(() -> false, 100);
        assertEquals(View.GONE, view(R.id.spinningWheel).getVisibility());
        assertEquals(View.GONE, view(R.id.blackScreen).getVisibility());
        assertEquals(ResourceIds.pause, icon(R.id.playToggle));
        assertEquals(View.GONE, view(R.id.liveButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.seekBar).getVisibility());
        // Elapsed time of 3 to 9 seconds out of the 10-second video, written as m:ss.
        assertTrue(((TextView) view(R.id.videoTime)).getText().toString().matches("0:0[3-9]/0:10"));
        assertEquals(30f, ((TextView) view(R.id.ccRawText)).getTextSize(), 0.1f);

        view(R.id.playToggle).performClick();
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PAUSED, 2000));
        assertTrue(rig.runUntil(() -> view(R.id.playButton).getVisibility() == View.VISIBLE
                && icon(R.id.playToggle) == ResourceIds.play, 2000));
        view(R.id.playButton).performClick();
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_RESUMED, 2000));

        view(R.id.fullscreenButton).performClick();
        assertTrue(rig.waitFor(PlayerEvent.VIDEOVIEW_FULLSCREEN_OFF_REQUESTED, 2000));
        view(R.id.fullscreenButton).performClick();
        assertTrue(rig.waitFor(PlayerEvent.VIDEOVIEW_FULLSCREEN_ON_REQUESTED, 2000));

        // drag the seek bar to 80 %
        View seekBar = view(R.id.seekBar);
        long now = SystemClock.uptimeMillis();
        // The touch x is half the bar's height in from the left, plus 80 % of the width left
        // between those insets. A bar 1000 wide and 40 high gives 20 + 960 × 0.8 = 788.
        float x = seekBar.getHeight() / 2f + (seekBar.getWidth() - seekBar.getHeight()) * 0.8f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1, 0));
        // 80 % of the 10-second video is 8 s.
        assertTrue(rig.runUntil(() -> playedTo(8000), 3000));

        rig.view.controlBarApi.setVisibility(View.INVISIBLE);
        assertEquals(View.INVISIBLE, view(R.id.jalvilixControlBar).getVisibility());
    }

    @Test
    public void adIconAndTapOpenTheirPagesAfterAYesInTheDialog() throws Exception {
        rig.start("basic", null);
        rig.load("ssai1");
        // Playback is paused once the icon has been shown, and the icon overlay must then become
        // visible.
        assertTrue(rig.waitFor(PlayerEvent.VIDEOVIEW_AD_ICON_DISAPLAYED, 15000));
        assertTrue(rig.controller().pause());
        assertTrue(rig.runUntil(() -> view(R.id.iconOverlayLayout).getVisibility() == View.VISIBLE, 2000));

        // Tapping the icon asks for confirmation first. After yes, its landing page opens and an
        // iconClick ping for ad 1 goes out.
        view(R.id.icon_view).performClick();
        answerYes();
        Intent page = openedPage();
        assertNotNull(page);
        assertEquals(rig.url("/landing/why-this-ad"), page.getDataString());
        assertTrue(rig.runUntil(() -> rig.requested("GET /track/ssai1?ad=1&e=iconClick"), 3000));

        // A tap on the video surface during the ad opens that ad's click-through page after the
        // same confirmation, and sends its click ping.
        view(R.id.jalvilixVideo).performClick();
        answerYes();
        page = openedPage();
        assertNotNull(page);
        assertEquals(rig.url("/landing/ssai-ad-1"), page.getDataString());
        assertTrue(rig.runUntil(() -> rig.requested("GET /track/ssai1?ad=1&e=click"), 3000));
    }

    @Test
    public void hlsAdTimelineRedirectsASeekPastAnUnplayedAdToTheAd() throws Exception {
        rig.start("basic", null);
        // no grace period: a seek past an unplayed ad plays the ad first, however long one watched
        JalvilixConfig.getInstance().extras.gracePeriod = 0;
        rig.load("ssai1");

        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));
        // Only the 540 rendition's playlist is fetched; the 270 one is not requested.
        assertTrue(rig.requested("GET /media/ssai1-540.m3u8"));
        assertFalse(rig.requested("GET /media/ssai1-270.m3u8"));
        assertEquals(10000, rig.last(PlayerEvent.VIDEO_PREPARED).data.getLong("duration"));
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_ADPOD_LIST, 3000));
        assertEquals(40.0, rig.last(PlayerEvent.STREAMINFO_ADPOD_LIST).data.getDoubleArray("adlist")[0], 0.01);
        assertTrue(rig.runUntil(() -> playedTo(1000), 5000));

        // The seek target lies beyond the unplayed ad break, so the timeline plays the ad pod
        // first.
        assertTrue(rig.controller().seek(70));
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_ADPOD_STARTED, 5000));
        assertTrue(rig.runUntil(() -> playedTo(4000), 2000));
        assertEquals(4000, firstPlayheadAfter(2500));               // the ad at 4 s, not 7 s: content time holds in it
        assertTrue(rig.runUntil(() -> playedTo(7000), 10000));
        // Once the ad has played, the ad pod list is posted again with no entries left.
        assertEquals(0, rig.last(PlayerEvent.STREAMINFO_ADPOD_LIST).data.getDoubleArray("adlist").length);
        assertTrue(rig.has(AnalyticsEventType.EVENT_JALVILIX_STREAM_METADATA_CHANGED));
    }

    @Test
    public void serverSideAdPodIsReportedAndItsVastTrackingPinged() throws Exception {
        rig.start("basic", null);
        rig.load("ssai1");

        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_ADPOD_STARTED, 15000));
        Bundle pod = rig.last(PlayerEvent.STREAMINFO_ADPOD_STARTED).data;
        // The server-side pod reports two ads lasting 4.0 seconds in all, typed midroll and not
        // client side.
        assertEquals(2, pod.getInt("numOfAds"));
        assertEquals(4.0, pod.getDouble("duration"), 0);
        assertEquals("midroll", pod.getString("type"));
        assertFalse(pod.getBoolean("clientside"));
        // Both ads must start before content starts again, so the last AD_STARTED then belongs to
        // the second ad, with seq 2.
        assertTrue(rig.runUntil(() -> rig.count(PlayerEvent.STREAMINFO_AD_STARTED) == 2, 5000));
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_CONTENT_STARTED, 5000));
        Bundle second = rig.last(PlayerEvent.STREAMINFO_AD_STARTED).data;
        assertEquals("ssai-ad-2", second.getString("adid"));
        assertEquals(2, second.getInt("seq"));

        // The pod-level pings and ad 1's icon view are checked only after all per-ad pings have
        // arrived, so they need no wait of their own.
        String[] pings = {"e=breakStart", "e=videoView", "ad=1&e=iconView"};
        for (String ad : new String[] {"ad=1", "ad=2"}) {
            for (String e : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
                // A new final string on each pass lets the lambda capture it; each ad must send
                // all six VAST events within 3 s.
                final String ping = "GET /track/ssai1?" + ad + "&e=" + e;
                assertTrue(ping, rig.runUntil(() -> rig.requested(ping), 3000));
            }
        }
        for (String p : pings) {
            assertTrue(p, rig.requested("GET /track/ssai1?" + p));
        }
    }

    @Test
    public void imaAdsLoaderPlaysTheConfiguredPrerollBeforeTheContent() throws Exception {
        rig.start("ima", null);
        long loaded = SystemClock.uptimeMillis();
        rig.load("vodima");

        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_ADPOD_STARTED, 10000));
        Bundle pod = rig.last(PlayerEvent.STREAMINFO_ADPOD_STARTED).data;
        assertEquals("preroll", pod.getString("type"));
        assertEquals(1, pod.getInt("numOfAds"));
        // IMA pods report "ima" as their stitcher type and put the ad id under the key adId,
        // unlike the adid and adID keys read on the other ad paths.
        assertEquals("ima", pod.getString("adStitcherType"));
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_AD_STARTED, 1000));
        assertEquals("ima-pre-1", rig.last(PlayerEvent.STREAMINFO_AD_STARTED).data.getString("adId"));
        // The pod end event is awaited before the six tracking pings, which go to /track/ima.
        assertTrue(rig.waitFor(AnalyticsEventType.EVENT_AD_POD_END, 6000));
        for (String e : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            assertTrue(e, rig.runUntil(() -> rig.requested("GET /track/ima?e=" + e), 2000));
        }
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_CONTENT_STARTED, 2000));
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PLAYLIST_COMPLETED, 15000));
        assertTrue(SystemClock.uptimeMillis() - loaded >= 13000);   // the 10 s content waited while the 3 s ad played
    }

    @Test
    public void vastPodFromAWrapperPlaysItsVideoAdThenItsVpaidAdThenTheContent() throws Exception {
        rig.start("basic", null);
        rig.load("vodvast");

        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_ADPOD_STARTED, 10000));
        assertTrue(rig.requested("GET /vast/wrapper.xml"));
        assertTrue(rig.requested("GET /vast/pod.xml"));
        Bundle pod = rig.last(PlayerEvent.STREAMINFO_ADPOD_STARTED).data;
        assertEquals("preroll", pod.getString("type"));
        // The pod holds two ads played as a preroll, with the video ad first.
        assertEquals(2, pod.getInt("numOfAds"));
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_AD_STARTED, 2000));
        assertEquals("pod-video", rig.last(PlayerEvent.STREAMINFO_AD_STARTED).data.getString("adID"));

        // the VPAID ad goes to the VPAID view, which runs the creative's script
        WebView vpaid = view(R.id.adVpaidView);
        assertTrue(rig.runUntil(() -> vpaid.getVisibility() == View.VISIBLE, 6000));
        // A JavaScript creative is loaded as a host page whose base URL is the creative's own URL,
        // which is why the WebView shadow reports vpaid.js as the base URL.
        assertEquals(rig.url("/vast/vpaid.js"), shadowOf(vpaid).getLastLoadDataWithBaseURL().baseUrl);
        for (String e : new String[] {"e=wrapperImpression", "e=wrapperStart", "ad=video&e=impression", "ad=video&e=start",
                "ad=video&e=midpoint", "ad=video&e=complete"}) {
            assertTrue(e, rig.runUntil(() -> rig.requested("GET /track/vast?" + e), 2000));
        }
        assertFalse(rig.has(PlayerEvent.STREAMINFO_CONTENT_STARTED));
        // the creative stops, as its script reports through the view's bridge
        Object bridge = shadowOf(vpaid).getJavascriptInterface("JalvilixVpaid");
        // VpaidBridge is a private inner class, so its public method is found by reflection and
        // made accessible before it is invoked.
        Method onAdEvent = bridge.getClass().getMethod("onAdEvent", String.class, String.class, boolean.class);
        onAdEvent.setAccessible(true);
        // a click-through that the player handles opens a web page, and nothing else
        onAdEvent.invoke(bridge, "AdClickThru", "standin://open", true);
        onAdEvent.invoke(bridge, "AdClickThru", rig.url("/click"), true);
        assertEquals(rig.url("/click"), openedPage().getDataString());
        // Taking the /click intent left no other started activity, which shows that the
        // custom-scheme click opened nothing.
        assertEquals(null, shadowOf(rig.activity).getNextStartedActivity());
        // AdStopped hides the view, loads a blank page and posts VIDEO_ENDED for the ad, which
        // moves the session on to the content.
        onAdEvent.invoke(bridge, "AdStopped", "", false);

        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_CONTENT_STARTED, 5000));
        assertEquals(View.GONE, vpaid.getVisibility());
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PLAYLIST_COMPLETED, 15000));
    }

    @Test
    public void anAdFreePodDuringThePodStillPlaysTheContent() throws Exception {
        rig.start("basic", null);
        rig.load("vodvast");
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_AD_STARTED, 10000));
        // An ad-free pod event during the first ad ends the pod early; the content then starts and
        // its vod1.m3u8 playlist is fetched.
        VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_FREE_POD, new Bundle());
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_CONTENT_STARTED, 10000));
        assertTrue(rig.runUntil(() -> rig.requested("GET /media/vod1.m3u8"), 5000));
    }

    private String body(String prefix) {
        // Takes the first recorded request that matches the prefix and returns everything after
        // the first space following the prefix, which is the body: "POST /video/livepal {..}"
        // yields "{..}".
        String r = rig.requests(prefix).get(0);
        return r.substring(r.indexOf(' ', prefix.length()) + 1);
    }

    @Test
    public void palNonceGoesWithTheVideoRequestAndToTheLiveStreamsUpdateUrl() throws Exception {
        rig.start("pal", null);
        rig.load("livepal");

        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));
        String nonce = new JSONObject(body("POST /video/livepal")).getJSONObject("ads").getJSONObject("dfp").getString("pal_nonce");
        // The nonce is URL-safe Base64 of a query-like string of signals, read here as UTF-8.
        String signals = new String(Base64.decode(nonce, Base64.URL_SAFE), "UTF-8");
        assertTrue(signals, signals.contains("&url=https://standin.example/videos&"));
        assertTrue(signals, signals.contains("&ppid=standin-ppid&"));
        // The viewport width and height must both be positive integers with no leading zero.
        assertTrue(signals, signals.matches(".*&vpw=[1-9][0-9]*&vph=[1-9][0-9]*&.*"));

        assertTrue(rig.runUntil(() -> rig.requested("POST /pal/update/standin-pal-session"), 5000));
        String update = new JSONObject(body("POST /pal/update/standin-pal-session")).getJSONObject("dfp").getString("pal_nonce");
        assertFalse(update.equals(nonce));
    }

    private String captionText() {
        return ((TextView) view(R.id.ccRawText)).getText().toString();
    }

    @Test
    public void ttmlId3And608CaptionsShowAtTheirTimes() throws Exception {
        rig.start("basic", null);
        rig.load("vodcc");

        assertTrue(rig.waitFor(PlayerEvent.VIDEO_CC_AVAILABLE, 10000));
        assertTrue(rig.requested("GET /ttml/vodcc.xml"));
        assertTrue(rig.runUntil(() -> playedTo(900), 500));
        assertTrue(rig.runUntil(() -> view(R.id.closedCaptionButton).getVisibility() == View.VISIBLE
                && "First caption".equals(captionText()), 1000));
        // ccText stays invisible until captions are turned on with the CC button, even though the
        // raw text already holds the cue.
        assertEquals(View.INVISIBLE, view(R.id.ccText).getVisibility());
        view(R.id.closedCaptionButton).performClick();
        assertTrue(rig.runUntil(() -> view(R.id.ccText).getVisibility() == View.VISIBLE, 1000));
        assertTrue(rig.runUntil(() -> "Second caption".equals(captionText()), 4000));
        assertTrue(rig.runUntil(() -> playedTo(3400), 500));

        // ID3 text frames, posted as the player's metadata output does: due at 4.5 s
        for (String frame : new String[] {"type=caption&payload=text%3DFrom%20ID3",
                "type=beacon&payload=" + java.net.URLEncoder.encode("{\"event_id\":\"E1\",\"title\":\"Stand-in show\"}", "UTF-8")}) {
            // Both frames share timestamp 4500, so both apply when the playhead reaches 4.5 s: the
            // caption frame replaces the caption text and the beacon frame sets the video title.
            Bundle metadata = new Bundle();
            metadata.putByteArray("metadata", frame.getBytes("UTF-8"));
            metadata.putLong("timestamp", 4500);
            VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_NEW_TIMED_METADATA, metadata);
        }
        assertTrue(rig.runUntil(() -> "From ID3".equals(captionText()), 3000));
        assertTrue(rig.runUntil(() -> playedTo(4400), 500));
        assertTrue(rig.runUntil(() -> "Stand-in show".equals(((TextView) view(R.id.videoTitle)).getText().toString()), 2000));
        assertTrue(rig.has(SdkEvent.NEW_BEACON_INFO));

        // CEA-608 cc_data (pop-on "HELLO" on row 15 of field 1), posted as the 608 decoder would: due at 6 s
        Bundle cc = new Bundle();
        cc.putByteArray("metadata", new byte[] {(byte) 0xFC, (byte) 0x94, 0x20, (byte) 0xFC, (byte) 0x94, (byte) 0xE0,
                (byte) 0xFC, (byte) 0xC8, (byte) 0x45, (byte) 0xFC, 0x4C, 0x4C, (byte) 0xFC, 0x4F, (byte) 0x80,
                (byte) 0xFC, (byte) 0x94, 0x2F});
        cc.putLong("timestamp", 6000);
        VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_NEW_METADATA_608, cc);
        View cc608 = view(R.id.cc608Holder);
        assertTrue(rig.runUntil(() -> cc608.getVisibility() == View.VISIBLE, 4000));
        assertTrue(rig.runUntil(() -> playedTo(5900), 500));
        // The holder's first child holds one view per row, so index 14 is the fifteenth row, and
        // that row's first child is its text.
        TextView row15 = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) cc608)
                .getChildAt(0)).getChildAt(14)).getChildAt(0);
        assertTrue(rig.runUntil(() -> "HELLO".equals(row15.getText().toString()), 1000));
        // The 608 caption shows in its own holder while ccText stays invisible.
        assertEquals(View.INVISIBLE, view(R.id.ccText).getVisibility());
    }
}
