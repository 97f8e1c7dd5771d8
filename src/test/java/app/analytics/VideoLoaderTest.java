/*
 * Tests VideoLoader's static entry points against answers served by the rig. loadVideo is covered
 * with the video API, the TVE check that runs before it, and the MVPD branch. loadDirectUrl is
 * covered with JSON-described URLs, and handleLinearMetadata with program lookups. Results are
 * read in two places: the returned Pair (all playables, then the one to play), or null on failure,
 * and the SDK events the rig recorded, whose Bundles carry codes, messages and extras.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.jalvilix.androidsdk.player.playable.Playable;
import com.jalvilix.androidsdk.util.Pair;

import jalvilix.core.AuthzFailure;
import jalvilix.core.ErrorCode;
import jalvilix.core.EventPayload;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.SdkEvent;
import jalvilix.core.SdkTestRig;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VideoLoader: the video API's answer, the TVE check, direct URLs and linear metadata. */
@RunWith(RobolectricTestRunner.class)
public class VideoLoaderTest {
    /**
     * Extra server files are keyed by path, and the ids loaded below match their file names;
     * live-full is wrapped in a JSONP callback that the loader must strip. Ids with no file, such
     * as nosuch and missing, get no answer.
     */
    @Rule
    public final SdkTestRig rig = new SdkTestRig(SdkTestRig.dataWith(
            "video/err-channel.json", "{\"exception\":{\"code\":342,\"desc\":\"Blackout\",\"user_msg\":\"Not now\"}}",
            "video/err-tve.json", "{\"exception\":{\"code\":103,\"user_msg\":\"Not in your area\"}}",
            "video/no-urls.json", "{\"video_type\":1,\"published_urls\":[]}",
            "video/live-full.json", "jalvilixVideoJSONLoaded({\"video_type\":2,\"upload_id\":\"u1\","
                    + "\"failover_channel\":\"live1\",\"rstv\":{\"begin\":90},\"published_urls\":["
                    + "{\"format\":\"mp4\",\"embed_url\":\"http://h/a.mp4\"},"
                    + "{\"format\":\"m3u8-variant\",\"embed_url\":\"http://h/main.m3u8\",\"backup_url\":\"http://h/backup.m3u8\"}],"
                    + "\"captions\":[{\"format\":\"WebVTT\",\"url\":\"http://h/c.vtt\"},{\"format\":\"SMPTE-TT\",\"url\":\"http://h/c.xml\"}]})",
            "tve/home.json", "{\"user\":{\"tve-authorized\":false,\"not_authorized_code\":301}}",
            "tve/device.json", "{\"user\":{\"tve-authorized\":false,\"not_authorized_code\":312}}",
            "tve/other.json", "{\"user\":{\"tve-authorized\":false,\"not_authorized_code\":399}}",
            "tve/broken.json", "{\"nouser\":true}",
            "event/upid/BLACKOUT.json", "{\"exception\":{\"user_msg\":\"Blacked out\"}}",
            "event/upid/NOTVE.json", "{\"event\":{\"custom_metadata_map\":{\"tveauthorized\":\"no\"}}}"));

    @Before
    public void setUp() {
        rig.start("basic", null);
        // Waiting for SDK_READY before clearing keeps startup events out of every test's has and
        // last checks.
        rig.waitFor(SdkEvent.SDK_READY, 2000);
        rig.events.clear();
    }

    private Pair<ArrayList<Playable>, Playable> load(String id, boolean failover) {
        // The 200 ms loop after the call lets queued events reach rig.events; the result is
        // returned as is, null when the load failed.
        Pair<ArrayList<Playable>, Playable> result = VideoLoader.loadVideo(id, failover, EventPayload.create(), null, null);
        rig.runUntil(() -> false, 200);
        return result;
    }

    private void useTve(String file) throws Exception {
        // The merged api.tve URL leaves {{ANVACK}} for the SDK to fill, and the file name picks
        // which TVE answer the check receives.
        JalvilixConfig.getInstance().mergeUserConfig(new JSONObject().put("api",
                new JSONObject().put("tve", rig.url("/tve/" + file + "?anvack={{ANVACK}}"))));
    }

    @Test
    public void backendErrorsBecomeLoadFailuresOfTheirKind() {
        // Each row holds id, errorCode, ErrorCode kind and message: no-urls has an empty
        // published_urls, so it fails with -301 DEVELOPER; nosuch has no file, so -999
        // NETWORK_FAILURE.
        Object[][] cases = {{"err-channel", 342, ErrorCode.BACKEND_ERROR, "Blackout"},
                {"err-tve", 103, ErrorCode.GENERIC, "Not in your area"},
                {"no-urls", -301, ErrorCode.DEVELOPER, "Unable to find play URL"},
                {"nosuch", -999, ErrorCode.NETWORK_FAILURE, "Unable to connect to backend"}};
        for (Object[] c : cases) {
            String id = (String) c[0];
            // Clearing per row makes has and last see only this row's events.
            rig.events.clear();
            assertNull(load(id, false));
            Bundle failure = rig.last(SdkEvent.VIDEO_LOAD_FAILURE).data;
            assertEquals(id, (int) c[1], failure.getInt("errorCode"));
            assertEquals(id, ((ErrorCode) c[2]).getCode(), failure.getInt("errorType"));
            assertEquals(id, c[3], failure.getString("message"));
            assertFalse(rig.has(SdkEvent.VIDEO_LOAD_SUCCESS));
            // Only the code 103 answer also raises an authorization error, as geo zip; the other
            // rows must not.
            if (id.equals("err-tve")) {
                assertEquals(AuthzFailure.AUTHZ_TVE_GEO_ZIP.ordinal(), rig.last(SdkEvent.AUTHZ_ERROR).data.getInt("authZErrorID"));
            } else {
                assertFalse(id, rig.has(SdkEvent.AUTHZ_ERROR));
            }
        }
    }

    @Test
    public void theAnswerShapesThePlayable() {
        Pair<ArrayList<Playable>, Playable> live = load("live-full", false);
        Playable play = live.second;
        // Of the two published URLs only the m3u8 variant becomes a playable; its backup_url is
        // kept as URL 1.
        assertEquals(1, live.first.size());
        assertEquals("http://h/main.m3u8", play.getCurrentUrl().toString());
        assertEquals("http://h/backup.m3u8", play.getUrl(1).toString());
        assertFalse(play.isVodContent());
        assertEquals("live1", play.getExtras().getString("mcpFailoverChannel"));
        // rstv.begin of 90 becomes 90000, both in the playable's extras and in the success event.
        assertEquals(90000, play.getExtras().getLong("seekTo"));
        assertEquals("live-full", play.getExtras().getString("mcpId"));
        assertEquals("u1", play.getExtras().getString("upload_id"));
        // The label is the SMPTE-TT caption URL, not the WebVTT one.
        assertEquals("http://h/c.xml", play.getLabel());
        assertEquals(90000, rig.last(SdkEvent.VIDEO_LOAD_SUCCESS).data.getLong("seekTo"));

        // a failover load (isVod true) starts on the backup URL
        assertEquals("http://h/backup.m3u8", load("live-full", true).second.getCurrentUrl().toString());
    }

    @Test
    public void tveAnswersMapToAuthorizationFailures() throws Exception {
        // not_authorized_code 301 maps to home zip, 312 to device restriction and 399 to geo zip;
        // an answer without user, or no answer at all, maps to backend failure.
        Object[][] cases = {{"home", AuthzFailure.AUTHZ_TVE_HOME_ZIP},
                {"device", AuthzFailure.AUTHZ_DEVICE_RESTRICTION}, {"other", AuthzFailure.AUTHZ_TVE_GEO_ZIP},
                {"broken", AuthzFailure.AUTHZ_BACKEND_FAILURE}, {"missing", AuthzFailure.AUTHZ_BACKEND_FAILURE}};
        for (Object[] c : cases) {
            rig.events.clear();
            useTve((String) c[0]);
            assertNull(load("vod1", false));
            assertEquals((String) c[0], ((AuthzFailure) c[1]).ordinal(), rig.last(SdkEvent.AUTHZ_ERROR).data.getInt("authZErrorID"));
        }
        // No row reached the video API: a failed TVE check ends the load before its POST.
        assertEquals(0, rig.requests("POST /video/vod1").size());

        useTve("authorized");
        assertNotNull(load("vod1", false));
        assertEquals(1, rig.requests("POST /video/vod1").size());

        // MVPD authorization goes to Adobe Pass, which is asked and the load stops
        JalvilixConfig.getInstance().mergeUserConfig(new JSONObject("{\"restrictions\":{\"authorizations\":{\"mvpd\":\"yes\"}}}"));
        // TVE checks are counted before the MVPD load and compared after it, showing that branch
        // skips the TVE check; the video POST count stays 1, so the load also stops before the
        // video API.
        int tveChecks = rig.requests("POST /tve/").size();
        assertNull(load("vod1", false));
        assertEquals(tveChecks, rig.requests("POST /tve/").size());
        assertEquals(1, rig.requests("POST /video/vod1").size());
    }

    @Test
    public void directUrlsAreCheckedBeforePlaying() throws Exception {
        Pair<ArrayList<Playable>, Playable> live = VideoLoader.loadDirectUrl(new JSONObject().put("url", "http://h/live.m3u8")
                .put("isVod", false).put("video_format", "hls").put("upload_id", "ch7").toString(), EventPayload.create());
        assertFalse(live.second.isVodContent());
        assertEquals("ch7", live.second.getExtras().getString("upload_id"));
        // For a direct URL, mcpId holds the URL itself and upload_id is copied from the JSON.
        assertEquals("http://h/live.m3u8", live.second.getExtras().getString("mcpId"));

        // "h/a" has no scheme, so null is returned at once and the failure event arrives through
        // the loop.
        assertNull(VideoLoader.loadDirectUrl("{\"url\":\"h/a\",\"isVod\":true,\"video_format\":\"hls\"}", EventPayload.create()));
        rig.runUntil(() -> rig.has(SdkEvent.VIDEO_LOAD_FAILURE), 1000);
        assertEquals("Unable to find / Malformed play URL", rig.last(SdkEvent.VIDEO_LOAD_FAILURE).message);

        // an unknown format is reported, and the URL is still played as HLS
        rig.events.clear();
        // An flv format still returns a playable but also posts a DEVELOPER failure, so both
        // events must arrive within 1000 ms.
        assertNotNull(VideoLoader.loadDirectUrl("{\"url\":\"http://h/a.flv\",\"isVod\":true,\"video_format\":\"flv\"}", EventPayload.create()));
        assertTrue(rig.runUntil(() -> rig.has(SdkEvent.VIDEO_LOAD_FAILURE) && rig.has(SdkEvent.VIDEO_LOAD_SUCCESS), 1000));
        assertEquals(ErrorCode.DEVELOPER.getCode(), rig.last(SdkEvent.VIDEO_LOAD_FAILURE).data.getInt("errorType"));
    }

    @Test
    public void linearMetadataAnswersAndTheirAuthorization() {
        // With the third argument true and the answer's tveauthorized "yes", exactly one lookup
        // for 9001 and one TVE check are made.
        VideoLoader.handleLinearMetadata("9001", "live1", true);
        rig.runUntil(() -> rig.has(SdkEvent.NEW_PROGRAM_METADATA), 1000);
        assertEquals(1, rig.requests("POST /event/mcp/9001?").size());
        // tveauthorized "yes" with TVE on: the authorization is checked again
        assertEquals(1, rig.requests("POST /tve/authorized").size());

        rig.events.clear();
        // With false and tveauthorized "no", no TVE request is added (the count stays 1) and no
        // authorization error is raised.
        VideoLoader.handleLinearMetadata("NOTVE", "live1", false);
        rig.runUntil(() -> rig.has(SdkEvent.NEW_PROGRAM_METADATA), 1000);
        assertEquals(1, rig.requests("POST /tve/authorized").size());
        assertFalse(rig.has(SdkEvent.AUTHZ_ERROR));

        // An answer holding an exception becomes an AUTHZ_ERROR carrying its user_msg and the
        // backend failure id.
        VideoLoader.handleLinearMetadata("BLACKOUT", "live1", false);
        rig.runUntil(() -> rig.has(SdkEvent.AUTHZ_ERROR), 1000);
        assertEquals("Blacked out", rig.last(SdkEvent.AUTHZ_ERROR).message);
        assertEquals(AuthzFailure.AUTHZ_BACKEND_FAILURE.ordinal(), rig.last(SdkEvent.AUTHZ_ERROR).data.getInt("authZErrorID"));

        // no answer: nothing is announced
        rig.events.clear();
        // NOSUCH has no file; after 200 ms no program-start event has been posted.
        VideoLoader.handleLinearMetadata("NOSUCH", "live1", false);
        rig.runUntil(() -> false, 200);
        assertFalse(rig.has(SdkEvent.NEW_PROGRAM_WILL_START));
    }
}
