/*
 * Each call builds a fresh JSONObject, and nothing is kept between calls.
 */
package com.jalvilix.androidsdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the custom data of a cast LOAD. The LOAD itself names only a placeholder page, so the
 * receiver finds the video from this data: the app key and upload id, where to start, the user's
 * data and the video token. A null value leaves its key out.
 */
public class CastDataUtil {

    public static JSONObject buildCustomData(String anvack, String uploadId, int seekToMs, JSONObject userData, String videoToken) {
        JSONObject data = new JSONObject();
        try {
            data.put("anvack", anvack);
            data.put("upload_id", uploadId);
            // seekTo is an int, so it is always present, even when 0, unlike the object and string
            // values.
            data.put("seekTo", seekToMs);
            // The caller's JSONObject is stored by reference, so later changes to it show up in
            // the result.
            data.put("userData", userData);
            data.put("token", videoToken);
        } catch (JSONException e) {
            // only thrown for a null key or a non-finite number, neither of which is put here
            throw new IllegalStateException(e);
        }
        return data;
    }
}
