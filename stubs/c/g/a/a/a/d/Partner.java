/* Stand-in (stubs/): Partner of the IAB Open Measurement (OM) SDK for Android, 1.2-era API, in the
   member build the player uses (com.iab.omid.library.<ns>, here under its obfuscated package
   c.g.a.a.a), which is served on no public registry: the integration's name and version. */
package c.g.a.a.a.d;

public final class Partner {

    final String name;
    final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name is null or empty");
        }
        if (version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("Version is null or empty");
        }
        return new Partner(name, version);
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
