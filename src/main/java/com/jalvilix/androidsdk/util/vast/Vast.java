/*
 * Converts a parsed VastResponse into the JSONArray of ad objects that util.VastAd wraps. getAds
 * joins ads and adPods, and toJson flattens each ad. Impressions and errors go first into the
 * tracking array, and companions are gathered from every CompanionAds creative. Only the first
 * Linear creative supplies duration, media, parameters, further tracking and icons, and
 * pickMediaFile picks the single media file each ad gets.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed VAST document seen as the JSON ad list that util.VastAd reads: one object per ad, with
 * ad_id, ad_title, sequence, duration (seconds), media_url, media_type, api_framework,
 * ad_parameters, companions, tracking [{type, url}] (impressions, errors, clicks and the Linear's
 * tracking events) and icons. The values come from the ad's first Linear creative.
 */
public class Vast {

  private final VastResponse response;

  public Vast(VastResponse response) {
    this.response = response;
  }

  /**
   * @return the stand-alone ads in document order, then the pod ads in sequence order
   */
  public JSONArray getAds() throws JSONException {
    // Copied so that adding pod ads leaves response.ads unchanged; adPods is null when the
    // document has no pod.
    final List<VastAd> all = new ArrayList<VastAd>(response.ads);
    if (response.adPods != null) {
      all.addAll(response.adPods);
    }
    final JSONArray ads = new JSONArray();
    for (VastAd ad : all) {
      ads.put(toJson(ad));
    }
    return ads;
  }

  private static JSONObject toJson(VastAd ad) throws JSONException {
    final JSONObject json = new JSONObject();
    json.put("ad_id", ad.id);
    json.put("ad_title", ad.title);
    // JSONObject.put with a null value removes the key, so a missing id or title leaves that key
    // out rather than storing null.
    json.put("sequence", ad.sequence);

    // Tracking order is impressions, errors, then the Linear's events, ClickThrough, ClickTracking
    // and CustomClick. util.VastAd keeps this order within each lower-cased type.
    final JSONArray tracking = new JSONArray();
    addTracking(tracking, "impression", ad.impressions);
    addTracking(tracking, "error", ad.errors);

    final JSONArray companions = new JSONArray();
    VastLinear linear = null;
    for (VastCreative creative : ad.creatives) {
      // Any later Linear is passed over, and creatives of other kinds add nothing to the JSON.
      if (creative instanceof VastLinear && linear == null) {
        linear = (VastLinear) creative;
      } else if (creative instanceof VastCompanionAds) {
        for (VastCompanion companion : ((VastCompanionAds) creative).companions) {
          companions.put(toJson(companion));
        }
      }
    }
    json.put("companions", companions);

    if (linear != null) {
      // -1 leaves duration out, and util.VastAd then reports 0; 15,500 ms is written as 15.5
      // seconds.
      if (linear.duration >= 0) {
        json.put("duration", linear.duration / 1000.0);
      }
      final VastMediaFile media = pickMediaFile(linear.mediaFiles);
      if (media != null) {
        json.put("media_url", media.uri);
        json.put("media_type", media.type);
        // The media file's own apiFramework takes precedence over the Linear's.
        json.put("api_framework", media.apiFramework != null ? media.apiFramework : linear.apiFramework);
      }
      json.put("ad_parameters", linear.adParameters);
      for (VastTracking event : linear.trackingEvents) {
        // Event names are stored as written; util.VastAd lower-cases them when it indexes.
        tracking.put(new JSONObject().put("type", event.event).put("url", event.uri));
      }
      if (linear.clickThrough != null) {
        tracking.put(new JSONObject().put("type", "ClickThrough").put("url", linear.clickThrough));
      }
      addTracking(tracking, "ClickTracking", linear.clickTrackings);
      addTracking(tracking, "CustomClick", linear.customClicks);

      final JSONArray icons = new JSONArray();
      for (VastIcon icon : linear.icons) {
        final JSONObject clicks = new JSONObject()
            .put("clickThrough", icon.clickThrough)
            .put("clickTracking", new JSONArray(icon.clickTrackings));
        icons.put(new JSONObject()
            .put("program", icon.program)
            .put("clicks", clicks)
            .put("viewTracking", new JSONArray(icon.viewTrackings)));
      }
      // An ad without a Linear gets no icons, duration or media keys at all.
      json.put("icons", icons);
    }
    json.put("tracking", tracking);
    return json;
  }

  private static JSONObject toJson(VastCompanion companion) throws JSONException {
    final JSONObject json = new JSONObject()
        .put("id", companion.id)
        .put("width", companion.width)
        .put("height", companion.height)
        .put("click_through", companion.clickThrough);
    // A null resource, or a resource of any other type, adds no resource key.
    if (companion.resource instanceof VastStaticResource) {
      json.put("static_resource", ((VastStaticResource) companion.resource).uri);
    } else if (companion.resource instanceof VastIFrameResource) {
      json.put("iframe_resource", ((VastIFrameResource) companion.resource).uri);
    } else if (companion.resource instanceof VastHtmlResource) {
      json.put("html_resource", ((VastHtmlResource) companion.resource).content);
    }
    return json;
  }

  private static void addTracking(JSONArray tracking, String type, List<String> urls) throws JSONException {
    for (String url : urls) {
      tracking.put(new JSONObject().put("type", type).put("url", url));
    }
  }

  /**
   * The first media file the player can play (MP4, HLS or DASH), else the first one.
   */
  private static VastMediaFile pickMediaFile(List<VastMediaFile> mediaFiles) {
    for (VastMediaFile media : mediaFiles) {
      // Lower-cased for a substring test, so "video/MP4", "application/x-mpegURL" and
      // "application/dash+xml" all match; a null type never matches.
      final String type = media.type == null ? "" : media.type.toLowerCase();
      if (type.contains("mp4") || type.contains("mpegurl") || type.contains("dash")) {
        return media;
      }
    }
    // With no playable type the first file is used. An empty list gives null, and toJson then
    // writes no media keys.
    return mediaFiles.isEmpty() ? null : mediaFiles.get(0);
  }
}
