/*
 * Lists the VAST MediaFile delivery values and checks an attribute against them.
 */
package com.jalvilix.androidsdk.util.vast;

import com.jalvilix.androidsdk.util.Logger;

/**
 * The delivery methods a VAST MediaFile may state.
 */
public enum MediaDelivery {
  progressive,
  streaming;

  private static final String TAG = "MediaDelivery";

  /**
   * @param value  the delivery attribute, or null when it is missing
   * @param strict when true a missing value is invalid too
   * @return true when the value names a delivery method; a bad value is logged
   */
  public static boolean validate(String value, boolean strict) {
    // A missing value passes in lenient mode; in strict mode it fails and is logged.
    if (value == null) {
      if (strict) {
        Logger.warn(TAG, "A MediaFile has no delivery attribute");
      }
      return !strict;
    }
    for (MediaDelivery delivery : values()) {
      // Matching ignores case and surrounding spaces, so " Streaming " passes.
      if (delivery.name().equalsIgnoreCase(value.trim())) {
        return true;
      }
    }
    // An unknown value fails in both modes. It is only logged here and never thrown, unlike in
    // PricingModel.
    Logger.warn(TAG, "Unknown MediaFile delivery: " + value);
    return false;
  }
}
