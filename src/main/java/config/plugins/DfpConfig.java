/*
 * Holds ad plugin settings under "plugins/dfp/": the standard DfpParam keys, extra local keys kept
 * as custom string pairs, and client-side timeouts gathered into ClientSettings and then
 * ImaOptions. Field initializers run after the superclass constructor and in declaration order, so
 * clientSettings is built before imaOptions, whose constructor reads it. Both inner classes read
 * values through the enclosing config's getters.
 */
package config.plugins;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;
import com.jalvilix.androidsdk.util.Logger;

public class DfpConfig extends PluginConfig {
    /**
     * Extra parameters outside DfpParam, filled by addEnumDefaults and addCustomParam. A repeated
     * key keeps the last value put.
     */
    final HashMap<String, String> customParams = new HashMap<>();
    public DfpConfig.ClientSettings clientSettings = new DfpConfig.ClientSettings();
    /**
     * Must stay declared after clientSettings. ImaOptions reads clientSettings in its constructor,
     * and swapping the order would dereference a null field.
     */
    public DfpConfig.ImaOptions imaOptions = new DfpConfig.ImaOptions();

    public DfpConfig() {
        super("plugins/dfp/", JalvilixConfig.buildEnumMap(JalvilixConfig.DfpParam.class),
                JalvilixConfig.PluginName.dfp, JalvilixConfig.DfpParam.class);
    }

    /**
     * After the superclass handles the standard keys, every local key whose name matches no
     * DfpParam toString is copied as a custom parameter via getString. A key whose value getString
     * throws on is logged at debug and skipped, and the loop goes on.
     */
    @Override
    public void addEnumDefaults(JSONObject localParams) {
        super.addEnumDefaults(localParams);

        // adds unsupported custom parameters (check that they are not standard)
        Set<String> standardKeys = new HashSet<>();
        for(JalvilixConfig.DfpParam param: JalvilixConfig.DfpParam.values())
            standardKeys.add(param.toString());

        Iterator<String> localkeys = localParams.keys();
        while(localkeys.hasNext()){
            String key = localkeys.next();
            try {
                if(!standardKeys.contains(key))
                    addCustomParam(key, localParams.getString(key));
            } catch (JSONException e) {
                Logger.debug(NAME, String.format("Adding custom key value for DFP JSON param %s skipped", key));
            }
        }
    }

    /**
     * Reads a raw client-side value by the key's toString, with null as the default.
     */
    public String getClientSideValue(JalvilixConfig.DfpExtraParam key){
        return getStringOrDefault("plugins/dfp/clientSide/" + key, null);
    }

    /**
     * Returns the live map, not a copy, so changes a caller makes show up here.
     */
    public HashMap<String, String> getCustomParams() {
        return customParams;
    }

    public void addCustomParam(String key, String value) {
        customParams.put(key, value);
    }

    public class ClientSettings {
        public Float vastLoadTimeout;
        public Float loadVideoTimeout;

        public Boolean enabled;

        /**
         * Each setting uses -1 as its fallback. Only a positive timeout is kept as a Float, so 0,
         * a negative value and a missing entry all become null. For example, 2.5 stays 2.5f while
         * 0 gives null.
         */
        public ClientSettings(){
            String prefix = "plugins/dfp/clientSide/";
            double vastTimeout = getDouble(prefix + "vastLoadTimeout", -1.0);
            double loadVideoTimeout = getDouble(prefix + "loadVideoTimeout", -1.0);
            double adsRequestTimeout = getDouble(prefix + "adsRequestTimeout", -1.0);
            long bitrate = getLong(prefix + "bitrate", -1L);

            this.vastLoadTimeout = vastTimeout > 0 ? new Double(vastTimeout).floatValue() : null;
            this.loadVideoTimeout = loadVideoTimeout > 0 ? new Double(loadVideoTimeout).floatValue() : null;
            if (adsRequestTimeout > 0)
                new Double(adsRequestTimeout).floatValue();
            if (bitrate > 0)
                new Long(bitrate).intValue();

            this.enabled = false;
        }
    }

    /**
     * Options for the IMA ads loader, from the client-side settings (timeouts in ms). A timeout
     * that is missing or not positive is null, so IMA keeps its own.
     */
    public class ImaOptions {
        public Integer vastLoadTimeoutMs;
        public Integer mediaLoadTimeoutMs;
        public boolean debugMode;

        /**
         * Converts each float timeout to an Integer by truncation, so 2.9 becomes 2, and a null
         * timeout stays null. debugMode falls back to false.
         */
        public ImaOptions() {
            this.vastLoadTimeoutMs = clientSettings.vastLoadTimeout != null ? clientSettings.vastLoadTimeout.intValue() : null;
            this.mediaLoadTimeoutMs = clientSettings.loadVideoTimeout != null ? clientSettings.loadVideoTimeout.intValue() : null;
            this.debugMode = getBoolean("plugins/dfp/clientSide/debugMode", false);
        }
    }
}
