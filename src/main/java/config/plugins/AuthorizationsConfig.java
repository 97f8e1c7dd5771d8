/*
 * Configuration under "restrictions/authorizations/", keyed by ProviderParam, that answers whether
 * a given provider is authorized.
 */
package config.plugins;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;
import com.jalvilix.androidsdk.util.Logger;

public class AuthorizationsConfig extends PluginConfig {

    public AuthorizationsConfig() {
        super("restrictions/authorizations/", JalvilixConfig.buildEnumMap(JalvilixConfig.ProviderParam.class),
                JalvilixConfig.PluginName.auth, JalvilixConfig.ProviderParam.class );
    }

    /**
     * Returns true only when the provider's entry equals "yes" in any letter case. Otherwise the
     * "no" fallback applies, and a NullPointerException is logged; both give false.
     */
    public boolean isAuthorizationEnabled2(JalvilixConfig.ProviderParam provider){
        try {
            String authorizationData = getStringOrDefault("restrictions/authorizations/" + provider, "no");
            return authorizationData.equalsIgnoreCase("yes");
        }   catch (NullPointerException npe){
            Logger.warn( NAME, "Configuration exception, isAuthorizationEnabled() failed " + provider + "\t" + npe.getMessage());
        }
        return false;
    }
}
