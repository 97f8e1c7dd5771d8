/*
 * Reads one verification vendor's JSON object: its vendor name, its parameters and the script URL
 * for a requested API framework. The object is held as given and read on each call.
 */
package com.jalvilix.androidsdk.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One vendor of an ad's VAST AdVerifications, as an element of the ad's "verifications" JSON
 * array: {"vendor": "...", "javascript_resources": [{"api_framework": "omid", "url": "..."}],
 * "verification_parameters": "..."}.
 */
public class VerificationEntry {

    private final JSONObject json;

    public VerificationEntry(JSONObject json) {
        this.json = json;
    }

    /**
     * The script of the given API framework (e.g. "omid"), or null when the vendor has none.
     */
    public URL getUrl(String apiFramework) throws MalformedURLException {
        // Scans the resources in order and returns the first whose api_framework matches ignoring
        // case, so a request for "omid" matches "OMID".
        JSONArray resources = json.optJSONArray("javascript_resources");
        if (resources != null) {
            for (int i = 0; i < resources.length(); i++) {
                // Elements that are not objects are skipped.
                JSONObject resource = resources.optJSONObject(i);
                // apiFramework must not be null, since equalsIgnoreCase is called on it.
                if (resource != null && apiFramework.equalsIgnoreCase(resource.optString("api_framework"))) {
                    // A matching resource with no url gives "", which new URL rejects with
                    // MalformedURLException, so the caller gets an exception rather than null.
                    return new URL(resource.optString("url"));
                }
            }
        }
        return null;
    }

    public String getVendor() {
        return json.optString("vendor", null);
    }

    public String getParameters() {
        return json.optString("verification_parameters", null);
    }
}
