package jalvilix.core;

import org.json.JSONException;
import org.json.JSONObject;

import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.KeyUtil;

/**
 * PluginConfig  configuration section of a plugin.
 */
public class PluginConfig {

    public JSONObject json;

    private String sectionName;

    public Class<? extends Enum<?>> enumType;

    public static String NAME = "VidoraConfig";

    /**
     * PluginConfig
     *
     * @param plugin   plugin section name.
     * @param json     default json.
     * @param config   plugin settings, not used.
     * @param enumType Enumeration representing future values.
     */
    public PluginConfig(String plugin, JSONObject json, JalvilixConfig.PluginName config, Class<? extends Enum<?>> enumType) {
        // A section already present in the global config takes priority over the json passed in.
        this.json = getObject(plugin);
        if (this.json == null) {
            this.json = json;
        }
        this.sectionName = plugin;
        this.enumType = enumType;
    }

    /**
     * getDouble  Returns the value mapped by name if it exists and is a double,
     * or falls back to "defaultValue".
     *
     * @param name         key.
     * @param defaultValue default value.
     * @return double value.
     */
    protected double getDouble(String name, double defaultValue) {

        // name is a slash-separated path, for example "a/b/c" reads key "c" of object "b" inside
        // "a"; intermediate objects that are missing give the default.
        String[] keys = name.split("/");
        JSONObject temp = JalvilixConfig.getConfig();

        // Only the segments before the last one are walked; the last one is the value key.
        for (int i = 0; i < keys.length - 1; ++i) {
            if (temp == null) {
                return defaultValue;
            }
            temp = temp.optJSONObject(keys[i]);
        }

        if (temp == null) {
            return defaultValue;
        }

        double value = temp.optDouble(keys[keys.length - 1], defaultValue);
        return value;
    }

    /**
     * getLong  Returns the value mapped by name if it exists and is a long,
     * or falls back to "defaultValue".
     *
     * @param name         key.
     * @param defaultValue default value.
     * @return long value.
     */
    protected long getLong(String name, long defaultValue) {

        // Walks the path the same way as getDouble.
        String[] keys = name.split("/");
        JSONObject temp = JalvilixConfig.getConfig();

        for (int i = 0; i < keys.length - 1; ++i) {
            if (temp == null) {
                return defaultValue;
            }
            temp = temp.optJSONObject(keys[i]);
        }

        if (temp == null) {
            return defaultValue;
        }

        return temp.optLong(keys[keys.length - 1], defaultValue);
    }

    /**
     * getString  Returns the value mapped by name if it exists and is a String,
     * or falls back to "defaultValue".
     *
     * @param name         key.
     * @param defaultValue default value.
     * @return String value.
     */
    protected String getStringOrDefault(String name, String defaultValue) {

        String[] keys = name.split("/");
        JSONObject temp = JalvilixConfig.getConfig();

        // A missing intermediate object breaks the loop, and temp stays null.
        for (int i = 0; i < keys.length - 1; ++i) {
            if (temp == null) {
                break;
            }
            temp = temp.optJSONObject(keys[i]);
        }

        String res = null;
        // An empty object is treated like a missing one, so the default is returned.
        if (temp != null && temp.length() != 0) {
            res = temp.optString(keys[keys.length - 1], null);
        }

        if (res == null) {
            return defaultValue;
        }

        return res;
    }

    /**
     * getString  Returns the value mapped by name if it exists and is a String,
     * or falls back to "defaultValue".
     *
     * @param name         key.
     * @param defaultValue default Value.
     * @param jsonDocument json Object instance.
     * @return String value.
     */
    protected String getStringFrom(String name, String defaultValue, JSONObject jsonDocument) {
        // Unlike getStringOrDefault, this reads from the given document instead of the global
        // config.
        String[] keys = name.split("/");
        JSONObject temp = jsonDocument;

        for (int i = 0; i < keys.length - 1; ++i) {
            if (temp == null) {
                break;
            }
            temp = temp.optJSONObject(keys[i]);
        }

        String res = null;
        if (temp != null) {
            // optString without a fallback returns an empty string for a missing key, so
            // defaultValue is only used when the path is missing.
            res = temp.optString(keys[keys.length - 1]);
        }

        if (res == null) {
            return defaultValue;
        }
        return res;

    }

    /**
     * getObject  Returns the value mapped by name if it exists and is a JSONObject,
     * or null.
     *
     * @param name key.
     * @return JSONObject value.
     */
    protected JSONObject getObject(String name) {

        // The name is split into keys, and the final segment names the object itself.
        String[] keys = name.split("/");
        JSONObject temp = JalvilixConfig.getConfig();

        for (int i = 0; i < keys.length - 1; ++i) {
            if (temp == null) {
                break;
            }
            temp = temp.optJSONObject(keys[i]);
        }

        JSONObject res = null;
        if (temp != null) {
            res = temp.optJSONObject(keys[keys.length - 1]);
        }

        if (res == null) {
            return null;
        }

        return res;
    }

    /**
     * getObjectOrDefault  Returns the value mapped by name if it exists and is a JSONObject,
     * or falls back to "defaultValue".
     *
     * @param name         key.
     * @param defaultValue default JSONObject value.
     * @return JSONObject value.
     */
    protected JSONObject getObjectOrDefault(String name, JSONObject defaultValue) {
        JSONObject res = getObject(name);
        if (res == null) {
            return defaultValue;
        } else {
            return res;
        }
    }

    /**
     * putString  Sets key to value in the object found at the path name.
     *
     * @param name  path of the object.
     * @param key   key.
     * @param value value to set.
     * @return true - success, false - otherwise
     */
    protected boolean putString(String name, String key, String value) {

        // Every segment, including the last, must lead to an object; the key is then put into that
        // innermost object.
        String[] keys = name.split("/");
        JSONObject temp = JalvilixConfig.getConfig();

        try {
            for (String str : keys) {
                if (temp == null) {
                    return false;
                }
                temp = temp.optJSONObject(str);
            }

            if (temp != null) {
                // This mutates the shared global config in place.
                temp.put(key, value);
                return true;
            } else {
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * getBoolean  Returns the value mapped by name if it exists and is a boolean,
     * or falls back to "defaultValue".
     *
     * @param name         key.
     * @param defaultValue default Value.
     * @return boolean value.
     */
    protected boolean getBoolean(String name, boolean defaultValue) {

        // A missing path or a non-boolean value gives defaultValue.
        String[] keys = name.split("/");
        JSONObject temp = JalvilixConfig.getConfig();

        for (int i = 0; i < keys.length - 1; ++i) {
            if (temp == null) {
                return defaultValue;
            }
            temp = temp.optJSONObject(keys[i]);
        }

        if (temp == null) {
            return defaultValue;
        }

        return temp.optBoolean(keys[keys.length - 1], defaultValue);
    }

    /**
     * getString  get string value by key.
     *
     * @param key - key value.
     * @return get string
     */
    public String getString(String key) {
        // The key is appended to sectionName without a separator, so it must begin with "/" to
        // form a path.
        return getStringOrDefault(sectionName + key, null);
    }

    /**
     * Same as getString.
     */
    public String getParam(String key) {
        return getString(key);
    }

    /**
     * Same as getString.
     */
    public String getValue(String key) {
        return getString(key);
    }

    /**
     * addEnumDefaults  set default values for enumeration
     *
     * @param json json Object
     */
    public void addEnumDefaults(JSONObject json) {
        // Throws a NullPointerException when enumType is null or is not an enum.
        Enum<?>[] constants = enumType.getEnumConstants();
        for (Enum<?> config : constants) {
            String key = config.toString();
            if (!json.has(key)) {
                // A missing key gets the placeholder "[KEY]", for example "[TITLE]" for a constant
                // named TITLE.
                String defaultVal = "[" + key + "]";
                try {
                    json.put(key, defaultVal);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(JalvilixConfig.TAG, "Unable to set the new entry for the plugin");
                }
            }
        }
    }

    /**
     * isEnabled
     *
     * @return true - if the plugin section exists, false - otherwise
     */
    public boolean isEnabled() {
        // A plugin is enabled only when its section is present in the global config.
        return (getObject(sectionName) != null);
    }

    /**
     * setIfAllowed
     *
     * @param key   key.
     * @param value value to set.
     * @return true - if success, false - otherwise
     */
    public boolean setIfAllowed(String key, String value) {

        if (!this.isEnabled()) {
            Logger.error(JalvilixConfig.TAG, this.getClass() + " is not enabled");
            return false;
        }

        // sectionName + "isBlocked" has no separator, so this only reads the intended key if
        // sectionName ends with "/".
        String isBlocked = getStringOrDefault(sectionName + "isBlocked", "false");

        if (isBlocked.equals("true")) {
            return false;
        }

        // for the main or alternate key of a pair, set both keys
        if (KeyUtil.isCanonical(key) || KeyUtil.isAlias(key)) {
            // Both keys of a pair are written so that the pair stays consistent; if the first put
            // fails, the second is skipped.
            String oppKey = KeyUtil.isCanonical(key) ? KeyUtil.toCanonical(key) : KeyUtil.toAlias(key);
            return (putString(sectionName, key, value) && putString(sectionName, oppKey, value));
        } else {
            return putString(sectionName, key, value);
        }
    }
}
