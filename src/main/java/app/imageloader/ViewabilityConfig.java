/*
 * Reads viewability settings from a JSON object. Only the minimum viewable area and the video-end
 * value are kept, exposed as the threshold and the end behavior.
 */
package app.imageloader;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ViewabilityConfig {

    private float minViewableArea;
    private int onVideoEnd;

    public ViewabilityConfig(JSONObject viewabilityConfig) {
        // optDouble yields NaN for a missing key, so the threshold is NaN when minViewableArea is
        // absent.
        minViewableArea = (float)viewabilityConfig.optDouble("minViewableArea");
        double minViewableAreaTime = viewabilityConfig.optDouble("minViewableAreaTime");
        double outOfScreenViewableArea = viewabilityConfig.optDouble("outOfScreenViewableArea");
        // The JSON values are 1-based
        OutOfScreenAction onOutOfScreen = valueAt(OutOfScreenAction.values(), viewabilityConfig.optInt("onOutOfScreen"));
        ClickAction onClickAction = valueAt(ClickAction.values(), viewabilityConfig.optInt("onClickAction"));
        boolean isLegacy = viewabilityConfig.optBoolean("isLegacy");
        double onVideoEnd = viewabilityConfig.optDouble("onClickAction");
        // optInt gives 0 when onVideoEnd is missing or not numeric.
        this.onVideoEnd = viewabilityConfig.optInt("onVideoEnd");
    }

    /**
     * Subtracts one before indexing. Zero, which optInt returns for a missing key, or any
     * out-of-range value yields null. Example: onOutOfScreen 2 gives RESTART.
     */
    private static <T> T valueAt(T[] values, int oneBasedIndex) {
        int index = oneBasedIndex - 1;
        if (index < 0 || index >= values.length) {
            return null;
        }
        return values[index];
    }

    public float getViewabilityThreshold() {
        return minViewableArea;
    }

    public int getEndBehavior() {
        return onVideoEnd;
    }

    public enum OutOfScreenAction {

        PAUSE, RESTART;
    }

    public enum ClickAction{
        UN_MUTE,
        UN_MUTE_RESTART
    }
}
