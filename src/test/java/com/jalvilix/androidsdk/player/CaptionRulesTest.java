/*
 * Exercises TtmlParser, ClosedCaptionController and MetadataManager by calling their event
 * handlers directly and collecting what they post through SdkTestRig. The rig serves two TTML
 * documents with the same cues, one plain and one whose elements carry a tt: prefix, so the parser
 * is checked on both forms. shownAt is the common driver. It sends one VIDEO_PLAYHEAD with a
 * timestamp and a VOD flag, then returns every caption the controller posted. Some tests set
 * fields on the JalvilixConfig singleton, and those settings hold for the rest of that test.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.analytics.DeviceDetector.AnalyticsEventType;
import com.jalvilix.androidsdk.player.ttml.TtmlParser;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkTestRig;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Caption and timed-metadata rules: TTML cue times, the caption controller's timing of TTML, 608,
 * timed metadata and broadcast-ad markers, and the metadata manager's reading of ID3 payloads.
 * Events are handed to the components as the SDK does, and what they post is taken from the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptionRulesTest {
    /**
     * Three cues. A runs from 1.5 s to 3 s. B, with a newline in its text, runs from 2.25 s to 4 s
     * and overlaps A. C has a begin and end that cannot be read as times.
     */
    private static final String TTML = "<?xml version=\"1.0\"?><tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>"
            + "<p begin=\"00:00:01.5\" end=\"00:00:03\">A</p><p begin=\"00:00:02.250\" end=\"00:00:04.000\">B\n line</p>"
            + "<p begin=\"soon\" end=\"\">C</p></div></body></tt>";

    @Rule
    public final SdkTestRig rig = new SdkTestRig(SdkTestRig.dataWith("ttml/a.xml", TTML, "ttml/prefixed.xml",
            TTML.replaceAll("<(/?)(tt|body|div|p)\\b", "<$1tt:$2").replace("xmlns=", "xmlns:tt=")));

    @Before
    public void setUp() {
        rig.start("basic", null);
    }

    private List<String> shownAt(ClosedCaptionController cc, long ts, boolean vod) {
        Bundle playhead = new Bundle();
        playhead.putLong("ts", ts);
        playhead.putBoolean("curIsVod", vod);
        cc.onPlayerEvent(PlayerEvent.VIDEO_PLAYHEAD, playhead);
        List<String> texts = new ArrayList<>();
        for (Bundle b : rig.take(AnalyticsEventType.REQUEST_CC_PRINT_TO_TEXTBOX)) {
            // A 608 entry has no caption text, so its time stands in for it. This lets one list
            // show both kinds, e.g. "608:2000".
            texts.add(b.getBoolean("is608") ? "608:" + b.getLong("time") : b.getString("caption"));
        }
        return texts;
    }

    private static Bundle bundle(String key, long value) {
        Bundle b = new Bundle();
        b.putLong(key, value);
        return b;
    }

    @Test
    public void ttmlCuesShowFromTheirBeginUntilTheirEndAndOverlappingOnesTogether() {
        TtmlParser.parseTtml(rig.url("/ttml/prefixed.xml"));
        // The prefixed document yields the same three cues as the plain one.
        assertEquals(3, rig.take(AnalyticsEventType.EVENT_NEW_METADATA_TTML).size());
        TtmlParser.parseTtml(rig.url("/ttml/a.xml"));
        List<Bundle> cues = rig.take(AnalyticsEventType.EVENT_NEW_METADATA_TTML);
        assertEquals(3, cues.size());
        // Sorting by text fixes the order, since cues may be posted in any order. "B line" shows
        // the newline and the leading space folded into one space.
        cues.sort((x, y) -> x.getString("text").compareTo(y.getString("text")));   // A, B line, C
        assertEquals(1500, cues.get(0).getLong("beginTime"));
        assertEquals(3000, cues.get(0).getLong("endTime"));
        assertEquals(2250, cues.get(1).getLong("beginTime"));
        assertEquals("B line", cues.get(1).getString("text"));
        // C's begin of "soon" cannot be parsed, yet the cue is still posted, with beginTime -1.
        assertEquals(-1, cues.get(2).getLong("beginTime"));

        ClosedCaptionController cc = new ClosedCaptionController();
        // Only A and B are handed over, B first. C never reaches the controller.
        for (int i = 1; i >= 0; i--) {       // out of order, as two event threads may hand them over
            cc.onEnumEvent(AnalyticsEventType.EVENT_NEW_METADATA_TTML, cues.get(i));
        }
        // Drains anything posted while cues were handed over, so shownAt below sees only prints
        // caused by playheads.
        rig.take(AnalyticsEventType.REQUEST_CC_PRINT_TO_TEXTBOX);
        assertTrue(shownAt(cc, 1000, true).isEmpty());
        assertEquals("[A]", shownAt(cc, 1600, true).toString());
        assertTrue(shownAt(cc, 1900, true).isEmpty());           // the same text is not posted again
        // At 2500, A (1500–3000) and B (2250–4000) are both active and are joined by a newline
        // into one caption.
        assertEquals("[A\nB line]", shownAt(cc, 2500, true).toString());
        // At 3200, A has ended and only B remains.
        assertEquals("[B line]", shownAt(cc, 3200, true).toString());
        assertTrue(shownAt(cc, 3500, false).isEmpty());          // not while live

        // with the tracker on, captions go by the playhead plus its offset
        JalvilixConfig.getInstance().trackerState.enabled = true;
        // With a 2 s offset, playhead 0 is matched as 2000, which falls inside A's 1500–3000.
        JalvilixConfig.getInstance().trackerState.offsetSeconds = 2;
        cc = new ClosedCaptionController();
        cc.onEnumEvent(AnalyticsEventType.EVENT_NEW_METADATA_TTML, cues.get(0));
        assertEquals("[A]", shownAt(cc, 0, true).toString());
    }

    @Test
    public void first608DataReplacesTtmlAnd608AndMetadataAreHandedOnOnceDue() {
        ClosedCaptionController cc = new ClosedCaptionController();
        Bundle ttml = bundle("beginTime", 1000);
        ttml.putLong("endTime", 9000);
        ttml.putString("text", "ttml");
        cc.onEnumEvent(AnalyticsEventType.EVENT_NEW_METADATA_TTML, ttml);
        // Two 608 packets with the same bytes, stamped 2000 and 3000 ms.
        for (long t : new long[] {2000, 3000}) {
            Bundle data = bundle("timestamp", t);
            data.putByteArray("metadata", new byte[] {(byte) 0xFC, 0x14, 0x20});
            cc.onEnumEvent(AnalyticsEventType.EVENT_NEW_METADATA_608, data);
        }
        cc.onEnumEvent(AnalyticsEventType.EVENT_NEW_METADATA_TTML, ttml);   // dropped once 608 came
        // The first 608 data clears the caption box once, not once per packet.
        assertEquals(1, rig.take(AnalyticsEventType.REQUEST_CC_CLEAR_FROM_TEXTBOX).size());
        // Each 608 packet is posted once its timestamp is reached. At 2500 only the 2000 one is
        // due, at 3100 the 3000 one is due, and at 3200 nothing is left.
        assertEquals("[608:2000]", shownAt(cc, 2500, true).toString());
        assertEquals("[608:3000]", shownAt(cc, 3100, true).toString());
        assertTrue(shownAt(cc, 3200, true).isEmpty());

        // timed metadata: an event older than the queue's first drops the queue (a seek back)
        cc.onEnumEvent(AnalyticsEventType.EVENT_NEW_TIMED_METADATA, bundle("timestamp", 5000));
        cc.onEnumEvent(AnalyticsEventType.EVENT_NEW_TIMED_METADATA, bundle("timestamp", 6000));
        // 4000 arrives after 6000 and is older than the queue's first entry of 5000, so 5000 and
        // 6000 are dropped. Only 4000 is forwarded at 4500, and 7000 forwards nothing.
        cc.onEnumEvent(AnalyticsEventType.EVENT_NEW_TIMED_METADATA, bundle("timestamp", 4000));
        shownAt(cc, 4500, true);
        // Forwarded timed metadata goes out as EVENT_NEW_METADATA with its timestamp kept.
        assertEquals(4000, rig.take(AnalyticsEventType.EVENT_NEW_METADATA).get(0).getLong("timestamp"));
        shownAt(cc, 7000, true);
        assertTrue(rig.take(AnalyticsEventType.EVENT_NEW_METADATA).isEmpty());

        // broadcast ad markers: an ad pod at "nad", content again at "ret"
        Bundle nad = bundle("ts", 8000);
        nad.putString("type", "nad");
        nad.putInt("podDur", 30);
        cc.onEnumEvent(AnalyticsEventType.EVENT_NEW_BROADCAST_AD, nad);
        Bundle ret = bundle("ts", 9000);
        ret.putString("type", "ret");
        cc.onEnumEvent(AnalyticsEventType.EVENT_NEW_BROADCAST_AD, ret);
        // At 8500 the nad marker at 8000 is due but the ret at 9000 is not. An ad pod starts with
        // podDur 30, and content does not start yet.
        shownAt(cc, 8500, true);
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_AD_STARTED, 1000));
        assertEquals(30, rig.last(PlayerEvent.STREAMINFO_ADPOD_STARTED).data.getInt("podDur"));
        assertFalse(rig.has(PlayerEvent.STREAMINFO_CONTENT_STARTED));
        // At 9000 the ret marker is due, since a timestamp equal to the playhead counts, and
        // content starts.
        shownAt(cc, 9000, true);
        assertTrue(rig.waitFor(PlayerEvent.STREAMINFO_CONTENT_STARTED, 1000));
    }

    private static Bundle id3(String type, String payload) throws Exception {
        Bundle b = bundle("timestamp", 1000);
        // Builds a form-style payload, type=...&payload=..., with the payload URL-encoded so that
        // its own & and = stay inside one field.
        b.putByteArray("metadata", ("type=" + type + "&payload=" + URLEncoder.encode(payload, "UTF-8")).getBytes("UTF-8"));
        return b;
    }

    @Test
    public void metadataManagerReadsCaptionsCuesAndBeaconsAndDebouncesEventChanges() throws Exception {
        rig.load("vod1");                           // a new event is looked up for the playing item
        assertTrue(rig.waitFor(PlayerEvent.VIDEO_STARTED, 10000));
        // The 400 ms sleep below is chosen to outlast this 0.3 delay.
        JalvilixConfig.getInstance().extras.eventChangeDelay = 0.3;
        MetadataManager metadata = new MetadataManager();
        // Drains the event posted for the loaded video, so only events caused by the metadata
        // below are counted.
        rig.take(AnalyticsEventType.EVENT_NEW_EVENT);

        metadata.onEnumEvent(AnalyticsEventType.EVENT_NEW_METADATA, id3("caption", "text=Hello there"));
        // A caption payload of text=... becomes CC text nested under the "bundle" key.
        assertEquals("Hello there", rig.take(AnalyticsEventType.EVENT_INCOMING_CC_TEXT).get(0).getBundle("bundle").getString("caption"));
        metadata.onEnumEvent(AnalyticsEventType.EVENT_NEW_METADATA, id3("cue", "type=lad&dur=15"));
        // A cue with type lad and dur 15 becomes a broadcast ad with podDur 15.
        assertEquals(15, rig.take(AnalyticsEventType.EVENT_NEW_BROADCAST_AD).get(0).getInt("podDur"));
        // bundleWith appends &instream=1 after the encoded payload, so it is a field of the outer
        // form and not part of the cue.
        metadata.onEnumEvent(AnalyticsEventType.EVENT_NEW_METADATA, bundleWith(id3("cue", "type=nad&dur=5"), "&instream=1"));
        assertTrue(rig.take(AnalyticsEventType.EVENT_NEW_BROADCAST_AD).isEmpty());   // in-stream cues are the stream's own

        // an event id counts once it holds for eventChangeDelay; a upid change counts at once
        metadata.onEnumEvent(AnalyticsEventType.EVENT_NEW_METADATA, id3("beacon", "{\"event_id\":\"E1\",\"title\":\"Show\"}"));
        assertEquals("Show", rig.take(AnalyticsEventType.EVENT_STREAM_BEACON).get(0).getString("title"));
        // The first E1 beacon is posted at once, but no event follows, because E1 has not yet held
        // for the delay.
        assertTrue(rig.take(AnalyticsEventType.EVENT_NEW_EVENT).isEmpty());
        Thread.sleep(400);
        // After 400 ms, past the 0.3 s delay, the same E1 counts and is posted as an event of type
        // mcpid.
        metadata.onEnumEvent(AnalyticsEventType.EVENT_NEW_METADATA, id3("beacon", "{\"event_id\":\"E1\"}"));
        List<Bundle> events = rig.take(AnalyticsEventType.EVENT_NEW_EVENT);
        assertEquals(1, events.size());
        assertEquals("mcpid", events.get(0).getString("type"));
        // A cid cue with an upip key gives an event at once, with id EP0001 and type upid, without
        // waiting for the delay.
        metadata.onEnumEvent(AnalyticsEventType.EVENT_NEW_METADATA, id3("cue", "{\"type\":\"cid\",\"upip\":\"EP0001\"}"));
        events = rig.take(AnalyticsEventType.EVENT_NEW_EVENT);
        assertEquals("EP0001", events.get(0).getString("id"));
        assertEquals("upid", events.get(0).getString("type"));
    }

    private static Bundle bundleWith(Bundle b, String more) throws Exception {
        // Decodes the metadata bytes, appends the extra text and encodes the result again,
        // replacing the array in the same bundle.
        b.putByteArray("metadata", (new String(b.getByteArray("metadata"), "UTF-8") + more).getBytes("UTF-8"));
        return b;
    }
}
