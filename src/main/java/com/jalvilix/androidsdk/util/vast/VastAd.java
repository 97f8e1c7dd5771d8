/*
 * Holds the fields of one VAST ad; every list starts empty, so readers need no null checks.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

/**
 * One ad of a VAST document (an InLine, or the InLine a Wrapper resolved to with the wrapper's
 * data merged in). Ads order by their pod sequence.
 */
public class VastAd implements Comparable<VastAd> {
  public String id;
  public int sequence;
  public String title;
  public List<String> errors = new LinkedList<String>();
  public List<String> impressions = new LinkedList<String>();
  public List<VastCreative> creatives = new LinkedList<VastCreative>();
  public List<VastExtension> extensions = new LinkedList<VastExtension>();

  @Override
  public int compareTo(VastAd other) {
    // Integer.compare avoids the overflow of subtracting. Sorting puts sequence 1 before 2, and
    // equal sequences compare as equal.
    return Integer.compare(sequence, other.sequence);
  }
}
