/* Stand-in (stubs/): AdSessionContext of the IAB Open Measurement (OM) SDK for Android, 1.2-era
   API, in the member build the player uses (com.iab.omid.library.<ns>, here under its obfuscated
   package c.g.a.a.a), which is served on no public registry: partner, OM JS service script,
   verification resources and custom reference data of a native ad session. */
package c.g.a.a.a.d;

import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {

    final Partner partner;
    final String omidJsScript;
    final List<VerificationScriptResource> resources;
    final String customReferenceData;

    private AdSessionContext(Partner partner, String omidJsScript, List<VerificationScriptResource> resources,
            String customReferenceData) {
        this.partner = partner;
        this.omidJsScript = omidJsScript;
        this.resources = resources;
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScript,
            List<VerificationScriptResource> resources, String customReferenceData) {
        if (partner == null) {
            throw new IllegalArgumentException("Partner is null");
        }
        if (omidJsScript == null || omidJsScript.isEmpty()) {
            throw new IllegalArgumentException("OM SDK JS script content is null or empty");
        }
        if (resources == null) {
            throw new IllegalArgumentException("VerificationScriptResources is null");
        }
        // No length check on customReferenceData here; the OM SDK rejects reference data longer
        // than 256 characters.
        return new AdSessionContext(partner, omidJsScript, new ArrayList<>(resources), customReferenceData);
    }

    @Override
    public String toString() {
        return "partner=" + partner + " script=" + omidJsScript.length() + " chars verifications=" + resources
                + " customReference=" + customReferenceData;
    }
}
