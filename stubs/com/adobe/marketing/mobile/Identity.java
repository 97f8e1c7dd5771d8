/* Stand-in (stubs/): the Identity extension of Adobe's Experience Platform Mobile SDK (1.x), which is
   not served on Maven Central; registering it is recorded by the MobileCore stand-in. */
package com.adobe.marketing.mobile;

public class Identity {

    private Identity() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Identity");
    }
}
