/* Stand-in (stubs/): the log levels of Adobe's Experience Platform Mobile SDK (Core 1.x, not served
   on Maven Central); the player config picks one by its index. */
package com.adobe.marketing.mobile;

public enum LoggingMode {
    ERROR,
    WARNING,
    DEBUG,
    VERBOSE
}
