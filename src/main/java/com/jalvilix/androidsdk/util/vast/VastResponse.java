/*
 * Holds the result of parsing one VAST document, which Vast turns into a JSON ad list.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

/**
 * The ads of one parsed VAST document: stand-alone ads in document order, and the members of an
 * ad pod (ads with a positive sequence) in sequence order, or null when the document has no pod.
 */
public class VastResponse {
  public List<VastAd> ads = new LinkedList<VastAd>();
  /**
   * Null rather than empty when there is no pod, so readers must check for null, as Vast.getAds
   * does.
   */
  public List<VastAd> adPods;
}
