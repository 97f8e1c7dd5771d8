/*
 * Drives PlayerUIManager on a real PlayerUiView inside a Robolectric activity, sending player and
 * analytics events straight to its handlers and checking view visibility and text. Most view
 * changes show up only after the main looper is idled. For that reason each event is followed by
 * idle(), and timed hides are reached by moving the looper's clock with idleFor. The SDK is
 * started first because the manager posts its own events to it. Views are found by resource id
 * inside the player view, so the tests depend on those ids in its layout.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.analytics.DeviceDetector.AnalyticsEventType;
import com.media.sdk.R;

import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkTestRig;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How the player UI manager sets the player view for the player's events, and the caption settings. */
@RunWith(RobolectricTestRunner.class)
public class PlayerUiRulesTest {
    private PlayerUiView view;
    private PlayerUIManager ui;

    @Rule
    public final SdkTestRig rig = new SdkTestRig();

    @Before
    public void setUp() {
        rig.start("basic", null);        // the SDK, which the manager posts its events to
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PlayerUiView(activity);
        activity.setContentView(view);
        // The manager is built over the view after the view is set as the activity's content.
        ui = new PlayerUIManager(activity, view);
    }

    private <T extends View> T view(int id) {
        return view.findViewById(id);
    }

    /**
     * Sends one player event carrying curIsVod and, when key is given, one long value. It then
     * idles the main looper so that posted view changes are applied before any assertion.
     */
    private void event(PlayerEvent event, boolean vod, String key, long value) {
        Bundle b = new Bundle();
        b.putBoolean("curIsVod", vod);
        if (key != null) {
            b.putLong(key, value);
        }
        ui.onPlayerEvent(event, b);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void controlBarShowsLiveOrVodControlsAndTheAdState() {
        event(PlayerEvent.VIDEO_STARTED, false, null, 0);
        // A live start shows the live button and removes the seek bar and the time.
        assertEquals(View.VISIBLE, view(R.id.liveButton).getVisibility());
        assertEquals(View.GONE, view(R.id.seekBar).getVisibility());
        assertEquals(View.GONE, view(R.id.videoTime).getVisibility());
        assertEquals("LIVE", text(R.id.liveButton));
        event(PlayerEvent.VIDEO_PAUSED, false, null, 0);
        // Pausing live relabels the button as "Go LIVE" and shows the play button.
        assertEquals("Go LIVE", text(R.id.liveButton));
        assertEquals(View.VISIBLE, view(R.id.playButton).getVisibility());

        event(PlayerEvent.VIDEO_STARTED, true, null, 0);
        assertEquals(View.GONE, view(R.id.liveButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.seekBar).getVisibility());
        // In VOD the play button is INVISIBLE, keeping its space, rather than GONE.
        assertEquals(View.INVISIBLE, view(R.id.playButton).getVisibility());
        Bundle playhead = new Bundle();
        playhead.putLong("position", 45000);
        playhead.putLong("duration", 3_723_000);
        ui.onPlayerEvent(PlayerEvent.VIDEO_PLAYHEAD, playhead);
        shadowOf(Looper.getMainLooper()).idle();
        // 45000 ms is 0:45. 3,723,000 ms is 3723 s, or 1 h 2 min 3 s, so the hour appears and
        // minutes and seconds are padded to two digits.
        assertEquals("0:45/1:02:03", text(R.id.videoTime));

        // an ad in VOD: the ad's full-screen button, no seek bar, and the bar hides
        event(PlayerEvent.STREAMINFO_AD_STARTED, true, null, 0);
        // The one-second idle lets the bar's delayed hide run after the ad starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view(R.id.adFullScreenButton).getVisibility());
        assertEquals(View.GONE, view(R.id.seekBar).getVisibility());
        // The bar is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view(R.id.jalvilixControlBar).getVisibility());
        event(PlayerEvent.STREAMINFO_CONTENT_STARTED, true, null, 0);
        assertEquals(View.VISIBLE, view(R.id.seekBar).getVisibility());

        event(PlayerEvent.VIDEO_BUFFERING_STARTED, true, null, 0);
        assertEquals(View.VISIBLE, view(R.id.spinningWheel).getVisibility());
        event(PlayerEvent.VIDEO_BUFFERING_COMPLETED, true, null, 0);
        assertEquals(View.GONE, view(R.id.spinningWheel).getVisibility());
        event(PlayerEvent.VIDEO_PLAYBACK_ERROR, true, null, 0);          // one that can't be retried
        assertEquals(View.VISIBLE, view(R.id.errorButton).getVisibility());

        event(PlayerEvent.VIDEO_ENDED, true, null, 0);
        // Playback ending brings up the black screen.
        assertEquals(View.VISIBLE, view(R.id.blackScreen).getVisibility());
    }

    @Test
    public void tappingTheVideoShowsTheBarWhichHidesAgainAfterItsTimeout() {
        event(PlayerEvent.VIDEO_ENDED, true, null, 0);                 // hides the bar
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View bar = view(R.id.jalvilixControlBar);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        ui.refreshAutoHideControlBar();                                  // what a tap on the video does
        // The bar is visible 500 ms after the tap and hidden again 3 s later, so the hide comes
        // between 0.5 and 3.5 s after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // the title comes with the stream's beacons; at the bottom a long one is cut at 50
        Bundle beacon = new Bundle();
        beacon.putString("title", "Evening news");
        ui.onEnumEvent(AnalyticsEventType.EVENT_STREAM_BEACON, beacon);
        shadowOf(Looper.getMainLooper()).idle();
        // At the default position, a short title is shown whole.
        assertEquals("Evening news", text(R.id.videoTitle));
        view.controlBarView.setVideoTitlePosition(PlayerUiView.ControlBarPosition.BOTTOM);
        // A 55-character title. At the bottom it keeps its first 50 characters and gets "..."
        // appended.
        beacon.putString("title", "0123456789012345678901234567890123456789012345678901234");
        ui.onEnumEvent(AnalyticsEventType.EVENT_STREAM_BEACON, beacon);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01234567890123456789012345678901234567890123456789...", text(R.id.videoTitle));
    }

    @Test
    public void captionsToggleAndTheirSettingsPanelRestylesThem() {
        Bundle caption = new Bundle();
        caption.putString("caption", "Hello");
        ui.onEnumEvent(AnalyticsEventType.REQUEST_CC_PRINT_TO_TEXTBOX, caption);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.closedCaptionButton).getVisibility());
        // A caption arriving shows the CC button but leaves the caption box INVISIBLE until the
        // button is tapped.
        assertEquals(View.INVISIBLE, view(R.id.ccText).getVisibility());
        view(R.id.closedCaptionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.ccText).getVisibility());
        // The first caption came while the box was hidden. Posting one again after the toggle
        // fills ccRawText.
        ui.onEnumEvent(AnalyticsEventType.REQUEST_CC_PRINT_TO_TEXTBOX, caption);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", text(R.id.ccRawText));

        // a tap on the caption box opens the settings
        view(R.id.ccText).performClick();
        ViewGroup settings = view(R.id.cc_settings_ui);
        assertEquals(View.VISIBLE, settings.getVisibility());
        float size = ((TextView) view(R.id.ccRawText)).getTextSize();
        button(settings, "Larger text").performClick();
        // "Larger text" adds 2 sp. getTextSize returns pixels, so the expected growth is 2 times
        // scaledDensity.
        assertEquals(size + 2 * view.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) view(R.id.ccRawText)).getTextSize(), 0.01f);
        button(settings, "Close").performClick();
        // Close hides the panel as GONE.
        assertEquals(View.GONE, settings.getVisibility());

        view.closedCaptionApi.setVisibility(View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Visibility set through closedCaptionApi reaches the ccText view once the looper has run.
        assertEquals(View.INVISIBLE, view(R.id.ccText).getVisibility());
    }

    @Test
    public void theControlBarApiHidesTheBarForGoneAsForInvisible() {
        View bar = view(R.id.jalvilixControlBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        view.controlBarApi.setVisibility(View.GONE);
        // The API turns GONE into INVISIBLE, so the bar keeps its space. This happens with no
        // looper idle.
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void aVastAdEventAfterCloseIsDropped() {
        ui.close();
        Bundle vast = new Bundle();
        vast.putString("vast", "{\"icons\":[]}");
        // After close, the VAST handler returns false.
        assertEquals(false, ui.onEnumEvent(AnalyticsEventType.EVENT_INCOMING_VAST_AD, vast));
    }

    @Test
    public void draggingTheCaptionBoxMovesItAsFarAsTheFinger() {
        View box = view(R.id.ccText);
        float x = box.getX();
        long now = android.os.SystemClock.uptimeMillis();
        // Down at x 10 and a move to x 30 in the box's own coordinates. The box should shift by
        // the 20-pixel difference.
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_MOVE, 30, 10, 0));
        assertEquals(x + 20, box.getX(), 0.01f);
    }

    private static Button button(ViewGroup group, String label) {
        // Searches only the group's direct children by label. A button nested deeper is not found
        // and ends in an AssertionError.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
