/*
 * Configuration under "plugins/nielsenocr/" keyed by DeviceParam. After construction,
 * addNielsenParameters fills device-dependent values from an Android context.
 */
package config.plugins;

import android.content.Context;
import android.provider.Settings;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;
import com.jalvilix.androidsdk.util.DeviceUtil;
import com.jalvilix.androidsdk.util.Logger;

public class NielsenOcrConfig extends PluginConfig {
    public NielsenOcrConfig() {
        super("plugins/nielsenocr/", JalvilixConfig.buildEnumMap( JalvilixConfig.DeviceParam.class),
                JalvilixConfig.PluginName.nielsenocr, JalvilixConfig.DeviceParam.class );
    }

    /**
     * Offers a fixed app id, a device group of TAB or PHN chosen by DeviceUtil.isTablet, the
     * platform MBL and the Android ID, each through setIfAllowed. With a null context it logs and
     * offers nothing.
     */
    public void addNielsenParameters(Context context) {
        if(context == null) {
            Logger.warn( NAME, "Context became null");
            return;
        }

        setIfAllowed(JalvilixConfig.DeviceParam.app_id.toString(),    "YOUR_NIELSEN_APP_ID");
        if(DeviceUtil.isTablet(context)) {
            setIfAllowed(JalvilixConfig.DeviceParam.device_group.toString(), "TAB");
        } else {
            setIfAllowed(JalvilixConfig.DeviceParam.device_group.toString(), "PHN");
        }
        // C9 gets NA only when its current value is null or empty, so a configured value survives.
        // The same rule applies to the advertising id below.
        if(getString(JalvilixConfig.DeviceParam.C9.toString()) == null || getString(JalvilixConfig.DeviceParam.C9.toString()).equalsIgnoreCase("")) {
            setIfAllowed(JalvilixConfig.DeviceParam.C9.toString(), "NA");
        }
         setIfAllowed(JalvilixConfig.DeviceParam.platform.toString(), "MBL"); //will set regardless of current value
        if(getString(JalvilixConfig.DeviceParam.did_google_adv_id.toString()) == null || getString(JalvilixConfig.DeviceParam.did_google_adv_id.toString()).equalsIgnoreCase("")) {
            setIfAllowed(JalvilixConfig.DeviceParam.did_google_adv_id.toString(), "NA");
        }
        setIfAllowed(JalvilixConfig.DeviceParam.did_android_id.toString(), Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        setIfAllowed(JalvilixConfig.DeviceParam.app_id.toString(), "YOUR_NIELSEN_APP_ID");
    }
}
