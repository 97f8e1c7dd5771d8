/* Stand-in (stubs/): the Open Measurement SDK's Omid (activation and version), of the OM build that ExtraAdListener uses, under its obfuscated name c.g.a.a.b.a_2. */
package c.g.a.a.b;

import android.content.Context;

public final class a_2 {

    private static final String VERSION = "1.3.0";

    private static volatile boolean activated;

    private a_2() {
    }

    /**
     * activateWithOmidApiVersion: true when the caller's API version has this SDK's major version.
     */
    public static boolean a(String omidApiVersion, Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        if (omidApiVersion == null || !omidApiVersion.split("\\.")[0].equals(VERSION.split("\\.")[0])) {
            return false;
        }
        // Only a flag; the OM SDK also keeps the application context for its setup.
        activated = true;
        return true;
    }

    /**
     * getVersion.
     */
    public static String b() {
        return VERSION;
    }

    /**
     * isActive.
     */
    public static boolean c() {
        return activated;
    }
}
