/* Stand-in (stubs/): the Open Measurement SDK's VideoEvents (the playback events of a video ad's session), of the OM build that ExtraAdListener uses, under its obfuscated name c.g.a.a.b.d.j.b_2. Each event is told to the session, which keeps it. */
package c.g.a.a.b.d.j;

public final class b_2 {
    private final c.g.a.a.b.d.b_2 session;

    private b_2(c.g.a.a.b.d.b_2 session) {
        this.session = session;
    }

    /**
     * createVideoEvents: the session must have been configured with native video events.
     */
    public static b_2 d(c.g.a.a.b.d.b_2 session) {
        if (session == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        if (!session.hasNativeVideoEvents()) {
            throw new IllegalStateException("Cannot create VideoEvents for an AdSession without native video events");
        }
        return new b_2(session);
    }

    /**
     * start.
     */
    public void k(float duration, float volume) {
        // Only the volume is checked; the OM SDK's start also rejects a duration that is not
        // positive.
        checkVolume(volume);
        session.tell("start duration=" + duration + " volume=" + volume);
    }

    /**
     * firstQuartile.
     */
    public void e() {
        session.tell("firstQuartile");
    }

    /**
     * midpoint.
     */
    public void f() {
        session.tell("midpoint");
    }

    /**
     * thirdQuartile.
     */
    public void l() {
        session.tell("thirdQuartile");
    }

    /**
     * complete.
     */
    public void a() {
        session.tell("complete");
    }

    /**
     * pause.
     */
    public void g() {
        session.tell("pause");
    }

    /**
     * resume.
     */
    public void i() {
        session.tell("resume");
    }

    /**
     * skipped.
     */
    public void j() {
        session.tell("skipped");
    }

    /**
     * playerStateChange.
     */
    public void h(a_2 playerState) {
        if (playerState == null) {
            throw new IllegalArgumentException("PlayerState is null");
        }
        session.tell("playerStateChange " + playerState);
    }

    /**
     * volumeChange.
     */
    public void m(float volume) {
        checkVolume(volume);
        session.tell("volumeChange " + volume);
    }

    private static void checkVolume(float volume) {
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Invalid video volume");
        }
    }
}
