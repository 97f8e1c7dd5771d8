/* Stand-in (stubs/): ExoPlayer 2.12's TrackGroupArray, under its obfuscated name c.f.b.b.f2.x0. */
package c.f.b.b.f2;

public final class x0 {
    /**
     * The number of groups.
     */
    public final int a;
    private final w0[] groups;

    public x0(w0... groups) {
        this.groups = groups;
        this.a = groups.length;
    }

    /**
     * get.
     */
    public w0 a(int index) {
        return groups[index];
    }
}
