/*
 * Configuration under "plugins/moat/" keyed by PartnerParam, plus the adIds node, which stays null
 * when absent.
 */
package config.plugins;

import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class MoatConfig extends PluginConfig {
    public JSONObject adIds;

    public MoatConfig() {
        super("plugins/moat/", JalvilixConfig.buildEnumMap(JalvilixConfig.PartnerParam.class),
                JalvilixConfig.PluginName.moat, JalvilixConfig.PartnerParam.class);
        if(getObject("plugins/moat/adIds") != null){
            this.adIds = getObject("plugins/moat/adIds");
        }
    }
}
