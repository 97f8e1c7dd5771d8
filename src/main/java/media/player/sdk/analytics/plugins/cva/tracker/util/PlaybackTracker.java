/*
 * Keeps the watched seconds of a video as sorted, disjoint and non-adjacent inclusive ranges.
 * record only buffers seconds and the latest positive duration. update must run before getHotSpots
 * or getSummary can see newly recorded seconds. add keeps the ranges merged, so they never overlap
 * or touch.
 */
package media.player.sdk.analytics.plugins.cva.tracker.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Which seconds of the video were watched. record() collects playhead seconds, update() folds them
 * into watched ranges, getHotSpots() gives the ranges as "start-end" seconds joined by commas,
 * e.g. "0-42,60-75".
 */
public class PlaybackTracker {

    /**
     * Seconds recorded since the last update, sorted and deduplicated by the set, so update merges
     * them in ascending order.
     */
    private final TreeSet<Long> recorded = new TreeSet<>();
    /** Start second to end second (inclusive) of each watched range. */
    private final TreeMap<Long, Long> ranges = new TreeMap<>();
    private long duration;

    public void record(long sec, long dur) {
        // Negative playheads are ignored.
        if (sec >= 0) {
            recorded.add(sec);
        }
        // Zero or negative durations keep the previous duration; it starts at 0.
        if (dur > 0) {
            duration = dur;
        }
    }

    public void update() {
        for (Long sec : recorded) {
            add(sec);
        }
        // Cleared after folding, so each buffered second is merged only once.
        recorded.clear();
    }

    /** Adds one second, joining it to a range that ends or starts next to it. */
    private void add(long sec) {
        Map.Entry<Long, Long> before = ranges.floorEntry(sec);
        // The second already lies inside a range, such as 5 in 3-8, so nothing changes and
        // repeated seconds are harmless.
        if (before != null && sec <= before.getValue()) {
            return;
        }
        long start = sec;
        long end = sec;
        // The range ends just before sec, so sec extends it: 9 after 3-8 keeps start 3.
        if (before != null && before.getValue() + 1 == sec) {
            start = before.getKey();
        }
        // A range starting right after sec is absorbed, and its key is removed so no two ranges
        // overlap. With 3-8 and 10-12, adding 9 leaves the single range 3-12.
        Long after = ranges.get(sec + 1);
        if (after != null) {
            end = after;
            ranges.remove(sec + 1);
        }
        ranges.put(start, end);
    }

    public String getHotSpots() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long, Long> range : ranges.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(range.getKey()).append('-').append(range.getValue());
        }
        return sb.toString();
    }

    public String getSummary() {
        long watched = 0;
        for (Map.Entry<Long, Long> range : ranges.entrySet()) {
            // Ranges are inclusive, so 0-42 counts 43 seconds.
            watched += range.getValue() - range.getKey() + 1;
        }
        return "watched " + watched + " s of " + duration + " s in " + ranges.size() + " range(s)";
    }
}
