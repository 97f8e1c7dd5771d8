/*
 * Drives a Nielsen DTVR AppSdk session. Video load and new program events build channel info from
 * an id and build channel metadata by mapping configured fields through derived_metadata and
 * macros. Start and stop are guarded by the playing flag, and playhead events pass positions in
 * seconds. ID3 tags with the Nielsen prefix are forwarded to the SDK. While no session runs, a
 * playhead event arriving after the configured start timeout since the last video load starts one,
 * and release closes the SDK.
 */
package app.analytics.nielsen.sdk;

import android.content.Context;
import android.os.Bundle;

import app.analytics.DeviceDetector.AnalyticsEventType;
import ads.macro.MacroManager;
import analytics.conviva.AnalyticsListener;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.JalvilixConfig.AppParam;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;
import com.jalvilix.androidsdk.util.Logger;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event tracker for the Nielsen DTVR SDK.
 */
public class NielsenTvrTracker extends AnalyticsListener implements IAppNotifier {

    private static final String TAG = NielsenTvrTracker.class.getSimpleName();

    /**
     * Held weakly and read only by initSdk.
     */
    private final WeakReference<Context> contextRef;

    /**
     * The payload strings start empty. startSdk parses both, and new JSONObject("") throws, so no
     * session can start until a metadata build has succeeded.
     */
    private NielsenTvrPayloads payloads = new NielsenTvrPayloads();
    private AppSdk sdk;

    private boolean playing = false;
    /**
     * Milliseconds, set at each video load; it is the base for the start timeout.
     */
    private long lastEventTime;

    private class NielsenTvrPayloads {
        private String channelInfo = "";
        private String channelMetadata = "";

        /**
         * Each mapping value that is not empty is swapped for the derived_metadata value under
         * that name when that value is not empty, then macro-expanded. Example: mapping
         * {"title":"show"} with derived {"show":"News"} gives {"title":"News"}. optString returns
         * "" for missing keys, so missing and empty derived values both keep "show".
         */
        private void buildDtvrMetadata(JSONObject dmObj, JSONObject mapping){
            final Iterator<String> iter = mapping.keys();
            final MacroManager macroManager = MacroManager.getInstance();

            // Without a MacroManager, channelMetadata keeps its previous value.
            if(macroManager == null){
                Logger.error(TAG, "MacroManager is null");
                return;
            }

            JSONObject output = new JSONObject();
            while(iter.hasNext()) {
                final String key = iter.next();
                String value = mapping.optString(key);

                if(value == null || value.isEmpty())
                    continue;

                String dmdData = dmObj.optString(value);
                if(dmdData != null && !dmdData.isEmpty())
                    value = dmdData;

                try {
                    output.put(key, macroManager.replaceMacros(value));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // channelMetadata is replaced whole, and becomes "{}" when every entry was skipped.
            channelMetadata = output.toString();
            Logger.debug(TAG, "Nielsen DTVR metadataInfo is:"+channelMetadata);
        }

        private void parseDerivedMetadata(String json) {
            try {
                JSONObject dmdJson;
                JSONObject jsonObject = new JSONObject(json);
                dmdJson = jsonObject.optJSONObject("derived_metadata");

                // A payload without derived_metadata leaves channelMetadata unchanged.
                if(dmdJson == null)
                    return;

                if(JalvilixConfig.getInstance().nielsenTvr.mapping != null) {
                    buildDtvrMetadata(dmdJson, JalvilixConfig.getInstance().nielsenTvr.mapping);
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        private void buildChannelInfo(String mcpId) {
            // As in the DCR tracker, quote escapes the id, and a null id becomes the name "null".
            channelInfo = String.format("{ \"channelName\" : %s }", JSONObject.quote(String.valueOf(mcpId)));
        }
    }

    public NielsenTvrTracker(Context context) {
        super();
        this.contextRef = new WeakReference<>(context);
        // Runs in the constructor, so the SDK is set up before any event arrives.
        initSdk();
    }

    private void initSdk() {
        if (contextRef == null || contextRef.get() == null) {
            Logger.error(TAG, "Invalid context has been passed!");
            return;
        }

        Context context = contextRef.get();

        // Create our initialization JSONObject
        try {
            JSONObject jsonObject = new JSONObject();
            // Initialize the application id parameter of the JSONObject
            jsonObject.put("appid", JalvilixConfig.getInstance().nielsenTvr.getString(AppParam.app_id.toString()));
            // Initialize the application name parameter of the JSONObject
            jsonObject.put("appname", JalvilixConfig.getInstance().nielsenTvr.getString(AppParam.app_name.toString()));
            // Initialize the subscription id parameter of the JSONObject
            jsonObject.put("sfcode", JalvilixConfig.getInstance().nielsenTvr.getString(AppParam.sf_code.toString()));
            // Initialize the application version parameter of the JSONObject
            jsonObject.put("appVersion", JalvilixConfig.getInstance().nielsenTvr.getString(AppParam.app_version.toString()));
            // Create our App Sdk object
            sdk = new AppSdk(context, jsonObject, this);
        }
        catch (JSONException e){
            Logger.error(TAG, "Couldn\u2019t prepare JSONObject for appSdkConfig");
        }

        if (!sdk.isValid()) {
            Logger.error(TAG, "Failed in creating the App SDK framework");
            return;
        }

        Logger.debug(TAG, "Nielsen TVR configured and initialized successfully.");
    }

    private void startSdk() {
        if (playing || sdk == null) {
            return;
        }

        Logger.debug(TAG, "Nielsen starting! channelInfo:" + payloads.channelInfo + " channelMetadata:" + payloads.channelMetadata);

        // Both strings are parsed before anything is sent. A parse failure therefore sends neither
        // call and leaves playing false, so a later event can retry.
        try {
            JSONObject channelInfoObj = new JSONObject(payloads.channelInfo);
            JSONObject channelInfoMetaObj = new JSONObject(payloads.channelMetadata);
            sdk.play(channelInfoObj);
            sdk.loadMetadata(channelInfoMetaObj);
        } catch (JSONException e) {
            Logger.error(TAG, "Couldnt set channel info/metadata to nielsen start call.");
            e.printStackTrace();
            return;
        }

        playing = true;
    }

    private void stopSdk() {
        if (sdk == null) {
            return;
        }

        // stop is sent only for an active session, but playing is cleared either way.
        if (playing) {
            Logger.debug(TAG, "Nielsen stopping! channelInfo:" + payloads.channelInfo + " channelMetadata:"
                    + payloads.channelMetadata);
            sdk.stop();
        }

        playing = false;
    }

    @Override
    public boolean onEvent(SdkEvent event, String tag, Bundle data) {
        if (event == SdkEvent.VIDEO_LOAD_SUCCESS) {
            // Load records the time and builds payloads but does not start; start comes from
            // resume, new program metadata or the timeout path.
            lastEventTime = System.currentTimeMillis();
            payloads.buildChannelInfo(data.getString("mcpid"));

            if(data.getString("videoJson") != null) {
                payloads.parseDerivedMetadata(data.getString("videoJson"));
            }

        } else if (event == SdkEvent.NEW_PROGRAM_METADATA) {
            // Stops first so the new metadata goes out with a fresh play. If parsing fails,
            // startSdk still runs with the previous payloads.
            stopSdk();
            try {
                JSONObject json = new JSONObject(data.getString("metaDataString"));
                JSONObject eventObj = json.getJSONObject("event");
                // Here the channel info comes from the event's upload_id rather than mcpid.
                payloads.buildChannelInfo(eventObj.getString("upload_id"));
                payloads.parseDerivedMetadata(eventObj.toString());
            } catch (JSONException e){
                e.printStackTrace();
            }
            startSdk();
        }

        return false;
    }

    @Override
    public boolean onPlaybackEvent(PlayerEvent event, Bundle data) {
        // There is no VIDEO_STARTED branch; resume, new program metadata or the timeout starts the
        // session.
        if (event == PlayerEvent.VIDEO_RESUMED) {
            startSdk();
        } else if (event == PlayerEvent.VIDEO_ENDED
                || event == PlayerEvent.VIDEO_PLAYLIST_COMPLETED
                || event == PlayerEvent.VIDEO_PAUSED
                || event == PlayerEvent.VIDEO_PLAYBACK_ERROR) {
            stopSdk();
        } else if (event == PlayerEvent.VIDEO_PLAYHEAD) {
            if (playing && sdk != null) {

                // "ots" is preferred over "ts"; both are in milliseconds and the SDK takes seconds.
                final long position = data.containsKey("ots")
                        ? data.getLong("ots") / 1000
                        : data.getLong("ts") / 1000;

                sdk.setPlayheadPosition(position);
            } else if (System.currentTimeMillis() - lastEventTime > JalvilixConfig.getInstance().extras.startTimeout) {
                // Not tracking yet: start once the configured time since the video load has passed
                startSdk();
            }
        }

        return false;
    }

    @Override
    public void release() {
        // Closing and clearing sdk makes later start and stop calls return early.
        super.release();
        if (sdk != null) {
            sdk.close();
            sdk = null;
        }
    }

    @Override
    public boolean onExtraEvent(AnalyticsEventType type, Bundle data) {

        if (type == AnalyticsEventType.EVENT_NEW_METADATA ) {
            if(playing && sdk != null) {
                // Acts only during a session. The bytes are decoded with the platform default
                // charset, and only tags starting with the Nielsen prefix are passed on.
                final byte[] bytes = data.getByteArray("metadata");
                if(bytes != null) {
                    String id3 = new String(bytes);
                    if (id3.startsWith("www.nielsen.com")) {
                        Logger.debug(TAG, "Nielsen ID3 data is " + id3);
                        sdk.sendID3(id3);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Events the Nielsen SDK reports about itself (start-up, errors, closing) are logged.
     */
    @Override
    public void onAppSdkEvent(long timestamp, int code, String description) {
        Logger.debug(TAG, "Nielsen TVR SDK event " + code + ": " + description);
    }
}
