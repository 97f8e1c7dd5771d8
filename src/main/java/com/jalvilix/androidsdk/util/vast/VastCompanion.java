/*
 * Holds one companion's size, click-through URL, tracking and its single creative resource.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

/**
 * One Companion. resource is a VastStaticResource, VastIFrameResource or VastHtmlResource, or null.
 */
public class VastCompanion {
  public String id;
  public int width;
  public int height;
  /**
   * Typed Object because the three resource classes share no supertype; readers tell them apart
   * with instanceof, as Vast.toJson does.
   */
  public Object resource;
  public String clickThrough;
  public List<VastTracking> trackingEvents = new LinkedList<VastTracking>();
  public List<String> clickTrackings = new LinkedList<String>();
}
