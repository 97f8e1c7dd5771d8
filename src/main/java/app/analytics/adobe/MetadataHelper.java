/*
 * Builds string maps of page, video, program and context metadata for heartbeat reporting from
 * configured mappings. When a video-load or new-program event carries a derived_metadata object,
 * that object replaces the stored one and the page, video and program maps are rebuilt from their
 * mappings. During the rebuild, a mapping value that names a derived_metadata key is swapped for
 * that key's value. The getters pass a map through applyMacros, which expands macros and overlays
 * extraMetadata, so macro values are read at call time rather than at event time. The context
 * getters parse their mapping again on each call.
 */
package app.analytics.adobe;

import android.os.Bundle;

import ads.macro.MacroManager;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.SdkEvent;
import jalvilix.core.SdkEventListener;
import com.jalvilix.androidsdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataHelper implements SdkEventListener {

    /**
     * The three maps start empty and stay empty until the first event carrying derived_metadata
     * triggers refreshMetadata.
     */
    private HashMap<String, String> pageMetadata = new HashMap<>();
    private HashMap<String, String> videoMetadata = new HashMap<>();
    private HashMap<String, String> programMetadata = new HashMap<>();
    /**
     * Starts as an empty object, so lookups made before any event find nothing and mapping values
     * pass through unchanged.
     */
    private JSONObject derivedMetadata = new JSONObject();
    /**
     * Its entries are written over the expanded result as they stand, without macro expansion.
     * They win over mapped keys of the same name. Null means no overlay.
     */
    protected JSONObject extraMetadata;

  public MetadataHelper() {
    Logger.debug("DefaultAdobeHeartCustomMetadataManager", "Creating default custom handler.");
  }

  /**
   * Returns a new map on each call, so callers can change it without touching the stored maps. A
   * null map gives a result holding only extraMetadata entries.
   */
  private HashMap<String, String> applyMacros(HashMap<String, String> map) {
      MacroManager macroManager = MacroManager.getInstance();
      HashMap<String, String> result = new HashMap<String, String>();

      if (map != null) {
          for (String key : map.keySet()) {
              String value = map.get(key);

              // Without a MacroManager instance, values are copied unexpanded.
              if (macroManager != null) {
                  String replaced = macroManager.replaceMacros(value);
                  result.put(key, replaced);
              } else {
                  result.put(key, value);
              }
          }
      }

      if (extraMetadata != null) {
          final Iterator<String> keys = extraMetadata.keys();
          while (keys.hasNext()) {
              final String key = keys.next();
              result.put(key, extraMetadata.optString(key));
          }
      }

      return result;
  }

  /**
   * Each mapping value is treated as a key into derivedMetadata; the derived value replaces it
   * when present, otherwise the mapping value itself is kept. Example: mapping {"show":
   * "series_name"} with derived {"series_name": "Pilot"} gives show=Pilot; without that derived
   * key it gives show=series_name.
   */
  private HashMap<String, String> parseMetadata(JSONObject jsonObject){
      HashMap<String, String> map = new HashMap<>();
      Iterator<String> iter = jsonObject.keys();
      while (iter.hasNext()) {
          String key = iter.next();
          String value = jsonObject.optString(key);

          // The null fallback tells a missing derived key apart from one whose value is the empty
          // string.
          if(derivedMetadata.optString(value, null) != null) {
              value = derivedMetadata.optString(value, null);
          }

          // Entries whose final value is empty are dropped, including an entry whose derived value
          // is "".
          if(value.length() == 0) {
              continue;
          }

          map.put(key, value);
      }

      return map;
  }

  private void refreshMetadata(){
        // Clearing first means a null or disabled mapping leaves its map empty instead of holding
        // the previous video's values. Program metadata has only a null check, no enable flag.
        pageMetadata.clear();
        programMetadata.clear();
        videoMetadata.clear();

      if (JalvilixConfig.getInstance().heartbeat.programMetadataMapping != null) {
          // parseMetadata returns a new map, so the field is replaced rather than the cleared map
          // being refilled.
          programMetadata = parseMetadata(JalvilixConfig.getInstance().heartbeat.programMetadataMapping);
      }

      if(JalvilixConfig.getInstance().heartbeat.videoMetadataMapping != null && JalvilixConfig.getInstance().heartbeat.videoMetadataEnabled) {
          videoMetadata = parseMetadata(JalvilixConfig.getInstance().heartbeat.videoMetadataMapping);
      }

      if(JalvilixConfig.getInstance().heartbeat.pageMetadataMapping != null && JalvilixConfig.getInstance().heartbeat.pageMetadataEnabled){
          pageMetadata = parseMetadata(JalvilixConfig.getInstance().heartbeat.pageMetadataMapping);
      }
  }

  @Override
  public boolean onEvent(SdkEvent event, String tag, Bundle data) {
      // Only events that carry derived_metadata change state; an event without it keeps the
      // previous derived object and maps. Every path returns false.
      if( event == SdkEvent.VIDEO_LOAD_SUCCESS ) {
          JSONObject json = null;
          try {
              if(data.getString("videoJson") == null){
                  return false;
              }

              json = new JSONObject(data.getString("videoJson"));
              JSONObject dmdJson = null;

              if (json.optJSONObject("derived_metadata") != null) {
                  dmdJson = json.optJSONObject("derived_metadata");
              }

              if(dmdJson != null) {
                  // The lock covers only the reference swap; refreshMetadata runs outside it.
                  synchronized (this) {
                      derivedMetadata = dmdJson;
                  }

                  refreshMetadata();
              }
          } catch (JSONException e) {
              e.printStackTrace();
          }
      } else if( event == SdkEvent.NEW_PROGRAM_METADATA ) {
          JSONObject json = null;
          try {
              json = new JSONObject(data.getString("metaDataString"));

              // Program metadata may wrap its fields in an "event" object; when that object is
              // present, derived_metadata is read from inside it.
              if (json.optJSONObject("event") != null) {
                  json = json.optJSONObject("event");
              }

              JSONObject dmdJson = null;
              if (json.optJSONObject("derived_metadata") != null) {
                  dmdJson = json.optJSONObject("derived_metadata");
              }

              if(dmdJson != null) {
                  synchronized (this) {
                      derivedMetadata = dmdJson;
                  }

                  refreshMetadata();
              }
          } catch (JSONException e) {
              // A parse failure is printed and leaves the derived object and maps untouched.
              e.printStackTrace();
          }
      }

      return false;
  }

    /**
     * The mapping key's path is looked up in derivedMetadata, and the derived value replaces the
     * path when present; the text is then macro-expanded. The passed value comes back unchanged
     * when the path is null or empty, or when expansion yields "". With no MacroManager, the
     * unexpanded text is returned. Example: path "genre", derived {"genre":"drama"} gives "drama".
     */
    public String resolveValue(JalvilixConfig.MappingKey keyName, String value) {
        String key = keyName.getPath();
        if (key != null && key.length() != 0) {

            String dmdValue = derivedMetadata.optString(key, null);
            if (dmdValue != null) {
                key = dmdValue;
            }

            if (MacroManager.getInstance() == null) {
                value = key;
            } else if (!MacroManager.getInstance().replaceMacros(key).isEmpty()) {
                value = MacroManager.getInstance().replaceMacros(key);
            }
        }

        return value;
    }

  public HashMap<String, String> getPageMetadata(){ return applyMacros(pageMetadata); }

  public HashMap<String, String> getVideoMetadata(){ return applyMacros(videoMetadata); }

  public HashMap<String, String> getProgramMetadata(){ return applyMacros(programMetadata); }

  /**
   * Context data of the session, ad and chapter: the heartbeat mapping's video, ad and chapter
   * "context" objects, resolved like the metadata maps above.
   */
  public HashMap<String, String> getMediaContextData(){ return contextData(JalvilixConfig.getInstance().heartbeat.videoContext); }

  public HashMap<String, String> getAdContextData(){ return contextData(JalvilixConfig.getInstance().heartbeat.adContext); }

  public HashMap<String, String> getChapterContextData(){ return contextData(JalvilixConfig.getInstance().heartbeat.chapterContext); }

  /**
   * Synchronized on this, the same lock used for the derivedMetadata swap. A null mapping gives
   * only the extraMetadata entries.
   */
  private synchronized HashMap<String, String> contextData(JSONObject mapping){
      return applyMacros(mapping != null ? parseMetadata(mapping) : null);
  }
}
