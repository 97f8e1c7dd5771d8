/* Stand-in (stubs/): ExoPlayer 2.12's EventMessage (a DASH/emsg event). */
package com.google.android.exoplayer2.metadata.emsg;

public final class EventMessage implements com.google.android.exoplayer2.metadata.Metadata.Entry {
    /**
     * The message data.
     */
    public final byte[] messageData;

    /**
     * ExoPlayer's also carries schemeIdUri, value, durationMs and id.
     */
    public EventMessage(byte[] messageData) {
        this.messageData = messageData;
    }
}
