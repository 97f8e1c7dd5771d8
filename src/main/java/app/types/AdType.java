/*
 * A plain enum of six constants with no fields or methods, so name and ordinal are all each value
 * carries.
 */
package app.types;

/**
 * What a position can show, as AdCoordinator.getAdType reports it from the cached ads: nothing
 * cached, a no-fill placement, or the kind of ad to lay out.
 */
public enum AdType {
    AD_TYPE_NONE,
    AD_TYPE_NOFILL,
    AD_TYPE_NATIVE,
    AD_TYPE_VIDEO,
    AD_TYPE_STANDARD_DISPLAY,
    AD_TYPE_STORY
}
