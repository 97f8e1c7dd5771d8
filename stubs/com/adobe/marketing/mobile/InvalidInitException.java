/* Stand-in (stubs/): the exception Adobe's Experience Platform Mobile SDK (Core 1.x, not served on
   Maven Central) throws when an extension is registered before MobileCore knows the application. */
package com.adobe.marketing.mobile;

public class InvalidInitException extends Exception {

    public InvalidInitException(String message) {
        super(message);
    }
}
