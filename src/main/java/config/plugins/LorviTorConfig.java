/*
 * Reads partner identity and measurement script settings under "plugins/lorviTor/" in the
 * constructor, with a fixed default for each except the API version.
 */
package config.plugins;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.VideoSdk;
import jalvilix.core.PluginConfig;

public class LorviTorConfig extends PluginConfig {
    public String partnerAppVersion;
    public String partnerName;
    public String namespace;
    // URL from which to load the OMID SDK.
    public String omidJsServiceUrl;
    public String omidApiVersion;

    public LorviTorConfig() {
        super("plugins/lorviTor/", JalvilixConfig.buildEnumMap(JalvilixConfig.LorviTorParam.class),
                JalvilixConfig.PluginName.lorvitor, JalvilixConfig.LorviTorParam.class);

        // With no configured value, the SDK's own version string is used.
        this.partnerAppVersion = getStringOrDefault("plugins/lorviTor/partnerAppVersion", VideoSdk.getVersion());
        // used to identify the partner
        this.partnerName = getStringOrDefault("plugins/lorviTor/partnerName", "acmevideo");
        // The namespace shares the partner name's default.
        this.namespace = getStringOrDefault("plugins/lorviTor/namespace", "acmevideo");
        this.omidJsServiceUrl = getStringOrDefault("plugins/lorviTor/omidJsServiceUrl", "https://sdk.example/omsdk/omsdk-v1.js");
        // Only the API version has a null default, so it can stay unset.
        this.omidApiVersion = getStringOrDefault("plugins/lorviTor/omidApiVersion", null);
    }
}
