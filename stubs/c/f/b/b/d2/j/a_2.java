/* Stand-in (stubs/): ExoPlayer 2.12's EventMessage (a DASH/emsg event), under its obfuscated name c.f.b.b.d2.j.a_2. */
package c.f.b.b.d2.j;

public final class a_2 implements c.f.b.b.d2.a_2.b_2 {
    /**
     * The message data.
     */
    public final byte[] e;

    public a_2(byte[] messageData) {
        this.e = messageData;
    }
}
