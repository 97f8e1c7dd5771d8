/* Stand-in (stubs/): ExoPlayer 2.12's EventMessage (a DASH/emsg event). */
package com.google.android.exoplayer2.metadata.emsg;

public final class EventMessage implements com.google.android.exoplayer2.metadata.Metadata.Entry {
    /**
     * The message data.
     */
    public final byte[] e;

    public EventMessage(byte[] messageData) {
        this.e = messageData;
    }
}
