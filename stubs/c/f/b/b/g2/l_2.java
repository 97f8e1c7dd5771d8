/* Stand-in (stubs/): ExoPlayer 2.12's TextOutput, under its obfuscated name c.f.b.b.g2.l_2. */
package c.f.b.b.g2;

import java.util.List;

public interface l_2 {
    /**
     * onCues: the captions now shown (empty to clear them).
     */
    void h(List<c_2> cues);
}
