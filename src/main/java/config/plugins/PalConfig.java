/*
 * Reads the plugin's description URL, ppid, nonce timing values and expected player size under
 * "plugins/pal/" in the constructor, each with a fallback.
 */
package config.plugins;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class PalConfig extends PluginConfig {
    public String descriptionUrl;
    public String ppid;
    public Double nonceTimeout;
    public Double noncePeriod;
    public long expectedVideoPlayerHeight;
    public long expectedVideoPlayerWidth;

    public PalConfig() {
        super("plugins/pal/", JalvilixConfig.buildEnumMap( JalvilixConfig.PalParam.class),
                JalvilixConfig.PluginName.pal, JalvilixConfig.PalParam.class );
        this.descriptionUrl = getStringOrDefault( "plugins/pal/description_url", "https://www.publisher.example");
        // ppid alone has a null default.
        this.ppid = getStringOrDefault( "plugins/pal/ppid", null);
        // The nonce timeout falls back to 5 and the nonce period to 240.
        this.nonceTimeout = getDouble("plugins/pal/nonceTimeout", new Double(5));
        this.noncePeriod = getDouble("plugins/pal/noncePeriod", new Double(240));
        // Without configured values, the expected player size is 640 wide by 480 high.
        this.expectedVideoPlayerHeight = getLong("plugins/pal/expectedVideoPlayerHeight", 480L);
        this.expectedVideoPlayerWidth = getLong("plugins/pal/expectedVideoPlayerWidth", 640L);
    }
}
