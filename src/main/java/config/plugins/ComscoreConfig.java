package config.plugins;

import org.json.JSONObject;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;

public class ComscoreConfig extends PluginConfig {
    public JSONObject mapping;
    public ComscoreConfig() {
        super("plugins/comscore/", SdkConfig.buildEnumMap(SdkConfig. ComscoreParam.class),
                SdkConfig. PluginName.comscore, SdkConfig. ComscoreParam.class );
        // Stays null when the config has no "mapping" object.
        mapping = getObject("plugins/comscore/mapping");
    }

}
