/*
 * Reads the plugin's mapping nodes, customer key, gateway URL and live flag under
 * "plugins/conviva/" into fields once, in the constructor.
 */
package config.plugins;

import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class ConvivaConfig extends PluginConfig {
    public JSONObject mapping;
    public JSONObject contextMapping;
    public String customerKey;
    public String gatewayUrl;
    public boolean isLive;

    public ConvivaConfig() {
        super("plugins/conviva/", JalvilixConfig.buildEnumMap(JalvilixConfig.ConvivaParam.class), JalvilixConfig.PluginName.conviva,
                JalvilixConfig.ConvivaParam.class);
        // An empty JSONObject is the default passed for each mapping node, so these fields are
        // meant to be queried without a null check.
        this.mapping = getObjectOrDefault("plugins/conviva/mapping", new JSONObject());
        this.contextMapping = getObjectOrDefault("plugins/conviva/mapping/context", new JSONObject());
        // Both strings get a null default, so readers of customerKey and gatewayUrl must handle
        // absence. isLive falls back to false.
        this.customerKey = getStringOrDefault("plugins/conviva/customerKey", null);
        this.gatewayUrl = getStringOrDefault("plugins/conviva/gatewayUrl", null);
        this.isLive = getBoolean("plugins/conviva/isLive", false);
        getStringOrDefault("plugins/conviva/logLevel", null);
    }
}
