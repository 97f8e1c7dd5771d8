/*
 * Configuration under "plugins/comscorevce/" keyed by DeviceInfoParam. After construction,
 * addDeviceParameters fills in device values from an Android context.
 */
package config.plugins;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;
import com.jalvilix.androidsdk.util.Logger;

public class ComscoreVceConfig extends PluginConfig {
    public ComscoreVceConfig() {
        super("plugins/comscorevce/", JalvilixConfig.buildEnumMap(JalvilixConfig. DeviceInfoParam.class),
                JalvilixConfig. PluginName.comscorevce, JalvilixConfig. DeviceInfoParam.class );
    }

    /**
     * Offers the Android ID, a fixed implementation type "a", the platform name and the build's
     * device name, each through setIfAllowed. With a null context it logs a warning and offers
     * nothing.
     */
    public void addDeviceParameters(Context context) {
        if(context == null) {
            Logger.warn( NAME, "Context became null");
            return;
        }

        setIfAllowed(JalvilixConfig. DeviceInfoParam.did_x.toString(),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        setIfAllowed(JalvilixConfig. DeviceInfoParam.impl_type.toString(), "a");
        setIfAllowed(JalvilixConfig. DeviceInfoParam.platform.toString(), "android");
        setIfAllowed(JalvilixConfig. DeviceInfoParam.device.toString(), android.os.Build.DEVICE);
    }
}
