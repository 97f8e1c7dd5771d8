package config.plugins;

import android.os.Build;

import sdk.core.SdkConfig;
import sdk.core.SdkInfo;
import jalvilix.core.PluginConfig;

public class OpenPixelConfig extends PluginConfig {
    public OpenPixelConfig() {
        super("plugins/openpixel/", SdkConfig.buildEnumMap( SdkConfig.DvParam.class),
                SdkConfig.PluginName.openpixel, SdkConfig.DvParam.class );
    }
    /**
     * ximpid and dv_app get "NA" only when they are missing or empty. Device model and user agent
     * are always applied through setIfAllowed.
     */
    public void addDefaultParams() {
        if(getString(SdkConfig.DvParam.ximpid.toString()) == null || getString(SdkConfig.DvParam.ximpid.toString()).equalsIgnoreCase(""))
            setIfAllowed(SdkConfig.DvParam.ximpid.toString(), "NA");
        setIfAllowed(SdkConfig.DvParam.dv_type.toString(), Build.MODEL);
        setIfAllowed(SdkConfig.DvParam.dv_sdk.toString(), SdkInfo.getUserAgent());
        if(getString(SdkConfig.DvParam.dv_app.toString()) == null || getString(SdkConfig.DvParam.dv_app.toString()).equalsIgnoreCase(""))
            setIfAllowed(SdkConfig.DvParam.dv_app.toString(), "NA");
    }
}
