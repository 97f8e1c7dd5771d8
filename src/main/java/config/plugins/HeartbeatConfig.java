/*
 * Reads the heartbeat plugin's settings under "plugins/heartbeat/" into public fields once, in the
 * constructor. The mapping-derived fields (the enable flags, the context and metadata nodes, and
 * breakMappings) are set only when a mapping node exists. Otherwise the booleans keep Java's false
 * and the objects stay null. The nested nielsen settings object is built during field
 * initialization, before the constructor body runs.
 */
package config.plugins;

import org.json.JSONException;
import org.json.JSONObject;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PluginConfig;
import com.jalvilix.androidsdk.util.Logger;

public class HeartbeatConfig extends PluginConfig {
    /**
     * The four send flags start as false, false, true and false. This class never reads them from
     * config.
     */
    public boolean sendOnStart;
    public boolean sendOnEnd;
    public boolean sendOnBreak = true;
    public boolean sendOnError = false;
    /**
     * Built before the constructor body runs, as a separate config object over the
     * "plugins/heartbeat/nielsen/" prefix.
     */
    public HeartbeatNielsenConfig nielsen = new HeartbeatNielsenConfig();
    public boolean chapterEnabled;
    public boolean adEnabled;

    public JSONObject adContext;
    public JSONObject chapterContext;
    public JSONObject videoContext;

    public JSONObject breakMappings;

    /**
     * The heartbeat plugin node, where MappingKey paths are resolved; null without the plugin.
     */
    public JSONObject baseConfig;

    /**
     * Metadata mappings (output key to derived metadata key) of the program, the video and the
     * page; null when not configured.
     */
    public JSONObject programMetadataMapping;
    public JSONObject videoMetadataMapping;
    public JSONObject pageMetadataMapping;
    public boolean videoMetadataEnabled;
    public boolean pageMetadataEnabled;

    /**
     * Picks the Adobe heartbeat tracker over the plain one.
     */
    public boolean useAdobeHeartbeatTracker;

    public HeartbeatConfig() {
        super("plugins/heartbeat/", JalvilixConfig.buildEnumMap(JalvilixConfig.HeartbeatParam.class),
                JalvilixConfig.PluginName.heartbeat, JalvilixConfig.HeartbeatParam.class);

        String prefix = "plugins/heartbeat/";
        this.baseConfig = getObject(prefix);
        this.useAdobeHeartbeatTracker = getBoolean(prefix + "useAdobeHeartbeatTracker", false);
        // Without this node, chapterEnabled and adEnabled stay false, even though their config
        // fallback below is true.
        if (getObject(prefix + "mapping") != null) {
            // Once a mapping node exists, both enable flags fall back to true, as do the two
            // metadataEnabled flags.
            this.chapterEnabled = getBoolean(prefix + "mapping/chapter/enabled", true);
            this.adEnabled = getBoolean(prefix + "mapping/ad/enabled", true);
            this.adContext = getObject(prefix + "mapping/ad/context");
            this.chapterContext = getObject(prefix + "mapping/chapter/context");
            this.videoContext = getObject(prefix + "mapping/video/context");
            this.programMetadataMapping = getObject(prefix + "mapping/program/metadata");
            this.videoMetadataMapping = getObject(prefix + "mapping/video/metadata");
            this.pageMetadataMapping = getObject(prefix + "mapping/page/metadata");
            this.videoMetadataEnabled = getBoolean(prefix + "mapping/video/metadataEnabled", true);
            this.pageMetadataEnabled = getBoolean(prefix + "mapping/page/metadataEnabled", true);
            // Created before addMapping is called, because addMapping writes into this object.
            breakMappings = new JSONObject();
            addMapping("adBreak", prefix + "mapping/adBreak");
            addMapping("ad", prefix + "mapping/ad");
            addMapping("video", prefix + "mapping/video");
            addMapping("chapter", prefix + "mapping/chapter");
        }
    }

    /**
     * Puts each existing sub-node under its short name, so the node at mapping/adBreak goes under
     * "adBreak". Missing nodes are skipped, and a put failure is only logged.
     */
    private void addMapping(String key, String path){
        JSONObject obj = getObject(path);
        if(obj != null) try {
            this.breakMappings.put(key, obj);
        } catch (JSONException e) {
            Logger.error(NAME, "Unable to parse config obj: " + key + "->" + path);
        }
    }
}
