package com.jalvilix.androidsdk.player.hls;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PlaybackListener defines an interface to be notified of playback changes.
 */
public interface PlaybackListener {


    /**
     * Called with information about ad interstitials contained in the media.
     *
     * @param playlist        A playlist in json format
     * @param blockCount      Number of ad break blocks
     * @param discCount       Number of discontinuities
     * @param duration        Total duration in output time
     * @param contentDuration Total duration as original content
     * @param vmapUrl         A URL for a VMAP document
     * @param discDurations   Durations of each disc
     **/
    void onAdBreakInfo(JSONObject playlist,
                       int blockCount,
                       int discCount,
                       double duration,
                       double contentDuration,
                       String vmapUrl,
                       double[] discDurations,
                       int contentBlockCount,
                       double contentVideoTime);

    /**
     * Called on a change to an ad-break block. This occurs for both content and ad blocks.
     *
     * @param block The index of the ad block starting from 0
     **/
    void onBlockChange(int block);


    /**
     * Called on an ad segment load.
     *
     * @param block            Zero-based block index
     * @param block_count      Total number of blocks
     * @param duration         Duration of the block
     * @param disc_durations   An array of durations for each disc ad
     * @param vmapUrl          A URL for a VMAP document
     * @param contentVideoTime Calculated playback time on the content timeline (current time not cursor time).
     * @param tracking         Tracking data of the block
     **/
    void onAdLoaded(int block,
                    int block_count,
                    double duration,
                    double[] disc_durations,
                    String vmapUrl,
                    double contentVideoTime,
                    JSONArray tracking);

    /**
     * Called when a segmented media source transitions to a new segment.
     *
     * @param segmentNumber number of the current Segment.
     * @param blockIndex    Zero-based index of the ad block.
     * @param discIndex     Zero-based index of the disc inside the ad-break block.
     */
    void onSegmentStart(double segmentNumber, int blockIndex, int discIndex);

    /**
     * Called on video progress.
     *
     * @param progress        Current block completion (unbiased time).
     * @param contentProgress Current progress as a function of content blocks.
     * @param schedule        Duration of the block.
     * @param blockIndex      Zero-based index of the ad block.
     * @param discIndex       Zero-based index of the disc inside the ad-break block.
     */
    void onProgress(double progress, double contentProgress, double schedule, int blockIndex, int discIndex);

    /**
     * @param data An array of tracking data strings.
     */
    void onTracking(JSONArray data);

    /**
     * Called with bandwidth samples.
     *
     * @param values    An array of bitrate values
     * @param times     An array of sample times
     */
    void onBandwidthSamples(double[] values, double[] times);

    /**
     * Called at ad start.
     *
     * @param block  Zero-based index of the ad block.
     * @param length Length of the current ad in seconds.
     * @param adData Information on the ad in json form.
     */
    void onAdStart(int block, double length, JSONObject adData);

    /**
     * Called on ad play progress.
     *
     * @param block    Zero-based index of the ad block.
     * @param progress Current playback progress for the ad.
     * @param duration Duration of the ad.
     */
    void onAdProgress(int block, double progress, double duration);

    /**
     * Called at ad state changes from play to pause or from pause to play.
     *
     * @param block      Zero-based index of the ad block.
     * @param isPlaying  Indicates if the player is playing or not.
     */
    void onAdStateChanged(int block, boolean isPlaying);

    /**
     * Called with a block cue event
     *
     * @param time       The playback time in seconds
     * @param json_data  The cue data (may be null)
     */
    void onCue(double time, JSONObject json_data);
}
