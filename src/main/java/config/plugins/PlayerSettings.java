/*
 * Holds playback, network, DRM, failover, ad and timing defaults in public fields, which can be
 * changed after construction. The constructor only assigns fixed starting values and reads no
 * configuration.
 */
package config.plugins;

import java.util.HashMap;
import java.util.Map;

public class PlayerSettings {
    public double bufferSeconds;
    public double minBufferSeconds;
    public long timeoutMillis;
    public boolean autoPlay;
    public boolean loop;
    public boolean muted;
    public boolean allowSeek;
    public boolean allowBitrateSwitch;
    public boolean allowFullscreen;
    public boolean allowBackground;
    public String drmScheme;
    public String drmToken;
    public Map<String, String> customHeaders;
    public long sessionTimeoutMillis;
    public long retryCount;
    public int connectTimeoutMillis;
    public int readTimeoutMillis;
    public int loadTimeoutMillis;
    public int stallTimeoutMillis;
    public long failoverResetInterval;
    public int maxFailoverCount;
    public boolean fetchMetadataEnabled;
    public String licenseUrl;
    public boolean disableAds;
    public boolean dfpEnabled;
    public boolean adTrackingEnabled;
    public boolean pingEnabled;
    public long bufferingErrorTimeout;
    public long startTimeout;
    public long playheadTimeout;
    public long metadataTimeout;
    public long dimensionTimeout;
    public double eventChangeDelay;
    public boolean graceOnPlayback;
    public double gracePeriod;
    public boolean resetGraceAfterAd;
    public int minDurationForQualityIncreaseMs;
    public int maxDurationForQualityDecreaseMs;
    public Map<String, String> mediaDrmProperties;

    public PlayerSettings() {
        bufferSeconds = 30;
        minBufferSeconds = 4;
        // 45000 ms is 45 seconds. The stall timeout below, 40000 ms, is 5 seconds shorter.
        timeoutMillis = 45000;
        autoPlay = true;
        loop = false;
        muted = true;
        allowSeek = false;
        allowBitrateSwitch = true;
        allowFullscreen = true;
        allowBackground = false;
        drmScheme = "widevine";
        drmToken = null;
        // A new empty HashMap per instance, so headers added to one settings object are not shared
        // with another. mediaDrmProperties below follows the same rule.
        customHeaders = new HashMap<>();
        // 3 * 60 * 1000 = 180000 ms, three minutes.
        sessionTimeoutMillis = 3 * 60 * 1000;
        // retryCount starts at 4.
        retryCount = 4;
        connectTimeoutMillis = 10000;
        readTimeoutMillis = 15000;
        loadTimeoutMillis = 10000;
        stallTimeoutMillis = 40000;
        // A failover more than a minute after the last one starts the count again; after 3
        // retries of the same stream the failover channel is tried.
        failoverResetInterval = 60 * 1000;
        maxFailoverCount = 3;
        fetchMetadataEnabled = true;
        // The license URL used when the stream gives none.
        licenseUrl = null;
        disableAds = false;
        dfpEnabled = true;
        adTrackingEnabled = true;
        pingEnabled = true;
        bufferingErrorTimeout = 10000;
        // How long the trackers wait for program metadata before they start anyway.
        startTimeout = 5000;
        playheadTimeout = 5000;
        metadataTimeout = 5000;
        dimensionTimeout = 5000;
        // Seconds.
        eventChangeDelay = 5;
        graceOnPlayback = false;
        gracePeriod = 30;
        resetGraceAfterAd = false;
        // With these values, a quality increase needs 10000 ms and a decrease allows up to 25000
        // ms, a 2.5 to 1 ratio.
        minDurationForQualityIncreaseMs = 10000;
        maxDurationForQualityDecreaseMs = 25000;
        mediaDrmProperties = new HashMap<>();
    }
}
