/* Stand-in (stubs/): ExoPlayer 2.12's TrackSelectionArray, under its obfuscated name c.f.b.b.h2.k_2: the format each renderer plays (null when none). */
package c.f.b.b.h2;

import c.f.b.b.q0;

public final class k_2 {
    /**
     * The number of renderers.
     */
    public final int a;
    private final q0[] selections;

    public k_2(q0... selections) {
        this.selections = selections;
        this.a = selections.length;
    }

    /**
     * get.
     */
    public q0 a(int rendererIndex) {
        return selections[rendererIndex];
    }
}
