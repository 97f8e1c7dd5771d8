/*
 * Serves as the Adobe SDK start callback. When invoked, it reads the adobeExperience config as it
 * is at that moment, not when the listener was built, and applies the app id and Assurance session
 * it finds.
 */
package app.analytics.adobe;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Assurance;
import com.adobe.marketing.mobile.MobileCore;

import jalvilix.core.JalvilixConfig;
import com.jalvilix.androidsdk.util.Logger;

/**
 * Runs when the Adobe Mobile SDK has started: configures it with the app id of the adobeExperience
 * config, and starts an Assurance (Griffon) session when a griffonUrl is configured.
 */
public class AdobeStartListener implements AdobeCallback<Object> {
    private static final String TAG = "AdobeStartListener";

    private final String trackerName;

    public AdobeStartListener(AdobeExperienceTracker tracker) {
        // Only the tracker's class name is kept, for the log line; the listener holds no reference
        // to the tracker.
        this.trackerName = tracker.getClass().getSimpleName();
    }

    @Override
    public void call(Object value) {
        JalvilixConfig cfg = JalvilixConfig.getInstance();
        String appId = cfg.adobeExperience.getString(JalvilixConfig.AdobeParam.adobeAppId.toString());
        String griffonUrl = cfg.adobeExperience.getString(JalvilixConfig.AdobeParam.griffonUrl.toString());
        Logger.debug(TAG, "Adobe Mobile SDK started for " + trackerName + ", app id " + appId);
        // Each step is skipped on its own when its value is missing, so a griffonUrl without an
        // app id still starts an Assurance session.
        if (appId != null) {
            MobileCore.configureWithAppID(appId);
        }
        if (griffonUrl != null) {
            Assurance.startSession(griffonUrl);
        }
    }
}
