/* Stand-in (stubs/): the Open Measurement SDK's Owner (who reports the ad's events), of the OM build that ExtraAdListener uses, under its obfuscated name c.g.a.a.b.d.f_2. */
package c.g.a.a.b.d;

public enum f_2 {
    NATIVE
}
