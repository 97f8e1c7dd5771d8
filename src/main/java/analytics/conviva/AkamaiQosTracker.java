/*
 * Feeds Akamai's analytics plugin from the SDK's events. The constructor creates the plugin only
 * when a config_url is set; without one, every handler returns at once. VIDEO_LOAD_SUCCESS ends
 * any open session, reads the live flag and duration from the video JSON, sets the mapped custom
 * data and opens a new session. While that session is open, player events are passed on as play,
 * pause, buffering, bitrate, ad and error calls, and VIDEO_ENDED or release closes it. The plugin
 * pulls position, length and live state through callbacks that read fields updated by playhead
 * events.
 */
package analytics.conviva;

import android.content.Context;
import android.os.Bundle;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.PluginCallBacks;

import ads.macro.MacroManager;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;
import com.jalvilix.androidsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports quality of service to Akamai Media Analytics. The plugin is set up from the akamaiqos
 * config (config_url, viewer_id); each loaded video opens a session whose custom data is the
 * config's mapping, resolved through the video's derived metadata and the macros.
 */
public class AkamaiQosTracker extends AnalyticsListener {
    private static final String TAG = "AkamaiQosTracker";
    private static final String END_REASON = "Play.End.Detected";

    private AnalyticsPlugin plugin;
    private boolean sessionActive;
    private boolean started;
    private boolean adPlaying;
    private boolean live;
    /**
     * Seconds, as the plugin's callbacks return them; playhead events deliver milliseconds.
     */
    private float positionSec;
    private float durationSec;

    /**
     * The plugin calls these whenever it needs the stream state, so they return the latest field
     * values rather than asking the player.
     */
    private final PluginCallBacks callbacks = new PluginCallBacks() {
        @Override
        public float streamHeadPosition() {
            return positionSec;
        }

        @Override
        public float streamLength() {
            return durationSec;
        }

        @Override
        public boolean isLive() {
            return live;
        }
    };

    public AkamaiQosTracker(Context context) {
        JalvilixConfig cfg = JalvilixConfig.getInstance();
        String configUrl = cfg.akamaiQos.getString(JalvilixConfig.ConfigParam.config_url.toString());
        // Leaves plugin null, which every handler checks before touching it.
        if (configUrl == null || configUrl.length() == 0) {
            Logger.error(TAG, "No config_url in the akamaiqos config; Akamai QoS is off.");
            return;
        }
        plugin = new AnalyticsPlugin(context, configUrl);
        String viewerId = cfg.akamaiQos.getString(JalvilixConfig.ConfigParam.viewer_id.toString());
        if (viewerId != null && viewerId.length() > 0) {
            plugin.setViewerId(viewerId);
        }
    }

    private void endSession() {
        // Only an open session is ended, so a load or release after VIDEO_ENDED reports no second
        // end.
        if (sessionActive) {
            plugin.handlePlayEnd(END_REASON);
            sessionActive = false;
        }
    }

    @Override
    public boolean onSdkEvent(SdkEvent event, String message, Bundle data) {
        if (plugin == null) {
            return false;
        }
        if (event == SdkEvent.VIDEO_LOAD_SUCCESS) {
            // A new load closes the previous video's session first.
            endSession();
            String videoJson = data != null ? data.getString("videoJson") : null;
            // Reset before parsing, so a missing or unparsable video JSON gives a non-live session
            // with length 0.
            live = false;
            durationSec = 0;
            if (videoJson != null) {
                try {
                    JSONObject json = new JSONObject(videoJson);
                    // Live only when video_type equals "2" ignoring case; "1" or a missing key
                    // gives false.
                    live = json.optString("video_type").equalsIgnoreCase("2");
                    // A later playhead event with a positive duration replaces this value.
                    durationSec = (float) json.optDouble("duration", 0);
                } catch (JSONException e) {
                    Logger.error(TAG, "Unable to parse the video json: " + e);
                }
            }
            JSONObject mapping = JalvilixConfig.getInstance().akamaiQos.mapping;
            // Custom data is set before handleSessionInit so it belongs to the new session.
            if (mapping != null && MacroManager.getInstance() != null) {
                HashMap<String, String> values = MacroManager.getInstance().buildMacroMap(mapping);
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    plugin.setData(entry.getKey(), entry.getValue());
                }
            }
            // Reset before opening so the previous video's position, start flag and ad state do
            // not carry over.
            positionSec = 0;
            started = false;
            adPlaying = false;
            plugin.handleSessionInit(callbacks);
            sessionActive = true;
        } else if (event == SdkEvent.VIDEO_LOAD_FAILURE) {
            plugin.handleError(message);
            // A failed load leaves no open session, so later player events are ignored until a
            // load succeeds.
            sessionActive = false;
        }
        return false;
    }

    @Override
    public boolean onStreamEvent(PlayerEvent event, Bundle data) {
        // Player events outside an open session are dropped.
        if (plugin == null || !sessionActive) {
            return false;
        }
        switch (event) {
            case VIDEO_PLAYHEAD:
                // Converts milliseconds to seconds, so a ts of 90500 gives 90.5; a duration of 0
                // or less keeps the earlier length.
                positionSec = data.getLong("ts") / 1000f;
                if (data.getLong("duration") > 0) {
                    durationSec = data.getLong("duration") / 1000f;
                }
                break;
            case VIDEO_STARTED:
                // Only the first start in a session is reported, so a second VIDEO_STARTED in the
                // same session sends nothing.
                if (!started) {
                    plugin.handlePlaying();
                    started = true;
                }
                break;
            case VIDEO_PAUSED:
                plugin.handlePause();
                break;
            case VIDEO_RESUMED:
                plugin.handleResume();
                break;
            case VIDEO_BUFFERING_STARTED:
                plugin.handleBufferStart();
                break;
            case VIDEO_BUFFERING_COMPLETED:
                plugin.handleBufferEnd();
                break;
            case VIDEO_BITRATE_CHANGED:
                plugin.handleBitRateSwitch(data.getInt("bitrate"));
                break;
            case STREAMINFO_AD_STARTED:
                // When one ad starts straight after another, the first is completed before the
                // next is started.
                if (adPlaying) {
                    plugin.handleAdComplete();
                }
                plugin.handleAdStart(data.getString("adID"));
                adPlaying = true;
                break;
            case STREAMINFO_CONTENT_STARTED:
                // adPlaying is true while a handleAdStart has no matching handleAdComplete yet.
                if (adPlaying) {
                    plugin.handleAdComplete();
                    adPlaying = false;
                }
                break;
            case VIDEO_PLAYBACK_ERROR:
                // Uses errorType when the bundle has it; otherwise it builds a name from err_what,
                // so err_what 100 gives "PlayerError:100".
                plugin.handleError(data.getString("errorType", "PlayerError:" + data.getInt("err_what")));
                break;
            case VIDEO_ENDED:
                endSession();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void release() {
        // super.release sets disabled and closed and runs the release hooks before the session is
        // closed here.
        super.release();
        if (plugin != null) {
            endSession();
        }
    }
}
