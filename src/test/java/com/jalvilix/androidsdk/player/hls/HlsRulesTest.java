/*
 * Builds small HLS playlists as text, parses them with PlaylistParser (and JSON manifests with
 * parseJson), and drives a StreamTracker through onTimeUpdate and seekTo. The tracker's
 * PlaybackListener is a dynamic proxy that logs every call into calls. The last and count helpers
 * read that log, so assertions see the latest arguments of each callback. Tests that change
 * gracePeriod set it before they build their tracker.
 */
package com.jalvilix.androidsdk.player.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.SdkTestRig;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HLS rules: the master's variant choice, the ad-break timeline of a playlist, and seeking in it. */
@RunWith(RobolectricTestRunner.class)
public class HlsRulesTest {
    /**
     * Supplies the SDK config that setUp loads and that the seek tests change.
     */
    @Rule
    public final SdkTestRig rig = new SdkTestRig();
    /** The listener calls of the tracker under test: method name, then its arguments. */
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void setUp() {
        rig.initConfig("basic", null); // StreamTracker reads the grace settings from the config
    }

    /**
     * A VOD media playlist: blocks like "master:2,2" or "ad:2,2" (segment durations), split by
     * discontinuities; each ad segment is a disc of its own with its cue.
     */
    private static String hls(String... blocks) {
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
        for (int b = 0; b < blocks.length; b++) {
            // The word before the colon is the block type, "master" or "ad". Each duration after
            // it becomes one segment.
            String type = blocks[b].split(":")[0];
            String[] durations = blocks[b].split(":")[1].split(",");
            for (int i = 0; i < durations.length; i++) {
                // A discontinuity opens every block after the first and each later segment of an
                // ad block. For example, "master:2,2","ad:2,2" gives s0-0, s0-1, discontinuity,
                // s1-0, discontinuity, s1-1.
                if ((b > 0 && i == 0) || (type.equals("ad") && i > 0)) s.append("#EXT-X-DISCONTINUITY\n");
                if (type.equals("ad")) {
                    // Each ad segment gets a cue holding ad_count (the block's segment count), its
                    // 1-based sequence, and a vast_meta_url ending in the block index. So an ad in
                    // block 1 points to meta1.
                    s.append("#JALVILIX-STREAM-CUE:{\"ad_count\":").append(durations.length).append(",\"sequence\":").append(i + 1)
                            .append(",\"vast_meta_url\":\"http://ads.example/meta").append(b).append("\"}\n");
                }
                // Segment URIs read s<block>-<segment>.ts, e.g. s2-0.ts for the first segment of
                // the third block.
                s.append("#JALVILIX-SEGMENT-INFO:type=").append(type).append("\n#EXTINF:").append(durations[i]).append(",\ns")
                        .append(b).append('-').append(i).append(".ts\n");
            }
        }
        return s.append("#EXT-X-ENDLIST\n").toString();
    }

    private StreamTracker tracker(String playlist) {
        PlaybackListener listener = (PlaybackListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlaybackListener.class}, (proxy, method, args) -> {
                    // args is the argument array the proxy receives, and every listener call
                    // returns null.
                    calls.add(new Object[] {method.getName(), args});
                    return null;
                });
        return new StreamTracker(new PlaylistParser().parseHls(playlist), listener);
    }

    /** The arguments of the last call of that name, or null. */
    private Object[] last(String name) {
        Object[] found = null;
        for (Object[] c : calls) {
            // Later matches overwrite earlier ones, so the result is the arguments of the most
            // recent call of that name.
            if (c[0].equals(name)) found = (Object[]) c[1];
        }
        return found;
    }

    private int count(String name) {
        int n = 0;
        for (Object[] c : calls) {
            if (c[0].equals(name)) n++;
        }
        return n;
    }

    @Test
    public void masterPlaylistTakesTheVariantNearest1240kbps() {
        MasterPlaylist master = new MasterPlaylist();
        // Distances from 1,240,000 are 1,760,000 for 3,000,000, 240,000 for 1,000,000 and 260,000
        // for 1,500,000, so mid wins. BANDWIDTH is found even after RESOLUTION, and the unparsable
        // entry does not make the parse fail.
        assertTrue(master.parseMaster("http://cdn.example/live/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=3000000,RESOLUTION=1920x1080\nhi/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=not-a-number\nbroken.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=640x360,BANDWIDTH=1000000\nhttps://other.example/mid.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000\n../alt/high.m3u8\n"));
        assertEquals("https://other.example/mid.m3u8", master.getBestUrl());

        MasterPlaylist relative = new MasterPlaylist();
        relative.parseMaster("http://cdn.example/live/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1500000\n../alt/high.m3u8\n");
        // The relative URI resolves against the master's URL: ../alt/high.m3u8 taken from /live/
        // gives /alt/high.m3u8.
        assertEquals("http://cdn.example/alt/high.m3u8", relative.getBestUrl());

        MasterPlaylist none = new MasterPlaylist();
        // Text with no variant entry parses as false and leaves no best URL. Null text also gives
        // false.
        assertFalse(none.parseMaster("http://cdn.example/master.m3u8", "#EXTM3U\n#EXTINF:2,\ns.ts\n"));
        assertNull(none.getBestUrl());
        assertFalse(none.parseMaster("http://cdn.example/master.m3u8", null));
    }

    @Test
    public void mediaPlaylistBecomesContentAndAdBlocksWithTheirCues() {
        // A secure cue is the cue JSON in Base64, unwrapped so it fits on one tag line.
        String secure = Base64.encodeToString("{\"ad_count\":1,\"vast_meta_url\":\"http://ads.example/sec\"}".getBytes(), Base64.NO_WRAP);
        PlaylistParser.BlockList blocks = new PlaylistParser().parseHls("#EXTM3U\n"
                + "#JALVILIX-SEGMENT-INFO:type=master\n#EXTINF:6.006,\nc0.ts\n#JALVILIX-SEGMENT-INFO:type=master\n#EXTINF:6.006,\nc1.ts\n"
                + "#EXT-X-DISCONTINUITY\n#JALVILIX-STREAM-CUE-SEC:" + secure + "\n#JALVILIX-SEGMENT-INFO:type=ad\n#EXTINF:15.0,\na0.ts\n"
                + "#EXT-X-DISCONTINUITY\n#JALVILIX-SEGMENT-INFO:type=master\n#EXTINF:4.5,\nc2.ts\n#EXT-X-ENDLIST\n");

        assertEquals(3, blocks.getBlockCount());
        assertEquals(PlaylistParser.SegmentType.CONTENT, blocks.getBlock(0).getType());
        assertEquals(PlaylistParser.SegmentType.AD, blocks.getBlock(1).getType());
        // The ad block follows two 6.006 s content segments, so it starts at 12.012 s in both
        // stream and content time.
        assertEquals(12.012, blocks.getBlock(1).getTime(), 1e-9);
        assertEquals(12.012, blocks.getBlock(1).getContentTime(), 1e-9);
        // The next block starts at 12.012 + 15.0 = 27.012 s. The content duration is 6.006 + 6.006
        // + 4.5 = 16.512 s.
        assertEquals(27.012, blocks.getBlock(2).getTime(), 1e-9);
        assertEquals(16.512, blocks.getContentDuration(), 1e-9);
        assertEquals("http://ads.example/sec", blocks.findVastMetaUrl());

        // a plain cue wins over a secure one; a cue that is no JSON object is dropped
        PlaylistParser.BlockList cues = new PlaylistParser().parseHls(hls("master:2", "ad:2").replace("#JALVILIX-STREAM-CUE:",
                "#JALVILIX-STREAM-CUE-SEC:" + secure + "\n#JALVILIX-STREAM-CUE:"));
        assertEquals("http://ads.example/meta1", cues.findVastMetaUrl());
        // Turning the cue's opening brace into a bracket makes it a JSON array, so no meta URL is
        // found.
        assertNull(new PlaylistParser().parseHls(hls("master:2", "ad:2").replace("{\"ad_count\"", "[\"ad_count\"")).findVastMetaUrl());

        // without #EXT-X-ENDLIST the segments after the last discontinuity are not kept
        assertEquals(1, new PlaylistParser().parseHls(hls("master:2", "ad:2", "master:2").replace("#EXT-X-ENDLIST\n", "")).getBlockCount());
    }

    @Test
    public void breaksOfAJsonManifestAreLaidOutBetweenTheContent() throws Exception {
        PlaylistParser.BlockList blocks = new PlaylistParser().parseJson(new JSONObject("{\"interstitials\":{"
                + "\"content\":{\"output_duration\":60},\"cues\":[{\"break_idx\":1,\"start\":20,\"end\":30,"
                + "\"ads\":[{\"duration\":10,\"sequence\":1,\"ad_id\":\"a1\"}]}]},"
                + "\"breaks\":[{\"offset\":\"start\",\"tracking\":[]},{\"tracking\":[{\"type\":\"breakStart\",\"url\":\"http://t/bs\"}],"
                + "\"ads\":[{\"ad_id\":\"a1\",\"tracking\":[{\"type\":\"ClickTracking\",\"url\":\"http://t/c\"}]}]}]}"));

        // The four blocks are the start-offset break, content up to the cue start at 20 s, the
        // break with index 1, and then the rest of the content.
        assertEquals(4, blocks.getBlockCount());
        assertEquals(0, blocks.getBlock(0).getDuration(), 0);            // the offset-only pre-roll marker
        assertEquals(PlaylistParser.SegmentType.CONTENT, blocks.getBlock(1).getType());
        assertEquals(20, blocks.getBlock(1).getDuration(), 0);
        assertEquals(PlaylistParser.SegmentType.AD, blocks.getBlock(2).getType());
        // The break's tracking comes from breaks[1], the entry that break_idx 1 names. Its ad's
        // JSON is kept as adJson on the break's first disc.
        assertEquals("http://t/bs", blocks.getBlock(2).getTracking().getJSONObject(0).getString("url"));
        assertEquals("a1", new JSONObject(blocks.getBlock(2).getDisc(0).getAdInfo().getString("adJson")).getString("ad_id"));
        // The remaining content is 60 − 20 before the break − 10 of ad = 30.
        assertEquals(30, blocks.getBlock(3).getDuration(), 0);            // output_duration counts the ads too
        // A manifest without interstitials parses to null.
        assertNull(new PlaylistParser().parseJson(new JSONObject("{\"breaks\":[]}")));
    }

    @Test
    public void trackerReportsTheBreakItsAdsAndTheContentTimeAroundThem() throws Exception {
        // The stream runs content 0–4 s, a two-ad break 4–8 s, then content 8–14 s. The duration
        // counts content only: 4 + 6 = 10.
        StreamTracker t = tracker(hls("master:2,2", "ad:2,2", "master:2,2,2"));
        assertEquals(10, t.getDuration(), 0);

        t.onTimeUpdate(0.5);
        // 40.0 matches the break's content position, 4 of 10 content seconds, as a percent.
        assertArrayEquals(new double[] {40.0}, (double[]) last("onAdPodList")[1], 1e-9);
        assertEquals(0.6, (double) last("onProgress")[0], 1e-9);    // looks 0.1 s ahead

        t.onTimeUpdate(4.5);
        // Argument positions as used here: 0 is the ad's cue, 2 the ad count, 4 the pod length, 5
        // the break kind.
        Object[] pod = last("onVastAdStarted");
        assertEquals(1, ((JSONObject) pod[0]).getInt("sequence"));
        assertEquals(2, pod[2]);                                   // ads in the pod
        assertEquals(4.0, (double) pod[4], 1e-9);                   // pod duration
        assertEquals("midroll", pod[5]);
        assertEquals(4.0, (double) last("onProgress")[0], 1e-9);    // content time holds in the ad
        t.onTimeUpdate(6.5);
        assertEquals(2, ((JSONObject) last("onVastAdStarted")[0]).getInt("sequence"));
        assertEquals(2, count("onAdStart"));

        // 8.5 s of stream minus the 4 s break is 4.5 s of content, plus the 0.1 s look-ahead,
        // giving 4.6.
        t.onTimeUpdate(8.5);
        assertEquals(4.6, (double) last("onProgress")[0], 1e-9);
        assertEquals(0, ((double[]) last("onAdPodList")[1]).length);   // the break is played
        // One chapter start is for the first content block and one for the block after the break.
        assertEquals(2, count("onChapterStarted"));                               // content block started
    }

    @Test
    public void seekPastAnUnplayedAdPlaysTheAdFirstUnlessStillInTheGracePeriod() {
        // With no grace period, a seek over any unplayed break is diverted to it.
        JalvilixConfig.getInstance().extras.gracePeriod = 0;
        StreamTracker t = tracker(hls("master:2,2", "ad:2,2", "master:2,2,2"));
        t.onTimeUpdate(0.5);
        t.onTimeUpdate(1.0);
        // true means the seek went to the break's start instead of its target.
        assertTrue(t.seekTo(7));
        assertEquals(4.0, (double) last("onSeekRequested")[0], 1e-9);  // to the ad's start
        t.onTimeUpdate(4.1);
        t.onTimeUpdate(8.1);                                            // the ad is over
        // The deferred target, content 7 s, plus the 4 s break is 11 s of stream time.
        assertEquals(11.0, (double) last("onSeekRequested")[0], 1e-9);  // on to content 7 s
        assertFalse(t.seekTo(1));                                       // back
        assertEquals(1.0, (double) last("onSeekRequested")[0], 1e-9);
        t.onTimeUpdate(1.1);
        assertFalse(t.seekTo(6));                                       // past the played ad
        // Content 6 s lies after the played break, so 6 + 4 = 10 s of stream time.
        assertEquals(10.0, (double) last("onSeekRequested")[0], 1e-9);
        assertFalse(t.seekTo(30));                                      // at most 3 s before the end
        // 10 s of content minus 3 = 7 s, which is 11 s in stream time.
        assertEquals(11.0, (double) last("onSeekRequested")[0], 1e-9);

        // within the grace period (30 s of content since the last ad) a seek goes straight there
        JalvilixConfig.getInstance().extras.gracePeriod = 30;
        calls.clear();
        // The stream runs content 0–4, ad 4–6, content 6–10, ad 10–12, content 12–16. The updates
        // up to 7.0 play the first ad.
        t = tracker(hls("master:2,2", "ad:2", "master:2,2", "ad:2", "master:2,2"));
        t.onTimeUpdate(0.5);
        t.onTimeUpdate(4.5);
        t.onTimeUpdate(6.5);
        t.onTimeUpdate(7.0);
        assertFalse(t.seekTo(9));
        // Content 9 s lies past the second break, so 9 + 2 + 2 = 13. The seek reaches it directly
        // with false, because the 30 s grace still covers it.
        assertEquals(13.0, (double) last("onSeekRequested")[0], 1e-9);
    }

    @Test
    public void jsonManifestWithABreakIndexThatHasNeitherCueNorBreakStillParses() throws Exception {
        PlaylistParser.BlockList blocks = new PlaylistParser().parseJson(new JSONObject("{\"interstitials\":{"
                + "\"content\":{\"output_duration\":60},\"cues\":[{\"break_idx\":2,\"start\":20,\"end\":30}]},"
                + "\"breaks\":[{\"offset\":\"start\",\"tracking\":[]}]}"));
        // break_idx 2 has neither ads in its cue nor an entry in breaks, yet the same four blocks
        // form and block 2 is still an ad.
        assertEquals(4, blocks.getBlockCount());
        assertEquals(PlaylistParser.SegmentType.AD, blocks.getBlock(2).getType());
    }

    @Test
    public void aSeekWhileAnAdPlaysIsRefusedButAStartUpSeekIsTaken() {
        JalvilixConfig.getInstance().extras.gracePeriod = 0;
        StreamTracker t = tracker(hls("master:2,2", "ad:2,2", "master:2,2,2"));
        t.onTimeUpdate(0.5);
        t.onTimeUpdate(4.5);                                            // in the ad
        calls.clear();
        // While the tracker is inside an ad, the seek returns false and sends no request at all.
        assertFalse(t.seekTo(7));
        assertNull(last("onSeekRequested"));                             // the ad in play is not skipped

        t = tracker(hls("ad:2", "master:2,2,2,2"));                     // before any progress
        assertFalse(t.seekTo(5));
        // The seek goes straight to content 5 s, which follows the 2 s pre-roll, so 5 + 2 = 7.
        assertEquals(7.0, (double) last("onSeekRequested")[0], 1e-9);
    }

    @Test
    public void playlistTagsKeepTheirWholeValueWithOrWithoutASpace() throws Exception {
        java.io.File f = java.io.File.createTempFile("tags", "m3u8");
        java.nio.file.Files.write(f.toPath(), "#EXTM3U\n#JALVILIX-STREAM-ID:abc\n#JALVILIX-SESSION-ID: s1\n#JALVILIX-CDN-PROVIDER:\n".getBytes("UTF-8"));
        // The extractor gets null and reads the written temp file directly.
        com.jalvilix.androidsdk.player.playable.PlaylistMetadata m = new com.jalvilix.androidsdk.player.playable.PlaylistMetadataExtractor(null).parseFile(f);
        assertEquals("abc", m.getStreamId());
        // A space after the colon is not part of the value, so " s1" gives s1.
        assertEquals("s1", m.getSessionId());
        // A tag with nothing after its colon yields an empty string, not null.
        assertEquals("", m.getCdnProvider());
    }
}
