/*
 * Writes each SDK, player and ad event it receives to the debug log, with its Bundle, under the
 * BasicTracker tag. Every handler returns false, so the tracker only observes events and never
 * acts on them.
 */
package analytics.conviva;

import android.os.Bundle;

import app.analytics.DeviceDetector;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;
import com.jalvilix.androidsdk.util.Logger;

/**
 * The tracker that is always on: writes every event AnalyticsManager hands out to the debug log,
 * the playhead ticks left out.
 */
public class BasicTracker extends AnalyticsListener {
    private static final String TAG = "BasicTracker";

    public BasicTracker() {
    }

    @Override
    public boolean onSdkEvent(SdkEvent event, String message, Bundle data) {
        Logger.debug(TAG, "SDK event " + event + " " + message + " " + data);
        return false;
    }

    @Override
    public boolean onStreamEvent(PlayerEvent event, Bundle data) {
        // Playhead ticks are skipped. Every other player event is logged, and a null Bundle prints
        // as null.
        if (event != PlayerEvent.VIDEO_PLAYHEAD) {
            Logger.debug(TAG, "Player event " + event + " " + data);
        }
        return false;
    }

    @Override
    public boolean onAdEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {
        Logger.debug(TAG, "Library event " + eventType + " " + data);
        return false;
    }
}
