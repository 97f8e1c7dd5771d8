/*
 * Wraps one placement answer as a mutable ad record. fromJson copies the ids, format, template,
 * date, size, video URL, click-through URL and video config into fields once. Most text and URL
 * getters instead read the stored JSON on every call, so only the copied values can be changed
 * later through setters. Other parts of the program also write runtime state into the object: the
 * display reservation, the ready and playable flags that decide isAvailable, the video source
 * index in use and three sets of tracking events already fired.
 */
package ads.request;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.imageloader.ViewabilityConfig;

/**
 * One ad as the ad server placed it. fromJson reads the placement's ad object (with the placement's
 * other keys merged in, see AdServerClient.parsePlacements) under the keys named after the getters:
 * adAvailable, adId, campaignId, advertiserId, filteringLevel (CAMPAIGN/ADVERTISER/AD), adFormat
 * (an AdFormat name), template {type}, title, body, sponsor, authorName, description, previewText,
 * date (epoch ms), imageUrl, iconUrl, logoUrl, previewImageUrl, thumbnailUrl, clickUrl, outUrl,
 * url (landing page), dfpUrl, touchUrl, adChoicesUrl, pixelAd, pixelUrl, pixelTag, baseUrl,
 * timeOnContentUrl, shareTrackingUrl, clickThroughUrl, vastUrl, vastXml, videoUrl, htmlBody, width,
 * height, storyData, trackingUrls (array of URLs), trackingScript, trackingJson, videoConfig,
 * verificationResources, videoSources. The object itself stays readable through getContent.
 * hashCode is the identity hash on purpose: trackers key their maps by it.
 */
public class Ad2 {

    /**
     * Parsed from adFormat by name, ignoring case; a value that matches no constant leaves
     * getAdFormat null.
     */
    public enum AdFormat {
        NATIVE, CLICK_OUT, STORY, STANDARD_DISPLAY, IN_FEED_VIDEO, IN_FEED_AUTO_PLAY_VIDEO, NO_FILL
    }

    /** Template kinds the injectors are registered under. */
    public enum AdType {
        NATIVE, STORY, LANDING_PAGE, VIDEO, STANDARD_DISPLAY
    }

    /** Which received ids go back to the server as filters. */
    public enum FilteringLevel {
        CAMPAIGN, ADVERTISER, AD
    }

    public enum ImageScaling {
        ASPECT_FIT, ASPECT_FILL
    }

    /**
     * Holds only the template's type number, read with optInt, so a missing or non-numeric type
     * becomes 0.
     */
    public static class Template {
        private final int type;

        public Template(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Public and boxed: null means the key was absent or JSON null, and getEventType turns that
     * into 0.
     */
    public Integer adId;
    public Integer campaignId;
    public Integer advertiserId;
    /**
     * Null when filteringLevel is missing or names no constant.
     */
    public FilteringLevel filteringLevel;

    /**
     * Null only for an ad made with the no-argument constructor. For such an ad every string
     * getter returns null and the JSON getters return null or an empty object or array.
     */
    private JSONObject json;
    private boolean adAvailable;
    private Boolean displayed;
    /**
     * Both start true so a freshly parsed ad can be placed; either one set false keeps isBlocked
     * true until it is set back.
     */
    private boolean ready = true;
    private boolean playable = true;
    private AdFormat adFormat;
    private Template template;
    private Date date;
    private Integer width;
    private Integer height;
    private String videoUrl;
    private String clickThroughUrl;
    private ViewabilityConfig videoConfig;
    /**
     * Index into getVideoSources of the media file currently in use; it starts at 0, the first
     * candidate.
     */
    private int sourceIndex;
    /**
     * Event names already fired, so a tracker can skip an event it has sent. getRepeatTracked and
     * getUserActions return the same set, as do getMuteTracked and getPendingEvents, so a change
     * made through one name shows through the other.
     */
    private Set<String> oneTimeTracked = new HashSet<>();
    private Set<String> repeatTracked = new HashSet<>();
    private Set<String> muteTracked = new HashSet<>();

    /** An empty ad: no content, as for a failed or empty placement request. */
    public Ad2() {
    }

    public static Ad2 fromJson(JSONObject json) {
        Ad2 ad = new Ad2();
        ad.json = json;
        // optBoolean gives false when the key is missing or is not a boolean, so such an answer
        // counts as a no-fill.
        ad.adAvailable = json.optBoolean("adAvailable");
        ad.adId = optInteger(json, "adId");
        ad.campaignId = optInteger(json, "campaignId");
        ad.advertiserId = optInteger(json, "advertiserId");
        // optString returns "" for a missing key, which optEnum matches against no constant and so
        // maps to null rather than throwing.
        ad.filteringLevel = optEnum(FilteringLevel.values(), json.optString("filteringLevel"));
        ad.adFormat = optEnum(AdFormat.values(), json.optString("adFormat"));
        JSONObject template = json.optJSONObject("template");
        if (template != null) {
            // Only an object value makes a Template; any other kind of value leaves getTemplate
            // null.
            ad.template = new Template(template.optInt("type"));
        }
        // Without a date the ad counts as published when it was received.
        ad.date = new Date(json.optLong("date", System.currentTimeMillis()));
        // Width and height stay null, not 0, when the server sends none, so callers can tell an
        // unsized ad apart.
        ad.width = optInteger(json, "width");
        ad.height = optInteger(json, "height");
        ad.videoUrl = optString(json, "videoUrl");
        ad.clickThroughUrl = optString(json, "clickThroughUrl");
        // Only built when videoConfig is an object; any other value leaves getVideoConfig null.
        JSONObject videoConfig = json.optJSONObject("videoConfig");
        if (videoConfig != null) {
            ad.videoConfig = new ViewabilityConfig(videoConfig);
        }
        return ad;
    }

    private static Integer optInteger(JSONObject json, String key) {
        // Checks has and isNull first because optInt alone would give 0 in both cases. A value
        // that is present but not numeric, such as "adId":"x", still yields 0 from optInt, while
        // "adId":null yields null.
        return json.has(key) && !json.isNull(key) ? Integer.valueOf(json.optInt(key)) : null;
    }

    private static String optString(JSONObject json, String key) {
        // The null check on json lets the getters run on an empty ad, and the isNull check keeps a
        // JSON null from coming back as a string.
        return json == null || json.isNull(key) || !json.has(key) ? null : json.optString(key);
    }

    /**
     * Compares against the name upper-cased in Locale.US, so "click_out" matches CLICK_OUT under
     * any device locale. An unmatched name gives null. name must not be null; fromJson passes
     * optString results, which never are.
     */
    private static <T extends Enum<T>> T optEnum(T[] values, String name) {
        for (T value : values) {
            if (value.name().equals(name.toUpperCase(Locale.US))) {
                return value;
            }
        }
        return null;
    }

    private String string(String key) {
        return optString(json, key);
    }

    /** Null until the repository reserves the ad for a position; false while reserved, true once placed. */
    public Boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(Boolean displayed) {
        this.displayed = displayed;
    }

    /** True when the server placed an ad, false for a no-fill placement. */
    public boolean hasContent() {
        return adAvailable;
    }

    /** An ad whose page failed to load or whose video cannot play is not placed again. */
    public boolean isBlocked() {
        return !ready || !playable;
    }

    public boolean isAvailable() {
        // An ad counts only when the server sent one and neither flag has been cleared. For
        // example, a video ad with playable set to false drops out even though hasContent stays
        // true.
        return hasContent() && !isBlocked();
    }

    public boolean isPixelAd() {
        // Read from the JSON on each call; false for an empty ad or a missing key.
        return json != null && json.optBoolean("pixelAd");
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setPlayable(boolean playable) {
        this.playable = playable;
    }

    public AdFormat getAdFormat() {
        return adFormat;
    }

    /** The same value as getAdFormat. */
    public AdFormat getFormat() {
        return adFormat;
    }

    public Template getTemplate() {
        return template;
    }

    /** The ad id, which the host gets on a native click and hands back to launchAd as contentId. */
    public int getEventType() {
        // Unboxes adId, with 0 standing for a missing id.
        return adId == null ? 0 : adId;
    }

    public String getTitle() {
        return string("title");
    }

    public String getBody() {
        return string("body");
    }

    public String getSponsor() {
        return string("sponsor");
    }

    public String getAuthorName() {
        return string("authorName");
    }

    public String getDescription() {
        return string("description");
    }

    public String getPreviewText() {
        return string("previewText");
    }

    public Date getDate() {
        return date;
    }

    public String getImageUrl() {
        return string("imageUrl");
    }

    public String getIconUrl() {
        return string("iconUrl");
    }

    public String getLogoUrl() {
        return string("logoUrl");
    }

    public String getPreviewImageUrl() {
        return string("previewImageUrl");
    }

    public String getThumbnailUrl() {
        return string("thumbnailUrl");
    }

    public String getClickUrl() {
        return string("clickUrl");
    }

    public String getOutUrl() {
        return string("outUrl");
    }

    /** The landing page URL. */
    public String getUrl() {
        return string("url");
    }

    public String getDfpUrl() {
        return string("dfpUrl");
    }

    public String getTouchUrl() {
        return string("touchUrl");
    }

    public String getAdChoicesUrl() {
        return string("adChoicesUrl");
    }

    public String getPixelUrl() {
        return string("pixelUrl");
    }

    public String getPixelTag() {
        return string("pixelTag");
    }

    /** Base of the video tracking URLs; the tracking ids and query string are appended to it. */
    public String getBaseUrl() {
        return string("baseUrl");
    }

    public String getTimeOnContentUrl() {
        return string("timeOnContentUrl");
    }

    public String getShareTrackingUrl() {
        return string("shareTrackingUrl");
    }

    /** The advertiser's click-through URL, sent as ntv_r so the click URL redirects there. */
    public String getRedirectParam() {
        // Returns the field, not the JSON key, so a value set through setClickThroughUrl replaces
        // the one received.
        return clickThroughUrl;
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public String getVastUrl() {
        return string("vastUrl");
    }

    public String getVastXml() {
        return string("vastXml");
    }

    /** The VAST URL, as the ad tag that IMA requests. */
    public String getAdTagUrl() {
        return getVastUrl();
    }

    /** The inline VAST document, for IMA when there is no ad tag URL. */
    public String getAdsResponse() {
        return getVastXml();
    }

    public String getVideoUrl() {
        // Starts as the server's videoUrl and is overwritten by setMediaUrl, so after a play it
        // holds the file actually played.
        return videoUrl;
    }

    /** Keeps the media file IMA played, so a replay can load it directly. */
    public void setMediaUrl(String mediaUrl) {
        this.videoUrl = mediaUrl;
    }

    public String getHtmlBody() {
        return string("htmlBody");
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public String getStoryData() {
        return string("storyData");
    }

    /** The trackingUrls array as JSON text. */
    public String getTrackingUrls() {
        return string("trackingUrls");
    }

    public String getTrackingScript() {
        return string("trackingScript");
    }

    /** The ad object as received, or null for an empty ad. */
    public JSONObject getContent() {
        // getContent and getJson return the same stored object, not a copy, so edits through
        // either change what later getters read.
        return json;
    }

    public JSONObject getJson() {
        return json;
    }

    /** Video tracking (map, events, progress); empty when the ad has none. */
    public JSONObject getTrackingJson() {
        JSONObject tracking = json == null ? null : json.optJSONObject("trackingJson");
        // When the key is absent, a new empty object is made on each call, so anything written
        // into it is not kept on the ad.
        return tracking == null ? new JSONObject() : tracking;
    }

    public ViewabilityConfig getVideoConfig() {
        return videoConfig;
    }

    public JSONArray getVerificationResources() {
        // Unlike getVideoSources, this returns null rather than an empty array when the key is
        // missing.
        return json == null ? null : json.optJSONArray("verificationResources");
    }

    /** Candidate media files in order of preference; empty when the ad has none. */
    public JSONArray getVideoSources() {
        JSONArray sources = json == null ? null : json.optJSONArray("videoSources");
        // As in getTrackingJson, the empty fallback is a new array on each call.
        return sources == null ? new JSONArray() : sources;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    /** Video events that fire once per play (freq 1). */
    public Set<String> getOneTimeTracked() {
        return oneTimeTracked;
    }

    /** Replaces the once-per-play events already fired, e.g. with an empty list for a replay. */
    public void setTrackedEvents(List<String> trackedEvents) {
        // Copies the list into a fresh set, so a set obtained earlier from getOneTimeTracked no
        // longer sees later additions and must be fetched again.
        this.oneTimeTracked = new HashSet<>(trackedEvents);
    }

    /** Video events that fire once per ad (freq 2). */
    public Set<String> getRepeatTracked() {
        return repeatTracked;
    }

    public Set<String> getMuteTracked() {
        return muteTracked;
    }

    /** The once-per-ad events as user actions: "click" once the user has clicked the ad. */
    public Set<String> getUserActions() {
        return repeatTracked;
    }

    /** The mute events already tracked: taking "mute" out lets the next mute be tracked again. */
    public Set<String> getPendingEvents() {
        return muteTracked;
    }
}
