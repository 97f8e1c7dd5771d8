/*
 * Validates VAST time strings and converts clock times to milliseconds. validate accepts a clock
 * time or a 0–100 percentage. toMillis is also what XmlHelper uses for durations and times.
 */
package com.jalvilix.androidsdk.util.vast;

import com.jalvilix.androidsdk.util.Logger;

/**
 * Checks VAST time values: "HH:MM:SS" or "HH:MM:SS.mmm", and for offsets also a percentage "n%".
 */
public class TimeUtils {

  private static final String TAG = "TimeUtils";

  /**
   * @param value  the time or percentage, or null when the attribute is missing
   * @param strict when true a missing value is invalid too
   * @return true when the value is usable; a bad value is logged
   */
  public static boolean validate(String value, boolean strict) {
    if (value == null) {
      if (strict) {
        Logger.warn(TAG, "A required time value is missing");
      }
      return !strict;
    }
    String text = value.trim();
    // A percentage must parse and lie in 0–100: "25%" passes, while "150%" and a bare "%" fail.
    if (text.endsWith("%")) {
      try {
        double percent = Double.parseDouble(text.substring(0, text.length() - 1));
        if (percent >= 0 && percent <= 100) {
          return true;
        }
      } catch (NumberFormatException ignored) {
      }
    } else if (toMillis(text) >= 0) {
      return true;
    }
    Logger.warn(TAG, "Invalid time value: " + value);
    return false;
  }

  /**
   * @return the milliseconds of an "HH:MM:SS[.mmm]" time, or -1 when it is not one
   */
  static long toMillis(String value) {
    if (value == null) {
      return -1;
    }
    // Exactly three fields are required, so "1:30" and "00:01:30:00" give -1.
    String[] parts = value.trim().split(":");
    if (parts.length != 3) {
      return -1;
    }
    try {
      long hours = Long.parseLong(parts[0]);
      long minutes = Long.parseLong(parts[1]);
      // Seconds may carry a fraction, which is rounded to whole milliseconds.
      double seconds = Double.parseDouble(parts[2]);
      // Hours have no upper bound; minutes must be 0–59 and seconds must lie in [0, 60).
      if (hours < 0 || minutes < 0 || minutes > 59 || seconds < 0 || seconds >= 60) {
        return -1;
      }
      // For "01:02:03.5": (3600 + 120) * 1000 + 3500 = 3,723,500 ms.
      return (hours * 3600 + minutes * 60) * 1000 + Math.round(seconds * 1000);
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
