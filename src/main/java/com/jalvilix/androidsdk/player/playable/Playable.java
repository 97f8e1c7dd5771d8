package com.jalvilix.androidsdk.player.playable;

import android.os.Bundle;

import jalvilix.core.EventPayload;

import com.jalvilix.androidsdk.util.HeaderMap;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.VastAd;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class Playable represents a playable stream. It
 * contains a list of one or more URLs ({@see #addUrl(URL)}) and the
 * stream type ({@see StreamType}). A stream also has an arbitrary object set
 * on it that represents the loadListener callback ({@see #setLoadListener(EventPayload)}).
 */
public class Playable {


    /**
     * An internal class that represents an instance of a play URL.
     * It features a flag that indicates whether the URL is blacklisted,
     * and some logic behind it that allows it to be "whitelisted" five
     * minutes after its blacklisting.
     */
    private class PlayUrl {

        private long blacklistedAt = -1;
        private URL url;

        /**
         * Constructor -- create the play URL and set it blacklisted -1 means not
         * blacklisted.
         * @param url the play URL
         */
        public PlayUrl(URL url) {
            this.url = url;
            blacklistedAt = -1;
        }

        /**
         * Set this URL blacklisted or not. If blacklisted is true, set
         * the time when it was blacklisted.
         *
         * @param isBlack true if blacklisted
         */
        public void setBlacklisted(boolean isBlack) {
            if (isBlack)
                blacklistedAt = System.currentTimeMillis();
            else
                blacklistedAt = -1;
        }

        /**
         * See if this URL is blacklisted.
         * @return true if this URL has been blacklisted
         * less than 5 minutes ago.
         */
        public boolean isBlacklisted() {
            // A URL stays blacklisted for 300000 ms (5 minutes) after it was marked; after that it
            // counts as usable again without being reset.
            return (blacklistedAt != -1 && blacklistedAt+5*1000*60 > System.currentTimeMillis());
        }
    }

    private static final String logTag = Playable.class.getSimpleName();
    private static StreamType parseType(String typeStr) {
        if (typeStr == null || typeStr.length() <= 0)
            return StreamType.NULL;
        // Both the variant and plain HLS types map to M3U8; only compareTypes treats the variant
        // string differently.
        if (typeStr.equalsIgnoreCase("m3u8-variant")) {
            return StreamType.M3U8;
        } else if (typeStr.equalsIgnoreCase("m3u8") || typeStr.equalsIgnoreCase("application/x-mpegURL")) {
            return StreamType.M3U8;
        } else if (typeStr.contains("dash")) {
            return StreamType.DASH;
        } else if (typeStr.contains("mp4")) {
            return StreamType.MP4;
        } else
            return StreamType.NULL;
    }

    /**
     * Compare two types by their type IDs; an m3u8-variant ranks above
     * a type of the same kind.
     * @return  >0: Left ranks higher.
     *           0: Equal
     *          <0: Right ranks higher
     */
    public static int compareTypes(String leftTypeStr, String rightTypeStr) {
        Playable.StreamType leftType = Playable.parseType(leftTypeStr);
        Playable.StreamType rightType = Playable.parseType(rightTypeStr);

        // With equal kinds, the left variant wins, even if both sides are variants. A null string
        // read here makes the equalsIgnoreCase call throw NullPointerException.
        if (leftType == rightType) {
            if (leftTypeStr.equalsIgnoreCase("m3u8-variant"))
                return 1;
            else if (rightTypeStr.equalsIgnoreCase("m3u8-variant"))
                return -1;
            else
                return 0;
        }

        // Ranks by typeId, with DASH 3 above M3U8 2 above MP4 1 above NULL 0; for example DASH
        // against MP4 gives 2.
        return (leftType.typeId-rightType.typeId);
    }

    /**
     * The list of URLs to try in order.
     */
    private ArrayList<PlayUrl> urls;
    /**
     * Integer.MAX_VALUE is the marker for "no usable URL"; getCurrentUrl returns null for it.
     */
    private int urlIndex;

    /**
     * The type of this stream
     */
    private StreamType type;

    /**
     * True if VOD
     */
    private boolean isVod;

    /**
     * A TAG that this URL can be tagged with
     */
    private String label = null;

    /**
     * A bundle object for the Playable. This is a place where the
     * extras can be stuffed if needed.
     */
    private Bundle extras;

    /**
     * An ID generated for this playable.
     */
    private UUID uuid;

    /**
     * An arbitrary load listener object.
     */
    private EventPayload loadListener;

    /**
     * True if this playable is an ad
     */
    private boolean isAd;

    /**
     * Start time in milliseconds
     */
    private int startTimeMs;

    /**
     * Request headers for Playable
     */
    private HeaderMap<String, String> requestHeaders;

    /**
     * VastAd value object
     */
    private VastAd vastAd;

    /**
     * known stream types.
     */
    public enum StreamType {
        /**
         * HTTP Live Stream
         */
        M3U8(2, "application/x-mpegurl"),
        /**
         * Dynamic Adaptive Streaming over HTTP
         */
        DASH(3, "application/dash+xml"),
        /**
         * Progressive Download of MP4 video
         */
        MP4(1, "video/mp4"),
        /*
         * No or Unknown type
         */
        NULL(0, "");

        private final int typeId;
        private final String mimeType;

        StreamType(int typeId, String mimeType) {
            this.typeId = typeId;
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return this.mimeType;
        }
    }

    /**
     * Construct a new playable object with a URL and stream type.
     * @param url the play URL for the stream
     * @param streamType the stream type string, which may be null
     * @param vodContent true if this is VOD; false if LIVE.
     */
    protected Playable(URL url, String streamType, boolean vodContent, EventPayload listener) {
        isVod = vodContent;
        type = parseType(streamType);
        startTimeMs = -1;
        extras = new Bundle();
        urlIndex = 0;
        urls = new ArrayList<>();
        urls.add(new PlayUrl(url));
        uuid = UUID.randomUUID();
        label = null;
        loadListener = listener;
    }

    /**
     * Factory function for creating a proper playable object.
     * @param urlStr the URL as a string
     * @param streamType the type (which may be null)
     * @param vodContent true if VoD
     * @return a new instance of Playable representing the stream hosted
     *         at the supplied url
     */
    public static Playable create(String urlStr, String streamType, boolean vodContent, EventPayload loadListener) {
        /*
         * Try to create the URL
         */
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            Logger.error("PlayableURL", "Bad play URL!");
            return  null;
        }
        return new Playable(url, streamType, vodContent, loadListener);
    }

    /**
     * Factory function for creating a proper playable object from a
     * VAST ad JSON object.
     * @param json of a vast ad
     * @return a new instance of Playable representing the stream hosted
     *         at the supplied url field from vastAd
     */
    public static Playable fromVastAd(JSONObject json, boolean isVod) {

        try {
            VastAd ad = new VastAd(json);

            if (ad.getPlayUrl() == null) {
                Logger.debug("PlayableVastAd", "No play URL! ");
                return null;
            }

            Playable playable = create(ad.getPlayUrl(), ad.getMediaType(), isVod, EventPayload.create());
            if (playable != null) {
                playable.setStartTimeMs(ad.getStartTimeMs());
                playable.setVastAd(ad);
            }
            return playable;

        } catch (JSONException e) {
            Logger.debug("PlayableVastAd", "VastAd JSON Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Set the loadListener for this Playable.
     */
    public void setLoadListener(EventPayload listener) {
        loadListener = listener;
    }

     /**
     * Set the data tag
     * @param tag
     */
    public void setLabel(String tag) {
        label = tag;
    }

    /**
     * Set the current URL to be used.
     * @param newUrl the new url that should be used
     */
    public void setCurrentUrl(URL newUrl) {
        // Replaces the URL in place and keeps its blacklist timestamp; this throws if no URL is
        // usable.
        urls.get(urlIndex).url = newUrl;
    }

    /**
     * Set the REST API headers for this Playable.
     * @param headers request headers
     */
    public void setRequestHeaders(HeaderMap<String, String> headers) {
        requestHeaders = headers;
    }

    /**
     * Blacklist the URL at the current index. The URL will then not
     * be considered viable for five minutes from the time it was blacklisted.
     * @param isBlack true if the URL should be blacklisted
     */
    public void setCurrentUrlBlacklisted(boolean isBlack) {
        if (urlIndex < urls.size()) {
            urls.get(urlIndex).setBlacklisted(isBlack);
        } else {
            Logger.error(logTag, "Current play url index is not available in playURLs. " + urlIndex + "/" + urls.size());
        }
    }

    /**
     * Keep the current URL if it is not blacklisted; otherwise iterate through
     * the URL list and select the first non-blacklisted URL for play.
     */
    public void selectFailoverUrl() {

        int urlCount = urls.size();
        if(urlIndex < urlCount && ! isUrlBlacklisted(urlIndex)) {
            return;
        }

        // The search always starts at the primary URL, so the earliest URL that is not blacklisted
        // wins, not the next one after the current index.
        for(int index=0; index < urlCount; index++){
            if(isUrlBlacklisted(index) == false) {
                if(index != 0) {
                    Logger.debug(logTag, "Stream failover: playing backup stream " + (index + 1) + " / " + urlCount);
                }
                urlIndex = index;
                return;
            }
        }
        // No usable URL found
        urlIndex = Integer.MAX_VALUE;
        Logger.debug(logTag, "No failover: Playing primary. ");
    }

    /**
     * Add a new URL to the Playable. This will typically used to add an alternate
     * URL that can be used, if the current one fails
     * @param url
     */
    public void addUrl(URL url) {
        urls.add(new PlayUrl(url));
    }

    /**
     * Add a new Backup URL to the Playable. This will typically used to add an alternate
     * URL that can be used, if the current one fails
     * @param urlString URL string
     */
    public boolean addBackupUrl(String urlString) {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Logger.error("Playable." ,"Backup URL is malformed.");
            return false;
        }
        urls.add(new PlayUrl(url));
        return true;
    }

    public int getStartTimeSec()
    {
        // Integer division drops the remainder, and the unset value -1 ms gives 0.
        return startTimeMs / 1000;
    }

    public EventPayload getLoadListener() {
        return loadListener;
    }

    /**
     * Get the data label.
     * @return  null if unspecified.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the current URL to play, or null if no URL is usable.
     */
    public URL getCurrentUrl() {
        if(urlIndex == Integer.MAX_VALUE) {
            return null;
        }
        return urls.get(urlIndex).url;
    }

    /**
     * Get the extras bundle for this stream.
     */
    public Bundle getExtras() {
        return extras;
    }

    /**
     * Get the type
     */
    public StreamType getType() {
        return type;
    }

    /**
     * Get the persistent ID for this Playable
     */
    public UUID getId() {
        return uuid;
    }

    /**
     * Get the Header map for REST API
     */
    public HeaderMap<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Get the number of URLs the stream has.
     */
    public int getUrlCount() {
        return urls.size();
    }

    /**
     * Get the URL at a given zero-based index.
     * @param index the zero-based URL index
     * @return the URL
     */
    public URL getUrl(int index) {
        return urls.get(index).url;
    }

    /**
     * Get the VastAd value object.
     */
    public VastAd getVastAd() {
        return vastAd;
    }

    public boolean isAd() {
        // Attaching a VAST ad makes this true even after setAd(false).
        return vastAd != null || isAd;
    }

    /**
     * See if a URL in the list is blacklisted.
     * @param index the index of the URL.
     * @return true if the URL has been blacklisted less than 5 minutes ago.
     * @throws IndexOutOfBoundsException if the index is out of bounds.
     */
    public boolean isUrlBlacklisted(int index) {
        return urls.get(index).isBlacklisted();
    }

    public boolean hasVastAd() {
        return (vastAd != null);
    }

    @Override
    public String toString() {
        return "CP: isVod:" + isVod + " isAd:" + isAd;
    }

    public boolean isVodContent(){
        return isVod;
    }

    public boolean isVastClickable() {
        return hasVastAd() && vastAd.isClickable();
    }

    /**
     * Callback: Label changed.
     * @param label
     */
    public void onLabelChanged(String label) {
    }

    public void resetUrlBlacklists() {
        if(urls == null) {
            return;
        }
        for (PlayUrl url : urls) {
            url.setBlacklisted(false);
        }
    }

    public void setVastAd(VastAd ad) {
        vastAd = ad;
        isAd = true;
    }

    public void setAd(boolean isAd) { this.isAd = isAd; }

    public void setStartTimeMs(int startTimeMs) {
        // Zero and negative values are ignored, so the -1 "unset" value set in the constructor
        // stays.
        if(startTimeMs > 0) {
            this.startTimeMs = startTimeMs;
        }
    }
}
