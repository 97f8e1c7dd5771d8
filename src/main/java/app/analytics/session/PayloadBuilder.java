/*
 * Assembles analytics key-value payloads and JSON metadata documents from state kept in eight
 * maps. The build*Params methods fill that state: device and location maps are rebuilt on each
 * call, while the media, ad, live, QoS, VOD and live metadata maps are created on first use and
 * then merged into, using the key tables on the shared TrackerConfig. buildPayload merges the
 * chosen maps into one flat map. The two JSON builders read the VOD or live metadata map, so the
 * matching params method must run before them.
 */
package app.analytics.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import cva.tracker.context.ContextHolder;
import media.player.sdk.analytics.plugins.cva.tracker.util.Defaults;
import media.player.sdk.analytics.plugins.cva.tracker.util.Log2;
import media.player.sdk.analytics.plugins.cva.tracker.util.ParamMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadBuilder {


    /**
     * Replaced by a fresh map on each buildDeviceParams call, and that same map is returned to the
     * caller, so edits the caller makes appear in later payloads.
     */
    private HashMap<String, String> deviceParams;
    /**
     * This map and the ad, live and QoS maps start null, are created by their build method on
     * first use and afterwards only gain or overwrite keys; buildPayload skips any still null.
     */
    private HashMap<String, String> mediaParams;
    private HashMap<String, String> adParams;
    private HashMap<String, String> liveParams;
    private HashMap<String, String> qosParams;
    private HashMap<String, String> locationParams;
    /**
     * Must be non-null when buildVodMetadataJson runs, and liveMetadata when buildLiveMetadataJson
     * runs, so buildVodParams or buildLiveMetadataParams has to be called first.
     */
    private HashMap<String, String> vodMetadata;
    private HashMap<String, String> liveMetadata;

    public HashMap<String, String> buildDeviceParams(String trackingId, String sessionKey) {
        String manufacturerAndModel = Build.DEVICE;
        String sysVersionFirst = System.getProperty("os.version");
        String sysVersionLast = Build.VERSION.INCREMENTAL;
        // Joins kernel version and build increment, e.g. "4.14.186" and "123" give "4.14.186_123";
        // a missing os.version property gives "null_123".
        String systemVersion = sysVersionFirst + "_" + sysVersionLast;

        deviceParams = new HashMap<>();
        deviceParams.put("d:type", manufacturerAndModel);
        deviceParams.put("d:os", systemVersion);
        deviceParams.put("p:type", "android");

        deviceParams.put("t:id", trackingId);
        deviceParams.put("s:id", sessionKey);

        // ContextHolder.context is set by VideoAnalytics.create; while it is null, preferences
        // can't be opened and u:id is left out.
        Context ctx = ContextHolder.context;
        if (ctx != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String userId = prefs.getString("USER_ID_KEY_IN_USER_DEFAULTS", null);
            // First run on a device: generate an id and store it with apply, which writes
            // asynchronously, so later calls and later launches reuse the same id.
            if (userId == null) {
                userId = Defaults.generateUserId();
                prefs.edit()
                        .putString("USER_ID_KEY_IN_USER_DEFAULTS", userId)
                        .apply();
            }

            deviceParams.put("u:id", userId);
            Log2.e("CVADataPackager", "set u:id=" + userId);
        }

        return deviceParams;
    }

    /**
     * Later putAll calls overwrite earlier keys, so precedence from lowest to highest is location,
     * device, media, ad, live, QoS, then the additional maps in list order; e.g. if deviceParams
     * and mediaParams both hold d:type, the media value is kept. The Boolean flags are unboxed, so
     * none may be null; null groups and null list entries are skipped.
     */
    public HashMap<String, String> buildPayload(
            ArrayList<HashMap<String, String>> additionalMetadataObjects,
            Boolean shouldAppendDeviceInfo, Boolean shouldAppendMediaInfo, Boolean shouldAppendAdInfo,
            Boolean shouldAppendLiveInfo, Boolean shouldAppendQosInfo) {

        HashMap<String, String> result = new HashMap<>();

        // Location is gated by the global config flag, not by a parameter, and needs
        // buildLocationParams to have run.
        if (TrackerConfig.getInstance().geoLocationEnabled) {
            if (locationParams != null) {
                result.putAll(locationParams);
            }
        }

        if (shouldAppendDeviceInfo) {
            if (deviceParams != null) {
                result.putAll(deviceParams);
            }
        }
        if (shouldAppendMediaInfo) {
            if (mediaParams != null) {
                result.putAll(mediaParams);
            }
        }
        if (shouldAppendAdInfo) {
            if (adParams != null) {
                result.putAll(adParams);
            }
        }
        if (shouldAppendLiveInfo) {
            if (liveParams != null) {
                result.putAll(liveParams);
            }
        }

        if (shouldAppendQosInfo) {
            if (qosParams != null) {
                result.putAll(qosParams);
            }
        }

        if (additionalMetadataObjects != null) {
            for (HashMap<String, String> additionalData : additionalMetadataObjects) {
                if (additionalData != null) {
                    result.putAll(additionalData);
                }
            }
        }

        return result;
    }

    /**
     * Passes metadata and TrackerConfig's adKeys table to ParamMapper.mapKeys and merges the
     * result into the stored map, keeping keys from earlier calls unless overwritten. The returned
     * copy leaves stored state untouched by caller edits; the other accumulating builders below
     * follow the same pattern with their own table.
     */
    public HashMap<String, String> buildAdParams(HashMap<String, String> metadata) {
        if (adParams == null) {
            adParams = new HashMap<>();
        }

        HashMap<String, String> tempParams = ParamMapper.mapKeys(TrackerConfig.getInstance().adKeys, metadata);
        adParams.putAll(tempParams);

        return new HashMap<>(adParams);
    }

    /**
     * Top level gets title, description, publishedTime and duration; thumbnailUrl nests under
     * contentImages.thumbnailImage.imageUrl; videoSrc and videoType nest under player.html5Player;
     * programName, seasonNumber, episodeNumber and the customData entries go into customData.
     * Absent keys are omitted.
     */
    public JSONObject buildVodMetadataJson() {
        JSONObject root = new JSONObject();

        // A JSONException, such as a customData string that isn't valid JSON, stops the build
        // there; the returned object keeps only fields added before it.
        try {
            Object title = vodMetadata.get("title");
            if (title != null && title instanceof String) {
                root.put("title", title);
            }

            Object description = vodMetadata.get("description");
            if (description != null && description instanceof String) {
                root.put("description", description);
            }

            Object thumbnailUrl = vodMetadata.get("thumbnailUrl");
            if (thumbnailUrl != null && thumbnailUrl instanceof String) {
                JSONObject thumbnailImage = new JSONObject();
                thumbnailImage.put("imageUrl", thumbnailUrl);

                JSONObject contentImages = new JSONObject();
                contentImages.put("thumbnailImage", thumbnailImage);

                root.put("contentImages", contentImages);
            }

            Object publishedTime = vodMetadata.get("publishedTime");
            if (publishedTime != null && publishedTime instanceof String) {
                root.put("publishedTime", publishedTime);
            }

            Object duration = vodMetadata.get("duration");
            if (duration != null && duration instanceof String) {
                root.put("duration", duration);
            }

            Object videoSrc = vodMetadata.get("videoSrc");
            Object videoType = vodMetadata.get("videoType");
            // Both values are required; with only one, no player object is written.
            if (videoSrc != null && videoSrc instanceof String && videoType != null && videoType instanceof String) {
                JSONObject html5Player = new JSONObject();
                html5Player.put("videoSrc", videoSrc);
                html5Player.put("videoType", videoType);

                JSONObject player = new JSONObject();
                player.put("html5Player", html5Player);
                
                root.put("player", player);
            }

            JSONObject customData = new JSONObject();

            Object programName = vodMetadata.get("programName");
            if (programName != null && programName instanceof String) {
                customData.put("programName", programName);
            }

            Object seasonNumber = vodMetadata.get("seasonNumber");
            if (seasonNumber != null && seasonNumber instanceof String) {
                customData.put("seasonNumber", seasonNumber);
            }

            Object episodeNumber = vodMetadata.get("episodeNumber");
            if (episodeNumber != null && episodeNumber instanceof String) {
                customData.put("episodeNumber", episodeNumber);
            }

            Object customDataObject = vodMetadata.get("customData");
            if (customDataObject != null && customDataObject instanceof String) {
                // customData holds a JSON object encoded as a string; each entry is copied into
                // the same customData object, so an entry named programName replaces the value set
                // above.
                JSONObject customDataJson = new JSONObject((String) customDataObject);
                Iterator<String> keys = customDataJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object valueObject = customDataJson.getString(key);
                    customData.put(key, valueObject);
                }
            }

            // An empty customData object is not emitted.
            if (customData.length() > 0) {
                root.put("customData", customData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root;
    }

    /**
     * Replaces the location map with one u:loc entry, e.g. "40.7" and "-74.0" give
     * "{40.7};{-74.0}".
     */
    public HashMap<String, String> buildLocationParams(String latitude, String longitude) {
        locationParams = new HashMap<>();
        String res = "{" + latitude + "};{" + longitude + "}";
        locationParams.put("u:loc", res);
        return new HashMap<>(locationParams);
    }

    public HashMap<String, String> buildMediaParams(HashMap<String, String> metaObject) {
        if (mediaParams == null) {
            mediaParams = new HashMap<>();
        }

        HashMap<String, String> tempParams = ParamMapper.mapKeys(TrackerConfig.getInstance().contentKeys, metaObject);
        mediaParams.putAll(tempParams);

        return new HashMap<>(mediaParams);
    }

    /**
     * Same layout as buildVodMetadataJson, read from liveMetadata, with startTime and endTime at
     * the top level and no player object.
     */
    public JSONObject buildLiveMetadataJson() {
        JSONObject root = new JSONObject();

        try {
            Object title = liveMetadata.get("title");
            if (title != null && title instanceof String) {
                root.put("title", title);
            }

            Object description = liveMetadata.get("description");
            if (description != null && description instanceof String) {
                root.put("description", description);
            }

            Object thumbnailUrl = liveMetadata.get("thumbnailUrl");
            if (thumbnailUrl != null && thumbnailUrl instanceof String) {
                JSONObject thumbnailImage = new JSONObject();
                thumbnailImage.put("imageUrl", thumbnailUrl);

                JSONObject contentImages = new JSONObject();
                contentImages.put("thumbnailImage", thumbnailImage);

                root.put("contentImages", contentImages);
            }

            Object publishedTime = liveMetadata.get("publishedTime");
            if (publishedTime != null && publishedTime instanceof String) {
                root.put("publishedTime", publishedTime);
            }

            Object duration = liveMetadata.get("duration");
            if (duration != null && duration instanceof String) {
                root.put("duration", duration);
            }

            Object startTime = liveMetadata.get("startTime");
            if (startTime != null && startTime instanceof String) {
                root.put("startTime", startTime);
            }

            Object endTime = liveMetadata.get("endTime");
            if (endTime != null && endTime instanceof String) {
                root.put("endTime", endTime);
            }

            JSONObject customData = new JSONObject();

            Object programName = liveMetadata.get("programName");
            if (programName != null && programName instanceof String) {
                customData.put("programName", programName);
            }

            Object seasonNumber = liveMetadata.get("seasonNumber");
            if (seasonNumber != null && seasonNumber instanceof String) {
                customData.put("seasonNumber", seasonNumber);
            }

            Object episodeNumber = liveMetadata.get("episodeNumber");
            if (episodeNumber != null && episodeNumber instanceof String) {
                customData.put("episodeNumber", episodeNumber);
            }

            Object customDataObject = liveMetadata.get("customData");
            if (customDataObject != null && customDataObject instanceof String) {
                JSONObject customDataJson = new JSONObject((String) customDataObject);
                Iterator<String> keys = customDataJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object valueObject = customDataJson.getString(key);
                    customData.put(key, valueObject);
                }
            }

            if (customData.length() > 0) {
                root.put("customData", customData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root;
    }

    public HashMap<String, String> buildVodParams(HashMap<String, String> metaObject) {
        if (vodMetadata == null) {
            vodMetadata = new HashMap<>();
        }

        HashMap<String, String> tempParams = ParamMapper.mapKeys(TrackerConfig.getInstance().vodMetadataKeys, metaObject);
        vodMetadata.putAll(tempParams);

        return new HashMap<>(vodMetadata);
    }

    public HashMap<String, String> buildLiveMetadataParams(HashMap<String, String> metaObject) {
        if (liveMetadata == null) {
            liveMetadata = new HashMap<>();
        }

        HashMap<String, String> tempParams = ParamMapper.mapKeys(TrackerConfig.getInstance().liveMetadataKeys, metaObject);
        liveMetadata.putAll(tempParams);

        return new HashMap<>(liveMetadata);
    }

    public HashMap<String, String> buildLiveParams(HashMap<String, String> metaObject) {
        if (liveParams == null) {
            liveParams = new HashMap<>();
        }

        HashMap<String, String> tempParams = ParamMapper.mapKeys(TrackerConfig.getInstance().liveKeys, metaObject);
        liveParams.putAll(tempParams);

        return new HashMap<>(liveParams);
    }

    public HashMap<String, String> buildQosParams(HashMap<String, String> metaObject) {
        if (qosParams == null) {
            qosParams = new HashMap<>();
        }

        HashMap<String, String> tempParams = ParamMapper.mapKeys(TrackerConfig.getInstance().qosKeys, metaObject);
        qosParams.putAll(tempParams);

        return new HashMap<>(qosParams);
    }
}
