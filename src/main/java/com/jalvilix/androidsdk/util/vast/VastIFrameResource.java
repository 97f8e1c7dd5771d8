/*
 * Holds an iframe resource URI; Vast writes it as iframe_resource.
 */
package com.jalvilix.androidsdk.util.vast;

/**
 * An IFrameResource: the URI of a page to show in an iframe.
 */
public class VastIFrameResource {
  public String uri;
}
