/*
 * Turns credentials into the JSON strings sent to a cast receiver; each call builds a fresh object
 * and serialises it at once. On a JSONException the error is logged and the keys already put are
 * still returned, so the caller always gets a JSON string.
 */
package com.jalvilix.androidsdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The custom messages that give the Chromecast receiver the credentials it loads videos with.
 */
public class CastMessageUtil {

    /**
     * {"anvack", "videoToken", "useToken"}: the receiver loads with the video token.
     */
    public static String buildTokenMessage(String anvack, String videoToken, boolean useToken) {
        JSONObject message = new JSONObject();
        try {
            message.put("anvack", anvack);
            message.put("videoToken", videoToken);
            // useToken is a boolean, so it is always written; a null string value leaves its key
            // out.
            message.put("useToken", useToken);
        } catch (JSONException e) {
            Logger.error("CastMessageUtil", "Unable to build the token message");
        }
        return message.toString();
    }

    /**
     * {"anvack", "securityKey"}: the receiver signs its requests with the security key.
     */
    public static String buildKeyMessage(String anvack, String securityKey) {
        JSONObject message = new JSONObject();
        try {
            message.put("anvack", anvack);
            message.put("securityKey", securityKey);
        } catch (JSONException e) {
            Logger.error("CastMessageUtil", "Unable to build the key message");
        }
        // With a null securityKey that key is absent and the message holds only anvack.
        return message.toString();
    }
}
