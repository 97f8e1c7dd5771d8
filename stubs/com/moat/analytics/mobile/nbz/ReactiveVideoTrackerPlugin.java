/* Stand-in (stubs/): the plugin of the Moat Mobile SDK (partner build
   com.moat.analytics.mobile.nbz, not served) that makes a ReactiveVideoTracker for a partner code. */
package com.moat.analytics.mobile.nbz;

public class ReactiveVideoTrackerPlugin {

    final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }
}
