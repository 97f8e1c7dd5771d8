/*
 * Configuration under "plugins/comscore/" with ComscoreParam keys, plus the raw mapping node.
 */
package config.plugins;

import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class ComscoreConfig extends PluginConfig {
    public JSONObject mapping;
    public ComscoreConfig() {
        super("plugins/comscore/", JalvilixConfig.buildEnumMap(JalvilixConfig. ComscoreParam.class),
                JalvilixConfig. PluginName.comscore, JalvilixConfig. ComscoreParam.class );
        // Taken without a check, so mapping holds whatever getObject returns, null included.
        mapping = getObject("plugins/comscore/mapping");
    }

}
