/*
 * Configuration for the plugin read under "plugins/cloudVideoAnalytics/", whose parameter keys
 * come from the GeneralParam enum.
 */
package config.plugins;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class CloudVideoAnalyticsConfig extends PluginConfig {
    public CloudVideoAnalyticsConfig() {
        super("plugins/cloudVideoAnalytics/", JalvilixConfig.buildEnumMap( JalvilixConfig.GeneralParam.class),
                JalvilixConfig. PluginName.cloudvideoanalytics, JalvilixConfig.GeneralParam.class );
    }
}
