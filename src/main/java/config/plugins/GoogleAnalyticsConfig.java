/*
 * Reads the custom dimension, dimension context and custom metric nodes under
 * "plugins/googleanalytics/mapping". It then looks up integer indexes in them by video metric or
 * event name, falling back to the caller's default.
 */
package config.plugins;

import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;

public class GoogleAnalyticsConfig extends PluginConfig {
    public JSONObject customDimensions;
    public JSONObject customDimensionContext;
    public JSONObject customMetrics;

    public GoogleAnalyticsConfig() {
        super("plugins/googleanalytics/", JalvilixConfig.buildEnumMap(JalvilixConfig.TrackerParam.class),
                JalvilixConfig.PluginName.googleanalytics, JalvilixConfig.TrackerParam.class);
        // Without a mapping node all three fields stay null, and the getters below then return
        // defaultValue.
        if (getObject("plugins/googleanalytics/mapping") != null){
            this.customDimensions = getObject("plugins/googleanalytics/mapping/customDimension");
            this.customDimensionContext = getObject("plugins/googleanalytics/mapping/customDimension/context");
            this.customMetrics = getObject("plugins/googleanalytics/mapping/customMetric");
        }
    }

    /**
     * Looks up the metric's toString. A missing key, or a value optInt cannot read as an int,
     * yields defaultValue; a numeric string such as "5" gives 5.
     */
    public int getCustomDimension(JalvilixConfig.VideoMetric view, int defaultValue){
        if(this.customDimensions == null) return defaultValue;
        return this.customDimensions.optInt(view.toString(), defaultValue);
    }

    public int getCustomMetric(JalvilixConfig.VideoEvent event, int defaultValue){
        if(this.customMetrics == null) return defaultValue;
        return this.customMetrics.optInt(event.toString(), defaultValue);
    }

}
