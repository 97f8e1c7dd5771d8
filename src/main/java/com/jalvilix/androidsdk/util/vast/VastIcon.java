/*
 * Holds an icon's program, click-through and tracking URLs; Vast nests clickThrough and
 * clickTracking under a clicks object in the icon's JSON.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

/**
 * An Icon of a Linear creative (e.g. the AdChoices icon named by its program).
 */
public class VastIcon {
  public String program;
  public String clickThrough;
  public List<String> clickTrackings = new LinkedList<String>();
  public List<String> viewTrackings = new LinkedList<String>();
}
