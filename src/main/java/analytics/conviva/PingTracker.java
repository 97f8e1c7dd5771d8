/*
 * Sends periodic view pings during content playback. Each load success clears the state, including
 * the base URL. An EVENT_SMART_XML of type videoView supplies that URL. With pinging enabled,
 * small playhead steps add up into watched time. When that time reaches the next scheduled
 * interval, an EVENT_PING_REQUEST is posted with the URL, an init flag and the interval.
 */
package analytics.conviva;

import android.os.Bundle;

import app.analytics.DeviceDetector;
import jalvilix.core.PlayerEvent;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.SdkEvent;
import jalvilix.core.VideoSdk;
import com.jalvilix.androidsdk.util.Logger;

public class PingTracker extends AnalyticsListener {
    private final static String TAG = "l";
    private String baseUrl;
    private long lastPlayheadMs;
    private long accumulatedMs;
    private int pingCount;
    /**
     * Seconds needed before each ping: the first fires on the first counted step, since its entry
     * is 0, and after the ninth ping every 300 s repeats.
     */
    private int[] pingIntervals = {0, 5, 10, 15, 30, 60, 120, 180, 300};
    @Override
    public boolean onPlayerEvent(SdkEvent event, String src, Bundle data) {
        if (event == SdkEvent.VIDEO_LOAD_SUCCESS) {
            resetPing();
        }
        return super.onPlayerEvent(event, src, data);
    }

    @Override
    public boolean onStreamEvent(PlayerEvent event, Bundle data){
        if(event == PlayerEvent.VIDEO_PLAYHEAD && JalvilixConfig.getInstance().extras.pingEnabled){
            if(data.getBoolean("curIsAd")){
                return false;
            }
            if(baseUrl == null){
                return false;
            }
            long playhead = data.getLong("ts");
            // Steps over 500 ms, such as seeks or the first playhead after a reset, only
            // re-anchor; a step from 10000 to 10250 adds 250.
            if(Math.abs(playhead - lastPlayheadMs) > 500){
                lastPlayheadMs = playhead;
                return false;
            }

            accumulatedMs += playhead - lastPlayheadMs;
            int adjustedIndex = Math.min(pingCount, pingIntervals.length - 1);
            if(accumulatedMs/1000 >= pingIntervals[adjustedIndex]){
                int interval = pingIntervals[adjustedIndex];
                int init;
                // init is 1 only on the first ping after a reset.
                if(pingCount==0){
                    init = 1;
                }else init = 0;

                // For example, the third ping gives "&init=0&ct=10".
                String url = baseUrl + "&init=" + init + "&ct=" + interval;
                accumulatedMs = 0;
                pingCount++;
                // The incoming playhead bundle is changed and reposted as the ping request.
                data.putString("reason", "videoView");
                data.putString("url", url);
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_PING_REQUEST, data);
            }
            lastPlayheadMs = playhead;
        }
        return false;
    }

    @Override
    public boolean onAnalyticsEvent(DeviceDetector.AnalyticsEventType event, Bundle data) {
        if (event == DeviceDetector.AnalyticsEventType.EVENT_SMART_XML) {
            String type = data.getString("type", "");
            if (type.equalsIgnoreCase("videoView")) {
                baseUrl = data.getString("url", null);
            }
            Logger.debug(TAG, "SS Param " + type + "\t" + "url" + data.getString("url", null));
        }
        return false;
    }

    public void resetPing() {
        lastPlayheadMs = 0;
        // Clearing the URL stops pings until a new videoView URL arrives.
        baseUrl = null;
        accumulatedMs = 0;
        pingCount = 0;
    }
}
