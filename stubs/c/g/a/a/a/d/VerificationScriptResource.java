/* Stand-in (stubs/): VerificationScriptResource of the IAB Open Measurement (OM) SDK for Android,
   1.2-era API, in the member build the player uses (com.iab.omid.library.<ns>, here under its
   obfuscated package c.g.a.a.a), which is served on no public registry: one vendor's verification
   script and its parameters. */
package c.g.a.a.a.d;

import java.net.URL;

public final class VerificationScriptResource {

    final String vendorKey;
    final URL resourceUrl;
    final String parameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String parameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.parameters = parameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey,
            URL resourceUrl, String parameters) {
        if (vendorKey == null || vendorKey.trim().isEmpty()) {
            throw new IllegalArgumentException("VendorKey is null or empty");
        }
        if (resourceUrl == null) {
            throw new IllegalArgumentException("ResourceURL is null");
        }
        if (parameters == null || parameters.trim().isEmpty()) {
            throw new IllegalArgumentException("VerificationParameters is null or empty");
        }
        return new VerificationScriptResource(vendorKey, resourceUrl, parameters);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(String vendorKey,
            URL resourceUrl) {
        if (resourceUrl == null) {
            throw new IllegalArgumentException("ResourceURL is null");
        }
        return new VerificationScriptResource(vendorKey, resourceUrl, null);
    }

    @Override
    public String toString() {
        return vendorKey + " " + resourceUrl + (parameters != null ? " (" + parameters + ")" : "");
    }
}
