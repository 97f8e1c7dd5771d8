/* Stand-in (stubs/): ExoPlayer 2.12's PrivFrame (an ID3 private frame), under its obfuscated name c.f.b.b.d2.m.g_2. */
package c.f.b.b.d2.m;

import c.f.b.b.d2.a_2;

public final class g_2 implements a_2.b_2 {
    /**
     * The frame's private data.
     */
    public final byte[] e;

    public g_2(byte[] privateData) {
        this.e = privateData;
    }
}
