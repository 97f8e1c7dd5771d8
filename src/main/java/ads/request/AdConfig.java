/*
 * Holds the SDK's remote settings in one shared instance. load sends a single request through
 * AdServerClient, and the answer is applied on the main thread. There apply overwrites each
 * setting only when its key is present, loaded turns true, and then every SdkModule in
 * getListeners is installed outside the lock. load, the apply step and the getters share the
 * instance lock, so a reader sees each field as written under that lock.
 */
package ads.request;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.imageloader.ErrorReporter;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.sdk.SdkModule;

/**
 * The SDK's remote configuration, fetched once from the ad server (configPath) as a flat JSON
 * object of strings: appId, siteId, appKey, countryCode, connectTimeout and readTimeout (ms),
 * crashReportingEnabled, extraListenerEnabled (OM tracking), queryParameters (appended to tracking
 * URLs, "&k=v..."), and the test ad ids named like the test fields. Until it arrives the defaults
 * hold. Once it is applied, every registered module is installed on the main thread.
 */
public class AdConfig {
    private static final Logger log = LoggerFactory.getLogger(AdConfig.class.getName());

    /**
     * Public and mutable; load appends it to AdServerClient.serverUrl() when the request is made,
     * so a change takes effect on the next load.
     */
    public static String configPath = "/sdk/config";

    private static AdConfig instance;

    /**
     * Copy-on-write so modules can be added from any thread while the main thread iterates over
     * them to install.
     */
    private final List<SdkModule> listeners = new CopyOnWriteArrayList<>();
    private boolean loaded;
    /**
     * Stops a second request while one is under way; it is cleared on the main thread whatever the
     * outcome.
     */
    private boolean loading;
    private String appId;
    private String siteId;
    private String appKey;
    private String countryCode;
    /**
     * Used until a config with connectTimeout or readTimeout arrives; values are in milliseconds.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private boolean crashReportingEnabled;
    private boolean extraListenerEnabled;
    /**
     * Starts empty rather than null so it can be appended to a URL before any config has arrived.
     */
    private String queryParameters = "";

    /**
     * Public fields, so readers bypass the getters' lock; each stays null until a config supplies
     * it.
     */
    public String testAutoPlayVideoAd;
    public String testStandardDisplayTm;
    public String testStandardDisplayPlacement;
    public String testStoryAd;
    public String testStoryPlacement;
    public String testNativeAd;
    public String testClickOutAd;
    public String testInFeedVideoAd;

    private AdConfig() {
    }

    public static synchronized AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    /**
     * Sends the config request through AdServerClient, which must be initialised. A call while a
     * request is under way does nothing; a failed request leaves isLoaded false, so a later call
     * tries again.
     */
    public synchronized void load() {
        if (loading) {
            return;
        }
        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("ntv_sdk", Uri.encode(ErrorReporter.getInstance().getSdkVersion()));
        params.put("ntv_bundleid", Uri.encode(ErrorReporter.getInstance().getBundleId()));
        AdServerClient.getInstance().requestData(AdServerClient.serverUrl() + configPath, params, new AdServerClient.ResponseCallback() {
            @Override
            public void onResponse(final HashMap<String, Object> result, Exception e) {
                // The log runs on the callback's thread; applying is posted to the main thread so
                // module installs happen there.
                if (result == null) {
                    log.error("Could not load the SDK config: " + (e == null ? "" : e.getMessage()));
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing loading and applying the values happen under one lock, so a
                        // concurrent load call waits until both are done.
                        synchronized (AdConfig.this) {
                            loading = false;
                            if (result == null) {
                                // A failed request stops here: nothing is applied, loaded keeps
                                // its previous value and no module is installed.
                                return;
                            }
                            apply(result);
                            loaded = true;
                        }
                        // Runs outside the lock so other threads are not held while modules
                        // install; modules are installed again after every successful load.
                        for (SdkModule module : listeners) {
                            module.install();
                        }
                    }
                });
            }
        });
    }

    private void apply(Map<String, Object> values) {
        appId = value(values, "appId", appId);
        siteId = value(values, "siteId", siteId);
        appKey = value(values, "appKey", appKey);
        countryCode = value(values, "countryCode", countryCode);
        // Values are read as text, so a timeout of "15000" becomes 15000. A missing key re-parses
        // the current value, which keeps it.
        connectTimeout = Integer.parseInt(value(values, "connectTimeout", String.valueOf(connectTimeout)));
        readTimeout = Integer.parseInt(value(values, "readTimeout", String.valueOf(readTimeout)));
        // Boolean.parseBoolean gives true only for "true" in any case, so any other text turns the
        // flag off.
        crashReportingEnabled = Boolean.parseBoolean(value(values, "crashReportingEnabled", String.valueOf(crashReportingEnabled)));
        extraListenerEnabled = Boolean.parseBoolean(value(values, "extraListenerEnabled", String.valueOf(extraListenerEnabled)));
        queryParameters = value(values, "queryParameters", queryParameters);
        testAutoPlayVideoAd = value(values, "testAutoPlayVideoAd", testAutoPlayVideoAd);
        testStandardDisplayTm = value(values, "testStandardDisplayTm", testStandardDisplayTm);
        testStandardDisplayPlacement = value(values, "testStandardDisplayPlacement", testStandardDisplayPlacement);
        testStoryAd = value(values, "testStoryAd", testStoryAd);
        testStoryPlacement = value(values, "testStoryPlacement", testStoryPlacement);
        testNativeAd = value(values, "testNativeAd", testNativeAd);
        testClickOutAd = value(values, "testClickOutAd", testClickOutAd);
        testInFeedVideoAd = value(values, "testInFeedVideoAd", testInFeedVideoAd);
    }

    /**
     * Any non-null value is turned into text with toString, so numbers and booleans in the map
     * work too; a missing or null entry keeps the fallback.
     */
    private static String value(Map<String, Object> values, String key, String fallback) {
        Object value = values.get(key);
        return value == null ? fallback : value.toString();
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    /** Modules installed each time the config has been applied. */
    public List<SdkModule> getListeners() {
        return listeners;
    }

    public synchronized String getAppId() {
        return appId;
    }

    public synchronized String getSiteId() {
        return siteId;
    }

    public synchronized String getAppKey() {
        return appKey;
    }

    public synchronized String getCountryCode() {
        return countryCode;
    }

    public synchronized int getConnectTimeout() {
        return connectTimeout;
    }

    public synchronized int getReadTimeout() {
        return readTimeout;
    }

    public synchronized boolean isCrashReportingEnabled() {
        return crashReportingEnabled;
    }

    public synchronized boolean isExtraListenerEnabled() {
        return extraListenerEnabled;
    }

    public synchronized String getQueryParameters() {
        return queryParameters;
    }
}
