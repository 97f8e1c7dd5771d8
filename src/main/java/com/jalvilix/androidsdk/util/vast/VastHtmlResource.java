/*
 * Holds an HTML companion resource; Vast writes content as html_resource.
 */
package com.jalvilix.androidsdk.util.vast;

/**
 * An HTMLResource: the HTML snippet itself.
 */
public class VastHtmlResource {
  public String content;
}
