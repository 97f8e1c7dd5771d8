/* Stand-in (stubs/): the Open Measurement SDK's AdSessionContext (partner, OM JS service, verification scripts) of a native ad, of the OM build that ExtraAdListener uses, under its obfuscated name c.g.a.a.b.d.d_2. */
package c.g.a.a.b.d;

import java.util.ArrayList;
import java.util.List;

public final class d_2 {
    final g_2 partner;
    final String omidJsScript;
    final List<h_2> verificationScriptResources;
    final String customReferenceData;

    private d_2(g_2 partner, String omidJsScript, List<h_2> verificationScriptResources, String customReferenceData) {
        this.partner = partner;
        this.omidJsScript = omidJsScript;
        this.verificationScriptResources = verificationScriptResources;
        this.customReferenceData = customReferenceData;
    }

    /**
     * createNativeAdSessionContext.
     */
    public static d_2 a(g_2 partner, String omidJsScript, List<h_2> verificationScriptResources, String customReferenceData) {
        if (partner == null || omidJsScript == null || verificationScriptResources == null) {
            throw new IllegalArgumentException("Partner, OM JS script and verification resources are required");
        }
        // No length check on customReferenceData; the OM SDK rejects more than 256 characters.
        return new d_2(partner, omidJsScript, new ArrayList<>(verificationScriptResources), customReferenceData);
    }
}
