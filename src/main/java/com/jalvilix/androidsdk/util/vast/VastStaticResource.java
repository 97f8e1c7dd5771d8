/*
 * Holds a static resource URI; Vast writes it as static_resource.
 */
package com.jalvilix.androidsdk.util.vast;

/**
 * A StaticResource: the URI of an image or script.
 */
public class VastStaticResource {
  public String uri;
}
