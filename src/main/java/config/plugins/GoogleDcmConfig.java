package config.plugins;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;

public class GoogleDcmConfig extends PluginConfig {
    public GoogleDcmConfig() {
        // Parameter keys come from the DartParam enum.
        super("plugins/googledcm/", SdkConfig.buildEnumMap(SdkConfig.DartParam.class),
                SdkConfig.PluginName.googledcm, SdkConfig.DartParam.class);
    }
}
