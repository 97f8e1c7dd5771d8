/* Stand-in (stubs/): MobileCore of Adobe's Experience Platform Mobile SDK (Core 1.x), which is not
   served on Maven Central. It keeps the application, log level, registered extensions, app id and
   configuration it is told and logs each call; start() runs the callback at once, since there is
   no remote configuration to wait for. */
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MobileCore {

    static final String TAG = "AdobeMobileSdk";

    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;
    private static final Set<String> extensions = new LinkedHashSet<>();
    private static final Map<String, Object> configuration = new HashMap<>();
    private static String appId;
    private static boolean started;

    private MobileCore() {
    }

    public static void setApplication(Application app) {
        application = app;
        Log.i(TAG, "application " + app);
    }

    public static void setLogLevel(LoggingMode mode) {
        logLevel = mode;
        Log.i(TAG, "log level " + mode);
    }

    /**
     * Starts the SDK with the extensions registered so far, then runs the callback.
     */
    public static void start(AdobeCallback<?> callback) {
        started = true;
        Log.i(TAG, "started with extensions " + extensions + " (log level " + logLevel + ")");
        if (callback != null) {
            callback.call(null);
        }
    }

    /**
     * Only stored and logged; Adobe's SDK fetches the remote configuration for this id.
     */
    public static void configureWithAppID(String id) {
        appId = id;
        Log.i(TAG, "configured with app id " + id);
    }

    /**
     * Adds the given keys to the configuration, replacing earlier values.
     */
    public static void updateConfiguration(Map<String, Object> config) {
        if (config != null) {
            configuration.putAll(config);
        }
        Log.i(TAG, "configuration " + configuration + " (app id " + appId + ", started " + started + ")");
    }

    /**
     * Called by each extension's registerExtension(): needs the application first.
     */
    static void registerExtension(String name) throws InvalidInitException {
        if (application == null) {
            throw new InvalidInitException("Unable to register " + name + ": MobileCore has no application");
        }
        extensions.add(name);
        Log.i(TAG, "registered extension " + name);
    }
}
