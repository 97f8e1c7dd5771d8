/* Stand-in (stubs/): the Assurance (formerly Griffon) extension of Adobe's Experience Platform
   Mobile SDK (1.x), which is not served on Maven Central. It records the registration and the
   session URL it is told to connect to, and logs them. */
package com.adobe.marketing.mobile;

import android.util.Log;

public class Assurance {

    private static String sessionUrl;

    private Assurance() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Assurance");
    }

    public static void startSession(String url) {
        // Only stored and logged; Adobe's extension connects to the session at this URL instead.
        sessionUrl = url;
        Log.i(MobileCore.TAG, "Assurance session " + sessionUrl);
    }
}
