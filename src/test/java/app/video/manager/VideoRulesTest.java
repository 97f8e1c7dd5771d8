/*
 * Runs feed video ads end to end through AdSdkTestRig, with placement data that each test writes
 * for itself. The tests cover ads whose media cannot play, a host template that lacks a thumbnail
 * view, and volume keys that turn into mute tracking only once the user has clicked the video.
 * Each test calls serve first, which builds and initializes the rig that tearDown closes.
 */
package app.video.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ads.request.Ad2;

import app.ads.AdSdkTestRig;

import jalvilix.core.SdkTestRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Video ads that cannot play, and the volume keys before the user has clicked. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
    private AdSdkTestRig rig;

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Replaces the rig with one whose placement.json lists the given placement objects, so a test
     * must call this before it touches rig.
     */
    private void serve(String placements) throws Exception {
        rig = new AdSdkTestRig(SdkTestRig.dataWith("adserver/sdk/placement.json",
                "{\"sys\":{\"viewableRatio\":50},\"placements\":[" + placements + "]}"), 0, 1);
        rig.init();
    }

    @Test
    public void aVideoThatCannotPlayShowsAnErrorAndIsNotPlacedAgain() throws Exception {
        // Ad 1 autoplays from none.mp4 and is expected to fail with VIDEO_SOURCE_ERROR as soon as
        // it is shown; ad 2 is click-to-play from the VAST URL none.xml.
        serve("{\"ad\":{\"adId\":1,\"filteringLevel\":\"AD\",\"adFormat\":\"IN_FEED_AUTO_PLAY_VIDEO\",\"title\":\"A\",\"videoSources\":[\"http://{{HOST}}/none.mp4\"]}},"
                + "{\"ad\":{\"adId\":2,\"filteringLevel\":\"AD\",\"adFormat\":\"IN_FEED_VIDEO\",\"title\":\"B\",\"vastUrl\":\"http://{{HOST}}/none.xml\"}}");
        rig.prefetch(2);
        rig.show();
        assertTrue(rig.runUntil(() -> rig.has("video error VIDEO_SOURCE_ERROR"), 3000));
        // Clicking the second ad fetches its VAST exactly once and yields the second video error.
        rig.view(1).performClick();
        assertTrue(rig.runUntil(() -> rig.events.stream().filter(e -> e.startsWith("video error")).count() == 2, 3000));
        assertEquals(1, rig.requests("/none.xml").size());
        // Rebinding the feed must not put either failed ad back, so both positions end up
        // unplaced.
        rig.list.getAdapter().notifyDataSetChanged();
        rig.idle();
        assertEquals("{0=false, 1=false}", rig.placed.toString());
    }

    /** A host video template without a thumbnail view. */
    public static class NoThumbnailVideoAd extends AdSdkTestRig.HostVideoAd {
        /**
         * Returning null makes the SDK fill and click a video ad that has no thumbnail to draw
         * into; the test passes if neither step throws.
         */
        @Override
        public ImageView getThumbnailView() { return null; }
    }

    @Test
    public void aVideoAdWithoutAThumbnailViewIsFilledAndTakesATap() throws Exception {
        serve("{\"ad\":{\"adId\":1,\"filteringLevel\":\"AD\",\"adFormat\":\"IN_FEED_VIDEO\",\"title\":\"A\",\"videoSources\":[\"http://{{HOST}}/adserver/media/ad.mp4\"]}}");
        // The host is swapped through reflection so that only video ads get this template; other
        // ad types keep the rig's default.
        ReflectionHelpers.setField(rig, "host", rig.new Host() {
            @Override
            public Class<?> getViewClass(int index, Ad2.AdType adType) {
                return adType == Ad2.AdType.VIDEO ? NoThumbnailVideoAd.class : super.getViewClass(index, adType);
            }
        });
        rig.prefetch(1);
        rig.show();
        assertEquals("A", rig.<TextView>child(0, "title").getText().toString());
        rig.view(0).performClick();
        rig.idle();
    }

    @Test
    public void volumeKeysTrackMuteOnlyAfterAClick() throws Exception {
        // The tracking data maps the mute event to id 7 with the query "&e=mute" on the base
        // "/t?ids=", so a mute is expected as "GET /t?ids=7&e=mute".
        serve("{\"ad\":{\"adId\":1,\"filteringLevel\":\"AD\",\"adFormat\":\"IN_FEED_AUTO_PLAY_VIDEO\",\"title\":\"A\",\"baseUrl\":\"http://{{HOST}}/t?ids=\","
                + "\"videoSources\":[\"http://{{HOST}}/adserver/media/ad.mp4\"],\"trackingJson\":{\"map\":{"
                + "\"mute\":{\"first\":[7],\"qs\":\"&e=mute\",\"freq\":0},\"click\":{\"first\":[9],\"qs\":\"&e=click\",\"freq\":2}},"
                + "\"events\":{\"content\":{\"mute\":[\"mute\"],\"click\":[\"click\"]}}}}}");
        rig.prefetch(1);
        rig.show();
        assertTrue(rig.runUntil(() -> rig.has("video started"), 5000));
        AudioManager audio = (AudioManager) rig.activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // The feed itself has the focus, so its key listener gets the keys.
        rig.list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rig.list.setFocusableInTouchMode(true);
        rig.list.requestFocus();
        // The feed's key listener hands the key to every video ad in it.
        rig.list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        rig.idle();
        // Before any click, the key must not cause a mute request.
        assertTrue(rig.requests("e=mute").isEmpty());
        // Clicking the video view counts as the user's click, after which the same key must yield
        // exactly one mute request within a second.
        rig.child(0, "video").performClick();
        rig.idle();
        rig.list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(rig.runUntil(() -> rig.requests("GET /t?ids=7&e=mute").size() == 1, 1000));
    }
}
