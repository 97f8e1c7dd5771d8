/*
 * Holds a Pricing element's currency.
 */
package com.jalvilix.androidsdk.util.vast;

/**
 * A Pricing element; only its currency is kept.
 */
public class VastPricing {
  public String currency;
}
