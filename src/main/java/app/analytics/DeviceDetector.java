/*
 * Picks a device type from the build model and system features, and declares the event types and
 * listener interface by which events reach analytics; AnalyticsManager implements the listener and
 * passes each event on to every tracker it holds.
 */
package app.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

public class DeviceDetector {

    public enum DeviceType {
        FIRE_TV("fire_tv"),
        MOBILE("mobile");

        /**
         * Lowercase text form of the type, returned unchanged by getLabel; FIRE_TV gives
         * "fire_tv".
         */
        private String label;
        DeviceType(String label) {
            this.label = label;
        }
        public String getLabel() {
            return this.label;
        }
    }

    /**
     * String.matches must match the whole model string, so only a model of exactly "AFTN" passes
     * the first test. Any other model falls through to the feature check, which short-circuit ||
     * runs only then, so context must be non-null whenever the model differs. Every other device
     * becomes MOBILE.
     */
    public static DeviceType detectDeviceType(Context context) {
        DeviceType type;
        if (Build.MODEL.matches("AFTN")
                || context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            type = DeviceType.FIRE_TV;
        }
        else {
            type = DeviceType.MOBILE;
        }
        return type;
    }

    public enum AnalyticsEventType {
        EVENT_MEDIA_PLAYER_TS,
        EVENT_INCOMING_CC_TEXT,
        EVENT_NEW_BROADCAST_AD,
        EVENT_NEW_METADATA,
        EVENT_NEW_METADATA_608,
        EVENT_NEW_METADATA_TTML,
        EVENT_NEW_TIMED_METADATA,
        EVENT_PING_REQUEST,
        EVENT_AD_POD_END,
        EVENT_SMART_XML,
        EVENT_STREAM_BEACON,
        EVENT_UPDATE_BID,
        EVENT_SEEK_STARTED,
        REQUEST_CC_CLEAR_FROM_TEXTBOX,
        REQUEST_CC_PRINT_TO_TEXTBOX,
        SHOW_BLACK_SCREEN,
        EVENT_SLATE_START,
        EVENT_SLATE_END,
        EVENT_USER_DATA,
        EVENT_CHROMECAST_USER_DATA,
        EVENT_AD_FREE_POD,
        EVENT_NEW_EVENT,
        EVENT_INCOMING_VAST_AD,
        EVENT_VAST_CLICKED,
        EVENT_VAST_ICON_DISPLAYED,
        EVENT_VAST_ICON_CLICKED,
        REQUEST_GO_LIVE,
        REQUEST_RESTART_VIDEO_SESSION,
        REQUEST_VIDEO_FAILOVER,
        REQUEST_SEEK,
        SET_BITRATE,
        SHOW_CLICKTHROUGH_DIALOG,
        EVENT_DIALOG_DISMISSED,
        UPDATE_PLAY_PAUSE_ICON,
        REQUEST_TOGGLE_PP,
        EVENT_AD_25_PERCENT,
        EVENT_AD_50_PERCENT,
        EVENT_AD_75_PERCENT,
        EVENT_AD_COMPLETE,
        HANDLE_ADOBE_COMMAND,
        HANDLE_CONFIG_COMMAND,
        EVENT_STREAM_CHANGED,
        EVENT_JALVILIX_STREAM_METADATA_CHANGED,
        LOAD_REQUESTED,
        EVENT_STREAM_TIME
    }
    // ----------------------------------------------------------
    // Interface
    // ----------------------------------------------------------
    public interface AnalyticsEventListener {
        /**
         * AnalyticsManager hands each event and its data to every tracker's onAdEvent and always
         * returns false.
         */
        public boolean onEnumEvent(AnalyticsEventType event, Bundle data);
    }

}
