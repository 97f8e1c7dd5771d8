/*
 * Holds one MediaFile. Vast reads uri, type and apiFramework, and type decides which file is
 * picked.
 */
package com.jalvilix.androidsdk.util.vast;

/**
 * A MediaFile of a Linear creative; bitrate in kbit/s as VAST states it.
 */
public class VastMediaFile {
  public String uri;
  public String type;
  public long bitrate;
  public int width;
  public int height;
  public String apiFramework;
}
