/*
 * Builds the Nielsen content, ad and channel parameter maps for heartbeat tracking whenever a
 * video loads or new program metadata arrives. Each parameter takes the key configured in the
 * heartbeat nielsen config, looks it up in the payload's derived_metadata, expands macros, and
 * falls back to a fixed default when the result is empty. The maps are replaced whole on each
 * build. The getters return them directly, and they are null until the first completed build.
 */
package app.analytics.adobe;

import android.os.Bundle;

import ads.macro.MacroManager;
import analytics.conviva.AnalyticsListener;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.JalvilixConfig.AdMetadataKey;
import jalvilix.core.PluginConfig;
import jalvilix.core.SdkEvent;
import com.jalvilix.androidsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenHeartbeatMetadata extends AnalyticsListener {
  private static final String TAG = "e";

  /**
   * Null until buildNielsenParams first completes; a later build that stops early leaves the
   * earlier maps in place.
   */
  private Map<String, Object> programParams;
  private Map<String, Object> adParams   ;
  private Map<String, Object> channelParams;

  public NielsenHeartbeatMetadata() {
  }

  // Looks the key up in the derived metadata (falling back to the key itself) and expands macros
  private String valueOrDefault(MacroManager macroManager, JSONObject json, String key, String defaultStr){
    // A null configured key returns the default at once.
    if(key == null) {
      return defaultStr;
    }

    // optString(key, key) returns the derived value, or the key itself when the key is absent.
    // Example: with "show_name" missing from derived metadata, the literal "show_name" is
    // macro-expanded, and only an empty expansion gives defaultStr.
    key = macroManager.replaceMacros(json.optString(key, key));
    return (key == null || key.isEmpty()) ? defaultStr : key;
  }

  private void buildNielsenParams(JSONObject json){
    MacroManager macroManager = MacroManager.getInstance();
    // Without a MacroManager nothing is rebuilt, and the getters keep returning the previous maps.
    if(macroManager == null) {
      Logger.error(TAG, "MacroManager is null");
      return;
    }

    JSONObject dmObj = null;
    // A payload without derived_metadata is still built against an empty object, so every
    // configured key resolves to itself before expansion.
    if(json.optJSONObject("derived_metadata") == null){
      Logger.error(TAG, "Derived Metadata is null");
      dmObj = new JSONObject();
    } else {
      dmObj = json.optJSONObject("derived_metadata");
    }

    PluginConfig programInfoItem = JalvilixConfig.getInstance().heartbeat.nielsen;

    // Most content defaults are the parameter's own name; adloadtype and adModel default to "2".
    programParams = new HashMap<String, Object>();
    programParams.put("type", "content");
    programParams.put("assetid", valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.assetID.toString()), "assetid"));
    programParams.put("program", valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.program.toString()), "program"));
    programParams.put("title",   valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.title.toString()), "title"));
    programParams.put("length",      valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.length.toString()), "length"));
    // segA uses the same config key and default as title.
    programParams.put("segA", valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.title.toString()), "title"));
    programParams.put("segB",        valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.segB.toString()), "segB"));
    programParams.put("segC",        valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.segC.toString()), "segC"));
    programParams.put("adloadtype",  valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.adLoadType.toString()), "2"));
    programParams.put("adModel",     valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.adModel.toString()), "2"));
    programParams.put("airdate",     valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.airDate.toString()), "airdate"));
    programParams.put("isfullepisode",     valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.isFullEpisode.toString()), "isfullepisode"));
    // subbrand is the raw configured value, with no derived lookup, macro expansion or default.
    programParams.put("subbrand",  programInfoItem.getString(AdMetadataKey.vcID.toString()));

    Logger.debug(TAG, "Heartbeat Nielsen metadataInfo is:"+programParams.toString());

    adParams = new HashMap<String, Object>();
    adParams.put("type", "ad");
    // The ad map repeats the content asset id lookup.
    adParams.put("assetid", valueOrDefault(macroManager, dmObj, programInfoItem.getString(AdMetadataKey.assetID.toString()), "assetid"));

    Logger.debug(TAG, "Heartbeat Nielsen adMetadataInfo is:"+adParams.toString());

    channelParams = new HashMap<String, Object>();
    // Channel name is the raw configured value.
    channelParams.put("channelName", programInfoItem.getString(AdMetadataKey.channel.toString()));

    Logger.debug(TAG, "Heartbeat Nielsen channelInfo is:"+channelParams.toString());
  }

  @Override
  public boolean onEvent(SdkEvent event, String tag, Bundle data) {
    if( event == SdkEvent.VIDEO_LOAD_SUCCESS ) {
      JSONObject json = null;
      try {
        if(data.getString("videoJson") == null){
          return false;
        }

        // The video JSON is passed whole, and derived_metadata is read from its top level.
        json = new JSONObject(data.getString("videoJson"));
        buildNielsenParams(json);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else if( event == SdkEvent.NEW_PROGRAM_METADATA ) {
      try {
        JSONObject json = new JSONObject(data.getString("metaDataString"));
        // getJSONObject throws when "event" is missing; the exception lands in the catch and
        // nothing is rebuilt.
        buildNielsenParams(json.getJSONObject("event"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return false;
  }

  public Map<String, Object> getProgramParams() { return programParams; }

  public Map<String, Object> getAdParams() { return adParams; }

  public Map<String, Object> getChannelParams() { return channelParams; }
}
