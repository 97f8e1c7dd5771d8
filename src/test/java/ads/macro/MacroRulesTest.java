/*
 * Checks MacroManager against a manager built anew before each test. The tests cover the values it
 * fills before any event, how SDK, stream and ad events change them, how macro maps come out of a
 * JSON mapping, and how an AdRequest clone is kept apart from its source. Each test builds its
 * events with the bundle helper and feeds them to onSdkEvent, onStreamEvent or onAdEvent. It then
 * reads the result back through replaceMacros, so later events in a test build on what earlier
 * ones left.
 */
package ads.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Bundle;

import app.analytics.DeviceDetector.AnalyticsEventType;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;
import jalvilix.core.SdkTestRig;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of MacroManager's macros: defaults, what each event fills, and the macro maps. */
@RunWith(RobolectricTestRunner.class)
public class MacroRulesTest {
    @Rule
    public final SdkTestRig rig = new SdkTestRig();
    private MacroManager macros;

    @Before
    public void setUp() {
        rig.initConfig("basic", null);
        macros = new MacroManager();
    }

    /**
     * Builds a Bundle from alternating keys and values, choosing the put method by each value's
     * runtime type. A String is put as a string and a Double as a double; anything else is cast to
     * Integer, so a Long throws ClassCastException and an odd argument count throws
     * ArrayIndexOutOfBoundsException. For example, bundle("duration", 15.0) stores a double, while
     * bundle("duration", 15) would store an int.
     */
    private static Bundle bundle(Object... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v instanceof String) b.putString((String) keysAndValues[i], (String) v);
            else if (v instanceof Double) b.putDouble((String) keysAndValues[i], (Double) v);
            else b.putInt((String) keysAndValues[i], (Integer) v);
        }
        return b;
    }

    private String expand(String s) {
        return macros.replaceMacros(s);
    }

    @Test
    public void defaultsAndTimeMacros() {
        // Before any event, the ad id and pod position read -1, the play type reads manual, the
        // video length reads 0 and the Nielsen ad load type reads 2.
        assertEquals("Vidora Android SDK 6.0.6 -1 -1 manual 0 2", expand(
                "{{PLAYER_NAME}} {{PLAYER_VERSION}} {{AD_ID}} {{AD_POD_POSITION}} {{VIDEO_PLAY_TYPE}} {{VIDEO_LENGTH}} {{NIELSEN_AD_LOAD_TYPE}}"));
        // The system name joins "Android" with the OS release, and the device puts the upper-cased
        // manufacturer before the model.
        assertEquals("Android " + Build.VERSION.RELEASE + "|" + Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL,
                expand("{{SYSTEM_NAME}}|{{DEVICE}}"));
        assertEquals("|||", expand("{{STREAMTYPE}}|{{MVPD}}|{{NETWORK_ID}}|{{CHANNEL_ID}}"));
        assertTrue(expand("{{DATE}}").matches("\\d\\d/\\d\\d/\\d{4}"));
        // The hour and minute are two zero-padded digits, and the day macro is a capitalized
        // weekday name.
        assertTrue(expand("{{TIME_HOUR}}:{{TIME_MINUTE}} {{DATE_DAY}}").matches("\\d\\d:\\d\\d [A-Z][a-z]+day"));
        // unknown macros and the bracket macros not yet filled stay as they are
        assertEquals("{{NOPE}} [[PROGRAM_NAME]]", expand("{{NOPE}} [[PROGRAM_NAME]]"));
        assertNull(expand(null));
    }

    @Test
    public void loadedVideoAndPlaybackFillTheContentMacros() throws Exception {
        JSONObject vod = new JSONObject().put("video_type", "1").put("duration", 30).put("upload_id", "v1")
                .put("program_name", "Show").put("categories", "news,local");
        macros.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null,
                bundle("playURL", "http://cdn/v1.m3u8", "videoJson", vod.toString()));
        // Video type "1" maps to VOD and a duration of 30 becomes a clip length of 30000.
        // upload_id fills CHANNEL_ID, and program_name, categories and playURL fill their own
        // macros.
        assertEquals("VOD 30000 v1 Show news,local http://cdn/v1.m3u8",
                expand("{{STREAMTYPE}} {{COMSCORE_CLIP_LENGTH}} {{CHANNEL_ID}} [[PROGRAM_NAME]] [[CATEGORIES]] {{VIDEO_URL}}"));

        // the first known duration sticks; content start turns it into the clip length in ms
        macros.onStreamEvent(PlayerEvent.VIDEO_STARTED, bundle("duration", 95000.0));
        macros.onStreamEvent(PlayerEvent.VIDEO_STARTED, bundle("duration", 5000.0));
        // The stored 95000.0 reads as 95.0, so VIDEO_LENGTH shows the first duration divided by
        // 1000, and the later 5000.0 did not replace it.
        assertEquals("95.0", expand("{{VIDEO_LENGTH}}"));
        macros.onStreamEvent(PlayerEvent.STREAMINFO_AD_STARTED, bundle("adid", "ad-7", "type", "midroll", "duration", 15.0));
        // The ad's duration of 15.0 becomes a clip length of 15000 with no fraction, while the
        // content's length keeps its decimal form once content starts again.
        assertEquals("ad-7 midroll 15000", expand("{{AD_ID}} {{AD_POD_TYPE}} {{COMSCORE_CLIP_LENGTH}}"));
        macros.onStreamEvent(PlayerEvent.STREAMINFO_CONTENT_STARTED, new Bundle());
        assertEquals("95000.0", expand("{{COMSCORE_CLIP_LENGTH}}"));
        macros.onStreamEvent(PlayerEvent.STREAMINFO_SLATE_STARTED, new Bundle());
        assertEquals("slate slate", expand("{{AD_ID}} {{AD_POD_TYPE}}"));

        // a live video has no clip length and keeps the earlier program name when it has none
        macros.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null,
                bundle("videoJson", new JSONObject().put("video_type", "2").put("upload_id", "ch5").toString()));
        assertEquals("Live 0 ch5 Show", expand("{{STREAMTYPE}} {{COMSCORE_CLIP_LENGTH}} {{CHANNEL_ID}} [[PROGRAM_NAME]]"));
        // a load without a video json only records the URL
        macros.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null, bundle("playURL", "http://cdn/x.mp4"));
        // CHANNEL_ID still holds ch5 from the previous load, while VIDEO_URL now holds the new
        // URL.
        assertEquals("http://cdn/x.mp4 ch5", expand("{{VIDEO_URL}} {{CHANNEL_ID}}"));
    }

    @Test
    public void vastAdIdsAndProgramDaiRules() throws Exception {
        // Only the parameter named "Moat" feeds the ids: its value is split on semicolons into
        // network, advertiser, campaign and line item ids, and the "other" entry is ignored.
        JSONObject vast = new JSONObject("{\"pars\":[{\"name\":\"other\",\"value\":\"x;y\"},"
                + "{\"name\":\"Moat\",\"value\":\"net1;adv2;camp3;line4\"}]}");
        macros.onAdEvent(AnalyticsEventType.EVENT_INCOMING_VAST_AD, bundle("vast", vast.toString()));
        // There is no fifth part for the creative id, so it expands to empty, which leaves the
        // trailing space.
        assertEquals("net1 adv2 camp3 line4 ", expand("{{NETWORK_ID}} {{ADVERTISER_ID}} {{CAMPAIGN_ID}} {{LINEITEM_ID}} {{CREATIVE_ID}}"));
        // each incoming ad starts from empty ids, also when its VAST carries none
        macros.onAdEvent(AnalyticsEventType.EVENT_INCOMING_VAST_AD, bundle("vast", "{}"));
        assertEquals("", expand("{{NETWORK_ID}}{{ADVERTISER_ID}}"));

        String both = "{\"event\":{\"custom_metadata_map\":{\"dai_rules\":[\"no_network_dai\",\"no_local_dai\"]}}}";
        macros.onSdkEvent(SdkEvent.NEW_PROGRAM_METADATA, null, bundle("metaDataString", both));
        assertEquals("1", expand("{{NIELSEN_AD_LOAD_TYPE}}"));
        String one = "{\"custom_metadata_map\":{\"dai_rules\":[\"no_network_dai\",\"other\"]}}";
        macros.onSdkEvent(SdkEvent.NEW_PROGRAM_METADATA, null, bundle("metaDataString", one));
        // The rules map is read both under an "event" object and at the top level. Both DAI rules
        // present give 1; only no_network_dai gives 2, the same as the default.
        assertEquals("2", expand("{{NIELSEN_AD_LOAD_TYPE}}"));
    }

    @Test
    public void macroMapsUseTheDerivedMetadataAndTheLatestManager() throws Exception {
        JSONObject vod = new JSONObject().put("video_type", "1").put("upload_id", "v1")
                .put("derived_metadata", new JSONObject().put("show_title", "Derived Show"));
        macros.onSdkEvent(SdkEvent.VIDEO_LOAD_SUCCESS, null, bundle("videoJson", vod.toString()));
        JSONObject mapping = new JSONObject().put("program", "show_title").put("asset", "id-{{CHANNEL_ID}}")
                .put("empty", "").put("mvpd", "{{MVPD}}");
        HashMap<String, String> map = macros.buildMacroMap(mapping);
        // A mapping value that names a derived_metadata field takes that field's value rather than
        // being expanded.
        assertEquals("Derived Show", map.get("program"));
        assertEquals("id-v1", map.get("asset"));
        assertFalse(map.containsKey("empty"));
        // A value that expands to empty stays in the map as an empty string, unlike an empty
        // mapping value, which drops its key.
        assertEquals("", map.get("mvpd"));

        HashMap<String, String> in = new HashMap<>();
        in.put("k", "{{STREAMTYPE}}");
        assertEquals("VOD", macros.expandedCopy(in).get("k"));
        assertEquals("VOD", in.get("k"));

        // the last manager built expands; after its release nothing does
        assertSame(macros, MacroManager.getInstance());
        macros.release();
        assertNull(MacroManager.getInstance());
        // After release, the same mapping builds an empty map on the released manager.
        assertTrue(macros.buildMacroMap(mapping).isEmpty());
    }

    @Test
    public void aClonedRequestKeepsTheSourcesEntriesAndWritesItsOwn() throws Exception {
        AdRequest request = new AdRequest(rig.activity);
        request.setContentParam(AdRequest.ContentParam.mcp_video_id, "v1");
        request.addEvent("tag1");
        AdRequest copy = request.clone();
        copy.setContentParam(AdRequest.ContentParam.mcp_event_id, "e1");
        copy.setApiParam("anvstk2", "stk");

        JSONObject out = new JSONObject(copy.toString());
        assertEquals("v1", out.getJSONObject("content").getString("mcp_video_id"));
        assertEquals("e1", out.getJSONObject("content").getString("mcp_event_id"));
        assertEquals("tag1", out.getJSONObject("user").getJSONObject("rstv").getString("event"));
        assertEquals("stk", out.getJSONObject("api").getString("anvstk2"));
        // The source's JSON has no event id, so content parameters set on the clone stay in the
        // clone.
        assertFalse(new JSONObject(request.toString()).getJSONObject("content").has("mcp_event_id"));
    }
}
