/* Stand-in (stubs/): MoatFactory of the Moat Mobile SDK (partner build
   com.moat.analytics.mobile.nbz), which is not served; it creates the trackers. */
package com.moat.analytics.mobile.nbz;

public class MoatFactory {

    private MoatFactory() {
    }

    public static MoatFactory create() {
        return new MoatFactory();
    }

    /**
     * The tracker the plugin stands for.
     */
    public Object createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        return new ReactiveVideoTracker(plugin.partnerCode);
    }
}
