/*
 * Wraps a set of JSON-over-HTTP calls (security key, event metadata, video, playback plan, TVE
 * authorization) around one shared static AdRequest that serves as the POST body. create builds
 * that request and must succeed before any static method runs, since every request method reads
 * the static request and transaction id without a null check. Before each call except
 * requestVideoWithPost, syncServerTime runs if the request has no time offset yet. Each URL comes
 * from a JalvilixConfig template whose placeholders are replaced, with the cached transaction id
 * appended as anvtrid. Setters write into the shared request, so values set for one call stay in
 * the body of later calls.
 */
package ads.macro;

import android.content.Context;
import android.os.Bundle;

import app.analytics.DeviceDetector;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.EventPayload;
import jalvilix.core.SdkEvent;
import jalvilix.core.SdkEventListener;
import jalvilix.core.SdkException;

import com.jalvilix.androidsdk.util.AdIdSanitizer;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JalvilixApiV2 implements DeviceDetector.AnalyticsEventListener, SdkEventListener {
    private static final String logTag = "c";

    /**
     * Shared POST body for every instance; each constructor call replaces it, along with
     * timeOffset and transactionId.
     */
    private static AdRequest adRequest = null;
    /**
     * Stays null until a constructor runs; getTransactionId calls length() on it, so calling it
     * earlier throws NullPointerException.
     */
    private static String transactionId = null;
    /**
     * Seconds to add to local time to get server time; 1 until a sync succeeds.
     */
    private static int timeOffset = 0;
    private static String idPrefix = "a";

    /**
     * Any failure while building the AdRequest is rethrown as SdkException, which create catches.
     */
    private JalvilixApiV2(Context context) {
        try {
            adRequest = new AdRequest(context);
        } catch (Exception e) {
            throw new SdkException("Unable to initialize JalvilixApiV2: " + e.getMessage());
        }

        timeOffset = 1;
        // An empty id makes getTransactionId build a new one on its next call.
        transactionId = new String();
    }

    /**
     * Returns null instead of throwing when construction fails, so callers must check the result.
     */
    public static JalvilixApiV2 create(Context context) {
        JalvilixApiV2 o = null;
        try {
            o = new JalvilixApiV2(context);
        } catch(SdkException ex) {
            Logger.log(logTag, "Error while creating '" + "Jalvilix Api(v2)" + "' object");
        }

        return o;
    }

    /**
     * Returns the raw POST response text, or null when the seckey URL template is unset.
     */
    public static String fetchSecKey(String kref) {
        if (!adRequest.hasTimeOffset()) {
            syncServerTime();
        }

        // Get the config for the API we're using and replace the needed values
        String secUrl = JalvilixConfig.getInstance().api.getString(JalvilixConfig.ApiParam.seckey.toString());

        if (secUrl == null || secUrl.isEmpty()) {
            Logger.log(logTag, "Unable to get sec key. Server url is not set!");
            return null;
        }

        // Replace the placeholders in the URL
        try {
            // kref is URL-encoded because it goes into the query string; if encoding throws, the
            // placeholder is left in place.
            secUrl = secUrl.replace("{{KEYREF}}", URLEncoder.encode(kref, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        secUrl = secUrl.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack)
                + "&anvtrid=" + getTransactionId();

        return HttpUtil.post(secUrl, adRequest.toString(), "application/json; charset=utf-8");
    }

    /**
     * The channel id and the event or UPID are written into the shared request before the URL is
     * checked, so they are set even when null is returned.
     */
    public static String fetchMetadata(boolean useMcpEventId, String evtUpId, String channelId) {
        if (!adRequest.hasTimeOffset()) {
            syncServerTime();
        }

        adRequest.setContentParam(AdRequest.ContentParam.mcp_channel_id, channelId);

        if (useMcpEventId) {
            // Concatenating with an empty string turns a null id into the text null.
            adRequest.setContentParam(AdRequest.ContentParam.mcp_event_id, "" + evtUpId);
        } else {
            adRequest.setContentParam(AdRequest.ContentParam.mcp_upid, "" + evtUpId);
        }

        // Get the config for the API we're using and replace the needed values
        String secUrl = useMcpEventId ?
                JalvilixConfig.getInstance().api.getString(JalvilixConfig.ApiParam.event_metadata_by_mcpeventid.toString()) :
                JalvilixConfig.getInstance().api.getString(JalvilixConfig.ApiParam.event_metadata_by_upid.toString());

        if (useMcpEventId) {
            if (secUrl == null || secUrl.isEmpty()) {
                Logger.log(logTag, "Unable to fetch metadata from event_metadata_by_mcpeventid API, URI is not set!");
                return null;
            }

            secUrl = secUrl.replace("{{MCP_EVENT_ID}}", "" + evtUpId);
        } else {
            if (secUrl == null || secUrl.isEmpty()) {
                Logger.log(logTag, "Unable to fetch metadata from event_metadata_by_upid API, URI is not set!");
                return null;
            }

            secUrl = secUrl.replace("{{UPID}}", "" + evtUpId);
        }

        secUrl = secUrl.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack)
                + "&anvtrid=" + getTransactionId();

        return HttpUtil.post(secUrl, adRequest.toString(), "application/json; charset=utf-8");
    }

    /**
     * POSTs data and parses the reply as a JSON object, returning null on no response or on a
     * parse error.
     */
    private static JSONObject requestJson(String url, String data) {
        String response = HttpUtil.post(url, data, "application/json; charset=utf-8");
        if (response == null) {
            return null;
        }

        // Unwrap a JSONP response
        String rsp = response.startsWith("jalvilixVideoJSONLoaded(")
                ? response.substring(response.indexOf('(') + 1, response.lastIndexOf(')'))
                : response;

        JSONObject json = null;
        try {
            json = new JSONObject(rsp);
        } catch (JSONException e)  {
        }
        return json;
    }

    /**
     * Sends the shared request itself as the body, so the PAL nonce and ad tag branches below
     * apply.
     */
    public static JSONObject requestVideo(String videoId, String stk, String palNonce, EventPayload ev) {
        if (!adRequest.hasTimeOffset()) {
            syncServerTime();
        }
        return requestVideoWithPost(videoId, stk, palNonce, adRequest, ev);
    }

    /**
     * The video id, stk and Adobe values are written to the shared adRequest, not to postData, so
     * they reach the body only when postData is that same object.
     */
    public static JSONObject requestVideoWithPost(String videoId, String stk, String palNonce, JSONObject postData, EventPayload ev) {

        // Get the config for the API we're using and replace the needed values
        String url = JalvilixConfig.getInstance().api.getString(JalvilixConfig.ApiParam.video.toString());
        url = url.replace("{{VIDEO_ID}}", videoId); // Replace the VideoID
        url = url.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack); // Replace the ANVACK
        url += "&anvtrid=" + getTransactionId();
        // rtyp=fp is added only to fullUrl, which is the URL requested; url keeps the form without
        // it.
        String fullUrl = url + "&rtyp=fp";

        try { // Pipe VideoId into MCP_VIDEO_ID
            setPostField(AdRequest.ContentParam.mcp_video_id, videoId);
        } catch (Exception e) {
            Logger.log(logTag, "Unable to modify post user object.");
            return null;
        }

        if (stk != null && stk.length() > 0) {
            try {
                setPostExtra("anvstk2", stk);
            } catch (Exception e) {
                Logger.log(logTag, "Unable to modify post API object.");
                return null;
            }
        }

        // Load any custom MVPD Settings
        String customAdobeId = JalvilixConfig.getInstance().identifiers.getValue(JalvilixConfig.AdParam.mvpdId);
        // A failure to set a custom MVPD or short token is logged and the request still goes
        // ahead.
        if (customAdobeId != null) {
            try {
                setAdobeField(AdRequest.AuthParam.MVPD, customAdobeId);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log(logTag, "Unable to update Adobe Pass MVPD with custom value.");
            }
        }

        // Load any custom "short tokens" from Adobe, this will update the adobe values
        String customShortToken = JalvilixConfig.getInstance().identifiers.getValue(JalvilixConfig.AdParam.mvpdToken);
        if (customShortToken != null) {
            try {
                setAdobeField(AdRequest.AuthParam.SHORT_TOKEN, customShortToken);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log(logTag, "Unable to update Adobe Pass short token with custom value.");
            }
        }

        // Only an AdRequest can carry the PAL nonce and the ad tag
        if (postData instanceof AdRequest) {
            if (palNonce != null) {
                ((AdRequest) postData).setPalNonce(palNonce);
            }

            // When postData is an AdRequest, ev and its playback adTag must be non-null.
            if (!ev.playback.adTag.isEmpty()) {
                ((AdRequest) postData).addEvent(ev.playback.adTag);
            }
        }

        return requestJson(fullUrl, postData.toString());
    }

    /**
     * Removes url, video_format and isVod from the caller's video object, and copies what remains
     * into the content section of a copy of the shared request.
     */
    public static JSONObject requestPlan(JSONObject video, String stk) {
        if (!adRequest.hasTimeOffset()) {
            syncServerTime();
        }

        String url = video.optString("url",null);
        if (url == null) {
            Logger.log(logTag, "'url' in video info cannot be null.");
            return null;
        }
        video.remove("url");
        try {
            // Built only to check that url parses; a malformed URL ends the call with null.
            new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.log(logTag, "Invalid URL");
            return null;
        }

        String video_format = video.optString("video_format",null);
        if (video_format == null) {
            Logger.log(logTag, "'video_format' in video info cannot be null.");
            return null;
        }
        video.remove("video_format");

        Boolean isVod = video.optBoolean("isVod", false);
        Boolean isClip = video.optBoolean("isClip", false);
        // isVod false gives "2"; isVod true with isClip true gives "1"; isVod true with isClip
        // false gives "0".
        String video_type = !isVod ? "2" : isClip ? "1" : "0";
        // isClip is not removed, so it is copied into content along with the other leftover keys.
        video.remove("isVod");

        // Works on a deep copy, so the changes below leave the shared request untouched.
        JSONObject postData = copyPostData();
        if (postData == null) {
            Logger.log(logTag, "Internal error while creating post data.");
            return null;
        }

        try {
            JSONObject content = postData.getJSONObject("content");

            if (content == null) {
                Logger.log(logTag, "Internal error while creating post data.");
                return null;
            } else {
                content.put("xurl", url);
                content.put("video_format", video_format);
                content.put("video_type", video_type);
                Iterator<String> keys = video.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    // Leftover keys overwrite content fields of the same name, including xurl,
                    // video_format and video_type.
                    content.put(key, video.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.log(logTag, "Internal error while creating post data.");
            return null;
        }

        String vidUrl = JalvilixConfig.getInstance().api.getString(JalvilixConfig.ApiParam.video.toString());
        // The literal xurl fills the video id slot, because the media URL travels in the body as
        // content.xurl.
        vidUrl = vidUrl.replace("{{VIDEO_ID}}", "xurl");
        vidUrl = vidUrl.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        vidUrl += "&anvtrid=" + getTransactionId();
        String fullUrl = vidUrl + "&rtyp=plan";

        // A given stk replaces the anvrid, anvts and anvstk fields
        if (stk != null && stk.length() > 0) {
            JSONObject api;
            try {
                api = postData.getJSONObject("api");
                api.put("anvstk2", stk);
                api.remove("anvrid");
                api.remove("anvts");
                api.remove("anvstk");
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.log(logTag, "Internal error while creating post data.");
                return null;
            }
        }

        return requestJson(fullUrl, postData.toString());
    }

    //--------------------------------------------------------------------------------
    // Adobe


    public static void setAdobeField(AdRequest.AuthParam field, String value) {
        adRequest.setUserParam(field, value);
    }


    //--------------------------------------------------------------------------------
    // Post access


    public static void setPostField(AdRequest.ContentParam field, String value) {
        adRequest.setContentParam(field, value);
    }

    public static void setPostExtra(String field, String value) {
        adRequest.setApiParam(field, value);
    }

    /**
     * The Boolean is true only when the reply holds user.tve-authorized set to true; the String is
     * null when no reply came, an error text when the reply was not JSON, or the reply JSON
     * itself.
     */
    public static Pair<Boolean, String> checkTveAuthorized() {
        if (!adRequest.hasTimeOffset()) {
            syncServerTime();
        }

        String secUrl = JalvilixConfig.getInstance().api.getString(JalvilixConfig.ApiParam.tve.toString());
        secUrl = secUrl.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack) + "&anvtrid=" + getTransactionId();

        // Send the chosen MVPD up in the post data
        String customAdobeId = JalvilixConfig.getInstance().identifiers.getValue(JalvilixConfig.AdParam.mvpdId);

        if (customAdobeId != null) {
            try {
                setAdobeField(AdRequest.AuthParam.MVPD, customAdobeId);
            } catch (Exception e2) {
                e2.printStackTrace();
                Logger.log(logTag, "Unable to update Adobe Pass MVPD with custom value.");
            }
        }

        String authStr = HttpUtil.post(secUrl, adRequest.toString(), "application/json; charset=utf-8");
        if (authStr == null) {
            return new Pair<Boolean,String>(false, null);
        }

        boolean authd = false;
        JSONObject pd;
        try {
            pd = new JSONObject(authStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return new Pair<Boolean,String>(false, "Unable to parse response: " + e.getMessage());
        }
        try {
            // A missing user object or flag throws, is caught, and leaves authd false.
            authd = pd.getJSONObject("user").getBoolean("tve-authorized");
        } catch (Exception e) {
            // A response without the flag counts as not authorized
        }
        return new Pair<Boolean,String>(authd, pd.toString());
    }



    //--------------------------------------------------------------------------------
    // Private

    private static String getTransactionId() {
        if (transactionId.length() > 0)
            return transactionId;

        String suf = "5ca7d2e93c70b5c1ba117a1b34951902e2d9ba50".substring(33);

        String rnd = AdIdSanitizer.randomString(24);

        transactionId = idPrefix + suf + rnd;

        return transactionId;
    }

    /**
     * Copies by serializing the shared request and parsing the text back, so nested objects in the
     * copy are separate; returns null when there is no request or parsing fails.
     */
    private static JSONObject copyPostData() {
        if (adRequest == null) {
            Logger.log(logTag, "Post object is null???");
            return null;
        }

        JSONObject postData = null;
        try {
            postData = new JSONObject(adRequest.toString());
        } catch (JSONException e) {
            Logger.log(logTag, "Post object could not be copied. Has failed");
        }
        return postData;
    }

    /**
     * Resets timeOffset to 1 first, so a failed sync leaves that value.
     */
    private static void syncServerTime() {

        timeOffset = 1;
        String secUrl = JalvilixConfig.getInstance().api.getString(JalvilixConfig.ApiParam.time.toString());
        // Only a null URL is caught here; an empty template still goes through to the GET.
        if (secUrl == null) {
            Logger.log(logTag, "Unable to synchronized time with the sync-api, sync server url is not set!");
            return;
        }
        secUrl = secUrl.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack) + "&anvtrid=" + getTransactionId();

        // Tries the GET up to three times before giving up.
        String timeStr = HttpUtil.getWithRetry(secUrl, 3);
        if (timeStr == null) {
            Logger.log(logTag, "Unable to synchronized time with the sync-api, unable to connect.");
            // These early returns skip setTimeOffset, so the request's offset stays as it was and
            // the next call runs the sync again if it has none.
            return;
        }

        try {
            JSONObject jc = new JSONObject(timeStr);
            // For example, a server_time of 1000 at local time 990 seconds gives an offset of 10.
            timeOffset = Integer.parseInt(jc.getString("server_time")) - ((int)(System.currentTimeMillis() / 1000));
        } catch (JSONException e) {
            Logger.log(logTag, "Unable to synchronized time with the sync-api, unable parse response.");
        }

        // After a JSON parse error this still runs and stores the reset value 1.
        adRequest.setTimeOffset(timeOffset);
    }

    @Override
    public boolean onEnumEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {
        if (eventType == DeviceDetector.AnalyticsEventType.HANDLE_CONFIG_COMMAND) {
            String command = data.getString("command");
            if (command == null) {
                return false;
            }

            if (command.equalsIgnoreCase("updateAdobeParameters")) {
                Bundle adobeParams = data.getBundle("commandExtra");
                if (adobeParams == null) {
                    return false;
                }

                String errorMsg = adobeParams.getString(AdRequest.AuthParam.ERR_MSG.toString());
                if (errorMsg != null) {
                    setAdobeField(AdRequest.AuthParam.ERR_MSG, errorMsg);
                }
            }

        }

        return false;
    }

    @Override
    public boolean onEvent(SdkEvent type, String msg, Bundle bundle) {
        return false;
    }
}
