/*
 * Configuration under "plugins/heartbeat/nielsen/" with AdMetadataKey keys, built as the nielsen
 * field of the heartbeat config.
 */
package config.plugins;

import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class HeartbeatNielsenConfig extends PluginConfig {
    public HeartbeatNielsenConfig(){
        super("plugins/heartbeat/nielsen/", JalvilixConfig.buildEnumMap(JalvilixConfig.AdMetadataKey.class),
                JalvilixConfig.PluginName.heartbeatNielsen, JalvilixConfig.AdMetadataKey.class);
        if(getObject("plugins/heartbeat/nielsen/mapping") != null) {
            String prefix = "plugins/heartbeat/nielsen/";
            JSONObject mapping = getObject(prefix + "mapping");
        }
    }
}
