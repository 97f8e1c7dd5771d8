package config.plugins;

import org.json.JSONObject;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;

public class AkamaiQosConfig extends PluginConfig {
    public JSONObject mapping;

    public AkamaiQosConfig() {
        super("plugins/akamaiqos/", SdkConfig.buildEnumMap( SdkConfig.ConfigParam.class),
                SdkConfig.PluginName.akamaiqos, SdkConfig.ConfigParam.class );
        // Leaves mapping null when the config has no "mapping" object.
        if(getObject("plugins/akamaiqos/mapping") != null)
            this.mapping = getObject("plugins/akamaiqos/mapping");
    }

}
