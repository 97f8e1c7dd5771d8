/* Stand-in (stubs/): ExoPlayer 2.12's SubtitleDecoderException, under its obfuscated name c.f.b.b.g2.h_2. */
package c.f.b.b.g2;

public class h_2 extends Exception {
    public h_2(String message, Throwable cause) {
        super(message, cause);
    }
}
