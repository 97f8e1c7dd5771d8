/*
 * Holds one Tracking event name and URI; Vast copies both into a {type, url} entry.
 */
package com.jalvilix.androidsdk.util.vast;

/**
 * A Tracking element: the event name and the URI to ping on it.
 */
public class VastTracking {
  public String event;
  public String uri;
}
