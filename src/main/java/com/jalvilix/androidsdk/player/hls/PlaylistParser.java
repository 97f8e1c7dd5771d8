package com.jalvilix.androidsdk.player.hls;

import com.jalvilix.androidsdk.util.JsonMetadataParser;
import com.jalvilix.androidsdk.util.Logger;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a BlockList from either an HLS media playlist or a JSON break description. A BlockList
 * holds Blocks, a Block holds Discs, and a Disc holds Segments.
 */
public class PlaylistParser {
    public enum SegmentType {
        CONTENT,
        SLATE,
        AD,
        UNKNOWN
    }

    private static final String TAG = "a";

    /**
     * A Segment takes its type, cue data and duration from the tags seen since the previous
     * segment was added.
     */
    class Segment {
        /**
         * The back references are weak, so a child never keeps its parent alive.
         */
        private WeakReference<Disc> disc;      // Disc this segment belongs to
        private int index;

        private SegmentType type;
        private double duration;
        private String cueData;
        private String url;

        public Segment() {
            this.type = SegmentType.UNKNOWN;
            // Keeps a segment with an unparsable or missing EXTINF duration from adding zero to
            // the disc length.
            this.duration = 0.1;    // Non-zero default duration
        }

        public double getDuration() {
            return duration;
        }

        public String toString() {
            return "Seg: " + duration + " " + type;
        }
    }


    /**
     * A disc is a sequence of segments that shouldn't cross a 'DISCONTINUITY' tag. It contains a "disc" sequence number
     */
    class Disc {
        private double time;
        private double contentTime;

        private SegmentType type;
        private ArrayList<Segment> segments;
        private WeakReference<Block> block;
        private int index;
        private JSONArray tracking;
        private String adId;
        public boolean prefetched;

        public Disc() {
            this.segments = new ArrayList<>();
            this.type = SegmentType.UNKNOWN;
            this.index = 0; // Both Segments and Discs default to zero-based indices.
        }

        /**
         * Throws IndexOutOfBoundsException on a disc with no segments, because segments.get(0)
         * runs before the try's catch can help. Only JSONException is caught, and that yields an
         * empty object.
         */
        public JSONObject getAdInfo() {
            JSONObject j;
            try {
                j = new JSONObject();
                j.put("tracking", tracking);
                j.put("adID", adId);
                j.put("adJson", segments.get(0).cueData);
                return j;
            } catch (JSONException e) {
                Logger.error(getTag(), "Error creating adInfo json object");
                e.printStackTrace();
            }
            return new JSONObject();
        }

        public void setTimes(double contentTime, double time) {
            this.time = time;
            this.contentTime = contentTime;
        }

        /**
         * The first segment fixes the disc type. A later segment of another type is still added,
         * but it is logged.
         */
        public void addSegment(Segment segment) {
            segment.index = segments.size();
            segment.disc = new WeakReference<Disc>(this);
            segments.add(segment);

            if (type == SegmentType.UNKNOWN) {
                type = segment.type;
            } else if (type != segment.type) {
                Logger.error(getTag(), "Adding segment of type " + segment.type + " to a disc. of type " + type);
            }
        }

        /**
         * Returns null when the disc is empty, when the first segment has no cue data, or when
         * that data is not a JSON object. Later segments are never consulted.
         */
        public JSONObject getAdJson() {
            if (segments.size() == 0) {
                return null;
            }
            String j = segments.get(0).cueData;
            if (j == null) {
                return null;
            }
            try {
                return new JSONObject(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public double getTime() {
            return time;
        }

        /**
         * This is the sum of segment durations, computed on each call. Three segments of 6.006
         * give 18.018.
         */
        public double getDuration() {
            double d = 0;
            for (Segment s : segments) {
                d += s.getDuration();
            }
            return d;
        }

        public int getSegmentCount() {
            return segments.size();
        }

        public double getContentTime() {
            return contentTime;
        }

        public SegmentType getType() {
            return type;
        }
    }


    /**
     * A Block is a continuous sequence of discs that have the same media type
     */
    class Block {
        private double time;
        private double contentTime;

        private SegmentType type;
        private ArrayList<Disc> discs;
        private boolean played;
        private double duration;
        private int typeIndex;
        private int index;
        private JSONArray tracking;

        public Block() {
            this.time = -1;
            this.contentTime = 0;
            this.type = SegmentType.UNKNOWN;
            this.discs = new ArrayList<>();
        }

        public String describe() {
            StringBuffer sb = new StringBuffer();

            Iterator<Disc> i = discs.iterator();

            while (i.hasNext()) {
                Disc d = i.next();
                String tt = String.format("%.2f", d.time);
                String ct = String.format("%.2f", d.contentTime);
                String ds = String.format("%.2f", d.getDuration());
                sb.append("\t Disc: " + d.index + " t:" + d.type +
                        " n:" + d.getSegmentCount() + "\t" + tt + "/" + ct + "(" + ds + ")" + " ===\n");
            }

            return sb.toString();
        }

        public double getContentTime() {
            return contentTime;
        }

        /**
         * Returns null past the end. A negative index still throws.
         */
        public Disc getDisc(int i) {
            if (i >= discs.size()) {
                return null;
            }
            return discs.get(i);
        }

        /**
         * Calculate disc start times.
         */
        protected void layout(double time, double contentTime) {
            double t = this.contentTime = contentTime;
            this.time = time;

            Iterator<Disc> i = discs.iterator();
            while (i.hasNext()) {
                Disc d = i.next();
                d.setTimes(time, t);
                double duration = d.getDuration();
                if (d.type == SegmentType.CONTENT) {
                    t += duration;
                }
                time += duration;
            }
        }

        /**
         * Same type rule as Disc.addSegment. The first disc sets the block type, and a mismatch is
         * only logged.
         */
        public void addDisc(Disc disc) {
            disc.index = discs.size();
            disc.block = new WeakReference<>(this);
            discs.add(disc);

            if (type == SegmentType.UNKNOWN) {
                type = disc.type;
            } else if (type != disc.type) {
                Logger.error(getTag(), "Adding segment of type " + disc.type + " to a disc. of type " + type);
            }
        }

        public void setPlayed(boolean played) {
            this.played = played;
        }


        /**
         * This sums the disc durations. It never reads the duration field, so a block built with
         * an empty disc list reports 0.
         */
        public double getDuration() {
            double d = 0;
            for (Disc disc : discs) {
                d += disc.getDuration();
            }
            return d;
        }

        public ArrayList<Double> getDiscDurations() {
            ArrayList<Double> discTimes = new ArrayList<>();

            for (Disc disc : discs) {
                discTimes.add(disc.getDuration());
            }

            return discTimes;
        }

        public int getDiscCount() {
            return discs.size();
        }

        public JSONArray getTracking() {
            return tracking;
        }

        public double getTime() {
            return time;
        }

        public SegmentType getType() {
            return type;
        }

        public int getTypeIndex() {
            return typeIndex;
        }

        /**
         * Returns the first non-empty "vast_meta_url" found in any disc's cue JSON, or null if
         * there is none.
         */
        public String getVastMetaUrl() {
            for (Disc disc : discs) {
                JSONObject j = disc.getAdJson();
                if (j != null && !j.optString("vast_meta_url").isEmpty()) {
                    return j.optString("vast_meta_url");
                }
            }
            return null;
        }

        public boolean isPlayed() {
            return played;
        }
    }

    public static final class BlockList {
        private ArrayList<Block> blocks;
        private int contentBlockCount;
        private int adBlockCount;
        private double contentDuration;

        public JSONObject info;

        public BlockList() {
            this.blocks = new ArrayList<>();
            this.contentBlockCount = 0;
            this.adBlockCount = 0;
            this.contentDuration = 0;
        }

        /**
         * Returns null and logs an error instead of throwing for an index out of range.
         */
        public Block getBlock(int i) {
            try {
                return blocks.get(i);

            } catch (IndexOutOfBoundsException x) {
                Logger.error(getTag(), "Invalid block requested: size: " + blocks.size() + " req: " + i);
            }
            return null;
        }

        /**
         * Lays the blocks end to end, starting from 0. Every block advances the output time, but
         * only CONTENT blocks advance the content time. Call this after all blocks have been
         * added.
         */
        protected void computeTimes() {
            Iterator<Block> it = blocks.iterator();
            double time = 0;
            double contentTime = 0;

            while (it.hasNext()) {
                Block block = it.next();
                block.layout(time, contentTime);
                time += block.getDuration();

                if (block.getType() == SegmentType.CONTENT) {
                    contentTime += block.getDuration();
                }
            }
        }

        /**
         * Overwrites block.contentTime with the running content total. Any value the caller set is
         * replaced. Type indices are counted separately for AD blocks and for all other blocks.
         */
        public void addBlock(Block block) {
            block.contentTime = contentDuration;
            if (block.type == SegmentType.AD) {
                block.typeIndex = adBlockCount;
                adBlockCount++;

            } else {
                block.typeIndex = contentBlockCount;
                contentBlockCount++;

                contentDuration += block.getDuration();
            }
            block.index = blocks.size();
            blocks.add(block);
        }

        public double getContentDuration() {
            return contentDuration;
        }

        public int getBlockCount() {
            return blocks.size();
        }

        /**
         * Go through all of the blocks and search the JSON cue data looking for a vast meta url.
         * The first one found is returned.
         *
         * @return A vast meta url or null
         */
        public String findVastMetaUrl() {
            for (Block block : blocks) {
                String url = block.getVastMetaUrl();
                if (url != null) {
                    return url;
                }
            }
            return null;
        }


        public String toDebugString() {
            StringBuffer sb = new StringBuffer();

            Iterator<Block> i = blocks.iterator();

            while (i.hasNext()) {
                Block b = i.next();

                String ct = String.format("%.2f", b.contentTime);
                String tt = String.format("%.2f", b.time);
                sb.append("=== New Block " + b.index + " t:" + b.type + " " + ct + "/" + tt + " ===\n");

                sb.append(b.describe());
            }

            return sb.toString();
        }
    }

    /**
     * Returns the largest "break_idx" in the first array, raised to at least blocks.length() - 1.
     * Returns -1 when both arrays are empty. Every element must be a JSONObject that has
     * "break_idx".
     */
    private int findMaxBreakIndex(JSONArray breaks_array, JSONArray blocks) throws JSONException {
        int ret = -1;

        for (int i = 0; i < breaks_array.length(); i++) {
            JSONObject j = (JSONObject) breaks_array.opt(i);
            int idx = j.getInt("break_idx");
            if (idx > ret) {
                ret = idx;
            }
        }

        // Never less than the last index of the blocks array
        if (blocks.length() - 1 > ret) {
            ret = blocks.length() - 1;
        }

        return ret;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Linear search. Returns the first element whose "break_idx" equals the index, or null if none
     * does.
     */
    private JSONObject findBreak(JSONArray breaks_array, int index) throws JSONException {
        // Search for a break index
        for (int i = 0; i < breaks_array.length(); i++) {
            JSONObject j = (JSONObject) breaks_array.opt(i);
            int idx = j.getInt("break_idx");
            if (idx == index) {
                return j;
            }
        }
        return null;
    }

    /**
     * Parse the line values and return an array of strings separated by ','.
     * Example: #EXTINF:16.016,segment.ts
     *
     * @param key  The key is the first part of the tag (everything up to ':') that will be stripped
     * @param line The full line.
     * @return A string array of the parsed values, empty if the line is not longer than the key
     */
    private String[] parseLineValues(String key, String line) {
        // A line no longer than its key has no values, so an empty array is returned.
        if (key.length() >= line.length()) {
            Logger.error(TAG, "Unable to parse m3u8 line: " + line);
            return new String[]{};
        }

        // Chop the key off and strip any leading whitespace
        String rest = line.substring(key.length()).trim();
        String[] values = rest.split(",");
        return values;
    }

    /**
     * Parse line values and return a map of string values. The part after the key is split by ','
     * and each item is split by '=' into a name and a value.
     *
     * @param key  The header of the tag (everything up to ':') to be stripped.
     * @param line The line string to be parsed
     * @return A HashMap<String, String> with the key and value split by the '=' character
     */
    private HashMap<String, String> parseAttributes(String key, String line) {
        HashMap<String, String> attributes = new HashMap<>(5);

        if (key.length() >= line.length()) {
            Logger.error(TAG, "Unable to parse m3u8 line: " + line);
            return attributes;
        }
        String rest = line.substring(key.length()).trim();

        // Commas inside quoted values split too. An item with no '=' or with more than one '=' is
        // logged and dropped.
        for (String attribute : rest.split(",")) {
            String[] values = attribute.split("=");

            if (values == null || values.length != 2)
                Logger.error(TAG, "Unable to extract data from m3u8 line: " + line);
            else
                attributes.put(values[0], values[1]);
        }
        return attributes;
    }

    /**
     * Parse an HLS playlist
     *
     * @param hls An HLS variant playlist
     * @return A structure containing the blocks.
     */
    public BlockList parseHls(String hls) {
        // Segment attributes gathered from tag lines apply to the next EXTINF segment. After the
        // segment is added, a fresh Segment collects the attributes for the one after it.
        Scanner scanner = new Scanner(hls);

        BlockList blocks = new BlockList();
        Block block = new Block();
        Disc disc = new Disc();
        Segment seg = new Segment();

        String line = "";
        while (scanner.hasNext()) {
            // parse per line and see what attributes we find
            line = scanner.nextLine();

            if (line.startsWith("#JALVILIX-STREAM-CUE:")) {
                // 21 is the length of "#JALVILIX-STREAM-CUE:". A plain cue replaces any earlier cue
                // for the same segment.
                seg.cueData = JsonMetadataParser.parseCue(line.substring(21).trim());
            } else if (line.startsWith("#JALVILIX-STREAM-CUE-SEC:")) {
                // The secure cue is used only when no cue is set yet. When both tags are present,
                // the plain one takes priority.
                if (seg.cueData != null) continue;  // Cue data is already set
                // 25 is the length of "#JALVILIX-STREAM-CUE-SEC:".
                seg.cueData = JsonMetadataParser.parseSecureCue(line.substring(25).trim());
            } else if (line.startsWith("#JALVILIX-SEGMENT-INFO:")) {
                HashMap<String, String> attributes = parseAttributes("#JALVILIX-SEGMENT-INFO:", line);
                if (attributes.containsKey("type")) {
                    // The comparison ignores case. A type value other than ad, master or slate
                    // leaves the previous type unchanged.
                    if (attributes.get("type").equalsIgnoreCase("ad")) {
                        seg.type = SegmentType.AD;
                    } else if (attributes.get("type").equalsIgnoreCase("master")) {
                        seg.type = SegmentType.CONTENT;
                    } else if (attributes.get("type").equalsIgnoreCase("slate")) {
                        seg.type = SegmentType.SLATE;
                    }
                } else {
                    seg.type = SegmentType.UNKNOWN;
                }
            } else if (line.startsWith("#EXTINF:")) {
                String[] vals = parseLineValues("#EXTINF:", line);
                if (vals == null || vals.length < 1) {
                    Logger.error(TAG, "Invalid segment line: " + line);
                    continue;
                }
                try {
                    seg.duration = Double.parseDouble(vals[0]);
                } catch (NumberFormatException e) {
                    Logger.error(TAG, "Unable to parse segment duration: " + line);
                }
                // The line after EXTINF is taken as the segment URL. When it starts with '#', the
                // URL stays null but the segment is still added.
                line = scanner.nextLine();
                if (line.startsWith("#"))
                    Logger.error(TAG, "Unable to parse segment url: " + line);
                else {
                    seg.url = line;
                }

                // disc has type unknown if it is the first segment. We have to set this type in the first addSegment call
                // Then, the third segment of the disc can't be different from the second etc
                if (disc.getSegmentCount() > 0 && disc.type != seg.type) {
                    Logger.error(TAG, "Critical error. Segment type is not equal to disc type!");
                }

                disc.addSegment(seg);
                seg = new Segment();
            } else if (!line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {
                if (line.equalsIgnoreCase("#EXT-X-DISCONTINUITY")) {
                    // A discontinuity with no segments before it creates no empty disc.
                    if (disc.getSegmentCount() == 0) {
                        continue;
                    }

                    // test if we're starting a new block. If we do, save the previous one and start a new one
                    if (block.getDiscCount() > 0 && block.type != disc.type) {
                        blocks.addBlock(block);
                        block = new Block();
                    }
                    block.addDisc(disc);
                    disc = new Disc();
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    // The final disc and block are stored only on EXT-X-ENDLIST. Without that tag,
                    // the segments after the last discontinuity are dropped.
                    if (disc.getSegmentCount() == 0) {
                        continue;
                    }

                    if (block.getDiscCount() > 0 && block.type != disc.type) {
                        blocks.addBlock(block);
                        block = new Block();
                    }
                    block.addDisc(disc);
                    blocks.addBlock(block);
                }
            }

        }   // done parsing lines

        scanner.close();
        // Start times are assigned only after every block is in the list.
        blocks.computeTimes();

        String si = blocks.toDebugString();
        Logger.debug(TAG, si);
        return blocks;
    }

    /**
     * Parse a json structure and produce a list of blocks. Content blocks are synthesized for the
     * gaps between the interstitials listed in "cues".
     *
     * @param js A json object from which a playlist can be parsed
     * @return the BlockList structure on success or null.
     * @throws JSONException if a required json value is missing or invalid
     */
    public BlockList parseJson(JSONObject js) throws JSONException {
        BlockList blocks = new BlockList();

        JSONObject interstitials = js.optJSONObject("interstitials");
        JSONArray breaks_array = js.optJSONArray("breaks");

        blocks.info = js.optJSONObject("info");

        JSONObject content = interstitials == null ? null : interstitials.optJSONObject("content");
        double content_duration = content == null ? 0 : content.getDouble("output_duration");

        if (interstitials == null || content_duration == 0) {
            Logger.error(TAG, "Unable to parse ad information");
            return null;
        }

        JSONArray cues = interstitials.optJSONArray("cues");
        if (cues == null) {
            Logger.error(TAG, "Unable to parse ad information");
            return null;
        }

        if (breaks_array == null) {
            breaks_array = new JSONArray();
        }

        // block_count computed as max break index + 1
        int block_count = findMaxBreakIndex(cues, breaks_array) + 1;


        double cur_time = 0;
        double cur_content_time = 0;

        // All of the times are represented as output duration times (i.e. as if all of the
        // breaks were serially placed)
        for (int block_index = 0; block_index < block_count; block_index++) {
            JSONObject cue = findBreak(cues, block_index);
            JSONObject breakj = breaks_array.optJSONObject(block_index);

            boolean is_ad_interstitial = (cue != null);

            JSONArray interstitial_subdiscs = null;

            double interstitial_start = 0;
            double interstitial_end = 0;
            if (is_ad_interstitial) {
                interstitial_subdiscs = cue.optJSONArray("ads");
                interstitial_start = cue.getDouble("start");
                interstitial_end = cue.getDouble("end");
            } else {
                // Handle the case where we don't have an "ads" array but rather an offset value
                // in which case we need to synthesize a disc
                if (breakj == null) {
                    // An index with neither a cue nor a break entry produces no block.
                    continue;
                }
                String offset = breakj.optString("offset");
                if (offset.equalsIgnoreCase("start")) {
                    interstitial_start = 0;
                } else if (offset.equalsIgnoreCase("end")) {
                    interstitial_start = content_duration;
                } else if (offset.contains(":")) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        Date dt = sdf.parse(offset);
                        interstitial_start = dt.getHours() * 3600 + dt.getMinutes() * 60 + dt.getSeconds();

                    } catch (ParseException e) {
                        Logger.error(TAG, "Unable to parse break offset." + e.getLocalizedMessage());
                        // A break whose offset cannot be parsed is skipped entirely, and no block
                        // is produced for it.
                        continue;
                    }
                } else {
                    try {
                        interstitial_start = Double.parseDouble(offset);

                    } catch (NumberFormatException e) {
                        Logger.error(TAG, "Unable to parse break offset." + e.getLocalizedMessage());
                        continue;
                    }
                }
                // An offset-only break has zero length and marks a position only.
                interstitial_end = interstitial_start;
            }

            // Synthesize a content disc from the previous disc end until before the interstitial start.
            // Note that if the ad starts at zero then the initial content disc will be skipped.
            if (interstitial_start > cur_time) {
                Segment segment = new Segment();
                segment.type = SegmentType.CONTENT;
                segment.duration = interstitial_start - cur_time;

                Disc disc = new Disc();
                // Discs and blocks are added to their lists directly, so addSegment and addDisc do
                // not set indices, back references or type.
                disc.segments.add(segment);
                disc.type = SegmentType.CONTENT;
                disc.contentTime = cur_time;
                disc.time = cur_content_time;   // Set the start disc time

                Block content_block = new Block();
                content_block.discs.add(disc);
                content_block.type = SegmentType.CONTENT;
                content_block.time = cur_time;
                content_block.contentTime = cur_content_time;
                content_block.duration = segment.duration;

                blocks.addBlock(content_block);

                cur_content_time += (interstitial_start - cur_time);
                cur_time = interstitial_start;
            }

            // Now construct a block
            Block interstitial_block = new Block();
            interstitial_block.type = SegmentType.AD;
            interstitial_block.contentTime = cur_content_time;
            interstitial_block.time = cur_time;
            interstitial_block.duration = interstitial_end - interstitial_start;
            // When a break entry is present, it must contain a "tracking" array.
            interstitial_block.tracking = (breakj == null) ? new JSONArray() : breakj.getJSONArray("tracking");

            if (!is_ad_interstitial || interstitial_subdiscs == null || interstitial_subdiscs.length() == 0) {
                // We have an offset only, which will mean just one segment
                cur_time += interstitial_block.duration;

            } else {
                // One disc per ad in the cue
                for (int i = 0; i < interstitial_subdiscs.length(); i++) {
                    JSONObject ad = (JSONObject) interstitial_subdiscs.get(i);
                    double disc_duration = ad.getDouble("duration");
                    // "sequence" starts at 1, and it indexes the break's "ads" array after this
                    // shift. A sequence of 1 reads element 0.
                    int seq_index = ad.getInt("sequence") - 1;    // 1 biased
                    String adid = ad.optString("ad_id");

                    Segment segment = new Segment();
                    segment.duration = disc_duration;
                    segment.type = SegmentType.AD;
                    if (breakj != null) {
                        JSONArray ads = breakj.optJSONArray("ads");
                        if (ads != null) {
                            // Throws JSONException when the sequence points past the end of the
                            // break's "ads" array.
                            segment.cueData = ads.get(seq_index).toString();
                        }
                    }

                    Disc disc = new Disc();
                    disc.segments.add(segment);
                    disc.type = SegmentType.AD;
                    disc.contentTime = cur_time;
                    disc.time = cur_content_time;   // Set the start disc time
                    if (breakj != null) {
                        // Unlike the cue lookup above, this requires "ads" and its "tracking"
                        // whenever a break entry exists.
                        JSONArray ads = breakj.getJSONArray("ads");
                        disc.tracking = ads.getJSONObject(seq_index).getJSONArray("tracking");
                    }
                    // The disc index follows the ad sequence and not the position within the
                    // block.
                    disc.index = seq_index;
                    disc.adId = adid;

                    interstitial_block.discs.add(disc);

                    cur_time += disc_duration;
                }
            }

            blocks.addBlock(interstitial_block);
        }

        // If the content didn't reach the end then tack on one more block to fill the gap.
        if (cur_time < content_duration) {
            Segment segment = new Segment();
            segment.type = SegmentType.CONTENT;
            segment.duration = content_duration - cur_time;

            Disc disc = new Disc();
            disc.segments.add(segment);
            disc.type = SegmentType.CONTENT;
            disc.contentTime = cur_time;
            disc.time = cur_content_time;   // Set the start disc time

            Block content_block = new Block();
            content_block.discs.add(disc);
            content_block.type = SegmentType.CONTENT;
            content_block.time = cur_time;
            content_block.contentTime = cur_content_time;
            content_block.duration = segment.duration;

            blocks.addBlock(content_block);
        }


        String si = blocks.toDebugString();
        Logger.debug(TAG, si);

        return blocks;
    }
}
