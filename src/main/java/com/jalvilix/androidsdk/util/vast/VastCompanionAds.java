/*
 * Groups the companions of one creative; Vast turns each into a JSON object, in list order.
 */
package com.jalvilix.androidsdk.util.vast;

import java.util.LinkedList;
import java.util.List;

/**
 * A CompanionAds creative.
 */
public class VastCompanionAds extends VastCreative {
  public List<VastCompanion> companions = new LinkedList<VastCompanion>();
}
