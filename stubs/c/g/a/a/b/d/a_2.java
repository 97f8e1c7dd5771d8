/* Stand-in (stubs/): the Open Measurement SDK's AdEvents (the impression of a session), of the OM build that ExtraAdListener uses, under its obfuscated name c.g.a.a.b.d.a_2. */
package c.g.a.a.b.d;

public final class a_2 {
    private final b_2 session;

    private a_2(b_2 session) {
        this.session = session;
    }

    /**
     * createAdEvents.
     */
    public static a_2 a(b_2 session) {
        if (session == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new a_2(session);
    }

    /**
     * impressionOccurred: only in a started session, once per session.
     */
    public void b() {
        if (!session.isStarted()) {
            throw new IllegalStateException("AdSession is not started");
        }
        if (session.impressionOccurred) {
            return;
        }
        session.impressionOccurred = true;
        // Only logged; the OM SDK sends the impression to its OM JS service.
        session.tell("impressionOccurred");
    }
}
