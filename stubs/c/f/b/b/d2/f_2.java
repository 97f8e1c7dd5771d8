/* Stand-in (stubs/): ExoPlayer 2.12's MetadataOutput, under its obfuscated name c.f.b.b.d2.f_2. */
package c.f.b.b.d2;

public interface f_2 {
    /**
     * onMetadata: timed metadata reached in the stream.
     */
    void r(a_2 metadata);
}
