/*
 * Configuration for the plugin under "plugins/akamaiqos/", with ConfigParam keys and an optional
 * mapping node.
 */
package config.plugins;

import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class AkamaiQosConfig extends PluginConfig {
    public JSONObject mapping;

    public AkamaiQosConfig() {
        super("plugins/akamaiqos/", JalvilixConfig.buildEnumMap( JalvilixConfig.ConfigParam.class),
                JalvilixConfig.PluginName.akamaiqos, JalvilixConfig.ConfigParam.class );
        // mapping stays null when no mapping node is found.
        if(getObject("plugins/akamaiqos/mapping") != null)
            this.mapping = getObject("plugins/akamaiqos/mapping");
    }

}
