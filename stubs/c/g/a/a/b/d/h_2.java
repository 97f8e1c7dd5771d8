/* Stand-in (stubs/): the Open Measurement SDK's VerificationScriptResource (a verification vendor's script and its parameters), of the OM build that ExtraAdListener uses, under its obfuscated name c.g.a.a.b.d.h_2. */
package c.g.a.a.b.d;

import java.net.URL;

public final class h_2 {
    final String vendorKey;
    final URL resourceUrl;
    final String verificationParameters;

    private h_2(String vendorKey, URL resourceUrl, String verificationParameters) {
        if (resourceUrl == null) {
            throw new IllegalArgumentException("Resource URL is null");
        }
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    /**
     * createVerificationScriptResourceWithParameters.
     */
    public static h_2 a(String vendorKey, URL resourceUrl, String verificationParameters) {
        // Unlike the OM SDK, which rejects an empty vendor key or parameters, this passes any
        // through.
        return new h_2(vendorKey, resourceUrl, verificationParameters);
    }

    /**
     * createVerificationScriptResourceWithoutParameters, for a known vendor.
     */
    public static h_2 b(String vendorKey, URL resourceUrl) {
        return new h_2(vendorKey, resourceUrl, null);
    }

    /**
     * createVerificationScriptResourceWithoutParameters.
     */
    public static h_2 c(URL resourceUrl) {
        return new h_2(null, resourceUrl, null);
    }

    @Override
    public String toString() {
        return (vendorKey == null ? "" : vendorKey + " ") + resourceUrl;
    }
}
