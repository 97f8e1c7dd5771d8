package jalvilix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.analytics.DeviceDetector.AnalyticsEventType;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The video SDK's core jobs, each through its real start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VideoSdkJobsTest {
    @Rule
    public final SdkTestRig rig = new SdkTestRig();

    private List<Enum<?>> types() {
        // Playhead events are left out because they repeat all through playback; indexOf on the
        // result then gives each type's first position.
        List<Enum<?>> types = new ArrayList<>();
        for (SdkTestRig.Event e : rig.events) {
            if (e.type != PlayerEvent.VIDEO_PLAYHEAD) types.add(e.type);
        }
        return types;
    }

    @Test
    public void configIsFetchedMergedWithTheUserConfigAndSplitIntoPlugins() throws Exception {
        // The user config overrides freewheel's profileId, adds a dfp iu and sets tve
        // authorization to "no". The asserts then show which values come from the user and which
        // from the server's anvack data.
        rig.initConfig("basic", new JSONObject("{\"plugins\":{\"freewheel\":{\"profileId\":\"user_profile\"},"
                + "\"dfp\":{\"iu\":\"/123/standin\"}},\"restrictions\":{\"authorizations\":{\"tve\":\"no\"}}}"));
        JalvilixConfig config = JalvilixConfig.getInstance();

        assertTrue(rig.requested("GET /anvacks/basic?apikey=YOUR_API_KEY"));
        assertEquals("basic", config.anvack);
        // The time URL keeps its {{ANVACK}} placeholder in the config; the anvack=basic request in
        // the next test shows it is filled in when the request is made.
        assertEquals(rig.url("/time?anvack={{ANVACK}}"), config.api.getString("time"));
        assertEquals("user_profile", config.freewheel.getString("profileId"));
        // The user's profileId is also found under profile_id.
        assertEquals("user_profile", config.freewheel.getString("profile_id"));
        // network_id and cmsid are not in the user config, so they come from the server data.
        assertEquals("96749", config.freewheel.getString("network_id"));
        assertEquals("/123/standin", config.dfp.getString("iu"));
        assertEquals("[cmsid]", config.dfp.getString("cmsid"));
        assertTrue(config.plugins.isActive(JalvilixConfig.PluginName.dfp));
        assertFalse(config.plugins.isActive(JalvilixConfig.PluginName.conviva));
        // tve set to "no" by the user turns that authorization off.
        assertFalse(config.auth.isAuthorizationEnabled2(JalvilixConfig.ProviderParam.tve));
    }

    @Test
    public void initPlayerStartsTheSdk() throws Exception {
        VideoSdk sdk = rig.start("basic", null);

        assertTrue(rig.waitFor(SdkEvent.SDK_READY, 2000));
        assertNotNull(sdk.controller.getPlayer());
        assertTrue(((VideoSdkImpl) sdk).started);
    }

    @Test
    public void mcpVideoLoadsAndPlaysToTheEnd() throws Exception {
        rig.start("basic", null);
        assertTrue(rig.load("vod1"));

        // 30000 simulated ms leave room for the load plus the 10000 ms video.
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PLAYLIST_COMPLETED, 30000));
        // Matching stops at anvtrid=, so its value does not matter.
        assertTrue(rig.requested("GET /time?anvack=basic&anvtrid="));
        assertTrue(rig.requested("POST /tve/authorized?anvack=basic&anvtrid="));
        assertTrue(rig.requested("POST /video/vod1?anvack=basic&anvtrid="));
        // For an MCP load the event gives the id as mcpid and the stream URL as playURL.
        Bundle success = rig.last(SdkEvent.VIDEO_LOAD_SUCCESS).data;
        assertEquals("vod1", success.getString("mcpid"));
        assertEquals(rig.url("/media/vod1.m3u8"), success.getString("playURL"));
        assertEquals(10000, rig.last(PlayerEvent.VIDEO_PREPARED).data.getLong("duration"));
        assertTrue(rig.count(PlayerEvent.VIDEO_PLAYHEAD) > 3);
        List<Enum<?>> types = types();
        int loaded = types.indexOf(SdkEvent.VIDEO_LOAD_SUCCESS);
        // Each indexOf is a first occurrence, so the chain checks that load started, load success,
        // prepared, started and ended first appear in that order.
        assertTrue(types.indexOf(SdkEvent.VIDEO_LOAD_STARTED) < loaded);
        assertTrue(loaded < types.indexOf(PlayerEvent.VIDEO_PREPARED));
        assertTrue(types.indexOf(PlayerEvent.VIDEO_PREPARED) < types.indexOf(PlayerEvent.VIDEO_STARTED));
        assertTrue(types.indexOf(PlayerEvent.VIDEO_STARTED) < types.indexOf(PlayerEvent.VIDEO_ENDED));
    }

    @Test
    public void urlAndDirectVideoJsonLoad() throws Exception {
        rig.start("basic", null);
        String url = rig.url("/media/vod1.m3u8");
        assertTrue(rig.load(url));

        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));
        assertEquals(VideoType.VIDEO_TYPE_URL, rig.controller().getVideoType());
        // For a URL load the URL itself fills the mcpid field, and no video fetch is made.
        assertEquals(url, rig.last(SdkEvent.VIDEO_LOAD_SUCCESS).data.getString("mcpid"));
        assertFalse(rig.requested("POST /video/"));

        // Cleared so that the next waitFor waits for the second video's start rather than matching
        // the first.
        rig.events.clear();
        String directUrl = rig.url("/media/ssai1.m3u8");
        JSONObject direct = new JSONObject().put("url", directUrl).put("video_format", "hls").put("isVod", true);
        assertTrue(rig.controller().load(direct.toString(), VideoType.VIDEO_TYPE_MCP_DIRECT, EventPayload.create()));
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));
        assertEquals(VideoType.VIDEO_TYPE_MCP_DIRECT, rig.controller().getVideoType());
        // A direct video is still posted to the server, under the xurl path.
        assertTrue(rig.requested("POST /video/xurl?anvack=basic&anvtrid="));
        String plan = null;
        for (String r : rig.server.requests()) {
            // A request reads method, path and body separated by spaces. Searching for a space
            // from index 5 skips the one after POST, so the substring is the body, and the last
            // rtyp=plan request wins.
            if (r.contains("rtyp=plan")) plan = r.substring(r.indexOf(' ', 5) + 1);
        }
        JSONObject content = new JSONObject(plan).getJSONObject("content");
        assertEquals(directUrl, content.getString("xurl"));
        // video_type is sent as the string "0".
        assertEquals("0", content.getString("video_type"));
        assertTrue(rig.requested("GET /media/ssai1.m3u8"));
    }

    @Test
    public void playbackControls() throws Exception {
        rig.start("basic", null);
        rig.load("vod1");
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));
        assertEquals(VideoType.VIDEO_TYPE_MCP, rig.controller().getVideoType());

        assertTrue(rig.controller().pause());
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_PAUSED, 2000));
        // getStatus is read only once playback is paused or stopped.
        assertEquals("Paused", rig.controller().getStatus().getString("state"));
        assertTrue(rig.controller().resume());
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_RESUMED, 2000));
        assertTrue(rig.controller().seek(30));
        // The playhead must reach 3000 within 4000 simulated ms after the seek.
        assertTrue(rig.runUntil(() -> rig.playhead() >= 3000, 4000));
        assertTrue(rig.controller().pause());
        assertTrue(rig.controller().setVolume(0.5f));
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_VOLUME_CHANGED, 2000));
        assertTrue(rig.controller().mute());
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_MUTED, 2000));
        assertTrue(rig.controller().unmute());
        // count > 1 asks for a VIDEO_UNMUTED beyond the first, because waitFor would be met by any
        // earlier one.
        assertTrue(rig.runUntil(() -> rig.count(PlayerEvent.VIDEO_UNMUTED) > 1, 2000));
        assertTrue(rig.controller().stop());
        // stop ends the video without completing the playlist and leaves the state Idle.
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_ENDED, 2000));
        assertFalse(rig.has(PlayerEvent.VIDEO_PLAYLIST_COMPLETED));
        assertEquals("Idle", rig.controller().getStatus().getString("state"));
    }

    @Test
    public void liveStreamFailsOverToTheBackupUrl() throws Exception {
        rig.start("basic", null);
        rig.load("livedown");

        // 20000 ms allow for the failed first URL before the backup starts.
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 20000));
        assertTrue(rig.requested("GET /media/down.m3u8"));
        assertTrue(rig.requested("GET /media/live1-backup.m3u8"));
        // There is one load success per URL tried, and the last names the backup.
        assertEquals(2, rig.count(SdkEvent.VIDEO_LOAD_SUCCESS));
        assertEquals(rig.url("/media/live1-backup.m3u8"), rig.last(SdkEvent.VIDEO_LOAD_SUCCESS).data.getString("playURL"));
        assertEquals("live", rig.controller().getStatus().getString("videoType"));
    }

    @Test
    public void newProgramInALiveStreamFetchesItsMetadata() throws Exception {
        rig.start("basic", null);
        rig.load("live1");
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));

        Bundle metadata = new Bundle();
        // The cue is a query string whose payload is URL-encoded JSON naming the program; it is
        // posted as raw bytes with a timestamp.
        String cue = "type=cue&payload=" + URLEncoder.encode("{\"type\":\"cid\",\"upip\":\"EP0001\"}", "UTF-8");
        metadata.putByteArray("metadata", cue.getBytes("UTF-8"));
        metadata.putLong("timestamp", 1000);
        VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_NEW_METADATA, metadata);

        assertTrue(rig.waitFor(SdkEvent.NEW_PROGRAM_METADATA, 5000));
        assertTrue(rig.has(SdkEvent.NEW_PROGRAM_WILL_START));
        // The program named in the cue is looked up under /event/upid/ with its id.
        assertTrue(rig.requested("POST /event/upid/EP0001?anvack=basic&anvtrid="));
        JSONObject program = new JSONObject(rig.last(SdkEvent.NEW_PROGRAM_METADATA).data.getString("metaDataString"));
        // The rating comes from the server's answer, so it shows the fetched metadata reached the
        // event.
        assertEquals("TV-PG", program.getJSONObject("event").getJSONObject("custom_metadata_map").getString("rovi_tv_rating"));
        assertFalse(rig.has(SdkEvent.AUTHZ_ERROR));
    }

    @Test
    public void tveRefusalIsAnAuthorizationError() throws Exception {
        // The user config replaces the tve endpoint with one that refuses.
        rig.start("basic", new JSONObject().put("api", new JSONObject().put("tve", rig.url("/tve/denied?anvack={{ANVACK}}"))));
        rig.load("vod1");

        assertTrue(rig.waitFor(SdkEvent.AUTHZ_ERROR, 5000));
        Bundle authz = rig.last(SdkEvent.AUTHZ_ERROR).data;
        // The authorization error id is the enum's ordinal.
        assertEquals(AuthzFailure.AUTHZ_TVE_GEO_ZIP.ordinal(), authz.getInt("authZErrorID"));
        assertEquals("This program is not available in your area.", rig.last(SdkEvent.AUTHZ_ERROR).message);
        assertTrue(rig.waitFor(SdkEvent.VIDEO_LOAD_FAILURE, 1000));
        assertEquals(321, rig.last(SdkEvent.VIDEO_LOAD_FAILURE).data.getInt("errorCode"));
        assertEquals(ErrorCode.JALVILIX_GEOZIP_RESTRICTION.getCode(), rig.last(SdkEvent.VIDEO_LOAD_FAILURE).data.getInt("errorType"));
        // Authorization fails before the video is fetched, so no POST /video/ is made and no load
        // success follows.
        assertFalse(rig.requested("POST /video/"));
        assertFalse(rig.has(SdkEvent.VIDEO_LOAD_SUCCESS));
    }
}
