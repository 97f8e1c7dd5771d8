package config.plugins;

import org.json.JSONObject;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;

public class NielsenTvrConfig extends PluginConfig {
    public JSONObject mapping;

    public NielsenTvrConfig() {
        super("plugins/nielsentvr/", SdkConfig.buildEnumMap( SdkConfig.AppParam.class),
                SdkConfig.PluginName.nielsentvr, SdkConfig.AppParam.class );
        // Leaves mapping null when it is not configured.
        if(getObject("plugins/nielsentvr/mapping") != null)
            this.mapping = getObject("plugins/nielsentvr/mapping");
    }
}
