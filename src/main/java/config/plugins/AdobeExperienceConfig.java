/*
 * Reads the plugin's settings under the "plugins/adobeExperience/" prefix into public fields in
 * the constructor, after the superclass is set up with that prefix and the AdobeParam keys. It
 * reads a log level and, when a mapping node exists, a combined mappings object built from up to
 * four sub-nodes.
 */
package config.plugins;

import org.json.JSONException;
import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;
import com.jalvilix.androidsdk.util.Logger;

public class AdobeExperienceConfig extends PluginConfig {
    public Integer pendingCount = 0;
    /**
     * Null unless the mapping node is present. Otherwise it holds only those of adBreak, ad, video
     * and chapter whose node exists, each under its own key.
     */
    public JSONObject mappings;

    /**
     * Adobe SDK log level, an index into LoggingMode (0 = ERROR).
     */
    public Integer logLevel;

    public AdobeExperienceConfig() {
        super("plugins/adobeExperience/", JalvilixConfig.buildEnumMap(JalvilixConfig.AdobeParam.class),
                JalvilixConfig.PluginName.adobeExperience, JalvilixConfig.AdobeParam.class);

        String prefix = "plugins/adobeExperience/";
        // The long from getLong is narrowed to int with a cast. 0 is the fallback passed in.
        this.logLevel = (int) getLong(prefix + "logLevel", 0L);
        if (getObject(prefix + "mapping") != null) {
            JSONObject adContexts = getObject(prefix + "mapping/ad/context");
            JSONObject chapterContexts = getObject(prefix + "mapping/chapter/context");
            JSONObject videoContexts = getObject(prefix + "mapping/video/context");
            // Created before the addMapping calls, because they put into this object.
            mappings = new JSONObject();
            addMapping("adBreak", prefix + "mapping/adBreak");
            addMapping("ad", prefix + "mapping/ad");
            addMapping("video", prefix + "mapping/video");
            addMapping("chapter", prefix + "mapping/chapter");
        }
    }

    /**
     * Copies the node at path into mappings under key and skips a missing node. A JSONException
     * from put is logged, not thrown, so one bad entry leaves the others in place.
     */
    private void addMapping(String key, String path){
        JSONObject obj = getObject(path);
        if(obj != null) try {
            mappings.put(key, obj);
        } catch (JSONException e) {
            Logger.error("TAG", "Unable to parse config obj: " + key + "->" + path);
        }
    }

}
