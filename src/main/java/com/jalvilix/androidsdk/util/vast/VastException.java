/*
 * Checked exception that the strict-mode validators throw to reject a value.
 */
package com.jalvilix.androidsdk.util.vast;

/**
 * A VAST document, or one of its elements, that cannot be used.
 */
public class VastException extends Exception {

  public VastException(String message) {
    super(message);
  }
}
