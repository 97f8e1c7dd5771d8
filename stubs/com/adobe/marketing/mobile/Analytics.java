/* Stand-in (stubs/): the Analytics extension of Adobe's Experience Platform Mobile SDK (1.x), which is
   not served on Maven Central; registering it is recorded by the MobileCore stand-in. */
package com.adobe.marketing.mobile;

public class Analytics {

    private Analytics() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Analytics");
    }
}
