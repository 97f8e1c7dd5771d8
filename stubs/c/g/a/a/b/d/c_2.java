/* Stand-in (stubs/): the Open Measurement SDK's AdSessionConfiguration (who reports impressions and video events), of the OM build that ExtraAdListener uses, under its obfuscated name c.g.a.a.b.d.c_2. */
package c.g.a.a.b.d;

public final class c_2 {
    final f_2 impressionOwner;
    /**
     * null when the ad has no video events.
     */
    final f_2 videoEventsOwner;
    final boolean isolateVerificationScripts;

    private c_2(f_2 impressionOwner, f_2 videoEventsOwner, boolean isolateVerificationScripts) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    /**
     * createAdSessionConfiguration.
     */
    public static c_2 a(f_2 impressionOwner, f_2 videoEventsOwner, boolean isolateVerificationScripts) {
        if (impressionOwner == null) {
            throw new IllegalArgumentException("Impression owner is null");
        }
        return new c_2(impressionOwner, videoEventsOwner, isolateVerificationScripts);
    }
}
