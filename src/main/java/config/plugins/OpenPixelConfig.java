/*
 * Configuration under "plugins/openpixel/" keyed by DvParam. addDefaultParams then adds device and
 * SDK values.
 */
package config.plugins;

import android.os.Build;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.VideoSdk;
import jalvilix.core.PluginConfig;

public class OpenPixelConfig extends PluginConfig {
    public OpenPixelConfig() {
        super("plugins/openpixel/", JalvilixConfig.buildEnumMap( JalvilixConfig.DvParam.class),
                JalvilixConfig.PluginName.openpixel, JalvilixConfig.DvParam.class );
    }
    /**
     * ximpid and dv_app become NA only when null or empty, which keeps configured values. dv_type
     * and dv_sdk are always offered the device model and the SDK user agent through setIfAllowed.
     */
    public void addDefaultParams() {
        if(getString(JalvilixConfig.DvParam.ximpid.toString()) == null || getString(JalvilixConfig.DvParam.ximpid.toString()).equalsIgnoreCase(""))
            setIfAllowed(JalvilixConfig.DvParam.ximpid.toString(), "NA");
        setIfAllowed(JalvilixConfig.DvParam.dv_type.toString(), Build.MODEL);
        setIfAllowed(JalvilixConfig.DvParam.dv_sdk.toString(), VideoSdk.getUserAgent());
        if(getString(JalvilixConfig.DvParam.dv_app.toString()) == null || getString(JalvilixConfig.DvParam.dv_app.toString()).equalsIgnoreCase(""))
            setIfAllowed(JalvilixConfig.DvParam.dv_app.toString(), "NA");
    }
}
