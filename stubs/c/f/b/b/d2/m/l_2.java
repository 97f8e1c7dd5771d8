/* Stand-in (stubs/): ExoPlayer 2.12's TextInformationFrame (an ID3 text frame), under its obfuscated name c.f.b.b.d2.m.l_2. */
package c.f.b.b.d2.m;

import c.f.b.b.d2.a_2;

public final class l_2 implements a_2.b_2 {
    /**
     * The frame's value.
     */
    public final String b;

    public l_2(String value) {
        this.b = value;
    }
}
