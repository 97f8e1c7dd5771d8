/*
 * Turns cue strings and timed metadata into JSON text. parseCue removes one pair of surrounding
 * quotes and reparses the text as a JSON object. parseSecureCue removes quotes, decodes the Base64
 * as UTF-8 and passes the result to parseCue. parse adds a decoded cue to metadata that has only
 * the secure form. Failures are logged and give null rather than throwing.
 */
package com.jalvilix.androidsdk.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads the stream cues that come with the stream, in playlist tags and in timed metadata. A
 * cue is a JSON object; a secure cue is that JSON in Base64.
 */
public class JsonMetadataParser {

    private static final String TAG = "JsonMetadataParser";

    /**
     * Timed metadata that carries only a secure cue ("jalvilixStreamCueSec") gets it decoded as
     * its "jalvilixStreamCue". Returns the same object.
     */
    public static JSONObject parse(JSONObject metadata) throws JSONException {
        // A plain cue, when present, wins; the secure one is decoded only when the plain key is
        // missing.
        if (!metadata.has("jalvilixStreamCue") && metadata.has("jalvilixStreamCueSec")) {
            String cue = parseSecureCue(metadata.getString("jalvilixStreamCueSec"));
            // A secure cue that cannot be decoded leaves the metadata unchanged.
            if (cue != null) {
                // The cue is stored as a JSON string, not as a nested object.
                metadata.put("jalvilixStreamCue", cue);
            }
        }
        return metadata;
    }

    /**
     * The JSON text of a cue tag's value (which may be quoted), or null when it holds no JSON
     * object.
     */
    public static String parseCue(String value) {
        String text = value.trim();
        // Only the outer pair of quotes is removed; escaped quotes inside are not unescaped.
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        try {
            // Reparsing checks that the text is a JSON object and rewrites it in compact form; a
            // JSON array or a bare value fails.
            return new JSONObject(text).toString();
        } catch (JSONException e) {
            Logger.warn(TAG, "Cue is not a JSON object: " + value);
            return null;
        }
    }

    /**
     * The JSON text of a Base64 cue, or null when it does not decode to a JSON object.
     */
    public static String parseSecureCue(String value) {
        String text = value.trim();
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        try {
            // Base64.DEFAULT accepts line breaks in the text; invalid Base64 throws the
            // IllegalArgumentException caught below.
            byte[] decoded = Base64.decode(text, Base64.DEFAULT);
            // Decoded bytes that are not a JSON object fail in parseCue, which logs and returns
            // null.
            return parseCue(new String(decoded, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "Secure cue is not Base64: " + value);
            return null;
        }
    }
}
