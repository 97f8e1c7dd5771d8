/*
 * Base of the creative kinds; Vast tells the kinds apart with instanceof.
 */
package com.jalvilix.androidsdk.util.vast;

/**
 * The attributes every Creative has; the subclass tells its kind (Linear, CompanionAds,
 * NonLinearAds).
 */
public class VastCreative {
  public String id;
  public int sequence;
  public String adId;
  public String apiFramework;
}
