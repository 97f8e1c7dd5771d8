/*
 * Tests VideoSdkImpl through the rig, with one extra server file: live2.json, a live video whose
 * failover channel is live1 and whose stream is live1's playlist. The first test checks that
 * loads, controls and queued requests are refused until initPlayer gets a view and again after
 * close. It also checks that turning off metadata fetching keeps a new program from reaching the
 * server. The failover tests call tryFailover repeatedly and count both video fetches per channel
 * and VIDEO_STARTED events to see which channel each attempt reloaded.
 */
package jalvilix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.analytics.DeviceDetector.AnalyticsEventType;
import app.player.jalvilix.RequestHandler;
import com.jalvilix.androidsdk.player.PlayerUiView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VideoSdkImpl: the request queue's start and stop, and the live failover rules. */
@RunWith(RobolectricTestRunner.class)
public class VideoSdkImplTest {
    @Rule
    public final SdkTestRig rig = new SdkTestRig(SdkTestRig.dataWith("video/live2.json",
            "{\"video_type\":2,\"upload_id\":\"live2\",\"failover_channel\":\"live1\",\"published_urls\":"
                    + "[{\"format\":\"m3u8-variant\",\"embed_url\":\"http://{{HOST}}/media/live1.m3u8\"}]}"));

    @Before
    public void setUp() {
        // Only the config is set up here; each test starts the SDK its own way.
        rig.initConfig("basic", null);
    }

    @Test
    public void requestsAreTakenOnlyWhileThePlayerIsUp() throws Exception {
        // Init without initPlayer, so no player runs. The first callback records nothing, and only
        // the second feeds rig.events.
        rig.sdk = VideoSdk.init(rig.activity, (e, a) -> false, (e, m, a) -> rig.events.add(new SdkTestRig.Event(e, m, a)));
        VideoSdkImpl impl = (VideoSdkImpl) rig.sdk;
        assertFalse(impl.enqueueRequest(RequestHandler.RequestType.STOP, null, null));
        assertFalse(rig.controller().load("vod1", VideoType.VIDEO_TYPE_MCP, EventPayload.create()));
        // initPlayer with a null view is refused as well.
        assertFalse(rig.controller().initPlayer(rig.activity, null));
        assertFalse(rig.controller().pause());
        // 200 simulated ms pass to show that nothing refused above starts later on the looper.
        rig.runUntil(() -> false, 200);
        assertFalse(rig.has(SdkEvent.SDK_READY));

        assertTrue(rig.controller().initPlayer(rig.activity, new PlayerUiView(rig.activity)));
        assertTrue(rig.waitFor(SdkEvent.SDK_READY, 1000));
        // An empty id is refused before any VIDEO_LOAD_STARTED event.
        assertFalse(rig.controller().load("", VideoType.VIDEO_TYPE_MCP, EventPayload.create()));
        assertFalse(rig.has(SdkEvent.VIDEO_LOAD_STARTED));
        assertTrue(impl.enqueueRequest(RequestHandler.RequestType.STOP, null, null));

        // without metadata fetching a new program is not looked up
        JalvilixConfig.getInstance().extras.fetchMetadataEnabled = false;
        rig.controller().load("live1", VideoType.VIDEO_TYPE_MCP, EventPayload.create());
        assertTrue(rig.has(SdkEvent.VIDEO_LOAD_STARTED));
        assertTrue(rig.waitFor(SdkEvent.VIDEO_LOAD_SUCCESS, 5000));
        Bundle event = new Bundle();
        event.putString("id", "EP0001");
        event.putString("type", "upid");
        // With fetching off, the event is not taken; the request count after close confirms that
        // no /event/ lookup reached the server.
        assertFalse(impl.dispatchLibraryEvent(AnalyticsEventType.EVENT_NEW_EVENT, event));
        JalvilixConfig.getInstance().extras.fetchMetadataEnabled = true;

        assertTrue(impl.close());
        assertFalse(impl.enqueueRequest(RequestHandler.RequestType.STOP, null, null));
        rig.runUntil(() -> false, 500);
        assertEquals(0, rig.requests("POST /event/").size());
        // The SDK is already closed, so clearing the field keeps the rule's close from closing it
        // again.
        rig.sdk = null;
    }

    @Test
    public void liveFailoverRetriesThenSwitchesChannelAndCountsAfresh() throws Exception {
        rig.initSdk();
        VideoSdkImpl impl = (VideoSdkImpl) rig.sdk;
        rig.load("live2");
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));

        // attempts 2 and 3 (of maxFailoverCount 3) reload the same channel, the next one switches
        failsOverTo(impl, "live2");
        failsOverTo(impl, "live2");
        // Reloads of the same channel raise no failover success; only the switch to another
        // channel does.
        assertFalse(rig.has(SdkEvent.VIDEO_FAILOVER_SUCCESS));
        failsOverTo(impl, "live1");
        assertTrue(rig.waitFor(SdkEvent.VIDEO_FAILOVER_SUCCESS, 1000));
        assertEquals("live1", rig.last(SdkEvent.VIDEO_FAILOVER_SUCCESS).data.getString("failoverchannel"));

        // live1 has no failover channel; a failover after the reset interval starts counting again
        failsOverTo(impl, "live1");
        failsOverTo(impl, "live1");
        // An interval of 1 ms plus 5 ms of real sleep puts the next attempt past the reset
        // interval, which runs on System.currentTimeMillis. That attempt then counts from the
        // start instead of continuing after the two before it.
        JalvilixConfig.getInstance().extras.failoverResetInterval = 1;
        Thread.sleep(5);
        failsOverTo(impl, "live1");
        // Restored so that the two attempts that follow continue the fresh count.
        JalvilixConfig.getInstance().extras.failoverResetInterval = 60000;
        failsOverTo(impl, "live1");
        failsOverTo(impl, "live1");
        assertFalse(rig.has(SdkEvent.VIDEO_FAILOVER_FAILURE));
        // The count is used up and live1 names no failover channel, so the call is refused and a
        // failure event follows.
        assertFalse(impl.tryFailover());
        assertTrue(rig.waitFor(SdkEvent.VIDEO_FAILOVER_FAILURE, 1000));
    }

    /** tryFailover, then waits until the given channel is fetched once more and plays. */
    private void failsOverTo(VideoSdkImpl impl, String channel) {
        // Counts are taken before the call, so the wait needs exactly one more fetch of the
        // channel and at least one more start. A second extra fetch before that start would keep
        // the equality false until the timeout.
        int fetched = rig.requests("POST /video/" + channel).size();
        int started = rig.count(PlayerEvent.VIDEO_STARTED);
        assertTrue(impl.tryFailover());
        assertTrue(rig.runUntil(() -> rig.requests("POST /video/" + channel).size() == fetched + 1
                && rig.count(PlayerEvent.VIDEO_STARTED) > started, 10000));
    }

    @Test
    public void vodAndUrlVideosDoNotFailOver() throws Exception {
        rig.initSdk();
        VideoSdkImpl impl = (VideoSdkImpl) rig.sdk;
        rig.load("vod1");
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));
        // An MCP VOD is refused outright.
        assertFalse(impl.tryFailover());
        // A failover asked for by a library event ends in a playback error instead. The default
        // true in getBoolean makes a missing canRetry key fail the check.
        VideoSdk.postLibraryEvent(AnalyticsEventType.REQUEST_VIDEO_FAILOVER, new Bundle());
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PLAYBACK_ERROR, 1000));
        assertFalse(rig.last(PlayerEvent.VIDEO_PLAYBACK_ERROR).data.getBoolean("canRetry", true));

        // Loaded directly because rig.load always sets isVod true, and this must be a live URL.
        rig.controller().load(new JSONObject().put("url", rig.url("/media/live1.m3u8")).put("isVod", false)
                .put("video_format", "hls").toString(), VideoType.VIDEO_TYPE_URL, EventPayload.create());
        // count == 2 waits for the second start, since has would already match the first.
        assertTrue(rig.runUntil(() -> rig.count(PlayerEvent.VIDEO_STARTED) == 2, 10000));
        assertFalse(impl.tryFailover());
        // The only video fetch is vod1's; the URL load and the refused failovers fetched nothing.
        assertEquals(1, rig.requests("POST /video/").size());
    }
}
