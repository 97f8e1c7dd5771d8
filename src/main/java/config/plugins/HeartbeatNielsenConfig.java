package config.plugins;

import org.json.JSONObject;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;

public class HeartbeatNielsenConfig extends PluginConfig {
    public HeartbeatNielsenConfig(){
        super("plugins/heartbeat/nielsen/", SdkConfig.buildEnumMap(SdkConfig.AdMetadataKey.class),
                SdkConfig.PluginName.heartbeatNielsen, SdkConfig.AdMetadataKey.class);
        // The mapping is read into a local and not kept, so this block stores nothing.
        if(getObject("plugins/heartbeat/nielsen/mapping") != null) {
            String prefix = "plugins/heartbeat/nielsen/";
            JSONObject mapping = getObject(prefix + "mapping");
        }
    }
}
