/*
 * A NonLinearAds creative with its tracking events and NonLinear items; Vast.toJson adds nothing
 * from it to the ad JSON.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

/**
 * A NonLinearAds creative.
 */
public class VastNonLinearAds extends VastCreative {
  public List<VastTracking> trackingEvents = new LinkedList<VastTracking>();
  public List<VastNonLinear> nonLinears = new LinkedList<VastNonLinear>();
}
