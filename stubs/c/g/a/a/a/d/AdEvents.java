/* Stand-in (stubs/): AdEvents of the IAB Open Measurement (OM) SDK for Android, 1.2-era API, in
   the member build the player uses (com.iab.omid.library.<ns>, here under its obfuscated package
   c.g.a.a.a), which is served on no public registry: reports the impression of an ad session,
   once. */
package c.g.a.a.a.d;

public final class AdEvents {

    private final AdSession session;
    private boolean impression;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new AdEvents(session);
    }

    /**
     * impressionOccurred.
     */
    public void b() {
        session.checkActive("impression");
        if (impression) {
            throw new IllegalStateException("Impression event can only be sent once");
        }
        impression = true;
        // Only logged here; the OM SDK passes the impression to its OM JS service.
        session.log("impression");
    }
}
