package config.plugins;

import org.json.JSONException;
import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;
import com.jalvilix.androidsdk.util.Logger;

public class FreewheelConfig extends PluginConfig {
    public FreewheelConfig() {
        super("plugins/freewheel/", JalvilixConfig.buildEnumMap( JalvilixConfig.FreewheelParam.class),
                JalvilixConfig.PluginName.freewheel, JalvilixConfig.FreewheelParam.class );
    }
    public JSONObject getCustomSettings() {
        return getObject("plugins/freewheel/custom/");
    }

    /**
     * Builds the settings JSON object from the configured parameters and custom settings.
     */
    public JSONObject buildSettingsJson() {
        JSONObject freewheelSettings = new JSONObject();
        try {
            // Puts each parameter under its key. A value equal to "[name]" counts as unset
            // and is left out, while a null value is still put.
            for (JalvilixConfig.FreewheelParam parameter : JalvilixConfig.FreewheelParam.values()) {
                String configValue = getString(parameter.toString());
                String nullValue = "[" + parameter.toString() + "]";
                if ( (configValue == null) || !(configValue.equals(nullValue))) { // As long as it is not equal to the default value
                    freewheelSettings.put(parameter.key, configValue);
                }
            }
            // Any custom object is nested under "custom". A JSON error logs a warning and returns
            // whatever was built so far.
            if (getCustomSettings() != null) {
                freewheelSettings.put("custom", getCustomSettings());
            }
        } catch (JSONException ex) {
            Logger.warn( NAME, "JSON Exception when creating FW Settings JSON");
        }
        return freewheelSettings;

    }
}
