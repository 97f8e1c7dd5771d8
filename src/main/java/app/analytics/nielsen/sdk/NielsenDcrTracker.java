/*
 * Drives a Nielsen DCR AppSdk session from player and SDK events. Video load records whether
 * content counts as live and builds the channel info, content metadata and ad metadata payloads as
 * JSON strings. Playback events start and stop the session and feed playhead positions, and ad
 * breaks switch the loaded metadata and run a separate ad playhead. The playing flag guards start
 * so play is sent once per session, and new program metadata stops, rebuilds and restarts the
 * session.
 */
package app.analytics.nielsen.sdk;

import android.content.Context;
import android.os.Bundle;

import ads.macro.MacroManager;
import analytics.conviva.AnalyticsListener;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.JalvilixConfig.AppInfoParam;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;
import com.jalvilix.androidsdk.util.Logger;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event tracker for the Nielsen Digital SDK (DCR).
 */
public class NielsenDcrTracker extends AnalyticsListener implements IAppNotifier {

    private static final String TAG = NielsenDcrTracker.class.getSimpleName();

    /**
     * Held weakly and read only by initSdk during construction.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Captured once at construction and used by every payload builder.
     */
    private final MacroManager macroManager;

    private NielsenDcrPayloads payloads = new NielsenDcrPayloads();
    private AppSdk sdk;

    /**
     * playing is true between a start and the next stop; inAdBreak chooses between ad and content
     * metadata.
     */
    private boolean playing = false;
    private boolean liveContent = false;
    private boolean inAdBreak = false;

    /**
     * Times are in seconds. lastTs is the last content playhead second handled, and adStartTs is
     * the stream second the ad break began. adPlayhead is the last ad position sent, with 0
     * meaning none yet in this break.
     */
    private long lastTs = 0;
    private long adStartTs = 0;
    private long adPlayhead = 0;

    /**
     * The payloads start as empty strings, and a null mapping leaves the previous value in place.
     */
    private class NielsenDcrPayloads {
        private String channelInfo = "";
        private String channelMetadata = "";
        private String adMetadata = "";

        private void buildAdMetadata(){
            if(JalvilixConfig.getInstance().nielsenDcr.adMapping != null) {
                // Each configured field goes through buildMacroMap, and the result is serialised
                // as a JSON object string.
                HashMap<String, String> result = macroManager.buildMacroMap(JalvilixConfig.getInstance().nielsenDcr.adMapping);
                adMetadata = new JSONObject(result).toString();
            }
        }

        private void buildChannelInfo(String mcpId) {
            // quote escapes the id, and String.valueOf turns null into "null". Example: id abc
            // gives { "channelName" : "abc" }.
            channelInfo = String.format("{ \"channelName\" : %s }", JSONObject.quote(String.valueOf(mcpId)));
        }

        private void buildChannelMetadata() {
            if(JalvilixConfig.getInstance().nielsenDcr.contentMapping != null) {
                HashMap<String, String> result = macroManager.buildMacroMap(JalvilixConfig.getInstance().nielsenDcr.contentMapping);
                channelMetadata = new JSONObject(result).toString();
            }
        }
    }

    public NielsenDcrTracker(Context context) {
        super();
        this.contextRef = new WeakReference<>(context);
        this.macroManager = MacroManager.getInstance();
        // Runs in the constructor, so the AppSdk exists before any event, or stays null when the
        // context is already gone.
        initSdk();
    }

    private void initSdk() {
        if (contextRef == null || contextRef.get() == null) {
            Logger.error(TAG, "Invalid context has been passed!");
            return;
        }

        Context context = contextRef.get();
        // The four configured app values are joined into the JSON string the AppSdk constructor
        // takes.
        String initString = "{" +
                "\"appname\":" + "\"" + JalvilixConfig.getInstance().nielsenDcr.getString(AppInfoParam.app_name.toString()) + "\"" +
                ",\"appversion\":" + "\"" + JalvilixConfig.getInstance().nielsenDcr.getString(AppInfoParam.app_version.toString()) + "\"" +
                ",\"sfcode\":" + "\"" + JalvilixConfig.getInstance().nielsenDcr.getString(AppInfoParam.sf_code.toString()) + "\"" +
                ",\"appid\":" + "\"" + JalvilixConfig.getInstance().nielsenDcr.getString(AppInfoParam.app_id.toString()) + "\"" +
                "}";

        Logger.debug(TAG, "Nielsen DCR Config: " + initString);

        // The tracker itself receives SDK notifications through onAppSdkEvent.
        sdk = new AppSdk(context, initString, this);

        // The instance is kept even when it is not valid, so later calls still go to it.
        if (!sdk.isValid()) {
            Logger.error(TAG, "Failed in creating the App SDK framework");
        }
    }

    private void startSdk() {
        // Returns early while playing, so repeated start or resume events send play only once.
        if (playing || sdk == null) {
            return;
        }

        Logger.debug(TAG, "Nielsen DCR starting! channelInfo:" + payloads.channelInfo + " channelMetadata:" + payloads.channelMetadata);
        sdk.play(payloads.channelInfo);
        // Inside an ad break, the ad metadata is loaded in place of the content metadata.
        if (!inAdBreak){
            sdk.loadMetadata(payloads.channelMetadata);
        } else {
            sdk.loadMetadata(payloads.adMetadata);
        }

        playing = true;
    }

    private void stopSdk() {
        if (sdk == null) {
            return;
        }

        // stop is sent only for an active session, but playing is cleared either way.
        if (playing) {
            Logger.debug(TAG, "Nielsen DCR stopping! channelInfo:" + payloads.channelInfo + " channelMetadata:" + payloads.channelMetadata);
            sdk.stop();
        }

        playing = false;
    }

    @Override
    public boolean onEvent(SdkEvent event, String tag, Bundle data) {
        // Load only prepares payloads; the session starts on a later playback event.
        if (event == SdkEvent.VIDEO_LOAD_SUCCESS ) {

            if(data.getString("videoJson") == null){
                Logger.error(TAG, "No video JSON found. Aborting");
                return false;
            }

            try {
                final JSONObject json = new JSONObject(data.getString("videoJson"));
                final String videoType = json.optString("video_type");
                // A missing video_type gives "" and counts as live, so only "2" counts as not
                // live. A parse failure keeps the previous liveContent, while the payloads below
                // are still rebuilt.
                liveContent = !videoType.equalsIgnoreCase("2");
            } catch (JSONException e){
                e.printStackTrace();
            }

            // The channel name comes from config, not from the event.
            payloads.buildChannelInfo(JalvilixConfig.getInstance().nielsenDcr.getString(AppInfoParam.channel.toString()));
            payloads.buildChannelMetadata();
            payloads.buildAdMetadata();
        } else if (event == SdkEvent.NEW_PROGRAM_METADATA) {
            // Stopping, rebuilding and restarting sends the new metadata with a fresh play and
            // loadMetadata pair.
            stopSdk();
            payloads.buildChannelMetadata();
            payloads.buildAdMetadata();
            startSdk();
        }

        return false;
    }

    @Override
    public boolean onPlaybackEvent(PlayerEvent event, Bundle data) {
        if (event == PlayerEvent.VIDEO_STARTED) {
            // VIDEO_STARTED starts only live content; other content waits for VIDEO_RESUMED.
            if (liveContent) {
                startSdk();
            }
        } else if (event == PlayerEvent.VIDEO_RESUMED) {
            startSdk();
        } else if (event == PlayerEvent.VIDEO_ENDED
                || event == PlayerEvent.VIDEO_PLAYLIST_COMPLETED
                || event == PlayerEvent.VIDEO_PAUSED
                || event == PlayerEvent.VIDEO_PLAYBACK_ERROR) {
            stopSdk();
        } else if (event == PlayerEvent.VIDEO_PLAYHEAD) {
            if (playing && sdk != null) {
                // Bundle times are in milliseconds and are divided to seconds; a missing "ts"
                // gives 0, and "ots" falls back to "ts". Example: ts 125400 gives 125.
                final long ts = data.containsKey("ts") ? data.getLong("ts") / 1000 : 0;
                final long ots = data.containsKey("ots") ? data.getLong("ots") / 1000 : data.getLong("ts")/1000 ;

                // Content positions are sent at most once per distinct second. Live content sends
                // the stream second; other content sends current wall-clock epoch seconds.
                if (!inAdBreak && ts != lastTs) {
                    if (liveContent) {
                        final long currentTimeMs = data.getLong("ts");
                        final long currentTimeSec = currentTimeMs / 1000;
                        sdk.setPlayheadPosition(currentTimeSec);
                    } else {
                        long now = Calendar.getInstance().getTimeInMillis() / 1000;
                        sdk.setPlayheadPosition(now);
                    }
                    lastTs = ts;
                } else if (inAdBreak) {
                    // The first playhead of a break re-anchors adStartTs to this ots and sends 0.
                    if (adPlayhead == 0) {
                        adStartTs = ots;
                        sdk.setPlayheadPosition(0);
                    }
                    // Example: a break anchored at ots 600 gives position 1 at 600 and 6 at 605.
                    // Only changed positions are sent.
                    long position = ots - adStartTs + 1;
                    if(position != adPlayhead){
                        sdk.setPlayheadPosition(position);
                    }
                    adPlayhead = position;
                }
            }
        } else if(event == PlayerEvent.STREAMINFO_CONTENT_STARTED){
            // Leaving an ad break restores content metadata. Without a live session, startSdk
            // later picks the metadata by inAdBreak.
            if(inAdBreak){
                inAdBreak = false;
                if(playing && sdk != null)
                    sdk.loadMetadata(payloads.channelMetadata);
            }
        } else if(event == PlayerEvent.STREAMINFO_AD_STARTED){
            // Ad metadata is rebuilt at each break start so macros reflect current values.
            payloads.buildAdMetadata();
            inAdBreak = true;
            if(playing && sdk != null) {
                Logger.debug(TAG, "adMetadata: " + payloads.adMetadata);
                sdk.loadMetadata(payloads.adMetadata);
            }
            final long ots = data.containsKey("ots") ? data.getLong("ots") / 1000 : data.getLong("ts")/1000 ;
            // Anchors ad timing, and resetting adPlayhead makes the next playhead send 0.
            adStartTs = ots;
            adPlayhead = 0;
        } else if(event == PlayerEvent.STREAMINFO_SLATE_STARTED){
            // A slate ends an ad break in the same way as content start.
            if(inAdBreak) {
                inAdBreak = false;
                if(playing && sdk != null)
                    sdk.loadMetadata(payloads.channelMetadata);
            }
        }

        return false;
    }

    /**
     * Events the Nielsen SDK reports about itself (start-up, errors, closing) are logged.
     */
    @Override
    public void onAppSdkEvent(long timestamp, int code, String description) {
        Logger.debug(TAG, "Nielsen DCR SDK event " + code + ": " + description);
    }
}
