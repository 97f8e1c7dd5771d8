/*
 * Turns a VAST source into a list of playable ads. parse fetches the text at the given URI through
 * HttpUtil, toVastDocument encodes it as UTF-8 and passes it to VastParser, and createAdList walks
 * the parsed document's ads array, converting each entry with Playable.fromVastAd. An entry with a
 * non-empty ad_parameters string is itself parsed as a VAST document, and its ads are expanded
 * recursively into the same list, ahead of that entry's own ad. The failures handled here are
 * logged and returned as null instead of being thrown.
 */
package com.jalvilix.androidsdk.player.playable;

import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.vast.Vast;
import com.jalvilix.androidsdk.util.vast.VastParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastAdParser {

    private static final String TAG = "e";

    /**
     * Returns null, after logging, when HttpUtil yields no text; otherwise it returns the text
     * unchanged.
     */
    private static String fetchVastString(String uri) {
        String vastString = HttpUtil.getString(uri, 5000);
        if (vastString == null) {
            Logger.error(TAG, "Unable get vast string from: " + uri);
            return null;
        }
        return vastString;
    }

    /**
     * Starts an empty set of in-progress ad_parameters strings for a top-level document.
     */
    private static ArrayList<Playable> createAdList(Vast doc, boolean isMidRoll) throws UnsupportedEncodingException {
        return createAdList(doc, isMidRoll, new HashSet<String>());
    }

    /**
     * open holds the ad_parameters strings being expanded on the current recursion path; all the
     * recursive calls share and change this one set.
     */
    private static ArrayList<Playable> createAdList(Vast doc, boolean isMidRoll, Set<String> open) throws UnsupportedEncodingException {
        if (doc == null) {
            Logger.error(TAG, "Vast is null, unable to create VastAd playable list");
            return null;
        }
        try {
            JSONArray adArray = doc.getAds();
            ArrayList<Playable> adList = new ArrayList<>();
            for (int ctr = 0; ctr < adArray.length(); ctr++) {
                JSONObject vastAdElement = adArray.getJSONObject(ctr);

                // Do we have ad parameters for this?

                if (!vastAdElement.isNull("ad_parameters")) {
                    // This value is not fetched: toVastDocument parses the string itself as VAST
                    // text.
                    String vastUri = vastAdElement.getString("ad_parameters");
                    // open.add returns false for a string already on the path, which keeps a
                    // document from expanding itself without end; an empty string is never
                    // expanded.
                    if (vastUri.length() > 0 && open.add(vastUri)) {
                        Vast nestedVast = toVastDocument(vastUri);
                        // The nested ads are added to adList. A nested document already being
                        // expanded on the current path is skipped.
                        ArrayList<Playable> nestedAds = createAdList(nestedVast, isMidRoll, open);
                        // Removing the string after the recursive call blocks only the current
                        // path, so a string that appears in two sibling entries is parsed and
                        // expanded twice.
                        open.remove(vastUri);
                        // A nested document that fails to parse yields null and is skipped, so the
                        // outer list still succeeds.
                        if (nestedAds != null) {
                            adList.addAll(nestedAds);
                        }
                    }
                }

                // Try to create and embed VastAd class
                Playable ad = Playable.fromVastAd(vastAdElement, isMidRoll);
                if (ad != null) {
                    adList.add(ad);
                    Logger.debug(TAG, "There are " + adList.size() + " ads in the array");
                }
            }
            return adList;
        }
        catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Logger.error(TAG, "Issue parsing Vast from JSON");
        }
        return null;
    }

    /**
     * This function parses vast and return list a playable VAST ad with embedded vastAd class
     * @param uri vast url
     * @param isMidRoll True when it is a mid roll ad
     * @return list of playable class
     */
    public static ArrayList<Playable> parse(String uri, boolean isMidRoll) {
        try {
            String vastString = fetchVastString(uri);
            // If the fetch failed, vastString is null, so toVastDocument logs and returns null,
            // and the message below then prints null as the source.
            Vast doc = toVastDocument(vastString );
            if (doc == null) {
                    Logger.error(TAG, "Unable parse vast string from: " + vastString);
                return null;
            }
            return createAdList(doc, isMidRoll);
        }
        catch (UnsupportedEncodingException ex) {
            Logger.error(TAG, "Unable get vast stream: " + ex.getMessage());
            return null;
        }
    }

    private static Vast toVastDocument(String vast) throws UnsupportedEncodingException {
        if (vast == null) {
            Logger.error(TAG, "Vast String is null, can't parse content");
            return null;
        }
        // UTF-8 is a charset that every Java platform must support, so getBytes does not throw
        // here.
        InputStream inputStream = new ByteArrayInputStream(vast.getBytes("UTF-8"));
        return VastParser.parse(inputStream, 10, true);
    }
}
