/*
 * Wraps the blocking Play services advertising id lookup and copies its two values into a small
 * immutable holder. Any exception is logged and becomes a null result.
 */
package app.imageloader;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * Reads the device's advertising id through Google Play services. The lookup blocks, so call it off
 * the main thread.
 */
public class AdIdHelper {
    private static final Logger log = LoggerFactory.getLogger(AdIdHelper.class.getName());

    /** Null when Play services cannot give an id. */
    public static AdIdInfo getAdIdInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // The id and the limit flag are read once into AdIdInfo, so reading them later does
            // not call Play services again.
            return new AdIdInfo(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            log.errorWithCause("Could not read the advertising id: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The constructor is package-private, so only this package creates instances, and both fields
     * are final.
     */
    public static class AdIdInfo {
        private final String id;
        private final boolean limited;

        AdIdInfo(String id, boolean limited) {
            this.id = id;
            this.limited = limited;
        }

        public String getId() {
            return id;
        }

        /** True when the user limited ad tracking. */
        public boolean isLimited() {
            return limited;
        }
    }
}
