/*
 * Holds one NonLinear's id, its display duration in milliseconds and its click-tracking URLs.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

/**
 * One NonLinear of a NonLinearAds creative; duration in milliseconds, 0 when not set.
 */
public class VastNonLinear {
  public String id;
  public long duration;
  public List<String> clickTrackings = new LinkedList<String>();
}
