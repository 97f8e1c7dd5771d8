/*
 * Downloads a JSON base configuration for an anvack, lays a caller's user config over it, and
 * exposes the result through one process-wide instance together with one config object per plugin.
 * init either builds a new instance or, when the anvack and security key match the current one
 * ignoring case, only merges the new user config into it. Whenever an instance exists afterwards,
 * it starts a thread that reads the advertising id into identifiers. The parsed JSON lives in the
 * static field config, which mergeUserConfig and normalizeKeys read and write and getConfig hands
 * out, so building a new instance replaces it for everyone. The nested enums supply the key names
 * that plugins, trackers and toString look up.
 */
package jalvilix.core;

import android.content.Context;
import android.provider.Settings;

import app.analytics.DeviceDetector;

import com.jalvilix.androidsdk.util.HttpFetcher;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.KeyUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;

import config.plugins.ViewabilitySettings;
import config.plugins.GeoLocator;
import config.plugins.PlayerSettings;
import config.plugins.HeartbeatConfig;
import config.plugins.AdobeExperienceConfig;
import config.plugins.ComscoreConfig;
import config.plugins.AkamaiQosConfig;
import config.plugins.ApiConfig;
import config.plugins.AuthorizationsConfig;
import config.plugins.ComscoreVceConfig;
import config.plugins.ConvivaConfig;
import config.plugins.DfpConfig;
import config.plugins.FreewheelConfig;
import config.plugins.GoogleAnalyticsConfig;
import config.plugins.CloudVideoAnalyticsConfig;
import config.plugins.GoogleDcmConfig;
import config.plugins.MoatConfig;
import config.plugins.NielsenDcrConfig;
import config.plugins.NielsenOcrConfig;
import config.plugins.NielsenTvrConfig;
import config.plugins.OpenPixelConfig;
import config.plugins.LorviTorConfig;
import config.plugins.PalConfig;
import config.plugins.VpaidConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the base config fetched for an anvack, merged with the user config, and the per-plugin
 * configuration objects built from it.
 */
public class JalvilixConfig {

    /**
     * JalvilixConfig version.
     */
    private static final String VERSION = "3.0.19";

    /**
     * Log tag.
     */
    public static String TAG = "JalvilixConfig";

    /**
     * LogLevel can control the logcat output. Default is set to info.
     */
    public static int logLevel = LogLevel.info.ordinal();

    /**
     * The only JalvilixConfig instance.
     */
    private static JalvilixConfig instance;

    /**
     * The config will be loaded into this object.
     */
    public static JSONObject config;

    /**
     * Application context, used by the plugins and the advertising id fetcher.
     */
    public WeakReference<Context> appContext;

    /**
     * Security key passed at initialization.
     */
    public final String securityKey;

    public ViewabilitySettings trackerState = new ViewabilitySettings();

    /**
     * Holds the empty string when the caller passed null or an empty anvack; init compares this
     * value ignoring case to decide whether to rebuild.
     */
    public final String anvack;

    /**
     * Default base config url with anvack and api key placeholders to be replaced.
     */
    private String configUrlTemplate = "https://access-prod.apis.jalvilix.net/anvacks/{{ANVACK}}?apikey={{API_KEY}}";

    /**
     * AdIdFetcher stores the advertising id here under AdParam.deviceId, and the constructor asks
     * it to refresh the device location as its last step.
     */
    public GeoLocator identifiers = new GeoLocator();

    public PlayerSettings extras = new PlayerSettings();

    /**
     * ActivePlugins is an inner class, so its lookups read this instance's plugin fields; it is
     * created only after all of them have been assigned.
     */
    public ActivePlugins plugins;

    public AdobeExperienceConfig adobeExperience;

    public AkamaiQosConfig akamaiQos;

    public ComscoreConfig comscore;

    public ComscoreVceConfig comscoreVce;

    public ConvivaConfig conviva;

    public HeartbeatConfig heartbeat;

    public VpaidConfig vpaid;

    public DfpConfig dfp;

    public FreewheelConfig freewheel;

    public GoogleAnalyticsConfig googleAnalytics;

    public CloudVideoAnalyticsConfig cloudVideoAnalytics;

    public GoogleDcmConfig googleDcm;

    public MoatConfig moat;

    public NielsenDcrConfig nielsenDcr;

    public NielsenOcrConfig nielsenOcr;

    public NielsenTvrConfig nielsenTvr;

    public OpenPixelConfig openPixel;

    public LorviTorConfig lorviTor;

    public PalConfig pal;

    public ApiConfig api;

    public AuthorizationsConfig auth;

    /**
     * Assigned the same object as auth in the constructor; both plugin lookups return this field
     * for the auth plugin, so either name reaches identical state.
     */
    @Deprecated
    public AuthorizationsConfig authAlias;


    /**
     * logLevel stores an ordinal, so the order matters: info is 0 and off is 5, and reordering the
     * constants would change what a stored number means.
     */
    public enum LogLevel {
        info, debug, warning, error, fatal, off
    }

    public enum PartnerParam {
        partnerCode
    }

    public enum ConfigParam {
        config_url,
        viewer_id
    }

    public enum AppInfoParam {
        app_id,
        app_name,
        app_version,
        sf_code,
        channel
    }

    public enum DeviceParam {
        app_id,
        device_group,
        did_android_id,
        did_google_adv_id,
        platform,
        C9
    }


    public enum DeviceInfoParam {
        device,
        did_x,
        impl_type,
        platform
    }

    public static enum TrackerParam {
        tracker_id
    }

    public enum UrlParam {
        player_url,
        adUrl
    }

    public enum DcParam {
        dc_rdid,
        dc_lat,
        is_child
    }

    public enum VideoEvent {
        videoPlayerLoad,
        videoStart,
        videoAdStart,
        videoAdComplete,
        videoContentPlay,
        videoComplete,
        videoPause,
        videoView10SecondsCheckPoint,
        videoView25CheckPoint,
        videoView50CheckPoint,
        videoView75CheckPoint
    }

    public enum VideoMetric {
        videoSecondsViewed
    }

    public enum HeartbeatParam {
        job_id,
        publisher,
        sdk,
        ovp,
        tracking_server,
        video_playername,
        is_chapter_enabled,
        channel
    }

    public enum ComscoreParam {
        appname,
        c2,
        c3,
        c4,
        brandname,
        implementation_id,
        project_id
    }

    public enum ApiParam {
        enckey,
        event_metadata_by_mcpeventid,
        event_metadata_by_upid,
        schedule,
        seckey,
        time,
        tpi,
        tve,
        video
    }

    /**
     * LorviTor (Open Measurement) specific parameters.
     */
    public enum LorviTorParam {
        partnerAppVersion,
        partnerName,
        namespace,
        omidJsServiceUrl,
        omidApiVersion
    }

    /**
     * PAL specific parameters.
     */
    public enum PalParam {
        description_url,
        ppid,
        nonceTimeout,
        noncePeriod,
        expectedVideoPlayerHeight,
        expectedVideoPlayerWidth
    }

    /**
     * Run on a fresh thread by init each time it is called. Every step calls getInstance() again,
     * so if init replaces the instance in the meantime, later reads and the final store go to the
     * new instance.
     */
    private static class AdIdFetcher implements Runnable {

        @Override
        public void run() {
            // appContext is a weak reference, so the application context can be gone by the time
            // this thread runs; in that case nothing is stored.
            if (getInstance().appContext.get() == null) {
                Logger.error(TAG, "Cannot get advertising id due to context is null or invalid");
                return;
            }

            // Starts empty. On the FIRE_TV path a missing setting is caught without returning, so
            // an empty id is still stored over any earlier value.
            String idString = "";
            if (DeviceDetector.detectDeviceType(getInstance().appContext.get()) == DeviceDetector.DeviceType.FIRE_TV) {


                try {
                    // Settings.Secure.getInt without a default throws SettingNotFoundException
                    // when the key is absent. A flag of 0 means ad tracking is allowed and the id
                    // is read; any other value stores an empty id.
                    int limitAdTrackingEnabled = android.provider.Settings.Secure.getInt(getInstance().appContext.get().getContentResolver(), "limit_ad_tracking");
                    if (limitAdTrackingEnabled == 0) {
                        idString = android.provider.Settings.Secure.getString(getInstance().appContext.get().getContentResolver(), "advertising_id");
                    } else {
                        idString = "";
                    }
                } catch (Settings.SettingNotFoundException e) {
                    Logger.error(TAG, "Exception occured trying to fetch advertising ID");
                    e.printStackTrace();
                }
            } else {

                try {
                    // Probes the classpath first, so a missing Play Services library lands in the
                    // catch below and the thread ends without storing anything.
                    Class.forName("com.google.android.gms.common.GoogleApiAvailability");
                    // Any status other than 0 (success) ends the thread early, leaving identifiers
                    // unchanged.
                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getInstance().appContext.get()) != 0) {
                        Logger.info(TAG, "Cannot get advertising id due to google play service not available");
                        return;
                    }
                } catch (Exception ex) {
                    Logger.error(TAG, "Exception occured while trying to access Google Play Services class");
                    ex.printStackTrace();
                    return;
                }

                AdvertisingIdClient.Info info;
                try {
                    // getAdvertisingIdInfo is a blocking call that the library refuses on the main
                    // thread, so it has to run inside this Runnable.
                    info = AdvertisingIdClient.getAdvertisingIdInfo(getInstance().appContext.get());
                    // A null info or a user who limited ad tracking both store an empty id,
                    // overwriting a previously stored one.
                    if (info == null || info.isLimitAdTrackingEnabled()) {
                        idString = "";
                    } else {
                        idString = info.getId();
                    }
                } catch (Exception e) {
                    // Unlike the FIRE_TV path, a failure here returns before the store, so any
                    // earlier id is kept.
                    Logger.error(TAG, "Exception occured trying to fetch advertising ID");
                    e.printStackTrace();
                    return;
                }
            }

            // Stored under the constant deviceId, whose getParamName() is "device_id".
            getInstance().identifiers.putValue(JalvilixConfig.AdParam.deviceId, idString);
            Logger.info(TAG, "Advertising ID is " + idString);
        }
    }

    /**
     * Private constructor called to initialize the JalvilixConfig singleton instance. Throws an exception if the constructor
     * is not able to initialize the JalvilixConfig object.
     *
     * ConfigUrl can be set to alternative config end point instead of the default.
     *
     * The JSONObject userConfig will be used to override some configs.
     *
     * Some supported user config.
     * This will override existing anvack based restrictions/authorizations
     * "restrictions": {
     *     "authorizations": {
     *         "global": {
     *             "user" : "user",
                   "password": "pass"
     *          }
     *      }
     *  }
     *  This will override any existing anvack based plugin nodes if any.
     *  "plugins": {
     *      "conviva": {
     *          "active": true
     *      }
     *  }
     *
     * @param context not null or empty application context
     * @param anvack not null or empty valid anvack
     * @param securityKey not null or empty valid security key
     */
    private JalvilixConfig(Context context, String anvack, String securityKey, JSONObject user_config, String config_url) {
        // Each failure below builds a JSON error from an ErrorCode and throws it as the
        // SdkException message; because the constructor throws, init never assigns the half-built
        // object.
        JSONObject error = null;

        // Context cannot be null or invalid.
        if (context == null) {
            Logger.error(TAG, "Context is null or invalid! Unable to create JalvilixConfig!");
            error = buildErrorJson(ErrorCode.MISSING_CONTEXT, anvack, null, null);
            throw new SdkException(error.toString());
        }
        // config_url comes from the system property read in init and is treated as a base: the
        // anvack path and query are appended directly, so a trailing slash in the property gives a
        // double slash.
        if (config_url != null) {
            configUrlTemplate = config_url + "/anvacks/{{ANVACK}}?apikey={{API_KEY}}";
        } else {

            configUrlTemplate = "https://access-prod.apis.jalvilix.net/anvacks/{{ANVACK}}?apikey={{API_KEY}}";
        }
        // User has passed an anvack.
        if (anvack != null && anvack.length() > 0) {
            // Check if we have internet access.
            if (!HttpUtil.isNetworkAvailable(context)) {
                // Offline at construction time is fatal when an anvack was given; the error
                // carries "No Base Config" as both request and response.
                Logger.error(TAG, "No active Internet connection found.");
                error = buildErrorJson(ErrorCode.NETWORK_ERROR, anvack, "No Base Config", "No Base Config");
                throw new SdkException(error.toString());

            }

            // Fetch the config for the anvack.
            String urlToRequest = configUrlTemplate.replace("{{ANVACK}}", anvack);
            // The API key placeholder is filled with a fixed literal, not with securityKey.
            urlToRequest = urlToRequest.replace("{{API_KEY}}", "YOUR_API_KEY");
            // A null or empty body is treated the same way below: as a retrieval error that echoes
            // the request URL.
            String json = HttpFetcher.fetch(urlToRequest,5000);

            // Make sure we have some response from the server.
            if (json == null || json.isEmpty()) {
                Logger.error(TAG, "Config is empty!");
                error = buildErrorJson(ErrorCode.RETRIEVE_ERROR, anvack, urlToRequest, null);
                throw new SdkException(error.toString());

            }

            // Convert response to json object.
            try {
                // Assigns the shared static config before this instance is finished, so the
                // previous instance already sees the new JSON. If parsing throws, config keeps its
                // old value.
                config = new JSONObject(json);
            } catch (JSONException e) {
                Logger.error(TAG, "Exception while parsing config.");
                error = buildErrorJson(ErrorCode.PARSE_ERROR, anvack, urlToRequest, json);
                throw new SdkException(error.toString());
            }
        } else {
            // A missing anvack is logged but not fatal: the base becomes an empty object, so the
            // user config and plugin defaults are all the instance gets.
            Logger.error(TAG, "Anvack is null or empty");
            config = new JSONObject();
            anvack = "";

        }

        // Keeps the application context rather than the one passed in, and only weakly.
        appContext = new WeakReference<Context>(context.getApplicationContext());

        this.anvack = anvack;
        this.securityKey = securityKey;

        // Runs before normalizeKeys, so plugin nodes added or changed by the user config also
        // receive enum defaults and key conversion.
        mergeUserConfig(user_config);

        config.optString("client");

        this.heartbeat = new HeartbeatConfig();
        this.adobeExperience = new AdobeExperienceConfig();
        this.comscore = new ComscoreConfig();
        this.akamaiQos = new AkamaiQosConfig();
        this.api = new ApiConfig();

        this.auth = new AuthorizationsConfig();
        // auth and authAlias must point at one object, because the lookups return authAlias while
        // other code may use auth.
        this.authAlias = this.auth;

        this.comscoreVce = new ComscoreVceConfig();
        this.conviva = new ConvivaConfig();
        this.dfp = new DfpConfig();
        this.freewheel = new FreewheelConfig();
        this.googleAnalytics = new GoogleAnalyticsConfig();
        this.cloudVideoAnalytics = new CloudVideoAnalyticsConfig();
        this.googleDcm = new GoogleDcmConfig();
        this.moat = new MoatConfig();
        this.nielsenDcr = new NielsenDcrConfig();
        this.nielsenOcr = new NielsenOcrConfig();
        this.nielsenTvr = new NielsenTvrConfig();
        this.openPixel = new OpenPixelConfig();
        this.lorviTor = new LorviTorConfig();
        this.pal = new PalConfig();
        // Created last because its lookups return the plugin fields assigned above; isActive calls
        // below rely on it.
        this.plugins = new ActivePlugins();
        this.vpaid = new VpaidConfig();

        // Needs every plugin field to be non-null, because getPluginByName returns them and
        // addEnumDefaults is called on each match.
        normalizeKeys();

        //Initialise values for nielsen(if applicable)
        if(this.plugins.isActive(PluginName.nielsenocr))
            this.nielsenOcr.addNielsenParameters(appContext.get());

        // Plugin-specific setup runs only when that config reports itself enabled; a disabled or
        // missing plugin gets none.
        if (this.plugins.isActive(PluginName.comscorevce))
            this.comscoreVce.addDeviceParameters(appContext.get());

        if (this.plugins.isActive(PluginName.openpixel))
            this.openPixel.addDefaultParams();

        // Attempt to get the location for this device.
        identifiers.refreshLocation(appContext.get());
    }

    /**
     * org.json removes a key when put is given a null value, so a null request or response leaves
     * that key out. For example, MISSING_CONTEXT yields code "100", dev_msg, default_msg and
     * anvack only. On a JSONException the partially filled object is still returned.
     */
    private static JSONObject buildErrorJson(ErrorCode ec, String anvack, String config_url, String config) {
        JSONObject root = new JSONObject();
        try {
            root.put("code", ec.code);
            root.put("dev_msg", ec.message);
            root.put("default_msg", "An error has occurred. We are working to fix this issue.");
            root.put("anvack", anvack);
            root.put("request", config_url);
            root.put("response", config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Shallow copy: each top-level key of source replaces the same key in target wholesale, and
     * nested objects are not merged. Returns false at the first failing put, with the keys before
     * it already copied.
     */
    private boolean copyJson(JSONObject source, JSONObject target) {
        Iterator<String> keys;

        keys = source.keys();

        // An empty source leaves the caller's target untouched.
        if (!keys.hasNext()) {
            target = new JSONObject();
        }

        while (keys.hasNext()) {
            String key;
            key = keys.next();
            try {
                // The value object itself is put, so nested objects end up shared between the user
                // config and the base config.
                target.put(key, source.get(key));
            } catch (JSONException e) {
                Logger.error(TAG, "Error while copying json config: " + e.getMessage());
                return false;
            }
        }
        return true;
    }




    /**
     * Create a JSONObject using an enum for keys/values
     *
     * Values will be the key wrapped in []. Canonical and alias forms of the keys are added too.
     *
     * @param paramEnum enum class whose constants become the keys
     * @param <T> enum type
     * @return populated JSONObject
     */
    public static <T extends Enum<T>> JSONObject buildEnumMap(Class<T> paramEnum) {
        JSONObject root = new JSONObject();
        ArrayList<String> canonicals = new ArrayList<>();
        // Each constant name becomes a key. When KeyUtil classifies the name as canonical or
        // alias, its converted form is added as a second key.
        for (Enum value : paramEnum.getEnumConstants()){
            String s = value.toString();
            canonicals.add(s);
            if (KeyUtil.isCanonical(s)) canonicals.add(KeyUtil.toCanonical(s));
            else if (KeyUtil.isAlias(s)) canonicals.add(KeyUtil.toAlias(s));
        }

        for (String s: canonicals) {
            // Every key maps to itself in brackets, for example tracker_id becomes "[tracker_id]".
            // If a conversion returns the same string, the second put just rewrites the same
            // value.
            String value = "[" + s + "]";
            try {
                root.put(s, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return root;
    }


    /**
     * Initializes the JalvilixConfig singleton, or merges the user config into the existing instance when the anvack
     * and security key are the same, then starts fetching the advertising id.
     *
     * @param context valid context
     * @param anvack valid anvack
     * @param securityKey valid security key
     * @param user_config optional config overriding parts of the base config
     */

    public static void init(Context context, String anvack, String securityKey, JSONObject user_config) {
        try {
            // Rebuilds on the first call or when either the anvack or the key differs ignoring
            // case; the same pair in another case counts as unchanged.
            if ((instance == null) || (!instance.anvack.equalsIgnoreCase(anvack)) || (!instance.securityKey.equalsIgnoreCase(securityKey))) {
                // The system property "jalvilix.config.url", when set, replaces the default host;
                // see the constructor.
                instance = new JalvilixConfig(context, anvack, securityKey, user_config, System.getProperty("jalvilix.config.url"));
            } else {
                // Same anvack and key: only the user config is merged. Plugin configs are not
                // rebuilt and normalizeKeys is not run again, so new plugin nodes get no enum
                // defaults.
                instance.mergeUserConfig(user_config);
                instance.configUrlTemplate = "https://access-prod.apis.jalvilix.net/anvacks/{{ANVACK}}?apikey={{API_KEY}}";
            }
        } finally {
            // Runs even when the constructor threw. An earlier instance then still gets a new id
            // fetch while the exception propagates to the caller.
            if (instance != null) {
                new Thread(new AdIdFetcher()).start();
            }
        }

    }

    /**
     * Returns null and only logs before init has succeeded; AdIdFetcher and MappingKey.getPath
     * dereference the result directly.
     */
    public static JalvilixConfig getInstance() {
        if (instance == null) {
            Logger.error(TAG, "JalvilixConfig must be initialized with anvack and security keys.");
        }
        return instance;
    }

    /**
     * Hands out the live merged object rather than a copy, so changes through it affect every
     * reader of config.
     */
    public static JSONObject getConfig(){return config;}

    /**
     * Holds the enums for the general sdk parameters.
     */
    public enum GeneralParam {
        trackerId,
        configUrl,
        enableGeoLocation,
        userAgent,
        logLevel
    }

    /**
     * Returns the information held by this class as a String.
     */
    @Override
    public String toString() {
        // Lists every PluginName, then dumps parameters only for dfp, heartbeat, freewheel and
        // comscore, and only when they are active.
        StringBuilder data = new StringBuilder();

        data.append("-=JalvilixConfig v." + VERSION + "=-\n\n");

        data.append("\n** ActivePlugis Parameters. **\n");
        // Prints each plugin's config name, so heartbeatNielsen shows as "nielsen". Names
        // getPlugin has no case for (akamai, anvatotracker, imasdk, mpx, omniture, premiumaccount)
        // always print false.
        for (PluginName plugin : PluginName.values()) {
            data.append(plugin).append(" : ");
            data.append(plugins.isActive(plugin)).append("\n");
        }
        if (plugins.isActive(PluginName.dfp)) {

            data.append("\n** DFP Parameters. **\n");
            for (DfpParam param : DfpParam.values()) {
                data.append(param).append(" = ");
                data.append(dfp.getString(param.toString())).append("\n");
            }

            for (JalvilixConfig.DfpExtraParam param : JalvilixConfig.DfpExtraParam.values()) {
                data.append(param).append(" = ");
                data.append(dfp.getClientSideValue(param)).append("\n");
            }
        }

        if (plugins.isActive(PluginName.heartbeat)) {
            data.append("\n** Heartbeat Parameters. **\n");
            for (JalvilixConfig.HeartbeatParam param : JalvilixConfig.HeartbeatParam.values()) {
                data.append(param).append(" = ");
                // Reads each value by the enum constant name, such as "job_id".
                data.append(heartbeat.getString(param.toString())).append("\n");
            }
        }

        if (plugins.isActive(PluginName.freewheel)) {
            data.append("\n** Freewheel Parameters. **\n");
            for (JalvilixConfig.FreewheelParam param : JalvilixConfig.FreewheelParam.values()) {
                data.append(param).append(" = ");
                // Uses the constant name (network_id), not the FreewheelParam.key form
                // (networkId).
                data.append(freewheel.getString(param.toString())).append("\n");
            }
        }

        if (plugins.isActive(PluginName.comscore)) {
            data.append("\n** Comscore Parameters. **\n");
            for (JalvilixConfig.ComscoreParam param : ComscoreParam.values()) {
                data.append(param).append(" = ");
                data.append(comscore.getString(param.toString())).append("\n");
            }
        }

        return data.toString();
    }

    /**
     * Returns plugin config instance by given plugin name, null if plugin does not exist.
     * @param pluginName plugin key as used in the config
     * @return PluginConfig type object
     */
    public PluginConfig getPluginByName(String pluginName){
        if(pluginName==null)
            return null;
        PluginConfig pConfig = null;
        // Keys here are the lowercase config names; "openpixel" is present but "lorviTor",
        // "pal", "adobeExperience" and "cloudvideoanalytics" return null, so normalizeKeys adds no
        // enum defaults for them.
        switch (pluginName) {
            case "akamaiqos":
                pConfig = akamaiQos;
                break;
            case "api":
                pConfig = api;break;
            case "auth":
                pConfig = authAlias;
                break;
            case "comscore":
                pConfig = comscore;
                break;
            case "comscorevce":
                pConfig = comscoreVce;
                break;
            case "conviva":
                pConfig = conviva;
                break;
            case "dfp":
                pConfig = dfp;
                break;
            case "freewheel":
                pConfig = freewheel;
                break;
            case "googleanalytics":
                pConfig = googleAnalytics;
                break;
            case "googledcm":
                pConfig = googleDcm;
                break;
            case "heartbeat":
                pConfig = heartbeat;
                break;
            // Matches the constant name, not the config name:
            // PluginName.heartbeatNielsen.toString() is "nielsen", so a plugins node named
            // "nielsen" finds no config here.
            case "heartbeatNielsen":
                pConfig = heartbeat.nielsen;
                break;
            case "moat":
                pConfig = moat;
                break;
            case "nielsendcr":
                pConfig = nielsenDcr;
                break;
            case "nielsenocr":
                pConfig = nielsenOcr;
                break;
            case "nielsentvr":
                pConfig = nielsenTvr;
                break;
            case "openpixel":
                pConfig = openPixel;
                break;
            case "vpaid":
                pConfig = vpaid;
                break;
            default:
                pConfig=null;

        }

        return pConfig;
    }

    public void mergeUserConfig(JSONObject user_config){

        //Merge user config into base config if user_config not null
        if (user_config == null)
            return;

        try {

            // When the base has no api node, the user object is inserted as-is, empty values
            // included. Otherwise only non-empty values overwrite base fields.
            if (user_config.has("api")) {
                JSONObject userApiConfig = user_config.getJSONObject("api");
                if (!config.has("api")) {

                    config.put("api", userApiConfig);
                } else {
                    Iterator<String> keys = null;


                    // Copy the non-empty api fields of the user config over the base config.
                    keys = userApiConfig.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // getString coerces non-string values, so a number 5 is written back as
                        // the string "5".
                        String fieldValue = userApiConfig.getString(key);
                        if (fieldValue != null && !fieldValue.isEmpty()) {//if fieldValue not empty
                            config.getJSONObject("api").put(key, fieldValue);
                        }

                    }

                }
            }

            //merge plugins section
            JSONObject user_plugins;

            if (user_config.has("plugins")) {
                if (!config.has("plugins")) {
                    // Ensures the container exists, so user plugins are added even when the anvack
                    // defines none.
                    config.put("plugins", new JSONObject());
                }
                user_plugins = user_config.getJSONObject("plugins");
                Iterator<String> pluginNames = user_plugins.keys();
                while (pluginNames.hasNext()) {
                    String name = pluginNames.next();
                    // A plugin value that is not a JSON object throws and ends the whole merge in
                    // the catch below. Earlier plugins stay merged and the restrictions step is
                    // skipped.
                    JSONObject user_plugin = user_plugins.getJSONObject(name);
                    if (config.getJSONObject("plugins").has(name)) {
                        JSONObject base_user_plugin = config.getJSONObject("plugins").getJSONObject(name);
                        // Example: base {"active":false,"id":"x"} merged with user {"active":true}
                        // gives {"active":true,"id":"x"}; keys the user omits survive.
                        copyJson(user_plugin, base_user_plugin);
                        config.getJSONObject("plugins").put(name, base_user_plugin);
                    } else {
                        config.getJSONObject("plugins").put(name, user_plugin);
                    }
                }
            }




            // Merge the user config with the anvack authorizations. If same there will be override.
            if (user_config.has("restrictions") && user_config.getJSONObject("restrictions").has("authorizations")) {
                // Example: a user "global" entry replaces the base "global" entry entirely,
                // including any fields the user did not repeat.
                JSONObject userAuth = user_config.getJSONObject("restrictions").getJSONObject("authorizations");

                if (!config.has("restrictions")) {
                    // Creates both levels when the base has no restrictions node, so the copy
                    // below has a target.
                    config.put("restrictions", new JSONObject("{}"));
                    config.getJSONObject("restrictions").put("authorizations", new JSONObject("{}"));
                }

                copyJson(userAuth, config.getJSONObject("restrictions").getJSONObject("authorizations"));
            }
        } catch (JSONException e) {
            // Changes already applied before the failure are kept; there is no rollback.
            Logger.error(TAG, "Unable to parse user config.");
        }
    }

    /**
     * For each plugin node, adds enum defaults through the matching plugin config, then adds a
     * converted copy of every key KeyUtil classifies as canonical or alias.
     */
    public void normalizeKeys() {
        if (JalvilixConfig.config == null) {
            return;
        }

        try {
            if (JalvilixConfig.config.has("plugins")) {
                // Jalvilix anvack plugin params.
                JSONObject plugins = JalvilixConfig.config.getJSONObject("plugins");
                Iterator<String> plugin_keys = plugins.keys();
                while (plugin_keys.hasNext()) {
                    String plugin_key = plugin_keys.next();
                    // A plugin value that is not an object throws, and the single catch stops
                    // normalization of all remaining plugins.
                    JSONObject p_params = plugins.getJSONObject(plugin_key);
                    ArrayList<String> canonicals = new ArrayList<>();

                    PluginConfig pConfig = getPluginByName(plugin_key);
                    if (pConfig != null) {
                        pConfig.addEnumDefaults(p_params);
                    }

                    // Keys are collected first and written afterwards, so p_params gets no new
                    // keys while its key iterator is still in use.
                    Iterator<String> p_param_keys = p_params.keys();
                    while (p_param_keys.hasNext()) {
                        String p_param_key = p_param_keys.next();
                        if (KeyUtil.isCanonical(p_param_key) || KeyUtil.isAlias(p_param_key)) {
                            canonicals.add(p_param_key);
                        }
                    }

                        for (String s : canonicals) {
                            // The converted key always holds a string (true becomes "true"), while
                            // the original key keeps its type. When both forms exist, the value of
                            // whichever is processed later wins.
                            String value = String.valueOf(p_params.get(s));
                            p_params.put(KeyUtil.isCanonical(s) ? KeyUtil.toCanonical(s) : KeyUtil.toAlias(s), value);
                        }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plugin names/keys with their config names.
     */
    public enum PluginName {
        /**
         * The constructor argument is the name used in the config JSON, returned by toString. For
         * heartbeatNielsen ("nielsen") and lorvitor ("lorviTor") it differs from the constant
         * name.
         */
        akamai("akamai"),
        akamaiqos("akamaiqos"),
        anvatotracker("anvatotracker"),
        api("api"),
        auth("auth"),
        comscore("comscore"),
        comscorevce("comscorevce"),
        conviva("conviva"),
        dfp("dfp"),
        imasdk("imasdk"),
        freewheel("freewheel"),
        googleanalytics("googleanalytics"),
        cloudvideoanalytics("cloudvideoanalytics"),
        googledcm("googledcm"),
        heartbeat("heartbeat"),
        heartbeatNielsen("nielsen"),
        adobeExperience("adobeExperience"),
        moat("moat"),
        mpx("mpx"),
        nielsendcr("nielsendcr"),
        nielsenocr("nielsenocr"),
        nielsentvr("nielsentvr"),
        omniture("omniture"),
        openpixel("openpixel"),
        lorvitor("lorviTor"),
        pal("pal"),
        premiumaccount("premiumaccount"),
        vpaid("vpaid");

        private String name;

        private PluginName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * This class will hold information about active plugins for this anvack.
     */
    public class ActivePlugins {

       /**
        * Enum-based lookup. It covers lorvitor, pal, adobeExperience and cloudvideoanalytics,
        * which getPluginByName does not, and returns null for the six constants with no case.
        */
       public PluginConfig getPlugin(PluginName p) {
            PluginConfig pConfig = null;
            if (p == null)
                return null;
            switch (p) {
                case akamaiqos:
                    pConfig = akamaiQos;
                    break;
                case api:
                    pConfig = api;
                    break;
                case auth:
                    pConfig = authAlias;
                    break;
                case comscore:
                    pConfig = comscore;
                    break;
                case comscorevce:
                    pConfig = comscoreVce;
                    break;
                case conviva:
                    pConfig = conviva;
                    break;
                case dfp:
                    pConfig = dfp;
                    break;
                case freewheel:
                    pConfig = freewheel;
                    break;
                case googleanalytics:
                    pConfig = googleAnalytics;
                    break;
                case googledcm:
                    pConfig = googleDcm;
                    break;
                case cloudvideoanalytics:
                    pConfig = cloudVideoAnalytics;
                    break;
                case heartbeat:
                    pConfig = heartbeat;
                    break;
                case adobeExperience:
                    pConfig = adobeExperience;
                    break;
                case heartbeatNielsen:
                    pConfig = heartbeat.nielsen;
                    break;
                case moat:
                    pConfig = moat;
                    break;
                case nielsendcr:
                    pConfig = nielsenDcr;
                    break;
                case nielsenocr:
                    pConfig = nielsenOcr;
                    break;
                case nielsentvr:
                    pConfig = nielsenTvr;
                    break;
                case openpixel:
                    pConfig = openPixel;
                    break;
                case lorvitor:
                    pConfig = lorviTor;
                    break;
                case pal:
                    pConfig = pal;
                    break;
                case vpaid:
                    pConfig = vpaid;
                    break;
                default:
                    break;
            }
            return pConfig;
        }

        /**
         * Use this method to find out if a plugin is supported by the current client implementation and is active in the
         * anvack's config.
         *
         * @param p valid plugin name
         * @return true if plugin is active; false otherwise.
         */
        public boolean isActive(PluginName p) {
            // A plugin counts as active only when a config object exists and its own isEnabled
            // says so; the six constants with no config are always false.
            PluginConfig pConfig = getPlugin(p);

            if (pConfig == null)
                return false;

            return pConfig.isEnabled();
        }

        /**
         * Same result as isActive.
         */
        public boolean isEnabled(PluginName p) {
            return isActive(p);
        }


    }

    public enum ReservedKeys {
        ;
    }

    public enum ReservedParams {
    }

    public enum AppParam {
        app_id,
        app_name,
        app_version,
        sf_code
    }

    /**
     * DV specific ad parameters.
     */
    public enum DvParam {

        dv_app,
        dv_sdk,
        dv_type,
        ximpid
    }

    public enum ProviderParam {
        mvpd,
        mvpdonstart,
        tve,
        tveonstart,
        tvr,
        tvronstart
    }

    public enum AdobeParam {
        adobeAppId,
        griffonUrl
    }

    /**
     *  These are Mapping key with path identifiers which are used for querying baseconfig.
     */
    public enum MappingKey{
        adID("mapping/ad/adID"),
        adName("mapping/ad/name"),
        adBreakName("mapping/adBreak/name"),
        chapterName("mapping/chapter/name"),
        videoID("mapping/video/id"),
        videoName("mapping/video/name"),
        videoPlayerName("mapping/video/playerName"),
        videoStreamType("mapping/video/streamType"),
        mediaType("mapping/video/mediaType");

        private final String path;

        private MappingKey (String suffixPath)
        {
            this.path = suffixPath;
        }

        @Override
        public String toString() {
            return this.path;
        }

        /**
         * Returns null until heartbeat has a baseConfig. Otherwise it passes the path string, for
         * example "mapping/video/name" for videoName, with a null default to
         * heartbeat.getStringFrom.
         */
        public String getPath(){
            if(JalvilixConfig.getInstance().heartbeat.baseConfig==null)
                return null;
            else
                return JalvilixConfig.getInstance().heartbeat.getStringFrom(this.toString(),null,JalvilixConfig.getInstance().heartbeat.baseConfig);
        }
    }

    public enum AdMetadataKey{
        adID,
        adLoadType,
        adModel,
        airDate,
        appID,
        appName,
        appVersion,
        assetID,
        channel,
        clientID,
        configKey,
        crossID1,
        crossID2,
        isTVRenabled,
        isFullEpisode,
        length,
        program,
        segB,
        segC,
        sfCode,
        title,
        type,
        vcID
    }

    /**
     * Each constant carries the short parameter name returned by getParamName, for example
     * latitude gives "glt" and deviceId gives "device_id".
     */
    public enum AdParam {
        deviceId("device_id"),
        encryptedHomezip("ehzip"),
        geoStation("gst"),
        geoZip("gzip"),
        homeStation("hst"),
        homezip("hzip"),
        latitude("glt"),
        longitude("glg"),
        maxRating("maxRating"),
        mvpdId("mvpdId"),
        mvpdToken("mvpdToken");

        String paramName = null;

        private AdParam(String name){
            paramName = name;
        }

        public String getParamName() {
            return paramName;
        }
    }

    /**
     * Conviva specific parameters.
     */
    public enum ConvivaParam {
        customer_key,
        service_url
    }

    /**
     * FreeWheel specific parameters.
     */
    public enum FreewheelParam {
        /**
         * key holds the camelCase form, while name() and toString() still give the underscored
         * constant.
         */
        network_id("networkId"),
        profile_id("profileId"),
        server_url("serverUrl"),
        site_section_id("siteSectionId"),
        video_asset_id("videoAssetId");

        public String key;

        FreewheelParam(String s) {
            this.key = s;
        }
    }

    /**
     * DFP specific parameters.
     */
    public enum DfpParam {
        /**
         * Constant names are read directly as DFP config keys by toString.
         */
        ciu_szs,
        clientSide,
        cmsid,
        cust_params,
        iu,
        pmnd,
        pmxd,
        prerollAdTag,
        server_url,
        sz,
        vid, pal_nonce
    }

    /**
     * Extra DFP parameters.
     */
    public enum DfpExtraParam {
        adTagUrl,
        customParams,
        userAgent
    }

    /**
     * RETRIEVE_ERROR and PARSE_ERROR both carry "103", so only dev_msg and the response field
     * distinguish them in buildErrorJson output.
     */
    private enum ErrorCode {

        MISSING_CONTEXT("Context is null or invalid!", "100"),
        NETWORK_ERROR("Unable to connect to the Internet", "101"),
        RETRIEVE_ERROR("Unable to fetch config file", "103"),
        PARSE_ERROR("Unable to parse config file", "103"),
        MALFORMED("Unable to verify backend config, notify Jalvilix", "102");

        private String message;
        private String code;
        ErrorCode (String message, String code) {
            this.message = message;
            this.code = code;
        }
    }

}
