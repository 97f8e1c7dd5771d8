/* Stand-in (stubs/): Position of the IAB Open Measurement (OM) SDK for Android, 1.2-era API, in
   the member build the player uses (com.iab.omid.library.<ns>, here under its obfuscated package
   c.g.a.a.a), which is served on no public registry: where the ad plays in the content. */
package c.g.a.a.a.d.j;

public enum Position {
    PREROLL,
    MIDROLL,
    /**
     * The SDK also has STANDALONE.
     */
    POSTROLL
}
