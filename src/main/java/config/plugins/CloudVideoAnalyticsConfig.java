package config.plugins;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;

public class CloudVideoAnalyticsConfig extends PluginConfig {
    public CloudVideoAnalyticsConfig() {
        // Parameter keys come from the GeneralParam enum under this plugin's prefix.
        super("plugins/cloudVideoAnalytics/", SdkConfig.buildEnumMap( SdkConfig.GeneralParam.class),
                SdkConfig. PluginName.cloudvideoanalytics, SdkConfig.GeneralParam.class );
    }
}
