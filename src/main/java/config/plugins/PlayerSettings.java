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

    /**
     * Time fields are in milliseconds; for example, the session timeout of 3 * 60 * 1000 is
     * 180000, which is 3 minutes. Buffer values are in seconds.
     */
    public PlayerSettings() {
        bufferSeconds = 30;
        minBufferSeconds = 4;
        timeoutMillis = 45000;
        autoPlay = true;
        loop = false;
        // Playback starts automatically and muted by default.
        muted = true;
        allowSeek = false;
        allowBitrateSwitch = true;
        allowFullscreen = true;
        allowBackground = false;
        drmScheme = "widevine";
        drmToken = null;
        customHeaders = new HashMap<>();
        sessionTimeoutMillis = 3 * 60 * 1000;
        retryCount = 4;
        connectTimeoutMillis = 10000;
        readTimeoutMillis = 15000;
        loadTimeoutMillis = 10000;
        stallTimeoutMillis = 40000;
    }
}
