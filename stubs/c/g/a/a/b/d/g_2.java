/* Stand-in (stubs/): the Open Measurement SDK's Partner (integration name and version), of the OM build that ExtraAdListener uses, under its obfuscated name c.g.a.a.b.d.g_2. */
package c.g.a.a.b.d;

public final class g_2 {
    final String name;
    final String version;

    private g_2(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * createPartner.
     */
    public static g_2 a(String name, String version) {
        if (name == null || name.trim().isEmpty() || version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("Partner name and version are required");
        }
        return new g_2(name, version);
    }
}
