package com.jalvilix.androidsdk.player.hls;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PlaybackListener defines an interface to be notified of playback changes.
 */
public interface PlaybackListener {


    /**
     * Called when an ad disc whose cue carries ad JSON starts, once per disc.
     *
     * @param adJson          The ad JSON of the disc
     * @param index           Zero-based index of the ad block among the ad blocks
     * @param numOfAds        Number of discs in the ad block
     * @param contentTime     Content time at which the ad block starts
     * @param podDuration     Duration of the ad block
     * @param adType          "preroll", "midroll" or "postroll"
     * @param discDurations   Durations of each disc
     * @param adIndex         Zero-based index of the disc inside the ad block
     * @param adDuration      Duration of the disc
     **/
    void onVastAdStarted(JSONObject adJson,
                       int index,
                       int numOfAds,
                       double contentTime,
                       double podDuration,
                       String adType,
                       double[] discDurations,
                       int adIndex,
                       double adDuration);

    /**
     * Called when an ad disc ends, and on leaving an ad block with the index of its current disc.
     *
     * @param index Zero-based index of the disc inside the ad block
     **/
    void onAdEnded(int index);


    /**
     * Called when playback enters an ad block that is not skipped.
     *
     * @param block            Zero-based block index
     * @param numOfAds         Number of discs in the ad block
     * @param duration         Duration of the block
     * @param disc_durations   An array of durations for each disc ad
     * @param adType           "preroll", "midroll" or "postroll"
     * @param contentVideoTime Calculated playback time on the content timeline (current time not cursor time).
     * @param tracking         Tracking data of the block
     **/
    void onAdPodStarted(int block,
                    int numOfAds,
                    double duration,
                    double[] disc_durations,
                    String adType,
                    double contentVideoTime,
                    JSONArray tracking);

    /**
     * Called when the player has to seek to a media time.
     *
     * @param position      Media time to seek to, in seconds.
     * @param fromBlock     Zero-based index of the block the seek starts from.
     * @param toBlock       Zero-based index of the block the seek goes to.
     */
    void onSeekRequested(double position, int fromBlock, int toBlock);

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
     * Called when playback leaves an ad block.
     *
     * @param tracking The tracking data of the block.
     */
    void onAdPodEnded(JSONArray tracking);

    /**
     * Called with the positions of the unplayed ad blocks.
     *
     * @param contentTimes  Content time of each ad block
     * @param percentages   The same positions as percentages of the content duration
     */
    void onAdPodList(double[] contentTimes, double[] percentages);

    /**
     * Called at ad start.
     *
     * @param block  Zero-based index of the ad block.
     * @param length Length of the current ad in seconds.
     * @param adData Information on the ad in json form.
     */
    void onAdStart(int block, double length, JSONObject adData);

    /**
     * Called when playback enters a content block.
     *
     * @param index       Zero-based index of the content block among the content blocks.
     * @param duration    Duration of the block.
     * @param contentTime Content time at which the block starts.
     */
    void onChapterStarted(int index, double duration, double contentTime);

    /**
     * Called when playback leaves a content block.
     *
     * @param index      Zero-based index of the content block among the content blocks.
     * @param graceful   False when the block was left through a seek.
     */
    void onChapterEnded(int index, boolean graceful);

    /**
     * Called once when tracking starts.
     *
     * @param duration   Duration of the content in seconds
     * @param info       The playlist's info object (empty when it has none)
     */
    void onStreamStarted(double duration, JSONObject info);
}
