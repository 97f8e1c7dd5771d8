package analytics.conviva;

import android.content.Context;
import android.os.Bundle;

import app.analytics.DeviceDetector;
import ads.macro.MacroManager;
import jalvilix.core.PlayerEvent;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.JalvilixConfig.ComscoreParam;
import jalvilix.core.SdkEvent;
import com.jalvilix.androidsdk.util.Logger;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for Comscore Streaming Tag API calls.
 */
public class ComScoreManager extends AnalyticsListener {

    private StreamingAnalytics streamingAnalytics; // ComScore instance
    private ContentMetadata contentMetadata = null;

    private boolean isEpisode; // if the video is full episode true, otherwise false
    private boolean isLiveStream; // if content being played is from live stream, set to true, otherwise false
    private boolean sessionCreated; // if ComScore playback session was created, set to true, otherwise false
    private boolean contentPlaying; // if content is playing, set to true, otherwise false
    private boolean isAdPlaying; // if Ad is being played, set to true, otherwise false
    private boolean pendingContentStart = false; // if there's some content pending to start.

    private HashMap<String, String> metadataMap; // stores ComScore metadata
    private JSONObject userMetadata; // stores comscore metadata from the user data event

    private final static ImmutableSet<String> allowedKeys; // metadata keys sent as custom labels

    private long streamChangeTime; // time of the last stream change

    private final MacroManager macroManager; // macro manager

    /**
     * comScoreManager constructor
     * @param context Context
     */
    public ComScoreManager(Context context){

        macroManager = MacroManager.getInstance();
        contentMetadata = null;
        pendingContentStart = false;

        String appname = JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.appname.toString());

        // A missing or empty app name, or the unreplaced "[appname]" placeholder, falls back to a
        // fixed name so the library always gets one.
        if((appname == null) || (appname.isEmpty()) || appname.equalsIgnoreCase("[appname]")) {
            appname = "DefaultAndroidApp";
        }

        PublisherConfiguration pubConfig = new PublisherConfiguration.Builder().publisherId(JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.c2.toString())).build();
        Analytics.getConfiguration().addClient(pubConfig);
        Analytics.getConfiguration().setApplicationName(appname);
        Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20500);

        // Start runs only after the publisher client and application name are set on the
        // configuration, so it starts with them in place.
        Analytics.start(context);

        streamingAnalytics = new StreamingAnalytics();

        // Set implementation Id, if available
        if (JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.implementation_id.toString()) != null) {
            streamingAnalytics.setImplementationId(JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.implementation_id.toString()));
        }

        // Set project Id, if available
        if (JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.project_id.toString()) != null) {
            streamingAnalytics.setProjectId(JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.project_id.toString()));
        }

        metadataMap = new HashMap<>();
        contentPlaying = false;

        Logger.info("ComScoreManager", "ComScore Analytics Manager is initialized.");
    }

    /**
     * Converts string to a TagEvent object
     *
     * @param type string to convert
     *
     * @return TagEvent object
     */
    private TagEvent toTagEvent(String type) {

        // Null or unrecognised ad types are reported as midrolls.
        TagEvent event = TagEvent.MIDROLL_START;

        if (type != null) {

            if (type.equalsIgnoreCase("midroll")) {
                event = TagEvent.MIDROLL_START;
            } else if (type.equalsIgnoreCase("postroll")) {
                event = TagEvent.POSTROLL_START;
            } else if (type.equalsIgnoreCase("preroll")) {
                event = TagEvent.PREROLL_START;
            }
        }
        return event;
    }

    /**
     * calls comscore notifyPlay
     *
     * @param mediaInfoValue metadata info that will be passed during notifyPlay call
     */
    private void fireAdStart(int mediaInfoValue) {

        Logger.info("ComScoreManager", "Firing ad start event: " + metadataMap);

        AdvertisementMetadata adMetadata = new AdvertisementMetadata.Builder()
                .mediaType(mediaInfoValue)
                .relatedContentMetadata(contentMetadata)
                .build();

        streamingAnalytics.setMetadata(adMetadata);
        streamingAnalytics.notifyPlay();
        isAdPlaying = true;
    }

    /**
     * calls comscore notifyPlay or notifyEnd
     *
     * @param event TagEvent instance
     */
    private void fireTagEvent(TagEvent event) {

        Logger.info("ComScoreManager", "ComScore streaming tag event: " + event.toString() + " fired.");

        // The playback session is created lazily on the first tag event and only once per manager,
        // so all later ads and content share that session.
        if (!sessionCreated) {
            streamingAnalytics.createPlaybackSession();
            sessionCreated = true;
        }

        // ComScore advertisement media type codes
        if (event == TagEvent.PREROLL_START) {
            fireAdStart(211);
        } else if (event == TagEvent.MIDROLL_START) {
            // Midroll media type depends on whether the content is a full episode, so isEpisode
            // must be set by onVideoLoaded before ads fire.
            if (isEpisode) {
                fireAdStart(212);
            } else {
                fireAdStart(221);
            }
        } else if (event == TagEvent.POSTROLL_START) {
            fireAdStart(213);
        } else if (event == TagEvent.AD_STOP) {
            fireVideoStop();
        } else if (event == TagEvent.CONTENT_START) {
            fireContentStart();
        } else if (event == TagEvent.CONTENT_STOP) {
            fireVideoStop();
        }
    }

    /**
     * Get metadata values from videoJson for VOD and set them in metadataMap
     *
     * @param videoJson VOD metadata info
     */
    private void loadVodMetadata(JSONObject videoJson) {

        String asset_id;
        String show = "";

        try {
            if (videoJson.has("program_name")) {
                show = videoJson.getString("program_name");
            } else {
                show = "";
            }

            if (videoJson.has("upload_id")) {
                asset_id = videoJson.getString("upload_id");
            } else {
                asset_id = "";
            }

        } catch (JSONException e) {
            // If reading fails, asset_id is blank while show keeps whatever was read before the
            // failure.
            asset_id = "";
            Logger.error("ComScoreManager", "Can't get metadata for VOD");
            e.printStackTrace();
        }

        metadataMap.put("ns_st_ci", asset_id);
        // Duration arrives in seconds and is stored in milliseconds; 30 becomes "30000", and a
        // missing duration becomes "-1000".
        metadataMap.put("ns_st_cl", "" + (videoJson.optInt("duration", -1) * 1000));
        metadataMap.put("c3", JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.c3.toString()));
        metadataMap.put("c4", JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.c4.toString()));
        metadataMap.put("c6", show);

        // The "*null" text is the placeholder sent when a field has no value.
        metadataMap.put("c8", videoJson.optString("def_title", "*null"));
        metadataMap.put("ns_st_st", JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.brandname.toString()));
        metadataMap.put("ns_st_pu", JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.brandname.toString()));
        metadataMap.put("ns_st_pr", show);
        metadataMap.put("ns_st_ep", videoJson.optString("def_title", "*null"));
    }

    /**
     * Get metadata values from programMetaData for Live and set them in metadataMap
     *
     * @param programMetaData Live metadata info
     */
    private void loadLiveMetadata(String programMetaData) {

        // Without an "event" object or upload_id, or if the string is null or not JSON, the
        // content id stays "*null".
        String programId = "*null";
        try {
            JSONObject programMetadataJson = new JSONObject(programMetaData);
            JSONObject jsonObject = programMetadataJson.optJSONObject("event");

            if (jsonObject != null) {
                programId = jsonObject.optString("upload_id", "*null");
            }

        } catch (JSONException | NullPointerException e) {
            Logger.error("ComScoreManager", "Can't get metadata for Live");
            e.printStackTrace();
        }

        metadataMap.put("ns_st_ci", programId);
        metadataMap.put("ns_st_pu", JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.brandname.toString()));
        metadataMap.put("ns_st_st", JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.brandname.toString()));
        metadataMap.put("c3", JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.c3.toString()));
        metadataMap.put("c4", JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.c4.toString()));
    }

    /**
     * Handles video event
     *
     * @param videoJson video json data
     */
    private void onVideoLoaded(JSONObject videoJson) {

        metadataMap.clear();
        contentPlaying = false;
        isAdPlaying = false;

        String videoType = videoJson.optString("video_type");

        // Any video_type other than "2" is treated as a full episode, and type "1" is also live,
        // so live streams take the episode path.
        isEpisode = !videoType.equalsIgnoreCase("2");
        // type 1 is Live
        isLiveStream = videoType.equalsIgnoreCase("1");

        // Non-episode content gets no metadata here; it waits for program metadata or the playhead
        // timeout in onVideoEvent.
        if (isEpisode) {

            // Settings metadata, when configured, replaces the VOD or live JSON entirely; user
            // metadata is then added on top and can overwrite any key.
            if (JalvilixConfig.getInstance().comscore.mapping != null) {
                mergeSettingsMetadata();   // merge with comscore settings data
            } else {
                loadVodMetadata(videoJson);
            }
            addUserMetadata(); // add comscore user metadata
        }
    }

    /**
     * Handles metadata program change for Live streams.
     *
     * @param metadataString string
     */
    private void onProgramMetadata(String metadataString) {

        metadataMap.clear();

        if (JalvilixConfig.getInstance().comscore.mapping != null) {
            mergeSettingsMetadata();   // merge with comscore settings data
        } else {
            loadLiveMetadata(metadataString);
        }

        addUserMetadata(); // add comscore user metadata

        // A program change during an ad is reported as a midroll so the ad is not cut off by a
        // content start.
        if (isAdPlaying) {
            // Ad is playing, so report it as a midroll
            fireTagEvent(TagEvent.MIDROLL_START);
        } else {
            fireTagEvent(TagEvent.CONTENT_START);   // for Live channel change that doesn't have Ads
        }

        // Content is marked as playing even when a midroll was fired, and this clears any pending
        // start so the playhead timeout will not start the content again.
        contentPlaying = true;
        pendingContentStart = false;
    }

    /**
     * calls comscore notifyPlay after the metadata class has been created
     */

    private void fireContentStart() {

        ContentMetadata.Builder metaBuilder = new ContentMetadata.Builder();

        // stationTitle is set twice; the later ns_st_st value replaces the brand name.
        metaBuilder = metaBuilder.uniqueId(	metadataMap.containsKey("ns_st_ci") ? metadataMap.get("ns_st_ci") : "*null")
                .publisherName( JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.brandname.toString()) )
                .stationTitle( 	JalvilixConfig.getInstance().comscore.getValue(ComscoreParam.brandname.toString()) )
                .dictionaryClassificationC3( 	metadataMap.containsKey("c3") ? metadataMap.get("c3") : "*null")
                .dictionaryClassificationC4( 	metadataMap.containsKey("c4") ? metadataMap.get("c4") : "*null")
                .dictionaryClassificationC6( 	metadataMap.containsKey("c6") ? metadataMap.get("c6") : "*null")
                .stationTitle( 		metadataMap.containsKey("ns_st_st") ? metadataMap.get("ns_st_st") : "*null");

        if (isEpisode) {
            metaBuilder = metaBuilder.programTitle((metadataMap.containsKey("ns_st_pr") ? metadataMap.get("ns_st_pr") : "*null"))
                    .episodeTitle((metadataMap.containsKey("ns_st_ep") ? metadataMap.get("ns_st_ep") : "*null"))
                    .classifyAsCompleteEpisode(!isLiveStream);

            // ns_st_cl may come from a macro as text such as "1500.0"; it is parsed as a double
            // and cut to a long, and a value that cannot be parsed is logged and left out.
            if (metadataMap.containsKey("ns_st_cl")) {
                try {
                    metaBuilder = metaBuilder.length(Double.valueOf(Double.parseDouble(metadataMap.get("ns_st_cl"))).longValue());
                } catch (NumberFormatException e) {
                    // The provided string could not be parsed into a Double.
                    Logger.error("ComScoreManager", String.format("Error parsing `ns_st_cl` metadata. Value: \"%s\". Error: %s", metadataMap.get("ns_st_cl"), e.getLocalizedMessage()));
                }
            }
        }

        // ComScore content media type codes
        if (isEpisode && isLiveStream) {
            // Content media type: full-episode live is 111, full-episode VOD 112, anything else
            // 113.
            metaBuilder.mediaType(111);
        } else if (isEpisode) {
            metaBuilder.mediaType(112);
        } else {
            metaBuilder.mediaType(113);
        }

        // Dictionary: add the allowed keys if exist

        Set<String> supportedKeys = Sets.intersection(metadataMap.keySet(), allowedKeys);
        HashMap<String, String> customLabels = new HashMap<>();

        for (String key: supportedKeys) {
            customLabels.put(key, metadataMap.get(key));
        }

        // Add comscore custom labels if and only if there are any
        if (customLabels.size() > 0) {
            metaBuilder.customLabels(customLabels);
        }

        // The built content metadata is kept so later ad metadata can refer to it as related
        // content.
        contentMetadata = metaBuilder.build();

        streamingAnalytics.setMetadata(contentMetadata);
        streamingAnalytics.notifyPlay();
        contentPlaying = true;
    }

    /**
     * calls comscore notifyEnd
     */
    private void fireVideoStop() {

        Logger.info("ComScoreManager", "Firing video stop event");

        streamingAnalytics.notifyEnd();
    }

    /**
     * Merges settings comscore metadata with existing metadataMap
     */
    private void mergeSettingsMetadata() {
        // Settings values go through macro replacement, and they overwrite keys already in the
        // map.
        Map<String, String> settingsData = macroManager.buildMacroMap(JalvilixConfig.getInstance().comscore.mapping);
        metadataMap.putAll(settingsData);
    }

    /**
     * Adds user added metadata (from the user data event) to metadataMap
     */
    private void addUserMetadata() {

        if (userMetadata != null) {
            Iterator<String> metaKeys = userMetadata.keys();
            String key;

            while (metaKeys.hasNext()) {
                key = metaKeys.next();
                // User keys overwrite keys from settings or the video JSON.
                metadataMap.put(key, userMetadata.optString(key));
            }
        }
    }

    /**
     * Overrides onPlayerEvent from AnalyticsListener
     * Handles player (content) events.
     *
     * @param event player event
     * @param msg   msg string
     * @param data  player event data in Bundle
     *
     * @return always false
     */
    @Override
    public boolean onPlayerEvent(SdkEvent event, String msg, Bundle data) {

        if (event == SdkEvent.VIDEO_LOAD_SUCCESS) {
            try {
                String str = data.getString("videoJson");
                // The player event is ignored when no videoJson is supplied.
                if (str == null) {
                    return false;
                }

                JSONObject videoJson = new JSONObject(data.getString("videoJson"));
                onVideoLoaded(videoJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event == SdkEvent.NEW_PROGRAM_METADATA) {
            onProgramMetadata(data.getString("metaDataString"));
        }
        return false;
    }

    /**
     * Overrides onVideoEvent from AnalyticsListener
     * Handles video player related events.
     *
     * @param event player event
     * @param data  player event data in Bundle
     *
     * @return result of the AnalyticsListener handler
     */
    @Override
    public boolean onVideoEvent(PlayerEvent event, Bundle data) {

        if (event == PlayerEvent.VIDEO_STARTED) {

            // A repeated start while content is already playing is passed straight to the parent
            // without further handling.
            if (contentPlaying) {
                return super.onVideoEvent(event, data);

            }

            if (!isEpisode) {
                // Content is not a full episode
                // We'll start each content that changes without notifying about ads.
                pendingContentStart = true;
            }
        }

        if (event == PlayerEvent.STREAMINFO_CONTENT_STARTED) {

            // Leaving an ad ends it first; non-episode content is restarted right after because no
            // separate content start follows for it.
            if (isAdPlaying) {
                isAdPlaying = false;
                fireTagEvent(TagEvent.AD_STOP); // ad ends

                if (!isEpisode) {
                    // Content is not a full episode.
                    // We'll start each content that changes without notifying about ads.
                    fireTagEvent(TagEvent.CONTENT_START);
                }
            }

            // The length is refreshed from settings macros on each content start, as their values
            // can change after load.
            if (isEpisode) {
                // Full episode content have length so update that from macros manager
                if (JalvilixConfig.getInstance().comscore.mapping != null) {
                    String jsonValue = JalvilixConfig.getInstance().comscore.mapping.optString("ns_st_cl", "");
                    metadataMap.put("ns_st_cl", macroManager.replaceMacros(jsonValue));
                }
                fireTagEvent(TagEvent.CONTENT_START); // content starts
            }
        } else if (event == PlayerEvent.VIDEO_ENDED) {

            contentPlaying = false;

            if (isAdPlaying) {
                fireTagEvent(TagEvent.AD_STOP);
            } else {
                fireTagEvent(TagEvent.CONTENT_STOP);
            }
        } else if (event == PlayerEvent.VIDEO_PLAYBACK_ERROR) {

            // Close the ad/content with error
            if (isAdPlaying && contentPlaying) {
                fireTagEvent(TagEvent.AD_STOP);
            } else if (contentPlaying) {
                fireTagEvent(TagEvent.CONTENT_STOP);
            }

            contentPlaying = false;
        } else if (event == PlayerEvent.VIDEO_PAUSED) {

            // Pausing during an ad ends nothing, so the ad keeps running in the report.
            if (!isAdPlaying) {
                fireTagEvent(TagEvent.CONTENT_STOP);
            }

            contentPlaying = false;
        } else if (event == PlayerEvent.VIDEO_RESUMED) {

            if (!isAdPlaying) {
                fireTagEvent(TagEvent.CONTENT_START);
            }

            contentPlaying = true;
        } else if (event == PlayerEvent.STREAMINFO_AD_STARTED) {

            // Get content length from macros manager
            if (isEpisode && (JalvilixConfig.getInstance().comscore.mapping != null)) {
                String jsonValue = JalvilixConfig.getInstance().comscore.mapping.optString("ns_st_cl", "");
                metadataMap.put("ns_st_cl", macroManager.replaceMacros(jsonValue));
            }

            // if we were in the middle of an ad, this is new/nested ad stop that one
            if (isAdPlaying) {
                fireTagEvent(TagEvent.AD_STOP);
            }

            // An ad without a type fires no start but is still marked as playing, so the next
            // content start still closes it.
            String type = data.getString("type");
            if (type != null) {
                fireTagEvent(toTagEvent(type));
            }

            isAdPlaying = true;
        } else if (event == PlayerEvent.VIDEO_PLAYHEAD) {

            // Only after a stream change and the configured playhead timeout does this fire, once,
            // because streamChangeTime is then reset to 0.
            if ((streamChangeTime != 0) && (System.currentTimeMillis() - streamChangeTime > JalvilixConfig.getInstance().extras.playheadTimeout)) {

                if (pendingContentStart && !isEpisode) {

                    if (contentPlaying) {
                        // For channel changes, if some content is playing, stop it
                        fireTagEvent(TagEvent.CONTENT_STOP);
                    }

                    //Create dummy metadata just to send content start
                    metadataMap.clear();
                    metadataMap.put("ns_st_ci", macroManager.replaceMacros("{{CHANNEL_ID}}"));

                    addUserMetadata();
                    fireTagEvent(TagEvent.CONTENT_START);
                }

                // Set even when it was not pending, so the next timeout after a later stream
                // change starts content that is not a full episode.
                pendingContentStart = true;

                // Stop checking stream changes
                streamChangeTime = 0;
            }
        }

        return super.onVideoEvent(event, data);
    }

    /**
     * Overrides onAdEvent from AnalyticsListener
     * Handles Ad related events.
     *
     * @param event Ad event
     * @param data  Ad event data in Bundle
     *
     * @return false for broadcast ads of full episodes, otherwise result of the AnalyticsListener handler
     */
    @Override
    public boolean onAdEvent(DeviceDetector.AnalyticsEventType event, Bundle data) {

        if (event == DeviceDetector.AnalyticsEventType.EVENT_NEW_BROADCAST_AD) {

            // Broadcast ads for full episodes are left to the caller and the parent handler is
            // skipped.
            if (isEpisode) {
                return false; // only handled for non-episode content
            }

            // When content is playing, it is ended and a midroll started; otherwise the ad is only
            // marked, and its start is reported later.
            if (contentPlaying) {
                // For channel changes, handle the situation where main content is playing and an Ad comes
                fireTagEvent(TagEvent.CONTENT_STOP);
                fireTagEvent(TagEvent.MIDROLL_START);
            }

            isAdPlaying = true;

        } else if (event == DeviceDetector.AnalyticsEventType.EVENT_USER_DATA) {

            String userMeta = data.getString("userData");

            if (userMeta != null) {
                try {
                    // Only the "comscore" object of the user data is kept; it replaces earlier
                    // user metadata and is applied on the next metadata load.
                    userMetadata = (new JSONObject(userMeta)).optJSONObject("comscore");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (event == DeviceDetector.AnalyticsEventType.EVENT_STREAM_CHANGED) {
            // Records the change time that the playhead check compares against the timeout.
            streamChangeTime = System.currentTimeMillis();
        }

        return super.onAdEvent(event, data);
    }

    private enum TagEvent {

        PREROLL_START,
        MIDROLL_START,
        POSTROLL_START,
        AD_STOP,
        CONTENT_START,
        CONTENT_STOP
    }

    static {
        final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        // Keys sent as custom labels when present in the metadata map.
        builder.add(new String[]{"ns_st_ci", "ns_st_cl", "c3", "c4", "c6", "ns_st_st", "ns_st_pr", "ns_st_ep"});
        allowedKeys = builder.build();
    }
}
