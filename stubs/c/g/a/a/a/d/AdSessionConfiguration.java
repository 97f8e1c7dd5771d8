/* Stand-in (stubs/): AdSessionConfiguration of the IAB Open Measurement (OM) SDK for Android,
   1.2-era API, in the member build the player uses (com.iab.omid.library.<ns>, here under its
   obfuscated package c.g.a.a.a), which is served on no public registry: who owns impressions and
   video events, and whether verification scripts run isolated. */
package c.g.a.a.a.d;

public final class AdSessionConfiguration {

    final Owner impressionOwner;
    final Owner videoEventsOwner;
    final boolean isolateVerificationScripts;

    private AdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner,
            boolean isolateVerificationScripts) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner,
            Owner videoEventsOwner, boolean isolateVerificationScripts) {
        if (impressionOwner == null) {
            throw new IllegalArgumentException("Impression owner is null");
        }
        return new AdSessionConfiguration(impressionOwner, videoEventsOwner, isolateVerificationScripts);
    }

    @Override
    public String toString() {
        return "impressions=" + impressionOwner + " videoEvents=" + videoEventsOwner
                + " isolated=" + isolateVerificationScripts;
    }
}
