package config.plugins;

import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class NielsenTvrConfig extends PluginConfig {
    public JSONObject mapping;

    public NielsenTvrConfig() {
        super("plugins/nielsentvr/", JalvilixConfig.buildEnumMap( JalvilixConfig.AppParam.class),
                JalvilixConfig.PluginName.nielsentvr, JalvilixConfig.AppParam.class );
        // Leaves mapping null when it is not configured.
        if(getObject("plugins/nielsentvr/mapping") != null)
            this.mapping = getObject("plugins/nielsentvr/mapping");
    }
}
