/*
 * Configuration read under "plugins/googledcm/". It adds nothing beyond what the superclass reads
 * for that prefix.
 */
package config.plugins;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class GoogleDcmConfig extends PluginConfig {
    public GoogleDcmConfig() {
        // Parameter keys come from the DcParam enum.
        super("plugins/googledcm/", JalvilixConfig.buildEnumMap(JalvilixConfig.DcParam.class),
                JalvilixConfig.PluginName.googledcm, JalvilixConfig.DcParam.class);
    }
}
