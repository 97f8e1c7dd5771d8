package app.imageloader;

import ads.request.Ad2.AdFormat;

/**
 * Process-wide settings reached through a lazily created shared instance.
 */
public class AppSettings {

    private static AppSettings instance;
    private boolean loggingEnabled;
    private String userAgent = null;
    private boolean testMode;
    private boolean debugMode;
    private boolean autoPlay;
    private boolean consentGiven = true;
    private AdFormat config;

    /**
     * Creation is not synchronized; concurrent first calls may build separate instances.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * The argument is ignored; getUserAgent keeps returning the initial null.
     */
    @SuppressWarnings("unused")
    public void setUserAgent(String userAgent) {}

    /**
     * Enable or Disable logging with in SDK, by default this is set to false.
     *
     * @param enabled  true to enabled logging with in SDK, false otherwise.
     *
     */
    @SuppressWarnings("unused")
    public void setLoggingEnabled(boolean enabled) {
        // Writes to the shared instance, not to this object, so any instance updates the shared
        // flag.
        instance.loggingEnabled = enabled;
    }

    /**
     * Get the configuration.
     *
     * @return  The configuration.
     */
    @SuppressWarnings("unused")
    public AdFormat getConfig() {
        return this.config;
    }

    /**
     * Get User Agent.
     *
     * @return  The user agent string.
     */
    @SuppressWarnings("unused")
    public String getUserAgent() {
        return this.userAgent;
    }

    /**
     * Test if debug mode is enabled.
     *
     * @return  <code>true</code> if debug mode is enabled.
     *          <code>false</code> otherwise.
     */
    @SuppressWarnings("unused")
    public boolean isDebugMode() {
        return this.debugMode;
    }

    /**
     * Check if SDK logging is enabled or not. By default this is false.
     *
     * @return  <code>true</code> if SDK logging is enabled, false otherwise.
     */
    @SuppressWarnings("unused")
    public boolean isLoggingEnabled() {
        // Reads the shared instance, matching setLoggingEnabled.
        return instance.loggingEnabled;
    }

    /**
     * Check if consent has been given. By default this is true.
     *
     * @return  <code>true</code> if consent has been given.
     *
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public boolean isConsentGiven() {
        return consentGiven;
    }

    /**
     * Check if auto play is enabled.
     *
     * @return  <code>true</code> if auto play is enabled.
     *
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public boolean isAutoPlay() {
        return autoPlay;
    }


    /**
     * Test if test mode is enabled.
     *
     * @return  <code>true</code> if test mode is enabled.
     *          <code>false</code> otherwise.
     */
    @SuppressWarnings("unused")
    public boolean isTestMode() {
        // Reads the shared instance's flag.
        return instance.testMode;
    }
}
