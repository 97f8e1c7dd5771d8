package config.plugins;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;
import com.jalvilix.androidsdk.util.Logger;

public class AuthorizationsConfig extends PluginConfig {

    public AuthorizationsConfig() {
        super("restrictions/authorizations/", SdkConfig.buildEnumMap(SdkConfig.ProviderParam.class),
                SdkConfig.PluginName.auth, SdkConfig.ProviderParam.class );
    }

    /**
     * Reads the "restrictions/authorizations/<provider>" flag. Only "yes", in any letter case,
     * enables it; a missing key defaults to "no", so the result is false.
     */
    public boolean isAuthorizationEnabled2(SdkConfig.ProviderParam provider){
        try {
            String authorizationData = getStringOrDefault("restrictions/authorizations/" + provider, "no");
            return authorizationData.equalsIgnoreCase("yes");
        }   catch (NullPointerException npe){
            Logger.warn( NAME, "Configuration exception, isAuthorizationEnabled() failed " + provider + "\t" + npe.getMessage());
        }
        return false;
    }
}
