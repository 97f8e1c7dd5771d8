package config.plugins;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;

public class ApiConfig extends PluginConfig {
    public ApiConfig() {
        // Uses the "api/" prefix but takes its parameter keys from the NielsenParam enum.
        super("api/", SdkConfig.buildEnumMap( SdkConfig.NielsenParam.class),
                SdkConfig.PluginName.api, SdkConfig.NielsenParam.class );
    }
}
