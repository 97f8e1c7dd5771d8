/* Stand-in (stubs/): ExoPlayer 2.12's Metadata (a list of entries) and Metadata.Entry, under their obfuscated names c.f.b.b.d2.a_2 / a_2.b_2. */
package c.f.b.b.d2;

public final class a_2 {

    /**
     * Entry: one metadata item (an ID3 frame, an event message).
     */
    public interface b_2 {
    }

    private final b_2[] entries;

    public a_2(b_2... entries) {
        this.entries = entries;
    }

    /**
     * length.
     */
    public int d() {
        return entries.length;
    }

    /**
     * get.
     */
    public b_2 c(int index) {
        return entries[index];
    }
}
