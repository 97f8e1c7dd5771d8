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

    /**
     * Tracking is disabled by default. A threshold of 0 means any visible area qualifies.
     */
    public ViewabilitySettings() {
        enabled = false;
        visibilityThreshold = 0;
        trackTouch = false;
        trackScroll = true;
        trackSize = true;
        trackOverlap = true;
        requireFocus = false;
        requireVisible = true;
        views = new ArrayList<View>();
        ignoreHidden = false;
    }
}
