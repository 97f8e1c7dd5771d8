/* Stand-in (stubs/): Omid, the entry point of the IAB Open Measurement (OM) SDK for Android,
   1.2-era API, in the member build the player uses (com.iab.omid.library.<ns>, here under its
   obfuscated package c.g.a.a.a), which is served on no public registry. It records the activation;
   the sessions keep and log what they are told instead of running the OM JS service and the
   verification scripts. */
package c.g.a.a.a;

import android.content.Context;
import android.util.Log;

public final class Omid {

    static final String TAG = "OmidSdk";

    private static final String VERSION = "1.2.22";

    private static boolean active;

    private Omid() {
    }

    /**
     * getVersion: the version of this OM SDK build.
     */
    public static String b() {
        return VERSION;
    }

    /**
     * Activates the SDK when the integration's OM API version is compatible (same major version).
     */
    public static boolean activateWithOmidApiVersion(String omidApiVersion, Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        if (omidApiVersion != null && omidApiVersion.split("\\.")[0].equals(VERSION.split("\\.")[0])) {
            // Only this flag is set and the context goes unused past its null check; the OM SDK
            // keeps it for setup.
            active = true;
        }
        Log.i(TAG, "activate with API version " + omidApiVersion + ": " + (active ? "active" : "incompatible"));
        return active;
    }
}
