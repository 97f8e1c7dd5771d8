package config.plugins;

import org.json.JSONObject;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;

public class MoatConfig extends PluginConfig {
    public JSONObject adIds;

    public MoatConfig() {
        super("plugins/moat/", SdkConfig.buildEnumMap(SdkConfig.PartnerParam.class),
                SdkConfig.PluginName.moat, SdkConfig.PartnerParam.class);
        // Leaves adIds null when it is not configured.
        if(getObject("plugins/moat/adIds") != null){
            this.adIds = getObject("plugins/moat/adIds");
        }
    }
}
