/*
 * Keeps a map from placeholder tokens to their current values and substitutes them into strings
 * such as ad URLs. The constructor fills defaults and registers itself as the static instance, and
 * release clears that instance. Player, stream and VAST callbacks then overwrite entries as videos
 * load, programs change and ads start. replaceMacros, buildMacroMap and expandedCopy read the map;
 * writes are mostly made under the object's lock, which replaceMacros also holds, and date and
 * time entries are refreshed inside replaceMacros just before substitution.
 */
package ads.macro;

import android.os.Build;
import android.os.Bundle;

import app.analytics.DeviceDetector;
import analytics.conviva.AnalyticsListener;
import jalvilix.core.PlayerEvent;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.SdkEvent;
import jalvilix.core.VideoSdk;

import com.jalvilix.androidsdk.util.Logger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks all macro's used in ad url's
 */
public class MacroManager extends AnalyticsListener {
    /**
     * Set by the constructor and cleared by release; expandMacros and buildMacroMap substitute
     * through this instance rather than through this.
     */
    private static MacroManager instance;

    /**
     * Last non-null derived_metadata object seen in a load or program event; buildMacroMap uses
     * its keys to translate plain values before substitution.
     */
    private JSONObject derivedMetadata = new JSONObject();

    /**
     * With -1 the early return in updateTimeMacros is skipped and the date and time entries are
     * recomputed.
     */
    private long lastUpdateMillis = -1L;

    /**
     * Keyed by the full placeholder text, braces included, so replaceMacros can pass each key
     * straight to String.replace.
     */
    private HashMap<String, String> macros = new HashMap<>();

    /**
     * Placeholders whose values come from the SDK, device, clock or player events; most use double
     * braces, while CATEGORIES and PROGRAM_NAME use double square brackets.
     */
    private enum MacroKey {
        PLAYER_NAME("{{PLAYER_NAME}}"),
        PLAYER_VERSION("{{PLAYER_VERSION}}"),
        CHAPTER_POSITION("{{CHAPTER_POSITION}}"),
        AD_POD_POSITION("{{AD_POD_POSITION}}"),
        AD_POD_TYPE("{{AD_POD_TYPE}}"),
        AD_LENGTH("{{AD_LENGTH}}"),
        AD_ID("{{AD_ID}}"),
        MVPD_ID("{{MVPD}}"),
        VIDEO_PLAY_TYPE("{{VIDEO_PLAY_TYPE}}"),
        DATE("{{DATE}}"),
        DATE_DAY("{{DATE_DAY}}"),
        TIME_HOUR("{{TIME_HOUR}}"),
        TIME_MIN("{{TIME_MINUTE}}"),
        VIDEO_LENGTH("{{VIDEO_LENGTH}}"),
        VIDEO_URL("{{VIDEO_URL}}"),
        DEVICE("{{DEVICE}}"),
        OS("{{SYSTEM_NAME}}"),
        STREAMTYPE("{{STREAMTYPE}}"),
        COMSCORE_CLIP_LENGTH("{{COMSCORE_CLIP_LENGTH}}"),
        CHANNEL_ID("{{CHANNEL_ID}}"),
        CATEGORIES("[[CATEGORIES]]"),
        PROGRAM_NAME("[[PROGRAM_NAME]]"),
        NIELSEN_AD_LOAD_TYPE("{{NIELSEN_AD_LOAD_TYPE}}");

        private final String placeholder;

        MacroKey(String placeholder) {
            this.placeholder = placeholder;
        }

        private String getPlaceholder() {
            return placeholder;
        }
    }

    /**
     * Declaration order is significant: putAdIds assigns the semicolon-separated ids to these
     * constants by position.
     */
    private enum AdIdMacro {
        NETWORK_ID("{{NETWORK_ID}}"),
        ADVERTISER_ID("{{ADVERTISER_ID}}"),
        CAMPAIGN_ID("{{CAMPAIGN_ID}}"),
        LINEITEM_ID("{{LINEITEM_ID}}"),
        CREATIVE_ID("{{CREATIVE_ID}}"),
        SERIES_ID("{{SERIES_ID}}"),
        ASSET_ID("{{ASSET_ID}}"),
        SITE_ID("{{SITE_ID}}"),
        SECTION_ID("{{SECTION_ID}}"),
        IO_ID("{{IO_ID}}"),
        ADUNIT_ID("{{ADUNIT_ID}}");


        private final String placeholder;

        AdIdMacro(String placeholder) {
            this.placeholder = placeholder;
        }

        private String getPlaceholder() {
            return placeholder;
        }
    }

    /**
     * Initializes all and default macros.
     */
    public MacroManager() {
        // Entries set here are present from the start; placeholders without an entry yet, such as
        // the date, time and video URL, stay untouched in replaceMacros until a later update adds
        // them.
        super();
        // Static macros already known
        macros.put(MacroKey.PLAYER_NAME.getPlaceholder(), VideoSdk.getSdkName());
        macros.put(MacroKey.PLAYER_VERSION.getPlaceholder(), VideoSdk.getVersion());
        macros.put(MacroKey.CHAPTER_POSITION.getPlaceholder(), "-1");
        macros.put(MacroKey.AD_POD_POSITION.getPlaceholder(), "-1");
        macros.put(MacroKey.AD_LENGTH.getPlaceholder(), "-1");
        macros.put(MacroKey.AD_ID.getPlaceholder(), "-1");
        macros.put(MacroKey.MVPD_ID.getPlaceholder(), "");

        macros.put(MacroKey.VIDEO_PLAY_TYPE.getPlaceholder(), "manual");
        macros.put(MacroKey.DEVICE.getPlaceholder(), Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL);
        macros.put(MacroKey.OS.getPlaceholder(), "Android " + Build.VERSION.RELEASE);
        macros.put(MacroKey.STREAMTYPE.getPlaceholder(), "");
        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getPlaceholder(), "0");
        macros.put(MacroKey.CHANNEL_ID.getPlaceholder(), "");
        macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getPlaceholder(), "2");
        macros.put(MacroKey.VIDEO_LENGTH.getPlaceholder(), "0");

        // Gives every ad id placeholder an empty value so unfilled ids are replaced with nothing
        // rather than left in the URL.
        resetAdMacros();

        // Assigned last, so getInstance only ever sees a fully initialised map.
        instance = this;
    }


    /**
     * Null or empty input leaves the current ad ids unchanged.
     */
    private void putAdIds(String adIds) {
        if (adIds == null || adIds.isEmpty())
            return;

        // split drops trailing empty strings, so "a;b;" yields two ids; empty middle fields such
        // as "a;;c" still count as a position.
        String[] adIdsArray = adIds.split(";");
        Logger.debug("MacroManager: ", "AdIDs are " + Arrays.toString(adIdsArray));

        // Check they fit the enum
        AdIdMacro[] values = AdIdMacro.values();
        // Ids map to constants by position and any beyond the number of constants are ignored; for
        // "n1;a1;c1" NETWORK_ID becomes n1, ADVERTISER_ID a1 and CAMPAIGN_ID c1, while the rest
        // keep their earlier value.
        for (int i = 0; i < Math.min(adIdsArray.length, values.length); i++) {
            macros.put(values[i].getPlaceholder(), adIdsArray[i]);
        }
    }

    /**
     * Rewrites each value of the given map in place; replacing the value of an existing key does
     * not change the key set, so the loop can keep iterating.
     */
    private void expandMacros(HashMap<String, String> map) {
        if (map == null)
            return;
        for (String key : map.keySet()) {
            String value = map.get(key);
            MacroManager macroManager = MacroManager.getInstance();
            // Without a current instance every value is written back unchanged.
            if (macroManager != null) {
                map.put(key, macroManager.replaceMacros(value));
            } else
                map.put(key, value);
        }
    }

    /**
     * Builds a month/day/year string with zero-padded month and day, e.g. month 3 and day 5 give
     * "03/05/" followed by the four-digit year.
     */
    private static String formatDate() {
        String dateString;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(new Date().getTime());
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1 before formatting.
        int month = calendar.get(Calendar.MONTH) + 1; // january = 0
        int year = calendar.get(Calendar.YEAR);
        dateString = Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year);
        // Each branch pads only the parts below 10; a month of 11 with day 7 takes the day-only
        // branch and gives "11/07/" plus the year.
        if (month < 10 && day < 10) {
            dateString = "0" + Integer.toString(month) + "/" + "0" + Integer.toString(day) + "/" + Integer.toString(year);
        } else if (month < 10) {
            dateString = "0" + Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year);
        } else if (day < 10) {
            dateString = Integer.toString(month) + "/" + "0" + Integer.toString(day) + "/" + Integer.toString(year);
        }
        return dateString;
    }

    /**
     * Static method for getting last initialized {@link MacroManager}. This should be used to expand macros and only be used once all key metadata properties have been filled out.
     *
     * @return MacroManager
     */
    public static MacroManager getInstance() {
        return instance;
    }

    /**
     * Called both at construction and whenever a new VAST ad arrives, so ids from a previous ad
     * never leak into the next one.
     */
    private void resetAdMacros() {
        for (AdIdMacro adIdMacro : AdIdMacro.values()) {
            macros.put(adIdMacro.getPlaceholder(), "");
        }
    }

    private void updateTimeMacros() {
        long time = System.currentTimeMillis();
        // Skips the refresh only when a previous update time is recorded and at most 30000 ms have
        // passed since it.
        if (lastUpdateMillis != -1L && time - lastUpdateMillis <= 30000) return;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int minute = calendar.get(Calendar.MINUTE);
        String minString;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String hourString;

        // Hours come from HOUR_OF_DAY, so the value runs from 00 to 23; 9 becomes "09".
        if (hour < 10)
            hourString = "0" + Integer.toString(hour);
        else
            hourString = Integer.toString(hour);

        if (minute < 10)
            minString = "0" + Integer.toString(minute);
        else
            minString = Integer.toString(minute);

        // Locale.US keeps the weekday name in English, e.g. "Monday", whatever the device language
        // is.
        String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
        macros.put(MacroKey.DATE_DAY.getPlaceholder(), day);
        // formatDate reads the clock again instead of reusing time, so near midnight the date can
        // differ from the weekday computed from time.
        macros.put(MacroKey.DATE.getPlaceholder(), formatDate());
        macros.put(MacroKey.TIME_HOUR.getPlaceholder(), hourString);
        macros.put(MacroKey.TIME_MIN.getPlaceholder(), minString);
    }


    @Override
    public boolean onPlayerEvent(SdkEvent playerEvent, String message, Bundle bundle) {
        // Only two event types are handled here; every path returns false.
        if (playerEvent == SdkEvent.VIDEO_LOAD_SUCCESS) {
            String curVideoUrl = bundle.getString("playURL");
            if (curVideoUrl != null) {
                synchronized (this) {
                    macros.put(MacroKey.VIDEO_URL.getPlaceholder(), curVideoUrl);
                }
            }
            String videoJsonStr = bundle.getString("videoJson");
            if (videoJsonStr == null) {
                return false;
            }
            try {
                JSONObject json = new JSONObject(bundle.getString("videoJson"));
                int videoDuration = json.optInt("duration", -1);
                String videoType = json.optString("video_type");
                synchronized (this) {
                    macros.put(MacroKey.CHANNEL_ID.getPlaceholder(), json.optString("upload_id"));
                    // A video_type of "2" marks a live stream, whose clip length is fixed at 0;
                    // anything else, including a missing type, is treated as VOD.
                    if (videoType.equalsIgnoreCase("2")) {
                        macros.put(MacroKey.STREAMTYPE.getPlaceholder(), "Live");
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getPlaceholder(), "0");
                    } else {
                        macros.put(MacroKey.STREAMTYPE.getPlaceholder(), "VOD");
                        // The duration is read as seconds and stored as milliseconds, e.g. 120
                        // becomes "120000"; a missing duration gives -1 and so "-1000".
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getPlaceholder(), "" + (videoDuration * 1000));

                    }
                    // Empty categories or program name leave any earlier value in place instead of
                    // clearing it.
                    if (json.optString("categories") != null && !json.optString("categories").isEmpty()) {
                        macros.put(MacroKey.CATEGORIES.getPlaceholder(), json.optString("categories"));
                    }
                    if (json.optString("program_name") != null && !json.optString("program_name").isEmpty()) {
                        macros.put(MacroKey.PROGRAM_NAME.getPlaceholder(), json.optString("program_name"));
                    }
                }
                // Replaced only when the video JSON carries a derived_metadata object, so an older
                // object survives otherwise.
                JSONObject derivedMetadata = json.optJSONObject("derived_metadata");
                if(derivedMetadata != null)
                    this.derivedMetadata = derivedMetadata;

                // The MVPD entry is copied from the shared config only when set and non-empty,
                // otherwise the previous value, initially "", is kept.
                if (JalvilixConfig.getInstance().identifiers.get(JalvilixConfig.AdParam.mvpdId) != null
                        && !JalvilixConfig.getInstance().identifiers.get(JalvilixConfig.AdParam.mvpdId).equals("")
                ) {
                    synchronized (this) {
                        macros.put(MacroKey.MVPD_ID.getPlaceholder(), JalvilixConfig.getInstance().identifiers.get(JalvilixConfig.AdParam.mvpdId));
                    }
                }
            } catch (JSONException ex) {
                return false;
            }
        } else if (playerEvent == SdkEvent.NEW_PROGRAM_METADATA) {
            synchronized (this) {
                // Reset to the default "2" before parsing, so a program without the matching DAI
                // rules never keeps an earlier "1".
                macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getPlaceholder(), "2");
            }
            try {
                JSONObject json = new JSONObject(bundle.getString("metaDataString"));
                // Program metadata may be wrapped in an "event" object; later lookups use the
                // inner object when present.
                if (json.optJSONObject("event") != null) {
                    json = json.optJSONObject("event");
                }
                JSONObject derivedMetadata = json.optJSONObject("derived_metadata");
                if(derivedMetadata != null)
                    this.derivedMetadata = derivedMetadata;

                if (json.optJSONObject("custom_metadata_map") != null) {
                    json = json.optJSONObject("custom_metadata_map");
                    if (json != null) {
                        JSONArray arr = json.optJSONArray("dai_rules");
                        if (arr != null) {
                            // With fewer than two rules the value stays "2", since both rule names
                            // must be present for the change below.
                            if (arr.length() < 2)
                                return false; //nothing to do
                            else {
                                String out = "";
                                for (int i = 0; i < arr.length(); i++) {
                                    // Rules are joined with "#", e.g.
                                    // ["no_network_dai","no_local_dai"] gives
                                    // "no_network_dai#no_local_dai#", and the test is a substring
                                    // match on that text.
                                    out += arr.getString(i) + "#";
                                }
                                if (out.contains("no_network_dai") &&
                                        out.contains("no_local_dai")) {
                                    synchronized (this) {
                                        macros.put(MacroKey.NIELSEN_AD_LOAD_TYPE.getPlaceholder(), "1");
                                    }
                                }
                            }

                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean onStreamEvent(PlayerEvent streamEvent, Bundle bundle) {
        // VIDEO_STARTED is tested on its own and is not part of the chain below, so it is always
        // checked before the STREAMINFO events.
        if (streamEvent == PlayerEvent.VIDEO_STARTED) {
            if (macros.get(MacroKey.STREAMTYPE.getPlaceholder()) == null) {
                boolean curIsVod = bundle.getBoolean("curIsVod", true);
                macros.put(MacroKey.STREAMTYPE.getPlaceholder(), curIsVod ? "VOD" : "Live");
            }
            String videoLength = macros.get(MacroKey.VIDEO_LENGTH.getPlaceholder());
            if (videoLength == null || videoLength.equals("0")) {
                // The duration from the bundle is treated as milliseconds and stored as seconds
                // with a fraction, e.g. 90000 becomes "90.0".
                double length = bundle.getDouble("duration", 0) / 1000;
                macros.put(MacroKey.VIDEO_LENGTH.getPlaceholder(), "" + length);
            }

        }
        if (streamEvent == PlayerEvent.STREAMINFO_AD_STARTED) {
            if (bundle.containsKey("adid")) {
                synchronized (this) {
                    macros.put(MacroKey.AD_ID.getPlaceholder(), bundle.getString("adid"));
                }
            }
            if (bundle.containsKey("type")) {
                synchronized (this) {
                    macros.put(MacroKey.AD_POD_TYPE.getPlaceholder(), bundle.getString("type"));
                }
            }
            String type = macros.get(MacroKey.STREAMTYPE.getPlaceholder());
            // Ad durations are taken as seconds and stored as whole milliseconds; 15.5 gives
            // "15500".
            if (type.equals("VOD") && bundle.containsKey("duration")) {
                synchronized (this) {
                    macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getPlaceholder(), "" + (long) (bundle.getDouble("duration") * 1000));
                }
            }
        } else if (streamEvent == PlayerEvent.STREAMINFO_CONTENT_STARTED) {
            synchronized (this) {
                String streamType = macros.get(MacroKey.STREAMTYPE.getPlaceholder());
                // For VOD the clip length is rebuilt from VIDEO_LENGTH in seconds, so "90.0" gives
                // "90000.0"; the decimal part stays in the string.
                if (streamType.equals("VOD")) {
                    String videoLength = macros.get(MacroKey.VIDEO_LENGTH.getPlaceholder()) != null ? macros.get(MacroKey.VIDEO_LENGTH.getPlaceholder()) : "0";
                    try {
                        double video_length = Double.parseDouble(videoLength) * 1000;
                        macros.put(MacroKey.COMSCORE_CLIP_LENGTH.getPlaceholder(), "" + video_length);
                    } catch (NumberFormatException e) {
                        Logger.error("MacroManager: ", "Failed parsing VIDEO_LENGTH: " + e.getLocalizedMessage());
                    }
                }
            }
        } else if (streamEvent == PlayerEvent.STREAMINFO_SLATE_STARTED) {
            synchronized (this) {
                // Slate reuses the ad pod type and ad id placeholders, so URLs built during slate
                // carry "slate" in both.
                macros.put(MacroKey.AD_POD_TYPE.getPlaceholder(), "slate");
                macros.put(MacroKey.AD_ID.getPlaceholder(), "slate");

            }
        }
        return false;
    }

    /**
     * Releases this listener. A previously created instance is no longer kept as the current instance.
     */
    @Override
    public void release() {
        super.release();
        // getInstance returns null from here on, so buildMacroMap returns empty maps and
        // expandMacros leaves values unchanged until another MacroManager is built.
        instance = null;
    }

    @Override
    public boolean onVastEvent(DeviceDetector.AnalyticsEventType analyticsEventType, Bundle bundle) {
        if (analyticsEventType == DeviceDetector.AnalyticsEventType.EVENT_INCOMING_VAST_AD) {

            // Clears ad ids before parsing so an ad without a moat entry, or with malformed JSON,
            // ends up with empty ids.
            resetAdMacros();

            JSONObject eventData;
            try {
                eventData = new JSONObject(bundle.getString("vast"));
                JSONArray pars = eventData.optJSONArray("pars");

                if (pars != null) {

                    for (int i = 0; i < pars.length(); i++) {
                        JSONObject par = pars.getJSONObject(i);
                        // Only the first parameter named moat, compared without case, supplies the
                        // ids; later ones are ignored.
                        if (par.optString("name", null) != null && par.optString("name").equalsIgnoreCase("moat")) {
                            putAdIds(par.optString("value"));
                            break;
                        }
                    }
                }

            } catch (JSONException ignored) {
            }
            return false;

        }
        return false;
    }

    /**
     * Finds the corresponding value for <code>strWithMacros</code> keys in the {@link HashMap} and returns a string with replaced macros.
     * If no matching values for keys found, they will not be replaced.
     *
     * @param strWithMacros String value that requires macro replacements
     * @return A string with replaced values if possible
     */
    public synchronized String replaceMacros(String strWithMacros) {
        // A null input is returned as null without touching the time entries.
        if (strWithMacros != null) {
            updateTimeMacros();
            try {
                // Substitution follows the map's iteration order, so a substituted value that
                // itself contains a placeholder is expanded only if that key is visited later.
                for (String key : macros.keySet()) {
                    strWithMacros = strWithMacros.replace(key, macros.get(key));
                }
            } catch (Exception e) {
                // Replacements already made are kept and the partly expanded string is returned.
                Logger.error("MacroManager: ", "Likely exception while accessing macro map concurrently. " + e);
            }
        }
        return strWithMacros;
    }

    /**
     * Expands the caller's map in place and then returns a separate copy of the expanded entries.
     */
    public HashMap<String, String> expandedCopy(HashMap<String, String> map) {
        expandMacros(map);
        return new HashMap<>(map);
    }

    public HashMap<String, String> buildMacroMap(JSONObject json) {
        HashMap<String, String> result = new HashMap<String, String>();
        Iterator<String> jsonIterator = json.keys();
        // The translation uses this object's derivedMetadata while substitution uses the current
        // static instance.
        MacroManager macroManager = MacroManager.getInstance();
        if (macroManager == null) {
            Logger.error("MacroManager: ", "MacroManager is null");
            return result;
        }
        String key, value;

        while (jsonIterator.hasNext()) {
            key = jsonIterator.next();
            value = json.optString(key);
            // A value that names a key in the derived metadata is swapped for that key's value,
            // e.g. {"cat":"genre"} with derived metadata {"genre":"news"} yields "news".
            if(derivedMetadata != null && derivedMetadata.optString(value,null) != null) {
                value = derivedMetadata.optString(value,null);
            }

            // optString returns "" for null or missing values, so such fields are dropped from the
            // result rather than stored empty.
            if (value.length() == 0) {
                // don't insert empty field (likely because metadata is not available)
                continue;
            }

            result.put(key, macroManager.replaceMacros(value));
        }
        return result;
    }
}
