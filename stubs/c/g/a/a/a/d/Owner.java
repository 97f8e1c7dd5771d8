/* Stand-in (stubs/): Owner of the IAB Open Measurement (OM) SDK for Android, 1.2-era API, in the
   member build the player uses (com.iab.omid.library.<ns>, here under its obfuscated package
   c.g.a.a.a), which is served on no public registry: who reports impressions and video events. */
package c.g.a.a.a.d;

public enum Owner {
    /**
     * Lacks the SDK's JAVASCRIPT, NONE.
     */
    NATIVE
}
