/*
 * Turns a metadata payload string into a map of field names to text values. A trimmed payload that
 * starts with '{' is read as a JSON object. Anything else is split on '&' into key=value pairs
 * whose values are URL-decoded. The result is never null: a null payload or invalid JSON gives an
 * empty map.
 */
package com.jalvilix.androidsdk.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The fields of a timed-metadata payload: a JSON object, or "key=value" pairs joined by '&'
 * (values URL-encoded). Every value is given as text.
 */
public class PayloadParser {

    public static Map<String, String> parse(String payload) {
        Map<String, String> fields = new HashMap<>();
        if (payload == null) {
            return fields;
        }
        String text = payload.trim();
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString gives the text form of any value, so numbers, booleans and nested
                    // objects all come out as strings.
                    fields.put(key, json.optString(key));
                }
            } catch (JSONException e) {
                Logger.warn("PayloadParser", "Payload is not valid JSON: " + text);
            }
            return fields;
        }
        // A later pair with the same key overwrites an earlier one, so "a=1&a=2" gives a=2.
        for (String entry : text.split("&")) {
            int eq = entry.indexOf('=');
            // eq <= 0 drops entries with no '=' and entries with an empty key such as "=x"; "a="
            // is kept as key a with an empty value.
            if (eq <= 0) {
                continue;
            }
            try {
                fields.put(entry.substring(0, eq), URLDecoder.decode(entry.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                fields.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        return fields;
    }
}
