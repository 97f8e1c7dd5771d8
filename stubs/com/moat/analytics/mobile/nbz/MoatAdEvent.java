/* Stand-in (stubs/): an ad event of the Moat Mobile SDK (partner build
   com.moat.analytics.mobile.nbz), which is not served: its type and, when known, the ad position
   in ms. */
package com.moat.analytics.mobile.nbz;

public class MoatAdEvent {

    public static final Double VOLUME_MUTED = 0.0;
    public static final Double VOLUME_UNMUTED = 1.0;

    final MoatAdEventType type;
    /** Ad position in ms, null when the event carries none. */
    final Integer position;

    public MoatAdEvent(MoatAdEventType type) {
        this.type = type;
        this.position = null;
    }

    public MoatAdEvent(MoatAdEventType type, int position) {
        this.type = type;
        this.position = position;
    }

    @Override
    public String toString() {
        return type + (position != null ? " at " + position + "ms" : "");
    }
}
