package com.jalvilix.androidsdk.player.hls;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import com.jalvilix.androidsdk.util.Logger;

/**
 * Tracks progress of the player and reports updates back to the user.
 * This class should handle all of the seeking logic, such as seeking to blocks and seeking to current ad blocks.
 */
public class StreamTracker {

    private int currentBlock;
    private int currentCue;


    private double lastTime;
    private double pendingSeekTime;
    private int pendingSeekBlock;
    private PlaylistParser.BlockList timeline;
    private PlaybackListener listener;
    private boolean seeking;
    private double graceElapsed;


    /**
     * The tracker is created after the initial parsing of the playlist. It requires a set of blocks (timeline)
     * and a playback listener to funnel updates to.
     */
    public StreamTracker(PlaylistParser.BlockList timeline, PlaybackListener listener) {
        this.timeline = timeline;
        this.listener = listener;
        resetState();
    }

    private void printError(String caller, String string) {
        System.err.println(caller + " " + string);
    }

    /*
     * Determines if, since the last seek, an individual viewer has spent enough time in the content
     * to be considered out of the Grace Period. Once a grace period is expired, that means it's possible that the next
     * piece of content shown will actually be an advertisement.
     *
     * @return TRUE if the first block is given or the viewer has been watching long enough. FALSE if the viewer is still in the grace period.
     */
    private boolean inGracePeriod(int block) {


        // Block 0 always counts as out of the grace period, so a preroll is never skipped.
        if (block == 0) return true;

        // Without a seek in progress, grace only applies when the graceOnPlayback option is set;
        // otherwise normal playback never skips an ad.
        if (!seeking && !JalvilixConfig.getInstance().extras.graceOnPlayback) {
            return true;
        }

        // Strictly greater: with a grace period of 30, exactly 30 seconds watched is still inside
        // it.
        return graceElapsed > JalvilixConfig.getInstance().extras.gracePeriod;

    }

    /* Reset the state of the logic */
    private void resetState() {
        currentBlock = -1;
        currentCue = -1;
        pendingSeekTime = -1;
        pendingSeekBlock = -1;
        seeking = false;
        graceElapsed = 0;

    }

    /* Reports the positions of the unplayed ad blocks, in time and as percentage of the content duration. */
    private void reportAdBlocks() {
        if (listener == null) {
            Logger.error("StreamTracker", "Seek request received but the application is gone.");
            return;
        }
        int blockCount = timeline.getBlockCount();
        ArrayList<Integer> adBlockIndices = new ArrayList<>();
        for (int i = 0; i < blockCount; i++) {
            PlaylistParser.Block block = timeline.getBlock(i);
            // Ad blocks with no discs are left out, matching the discCount check in seekTo.
            boolean hasDiscs = block.getDiscCount() > 0;
            if (block.getType() == PlaylistParser.SegmentType.AD
                    && hasDiscs
                    && !block.isPlayed()) {
                adBlockIndices.add(i);
            }
        }
        int i = 0;
        double[] contentTimes = new double[adBlockIndices.size()];
        double[] percentages = new double[adBlockIndices.size()];
        double duration = timeline.getContentDuration();
        for (int index : adBlockIndices) {
            contentTimes[i] = timeline.getBlock(index).getContentTime();
            // The percentage is taken against the content duration. Example: an ad at 300 in a
            // 1200-second content gives 25. A zero duration gives infinity or NaN.
            percentages[i] = contentTimes[i] / duration * 100;
            i++;
        }
        listener.onAdPodList(contentTimes, percentages);
    }


    /*
     * Find the block for a media time. Called from seekTo(double) and onTimeUpdate(double).
     *
     * @param time
     * @param border - When set, returns null if the time is right at the start of the next block
     * @return The block corresponding to the time elapsed
     */
    private SeekPoint findBlock(double time, boolean border) {


        SeekPoint point = new SeekPoint();
        point.mediaTime = time;

        int blockIndex, discIndex;

        blockIndex = 0;


        // With border set, the search stops at the last block starting before the time, even if
        // that block is an ad, so the live position can land inside an ad.
        if (border) {
            while (blockIndex < timeline.getBlockCount() - 1 && timeline.getBlock(blockIndex + 1).getTime() < time) blockIndex++;
        } else {
            // Like the border search, this loop stops at the last block starting before the time,
            // so a playhead inside an ad is mapped to that ad block. Before any progress (time 0)
            // it still steps past leading ad blocks, so a start-up seek is taken.
            while (blockIndex < timeline.getBlockCount() - 1 && (timeline.getBlock(blockIndex + 1).getTime() < time || (time <= 0 && timeline.getBlock(blockIndex).getType() == PlaylistParser.SegmentType.AD))) {
                blockIndex++;
            }
        }

        if (border && blockIndex > 0) {
            PlaylistParser.Block previousBlock = timeline.getBlock(blockIndex - 1);

            // A zero-length block starting within 0.4 s of the time is selected instead, so an
            // empty marker block right at the playhead is still entered and reported.
            if (Math.abs(previousBlock.getTime() - time) < 0.4f && (previousBlock.getDuration() == 0)) blockIndex--;
        }

        // If the time is within 0.2 of the next block's start, skip this computation
        if (border && blockIndex < (timeline.getBlockCount() - 1)) {
            // Returning null here makes onTimeUpdate skip the whole update, so block and cue
            // changes are only seen once playback is clearly past a boundary.
            if (Math.abs(timeline.getBlock(blockIndex + 1).getTime() - time) < 0.2) {
                return null;
            }
        }

        point.blockIndex = blockIndex;
        PlaylistParser.Block block = timeline.getBlock(blockIndex);
        discIndex = 0;
        while (discIndex < block.getDiscCount() - 1 && block.getDisc(discIndex + 1).getContentTime() < time) discIndex++;
        point.cueIndex = discIndex;
        PlaylistParser.Disc disc = block.getDisc(discIndex);
        if (disc != null) {
            double length = disc.getTime();
            // Inside an ad the position shown stays pinned to the disc's start time; in content it
            // advances by how far the time is past the disc start. Example: disc at content time
            // 100 with display time 40, and time 105, gives 45.
            length = block.getType() == PlaylistParser.SegmentType.AD ? length : length + (time - disc.getContentTime());
            point.time = length;
        }

        return point;
    }

    /*
     * Find the point to seek to for a content position. Called from seekTo(double).
     */
    private SeekPoint findSeekPoint(double position) {


        // Keep the target at least 3 seconds before the end of the content
        if (position > (timeline.getContentDuration() - 3)) {
            // Example: with a 600-second content, any request above 597 becomes 597.
            position = timeline.getContentDuration() - 3;
        }

        SeekPoint point = new SeekPoint();
        point.time = position;

        int blockIndex = 0, discIndex;

        /* Special case: don't select an ad block to seek into */
        while (blockIndex < timeline.getBlockCount() - 1 && (timeline.getBlock(blockIndex + 1).getContentTime() < position || timeline.getBlock(blockIndex).getType() == PlaylistParser.SegmentType.AD)) {
            blockIndex++;
        }
        point.blockIndex = blockIndex;
        PlaylistParser.Block block = timeline.getBlock(blockIndex);

        discIndex = 0;
        while (discIndex < block.getDiscCount() - 1 && block.getDisc(discIndex + 1).getTime() < position) discIndex++;

        point.cueIndex = discIndex;
        PlaylistParser.Disc disc = block.getDisc(discIndex);

        if (disc == null) {
            Logger.error("StreamTracker", "Unable to find chapter. ");
            return null;
        }

        double length = disc.getContentTime();
        // This is the inverse of findBlock: display position back to media time, pinned to the
        // disc start when inside an ad.
        length = block.getType() == PlaylistParser.SegmentType.AD ? length : length + (position - disc.getTime());

        point.mediaTime = length;
        return point;
    }

    /* Get the duration of the whole content */
    public double getDuration() {
        return timeline.getContentDuration();
    }

    /*
     * Attempt to seek to a position of the content.
     * Seek requests are discarded while the current playhead position is in an ad block.
     *
     * @return true if the seek was redirected to an unplayed ad block that has to play first, false otherwise
     */
    public boolean seekTo(double position) {

        // Set before the listener check, so grace accounting is paused even when the seek is
        // dropped.
        seeking = true;

        if (listener == null) {
            Logger.error("StreamTracker", "Seek request received but the application is gone.");
            return false;
        }

        SeekPoint targetPoint = findSeekPoint(position);
        SeekPoint currentPoint = findBlock(lastTime, false);

        if (targetPoint == null || currentPoint == null) return false;

        Logger.debug("StreamTracker", "Seek from " + currentPoint);
        Logger.debug("StreamTracker", "Seek to " + targetPoint);

        double fromPosition = currentPoint.time;
        int fromBlock = currentPoint.blockIndex;
        double toSegmentTime = targetPoint.mediaTime;
        double toPosition = targetPoint.time;
        int toBlock = targetPoint.blockIndex;

        PlaylistParser.Block block = timeline.getBlock(fromBlock);
        if (block == null) {
            Logger.error("StreamTracker", "Unable to determine current block: " + fromBlock);
            return false;
        }

        if (block.getType() == PlaylistParser.SegmentType.AD) {
            Logger.error("StreamTracker", "Unable to seek during ad block");
            return false;
        }


        boolean isGracePeriodDone = inGracePeriod(fromBlock);
        if (!isGracePeriodDone)
            Logger.info("StreamTracker", "Seeking during grace period.");

        // Backward seek or still in grace period: seek without checking for ads
        if (toPosition < fromPosition || !isGracePeriodDone) {
            listener.onSeekRequested(toSegmentTime, fromBlock, toBlock);
            return false;
        }

        // Check if user tried to seek past an ad
        PlaylistParser.Block adBlock = null;
        // The search runs from the target back toward the current block, so the unplayed ad
        // nearest the target is chosen. Played ads and ads with no discs are skipped.
        for (int i = toBlock; i > fromBlock; i--) {
            adBlock = timeline.getBlock(i);
            boolean isAdBlock = adBlock != null && !adBlock.isPlayed() && adBlock.getType() == PlaylistParser.SegmentType.AD;
            if (isAdBlock && adBlock.getDiscCount() > 0) {
                break;
            } else {
                adBlock = null;
            }
        }

        if (adBlock != null) {
            Logger.info("StreamTracker", "Ad found. Seeking to ad");
            // The target is kept so that, once the ad block ends, onTimeUpdate resumes the
            // original seek.
            pendingSeekTime = toSegmentTime;
            pendingSeekBlock = toBlock;
            listener.onSeekRequested(adBlock.getTime(), fromBlock, toBlock);
            return true;
        } else {
            listener.onSeekRequested(toSegmentTime, fromBlock, toBlock);
        }
        return false;
    }


    /*
     * Progress has been made, the time provided is the playback time that is used to display to users.
     */
    public void onTimeUpdate(double time) {

        if (!seeking) {
            if (currentBlock != -1) {
                PlaylistParser.Block block = timeline.getBlock(currentBlock);
                if (block.getType() == PlaylistParser.SegmentType.CONTENT) {
                    // Only steps under one second count toward grace, so jumps from seeks or
                    // stalls don't shorten the grace period.
                    if (Math.abs(time - lastTime) < 1) {
                        graceElapsed += Math.abs(time - lastTime);
                    }
                }
            }
        }
        lastTime = time;
        if (listener == null) {
            printError("StreamTracker", "Player is not set!");
            return;
        }

        // Both indices are -1 only before the first update or after resetState, so the ad
        // positions and duration are reported once at start.
        if (currentBlock == -1 && currentCue == -1) {
            reportAdBlocks();
            JSONObject metadata = new JSONObject();
            if (timeline != null && timeline.info != null) {
                metadata = timeline.info;
            }
            listener.onStreamStarted(timeline.getContentDuration(), metadata);
        }

        // The 0.1 lookahead lets a block change be seen just before the exact boundary.
        SeekPoint point = findBlock(time + 0.1, true);
        if (point == null) {
            Logger.debug("StreamTracker", "border, don't compute.");
            return;
        }

        int newBlock = point.blockIndex;
        int newCue = point.cueIndex;
        if (newBlock != currentBlock) {
            if (currentBlock != -1) {
                PlaylistParser.Block block = timeline.getBlock(currentBlock);
                if (block.getType() == PlaylistParser.SegmentType.AD) {
                    if (currentBlock == 0 || JalvilixConfig.getInstance().extras.resetGraceAfterAd) {
                        graceElapsed = 0;
                    }
                    listener.onAdEnded(currentCue);
                    org.json.JSONArray jsonArray = block.getTracking();
                    listener.onAdPodEnded(jsonArray);

                    // Mark the ad block as played
                    block.setPlayed(true);
                    reportAdBlocks();
                    // -1 is the marker for no pending seek, so a real target at time -1 can't be
                    // stored.
                    if (pendingSeekTime != -1) {
                        double seekTime = pendingSeekTime;
                        int seekBlock = pendingSeekBlock;
                        pendingSeekTime = -1;
                        pendingSeekBlock = -1;
                        listener.onSeekRequested(seekTime, currentBlock, seekBlock);
                    }
                } else {
                    listener.onChapterEnded(block.getTypeIndex(), !seeking);
                }
            }

            PlaylistParser.Block block = timeline.getBlock(newBlock);
            if (block.getType() == PlaylistParser.SegmentType.AD) {
                boolean isGracePeriodDone = inGracePeriod(newBlock);
                Logger.debug("StreamTracker", "Next block is ad:" + isGracePeriodDone);
                ArrayList<Double> durations;
                // An ad that was already played or is still within grace is jumped over to the
                // next block's start. Past the last block, playback is sent to the end of the
                // timeline instead.
                if (block.isPlayed() || !isGracePeriodDone) {
                    newBlock++;
                    if (newBlock > timeline.getBlockCount()) {
                        return;
                    } else if (newBlock == timeline.getBlockCount()) {
                        listener.onSeekRequested(timeline.getBlock(newBlock-1).getTime()+timeline.getBlock(newBlock-1).getDuration(), newBlock-1, (newBlock-1));
                        listener.onProgress(timeline.getContentDuration(), timeline.getContentDuration(), time, (newBlock-1), newCue);
                        return;
                    } else {
                        listener.onSeekRequested(timeline.getBlock(newBlock).getTime(), newBlock, newBlock);
                    }
                } else {
                    int adIndex = block.getTypeIndex();
                    int discCount = block.getDiscCount();
                    double adLength = block.getDuration();
                    double startTime = block.getContentTime();
                    String adSlot = newBlock == 0 ? "preroll" : newBlock == timeline.getBlockCount() - 1 ? "postroll" : "midroll";
                    durations = block.getDiscDurations();
                    double discDurObj[] = new double[durations.size()];
                    for (int i =0; i < discDurObj.length;i++) {
                        discDurObj[i] = durations.get(i);
                    }
                    org.json.JSONArray jsonArray = block.getTracking();

                    listener.onAdPodStarted(adIndex, discCount, adLength, discDurObj, adSlot, startTime, jsonArray);
                }
            } else {
                int typeIndex = block.getTypeIndex();
                double adLen = block.getDuration();
                double mediaTime = block.getContentTime();
                listener.onChapterStarted(typeIndex, adLen, mediaTime);
            }
            currentBlock = newBlock;
            currentCue = -1;
        }
        // Cleared only after the block-change handling, so callbacks in this pass still see the
        // seek.
        seeking = false;
        PlaylistParser.Block block = timeline.getBlock(currentBlock);
        if (currentCue != newCue) {
            if (currentCue != -1) {
                PlaylistParser.Disc old = block.getDisc(currentCue);
                if (old != null) {
                    // The prefetched flag makes each ad disc report its end once, and stops
                    // onVastAdStarted from firing again for that disc.
                    if (old.getType() == PlaylistParser.SegmentType.AD && !old.prefetched) {
                        listener.onAdEnded(currentCue);
                    }
                    old.prefetched = true;
                }
            }
            currentCue = newCue;

            PlaylistParser.Disc disc = block.getDisc(currentCue);
            if (disc == null) return;

            JSONObject ajo = disc.getAdJson();
            if (ajo != null) {
                int adCount = ajo.optInt("ad_count", 0);
                if (adCount > 0) {
                    int typeIndex = block.getTypeIndex();
                    int discCount = block.getDiscCount();
                    double adLength = block.getDuration();
                    double ct = block.getContentTime();
                    // newBlock may have been moved past a skipped ad above, so the slot label can
                    // differ from currentBlock's.
                    String adSlot = newBlock == 0 ? "preroll" : newBlock == timeline.getBlockCount() - 1 ? "postroll" : "midroll";
                    ArrayList<Double> durations = block.getDiscDurations();
                    double discDurObj[] = new double[durations.size()];
                    for (int i =0; i < discDurObj.length;i++) {
                        discDurObj[i] = durations.get(i).doubleValue();
                    }
                    if (!disc.prefetched) {
                        Logger.debug("ANVHLS", "onVastAdStarted time:"+time);
                        listener.onVastAdStarted(disc.getAdJson(), typeIndex, discCount, ct, adLength, adSlot, discDurObj, currentCue, disc.getDuration());
                    }
                }
            }

            ajo = disc.getAdInfo();
            if (ajo != null) {
                if (block.getType() == PlaylistParser.SegmentType.AD) {
                    double duration = disc.getDuration();

                    /* Add ad slot to the json data */
                    try {
                        String adSlot = newBlock == 0 ? "preroll" : newBlock == timeline.getBlockCount() - 1 ? "postroll" : "midroll";
                        ajo.put("type", adSlot);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    listener.onAdStart(currentCue, duration, ajo);
                }
            }
        }
        listener.onProgress(point.time, timeline.getContentDuration(), time, currentBlock, currentCue);
    }

    private class SeekPoint {
        double time;
        double mediaTime;
        int blockIndex;
        int cueIndex;
        double length;

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%.2f/%.2f blck:%d disc:%d (%.2f)",
                    time, mediaTime, blockIndex, cueIndex, length);
        }
    }


}
