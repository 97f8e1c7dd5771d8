/*
 * Configuration under "plugins/nielsendcr/" keyed by AppInfoParam, with separate content and ad
 * mapping nodes.
 */
package config.plugins;

import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class NielsenDcrConfig extends PluginConfig {
    public JSONObject contentMapping;
    public JSONObject adMapping;

    public NielsenDcrConfig() {
        super("plugins/nielsendcr/", JalvilixConfig.buildEnumMap( JalvilixConfig.AppInfoParam.class),
                JalvilixConfig.PluginName.nielsendcr, JalvilixConfig.AppInfoParam.class );

        String prefix = "plugins/nielsendcr/";
        // Both nodes stay null without a parent mapping node, and either can still be null when
        // its own sub-node is missing.
        if(getObject(prefix + "mapping") != null) {
            this.contentMapping = getObject(prefix + "mapping/content");
            this.adMapping = getObject(prefix + "mapping/ad");
        }
    }
}
