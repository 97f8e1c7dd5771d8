/* Stand-in (stubs/): ExoPlayer 2.12's TrackGroup (formats of one content, e.g. a stream's variants), under its obfuscated name c.f.b.b.f2.w0. */
package c.f.b.b.f2;

import c.f.b.b.q0;

public final class w0 {
    /**
     * The number of formats.
     */
    public final int a;
    private final q0[] formats;

    public w0(q0... formats) {
        this.formats = formats;
        this.a = formats.length;
    }

    /**
     * getFormat.
     */
    public q0 a(int index) {
        return formats[index];
    }
}
