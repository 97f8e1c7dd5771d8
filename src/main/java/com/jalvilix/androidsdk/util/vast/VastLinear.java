/*
 * Holds a Linear creative's media files, tracking events, clicks and icons, all read by
 * Vast.toJson.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

/**
 * A Linear creative. The duration is in milliseconds, -1 while no valid Duration was read.
 */
public class VastLinear extends VastCreative {
  public String adParameters;
  /**
   * Vast.toJson tests duration >= 0, so -1 leaves duration out of the JSON entirely, while 0 is
   * written as 0.0 seconds.
   */
  public long duration = -1;
  /**
   * Order matters: pickMediaFile falls back to the first entry when no type is playable.
   */
  public List<VastMediaFile> mediaFiles = new LinkedList<VastMediaFile>();
  public List<VastTracking> trackingEvents = new LinkedList<VastTracking>();
  public String clickThrough;
  public List<String> clickTrackings = new LinkedList<String>();
  public List<String> customClicks = new LinkedList<String>();
  public List<VastIcon> icons = new LinkedList<VastIcon>();
  public List<Object> creativeExtensions = new LinkedList<Object>();
}
