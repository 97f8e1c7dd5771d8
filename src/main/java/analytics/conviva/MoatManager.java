/*
 * Forwards ad playback to Moat's reactive video tracker. Player and analytics callbacks work out
 * the ad position from playheads on the calling thread. Every tracker call is posted to a Handler
 * on the main looper as a Message whose what is a MoatMessage ordinal, with a Bundle holding the
 * position or volume. Tracker creation and dispatch therefore run on the main thread in post
 * order. An ad start posts initialize, start tracking and start. An ad's end or a complete event
 * posts complete or stopped, then stop tracking. The surface view from onPlayerCreated is handed
 * to trackVideoAd.
 */
package analytics.conviva;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.player.JalvilixSurfaceView;
import com.jalvilix.androidsdk.player.PlayerUiView;
import com.moat.analytics.mobile.nbz.MoatAdEvent;
import com.moat.analytics.mobile.nbz.MoatAdEventType;
import com.moat.analytics.mobile.nbz.MoatFactory;
import com.moat.analytics.mobile.nbz.ReactiveVideoTracker;
import com.moat.analytics.mobile.nbz.ReactiveVideoTrackerPlugin;

import java.util.HashMap;

import app.analytics.DeviceDetector;
import ads.macro.MacroManager;
import jalvilix.core.PlayerEvent;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.SdkEvent;
import com.jalvilix.androidsdk.util.Logger;

/**
 * Moat sdk connector
 */
public class MoatManager extends AnalyticsListener {
    /**
     * A new tracker is created for each ad on InitializeTracker; it is null before the first ad,
     * so every use checks for null.
     */
    private ReactiveVideoTracker moatTracker;

    private JalvilixSurfaceView surfaceView;

    private AdDimensions adDimensions = new AdDimensions();
    private Handler eventHandler;

    private boolean adActive = false;
    private boolean adStartSent = false;

    /**
     * Playhead value captured at the first playhead after an ad starts; positions are measured
     * from it.
     */
    private long adStartMs = 0;
    /**
     * Milliseconds into the current ad, recomputed on every playhead and sent with the pause,
     * resume, quartile and end messages.
     */
    private long adPositionMs = 0;
    private int adDurationMs = 0;

    /**
     * Read from config once, when the manager is constructed.
     */
    private String partnerCode = JalvilixConfig.getInstance().moat.getString(JalvilixConfig.PartnerParam.partnerCode.toString());

    private final MacroManager macroManager;

    public MoatManager() {
        createEventHandler();
        macroManager = MacroManager.getInstance();
    }

    /**
     * A position of -1 builds the event without a position; the ad-complete path uses this when
     * the playhead is not near the ad's end.
     */
    private void dispatchAdEvent(int position, MoatAdEventType event){
        Logger.debug("MoatManager", "Tracking MoatAdEvent: " + event.toString() + " at " + position + "ms");
        MoatAdEvent adEvent;
        if(position == -1) {
            adEvent = new MoatAdEvent(event);
        }else{
            adEvent = new MoatAdEvent(event, position);
        }

        if(moatTracker != null) {
            moatTracker.dispatchEvent(adEvent);
        }
    }

    /**
     * Does not reset adDurationMs; the next ad start sets it.
     */
    private void resetAdState() {
        adActive = false;
        adStartMs = 0;
        adPositionMs = 0;
        adStartSent = false;
    }

    private void createEventHandler() {
        // The main looper runs every tracker call on one thread, in the order the messages were
        // posted.
        Looper eventsLooper = Looper.getMainLooper();
        eventHandler = new Handler(eventsLooper){
            @Override
            public void handleMessage(Message msg) {
                int messageType = msg.what;
                // obj is null for messages posted without a Bundle; the branches for those
                // messages do not read data.
                Bundle data = (Bundle) msg.obj;

                if(MoatMessage.InitializeTracker.matches(messageType)){
                    MoatFactory f = MoatFactory.create();
                    // Replaces any tracker from an earlier ad.
                    moatTracker = (ReactiveVideoTracker) f.createCustomTracker(new ReactiveVideoTrackerPlugin(partnerCode));
                }else if(MoatMessage.StartAdTracking.matches(messageType)){
                    int durationInMS = data.getInt("adDurationInMS");
                    if(moatTracker != null ) {
                        // Uses the dimension map loaded on the calling thread just before this
                        // message was posted.
                        moatTracker.trackVideoAd(adDimensions.dimensions, durationInMS, surfaceView);
                    }
                }else if(MoatMessage.StopAdTracking.matches(messageType)){
                    if(moatTracker != null)
                        moatTracker.stopTracking();
                }else if(MoatMessage.AdVideoFirstQuartile.matches(messageType)) {
                    int position = data.getInt("adPositionMS");
                    dispatchAdEvent(position, MoatAdEventType.AD_EVT_FIRST_QUARTILE);
                }else if(MoatMessage.AdVideoMidpoint.matches(messageType)) {
                    int position = data.getInt("adPositionMS");
                    dispatchAdEvent(position, MoatAdEventType.AD_EVT_MID_POINT);
                }else if(MoatMessage.AdVideoThirdQuartile.matches(messageType)) {
                    int position = data.getInt("adPositionMS");
                    dispatchAdEvent(position, MoatAdEventType.AD_EVT_THIRD_QUARTILE);
                }else if(MoatMessage.AdVideoComplete.matches(messageType)) {
                    int position = data.getInt("adPositionMS");
                    dispatchAdEvent(position, MoatAdEventType.AD_EVT_COMPLETE);
                }else if(MoatMessage.AdPaused.matches(messageType)) {
                    int position = data.getInt("adPositionMS");
                    dispatchAdEvent(position, MoatAdEventType.AD_EVT_PAUSED);
                }else if(MoatMessage.AdPlaying.matches(messageType)){
                    int position = data.getInt("adPositionMS");
                    dispatchAdEvent(position, MoatAdEventType.AD_EVT_PLAYING);
                }else if(MoatMessage.AdVideoStart.matches(messageType)){
                    // Start is always reported at position 0.
                    dispatchAdEvent(0, MoatAdEventType.AD_EVT_START);
                }else if(MoatMessage.AdStopped.matches(messageType)){
                    int position = data.getInt("adPositionMS");
                    dispatchAdEvent(position, MoatAdEventType.AD_EVT_STOPPED);
                }else if(MoatMessage.MuteVolume.matches(messageType)) {
                    if(moatTracker != null) {
                        moatTracker.setPlayerVolume(MoatAdEvent.VOLUME_MUTED);
                    }
                }else if (MoatMessage.UnmuteVolume.matches(messageType)){
                    if(moatTracker != null){
                        moatTracker.setPlayerVolume(MoatAdEvent.VOLUME_UNMUTED);
                    }
                }else if(MoatMessage.SetVolume.matches(messageType)){
                    if(moatTracker != null){
                        // The float volume is widened to double for setPlayerVolume.
                        double volume = data.getFloat("volume");
                        moatTracker.setPlayerVolume(volume);
                    }
                }
            }
        };
    }

    @Override
    public boolean onPlayerEvent(SdkEvent event, String src, Bundle eventData) {
        if (event == SdkEvent.VIDEO_LOAD_SUCCESS) {
            resetAdState();
        }
        return false;
    }

    @Override
    public boolean onStreamEvent(PlayerEvent event, Bundle data){
        if(event == PlayerEvent.STREAMINFO_AD_STARTED){
            // Position is zeroed and the start latch cleared, so the next playhead re-anchors
            // adStartMs for this ad.
            adPositionMs = 0;
            // "duration" is in seconds, so 15 becomes 15000 ms.
            adDurationMs = (int) (data.getDouble("duration") * 1000);
            adStartSent = false;
            // Posting order matters: the tracker must exist before tracking starts, and tracking
            // must start before the start event is sent.
            eventHandler.obtainMessage(MoatMessage.InitializeTracker.ordinal()).sendToTarget();
            adDimensions.loadDimensions();
            Bundle startTrackingData = new Bundle();
            startTrackingData.putInt("adDurationInMS", adDurationMs);
            eventHandler.obtainMessage(MoatMessage.StartAdTracking.ordinal(), startTrackingData).sendToTarget();
            eventHandler.obtainMessage(MoatMessage.AdVideoStart.ordinal()).sendToTarget();
            adActive = true;
        } else if(event == PlayerEvent.STREAMINFO_CONTENT_STARTED) {
            adActive = false;
        } else if (event == PlayerEvent.VIDEO_PLAYHEAD) {
            long ts;
            // "ots" is preferred over "ts" when present.
            if(!data.containsKey("ots")) {
                ts = data.getLong("ts");
            }else{
                ts = data.getLong("ots");
            }
            if (adActive) {
                // For example, a first ad playhead of 120000 sets adStartMs; a later 127500 gives
                // a position of 7500.
                if(!adStartSent){
                    adStartMs = ts;
                    adStartSent = true;
                }
            }
            adPositionMs = ts - adStartMs;

        }else if(event == PlayerEvent.VIDEO_PAUSED){
            if(adActive){
                Bundle currentPosition = new Bundle();
                currentPosition.putInt("adPositionMS", (int) adPositionMs);
                eventHandler.obtainMessage(MoatMessage.AdPaused.ordinal(), currentPosition).sendToTarget();
            }
        }else if(event == PlayerEvent.VIDEO_RESUMED){
            if(adActive){
                Bundle currentPosition = new Bundle();
                currentPosition.putInt("adPositionMS", (int) adPositionMs);
                eventHandler.obtainMessage(MoatMessage.AdPlaying.ordinal(), currentPosition).sendToTarget();
            }
        }else if (event == PlayerEvent.VIDEO_ENDED){
            if(adActive) {
                Bundle currentPosition = new Bundle();
                currentPosition.putInt("adPositionMS", (int)adPositionMs);

                // Within 200 ms of the duration counts as complete, otherwise stopped. For a 15000
                // ms ad, 14850 reports complete and 9000 reports stopped; either is followed by
                // stop tracking.
                if(Math.abs(adPositionMs - adDurationMs) <= 200) {
                    eventHandler.obtainMessage(MoatMessage.AdVideoComplete.ordinal(), currentPosition).sendToTarget();
                } else {
                    eventHandler.obtainMessage(MoatMessage.AdStopped.ordinal(), currentPosition).sendToTarget();
                }
                eventHandler.obtainMessage(MoatMessage.StopAdTracking.ordinal()).sendToTarget();
            }
        }else if(event == PlayerEvent.VIDEO_MUTED){
            // Volume messages are sent whether or not an ad is active; the handler skips them
            // while no tracker exists.
            eventHandler.obtainMessage(MoatMessage.MuteVolume.ordinal()).sendToTarget();
        }else if(event == PlayerEvent.VIDEO_UNMUTED){
            eventHandler.obtainMessage(MoatMessage.UnmuteVolume.ordinal()).sendToTarget();
        }else if(event == PlayerEvent.VIDEO_VOLUME_CHANGED) {
            //Check if this bundle contains the correct keys
            if(data.containsKey("volume")){
                Bundle dataSend = new Bundle();
                float volume = data.getFloat("volume");
                dataSend.putFloat("volume", volume);
                eventHandler.obtainMessage(MoatMessage.SetVolume.ordinal(), dataSend).sendToTarget();
            }
        }
        return false;
    }

    @Override
    public void onPlayerCreated(PlayerUiView playerView){
        // Must run before an ad starts for trackVideoAd to receive a view.
        surfaceView = playerView.videoApi.getSurfaceView();
    }

    @Override
    public boolean onAnalyticsEvent(DeviceDetector.AnalyticsEventType event, Bundle data){
        // Quartile signals from elsewhere carry the position computed from the latest playhead.
        if(event == DeviceDetector.AnalyticsEventType.EVENT_AD_25_PERCENT){
            Bundle currentPosition = new Bundle();
            currentPosition.putInt("adPositionMS", (int) adPositionMs);
            eventHandler.obtainMessage(MoatMessage.AdVideoFirstQuartile.ordinal(), currentPosition).sendToTarget();
        } else if(event == DeviceDetector.AnalyticsEventType.EVENT_AD_50_PERCENT){
            Bundle currentPosition = new Bundle();
            currentPosition.putInt("adPositionMS", (int) adPositionMs);
            eventHandler.obtainMessage(MoatMessage.AdVideoMidpoint.ordinal(), currentPosition).sendToTarget();
        } else if(event == DeviceDetector.AnalyticsEventType.EVENT_AD_75_PERCENT){
            Bundle currentPosition = new Bundle();
            currentPosition.putInt("adPositionMS", (int) adPositionMs);
            eventHandler.obtainMessage(MoatMessage.AdVideoThirdQuartile.ordinal(), currentPosition).sendToTarget();
        } else if (event == DeviceDetector.AnalyticsEventType.EVENT_AD_COMPLETE) {
            Bundle currentPosition = new Bundle();

            // Near the end the real position is sent; otherwise -1 makes dispatchAdEvent build a
            // completion without a position.
            if (Math.abs(adPositionMs - adDurationMs) <= 200) {
                currentPosition.putInt("adPositionMS", (int) adPositionMs);
            } else {
                currentPosition.putInt("adPositionMS", -1);
            }
            Logger.debug("MoatManager", "AdVideoComplete is reached, currentAdPosition is " + adPositionMs);

            eventHandler.obtainMessage(MoatMessage.AdVideoComplete.ordinal(), currentPosition).sendToTarget();
            eventHandler.obtainMessage(MoatMessage.StopAdTracking.ordinal()).sendToTarget();
        }
        return false;
    }

    /**
     * Each ordinal is the Message what. Both the poster and the handler use ordinal(), so they
     * stay consistent within a process even if the order changes.
     */
    private enum  MoatMessage {
        InitializeTracker,
        StartAdTracking,
        AdVideoFirstQuartile,
        AdVideoMidpoint,
        AdVideoThirdQuartile,
        AdVideoComplete,
        AdPaused,
        AdPlaying,
        AdVideoStart,
        AdStopped,
        StopAdTracking,
        MuteVolume,
        UnmuteVolume,
        SetVolume;

        public boolean matches(int messageType){
            return this.ordinal() == messageType;
        }
    }

    /**
     * If the config has no ad ids, the previous ad's map is kept. A new empty map is made only
     * when there was none before, so trackVideoAd never gets null.
     */
    private class AdDimensions {
        private HashMap<String, String> dimensions;

        public void loadDimensions(){
            if(JalvilixConfig.getInstance().moat.adIds != null){
                dimensions = macroManager.buildMacroMap(JalvilixConfig.getInstance().moat.adIds);
            }
            if(dimensions == null){
                dimensions = new HashMap<>();
            }
        }

    }
}
