/*
 * Starts the Adobe Mobile SDK from inside the tracker, so the app does not have to. It overrides
 * the setUpAdobe step, which the HeartbeatTracker constructor calls before Media.createTracker, so
 * the extensions are registered before the media tracker is created.
 */
package app.analytics.adobe;

import android.app.Application;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MobileCore;

import jalvilix.core.JalvilixConfig;
import com.jalvilix.androidsdk.util.Logger;

/**
 * The heartbeat tracker for apps that leave the Adobe SDK to the player SDK
 * (heartbeat.useAdobeHeartbeatTracker): it starts the Adobe Mobile SDK itself, with the Media,
 * Analytics and Identity extensions, and configures it from the heartbeat config once started.
 * Tracking is HeartbeatTracker's.
 */
public class AdobeHeartbeatTracker extends HeartbeatTracker {
    private static final String TAG = "AdobeHeartbeatTracker";

    public AdobeHeartbeatTracker() {
        super();
    }

    @Override
    protected void setUpAdobe() {
        // The cast needs appContext to hold the Application; any other Context type throws
        // ClassCastException here.
        MobileCore.setApplication((Application) JalvilixConfig.getInstance().appContext.get());
        try {
            Media.registerExtension();
            Analytics.registerExtension();
            Identity.registerExtension();
            // The heartbeat configuration is applied only in the start callback, after the SDK is
            // up. An InvalidInitException skips the start and is only logged.
            MobileCore.start(new AdobeCallback<Object>() {
                @Override
                public void call(Object value) {
                    MobileCore.updateConfiguration(adobeConfiguration());
                }
            });
        } catch (InvalidInitException e) {
            Logger.error(TAG, "Unable to start the Adobe SDK: " + e);
        }
    }
}
