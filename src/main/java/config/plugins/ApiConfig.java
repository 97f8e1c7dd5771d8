package config.plugins;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class ApiConfig extends PluginConfig {
    public ApiConfig() {
        // Uses the "api/" prefix and takes its parameter keys from the ApiParam enum.
        super("api/", JalvilixConfig.buildEnumMap( JalvilixConfig.ApiParam.class),
                JalvilixConfig.PluginName.api, JalvilixConfig.ApiParam.class );
    }
}
