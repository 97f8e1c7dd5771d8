/*
 * Configuration read under "plugins/vpaid/". It adds no fields or methods to the superclass.
 */
package config.plugins;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class VpaidConfig extends PluginConfig {

    public VpaidConfig() {
        // Parameter keys come from the UrlParam enum.
        super("plugins/vpaid/", JalvilixConfig.buildEnumMap(JalvilixConfig.UrlParam.class),
                JalvilixConfig.PluginName.vpaid, JalvilixConfig.UrlParam.class);
    }
}
