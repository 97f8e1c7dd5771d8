/*
 * Holds default flags for visibility tracking, click-through handling, captions, casting and
 * player mode, plus lists of views the tracking works with. The constructor only assigns fixed
 * starting values.
 */
package config.plugins;

import android.view.View;

import java.util.ArrayList;

public class ViewabilitySettings {
    public boolean enabled;
    public double visibilityThreshold;
    public boolean trackTouch;
    public boolean trackScroll;
    public boolean trackSize;
    public boolean trackOverlap;
    public boolean requireFocus;
    public boolean requireVisible;
    public ArrayList<View> views;
    public boolean ignoreHidden;
    public double offsetSeconds;
    public boolean adIconsEnabled;
    public ArrayList<View> adOverlayViews;
    public ArrayList<View> friendlyViews;
    public boolean chromecastEnabled;
    public boolean clickThroughDialogEnabled;
    public boolean openClickThroughUrl;
    public boolean parseTtml;
    public boolean useVrPlayer;

    public ViewabilitySettings() {
        enabled = false;
        // The threshold starts at 0, and tracking as a whole is off until enabled is set.
        visibilityThreshold = 0;
        trackTouch = false;
        trackScroll = true;
        trackSize = true;
        trackOverlap = true;
        requireFocus = false;
        requireVisible = true;
        // Each list is a new empty ArrayList per instance, so views added to one settings object
        // stay with it.
        views = new ArrayList<View>();
        ignoreHidden = false;
        // Caption time offset, applied while enabled.
        offsetSeconds = 0;
        adIconsEnabled = true;
        // Views over the player that the ad SDKs should treat as friendly.
        adOverlayViews = new ArrayList<View>();
        friendlyViews = new ArrayList<View>();
        chromecastEnabled = false;
        clickThroughDialogEnabled = true;
        openClickThroughUrl = true;
        parseTtml = true;
        useVrPlayer = false;
    }
}
