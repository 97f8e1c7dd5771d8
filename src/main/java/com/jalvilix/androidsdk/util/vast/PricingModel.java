/*
 * Lists the VAST pricing models and checks a Pricing model attribute against them.
 */
package com.jalvilix.androidsdk.util.vast;

import com.jalvilix.androidsdk.util.Logger;

/**
 * The pricing models a VAST Pricing element may state.
 */
public enum PricingModel {
  CPM,
  CPC,
  CPE,
  CPV;

  private static final String TAG = "PricingModel";

  /**
   * @param value  the model attribute, or null when it is missing
   * @param strict when true a missing or unknown model is an error; otherwise it is only logged
   * @return true when the value names a pricing model
   * @throws VastException in strict mode, for a missing or unknown model
   */
  public static boolean validate(String value, boolean strict) throws VastException {
    // Matching ignores case and surrounding spaces, so " cpm " passes.
    if (value != null) {
      for (PricingModel model : values()) {
        if (model.name().equalsIgnoreCase(value.trim())) {
          return true;
        }
      }
    }
    // Strict mode throws for both a null and an unknown model. Lenient mode logs and returns
    // false, so callers must check the result.
    if (strict) {
      throw new VastException("Invalid Pricing model: " + value);
    }
    Logger.warn(TAG, "Invalid Pricing model: " + value);
    return false;
  }
}
