/* Stand-in (stubs/): the event callback of Nielsen's App SDK (com.nielsen.app.sdk), which is not
   served on Maven Central; the SDK reports its own events (start-up, errors, closing) through it. */
package com.nielsen.app.sdk;

public interface IAppNotifier {

    /**
     * An event of the SDK: when it happened (epoch seconds), its code and a description.
     */
    void onAppSdkEvent(long timestamp, int code, String description);
}
