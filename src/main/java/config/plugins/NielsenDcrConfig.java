package config.plugins;

import org.json.JSONObject;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;

public class NielsenDcrConfig extends PluginConfig {
    public JSONObject contentMapping;
    public JSONObject adMapping;

    public NielsenDcrConfig() {
        super("plugins/nielsendcr/", SdkConfig.buildEnumMap( SdkConfig.AppInfoParam.class),
                SdkConfig.PluginName.nielsendcr, SdkConfig.AppInfoParam.class );

        String prefix = "plugins/nielsendcr/";
        // Both mappings stay null unless a "mapping" section exists.
        if(getObject(prefix + "mapping") != null) {
            this.contentMapping = getObject(prefix + "mapping/content");
            this.adMapping = getObject(prefix + "mapping/ad");
        }
    }
}
