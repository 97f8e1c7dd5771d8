package config.plugins;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;
import com.jalvilix.androidsdk.util.Logger;

public class ComscoreVceConfig extends PluginConfig {
    public ComscoreVceConfig() {
        super("plugins/comscorevce/", SdkConfig.buildEnumMap(SdkConfig. DeviceInfoParam.class),
                SdkConfig. PluginName.comscorevce, SdkConfig. DeviceInfoParam.class );
    }

    /**
     * Fills in device fields through setIfAllowed. A null context logs a warning and sets nothing.
     */
    public void addDeviceParameters(Context context) {
        if(context == null) {
            Logger.warn( NAME, "Context became null");
            return;
        }

        // The device id is the platform ANDROID_ID setting, read through the content resolver.
        setIfAllowed(SdkConfig. DeviceInfoParam.did_x.toString(),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        setIfAllowed(SdkConfig. DeviceInfoParam.impl_type.toString(), "a");
        setIfAllowed(SdkConfig. DeviceInfoParam.platform.toString(), "android");
        setIfAllowed(SdkConfig. DeviceInfoParam.device.toString(), android.os.Build.DEVICE);
    }
}
