/*
 * Reads device facts from the Context's configuration and from the UI mode service; neither check
 * keeps any state.
 */
package com.jalvilix.androidsdk.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * What kind of device the SDK runs on.
 */
public class DeviceUtil {

    /**
     * True on a large or extra-large screen.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // SIZE_LARGE and SIZE_XLARGE are the two highest values of the masked field, so >= LARGE
        // covers both, and small and normal screens give false.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when the device runs in television mode.
     */
    public static boolean isTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not a TV.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
