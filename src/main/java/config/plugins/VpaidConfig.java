package config.plugins;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;

public class VpaidConfig extends PluginConfig {

    public VpaidConfig() {
        // Parameter keys come from the UrlKey enum.
        super("plugins/vpaid/", SdkConfig.buildEnumMap(SdkConfig.UrlKey.class),
                SdkConfig.PluginName.vpaid, SdkConfig.UrlKey.class);
    }
}
