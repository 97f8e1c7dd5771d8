/* Stand-in (stubs/): VideoEvents of the IAB Open Measurement (OM) SDK for Android, 1.2-era API, in
   the member build the player uses (com.iab.omid.library.<ns>, here under its obfuscated package
   c.g.a.a.a), which is served on no public registry: the media events of a video ad session. It
   keeps the ad's duration, volume and progress, refuses events outside a started session
   (IllegalStateException) and logs each event; the obfuscated member names are those the player
   calls. */
package c.g.a.a.a.d.j;

import c.g.a.a.a.d.AdSession;

public final class VideoEvents {

    private final AdSession session;
    private float duration;
    private float volume;
    private String progress = "created";

    private VideoEvents(AdSession session) {
        this.session = session;
    }

    public static VideoEvents createVideoEvents(AdSession session) {
        // The OM SDK also refuses a session that is started, finished, not natively owned for
        // video events, or already has VideoEvents; this stub checks only null.
        if (session == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        return new VideoEvents(session);
    }

    public void loaded(VastProperties properties) {
        if (properties == null) {
            throw new IllegalArgumentException("VastProperties is null");
        }
        event("loaded", properties.toString());
    }

    /**
     * The ad starts playing: its duration in seconds and the player volume (0..1).
     */
    public void start(float duration, float volume) {
        // No range checks here; the OM SDK rejects a duration of zero or less and a volume outside
        // 0..1.
        this.duration = duration;
        this.volume = volume;
        event("start", null);
    }

    /** firstQuartile. */
    public void h() {
        event("firstQuartile", null);
    }

    /** midpoint. */
    public void j() {
        event("midpoint", null);
    }

    /** thirdQuartile. */
    public void o() {
        event("thirdQuartile", null);
    }

    /** complete. */
    public void d() {
        event("complete", null);
    }

    /** pause. */
    public void k() {
        event("pause", null);
    }

    /** resume. */
    public void l() {
        event("resume", null);
    }

    /** bufferStart. */
    public void c() {
        event("bufferStart", null);
    }

    /** bufferFinish. */
    public void b() {
        event("bufferFinish", null);
    }

    /** skipped. */
    public void m() {
        event("skipped", null);
    }

    public void volumeChange(float volume) {
        this.volume = volume;
        event("volumeChange", String.valueOf(volume));
    }

    public void adUserInteraction(InteractionType interactionType) {
        if (interactionType == null) {
            throw new IllegalArgumentException("InteractionType is null");
        }
        event("adUserInteraction", interactionType.toString());
    }

    private void event(String name, String detail) {
        session.checkActive(name);
        progress = name;
        session.log("video " + name + (detail != null ? " " + detail : "")
                + " [duration=" + duration + " volume=" + volume + " progress=" + progress + "]");
    }
}
