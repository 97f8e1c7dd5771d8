package config.plugins;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.SdkConfig;
import jalvilix.core.PluginConfig;
import com.jalvilix.androidsdk.util.Logger;

public class HeartbeatConfig extends PluginConfig {
    public boolean sendOnStart;
    public boolean sendOnEnd;
    /**
     * Breaks are reported by default and errors are not, unless changed later.
     */
    public boolean sendOnBreak = true;
    public boolean sendOnError = false;
    public HeartbeatNielsenConfig nielsen = new HeartbeatNielsenConfig();
    public boolean chapterEnabled;
    public boolean adEnabled;

    public JSONObject adContext;
    public JSONObject chapterContext;
    public JSONObject videoContext;

    public JSONObject breakMappings;

    public HeartbeatConfig() {
        super("plugins/heartbeat/", SdkConfig.buildEnumMap(SdkConfig.HeartbeatParam.class),
                SdkConfig.PluginName.heartbeat, SdkConfig.HeartbeatParam.class);

        String prefix = "plugins/heartbeat/";
        // Without a "mapping" section, chapterEnabled and adEnabled keep Java's false. With one,
        // each defaults to true.
        if (getObject(prefix + "mapping") != null) {
            this.chapterEnabled = getBoolean(prefix + "mapping/chapter/enabled", true);
            this.adEnabled = getBoolean(prefix + "mapping/ad/enabled", true);
            this.adContext = getObject(prefix + "mapping/ad/context");
            this.chapterContext = getObject(prefix + "mapping/chapter/context");
            this.videoContext = getObject(prefix + "mapping/video/context");
            // breakMappings is created only here, and addMapping relies on it being non-null.
            breakMappings = new JSONObject();
            addMapping("adBreak", prefix + "mapping/adBreak");
            addMapping("ad", prefix + "mapping/ad");
            addMapping("video", prefix + "mapping/video");
            addMapping("chapter", prefix + "mapping/chapter");
        }
    }

    /**
     * Copies the object at path under key, and skips it when the object is absent.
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
