/*
 * A callback interface through which UI views report each user action as a CcEvent, plus an
 * optional Bundle of details.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * Receives the input of the player's views (video area, control bar, captions). PlayerUIManager
 * implements it; the views call onUiEvent.
 */
public interface CcEventTracker {

    enum CcEvent {
        PLAY_BUTTON_CLICK,
        VIDEO_VIEW_CLICK,
        VIDEO_VIEW_ENTER_KEY_PRESS,
        WHY_THIS_AD_CLICK,
        OVERLAY_BUTTON_CLICK,
        CC_BUTTON_CLICK,
        CC_SETTINGS_OPEN,
        SEEK_REQUEST,
        FULLSCREEN_BUTTON_CLICK,
        GO_LIVE_REQUEST,
        DIALOG_DISMISSED,
        SET_BITRATE_REQUEST,
        SWIPE,
        UI_INTERRACT,
        CONTROL_BAR_AUTO_HIDE_CHANGED
    }

    /**
     * What the Bundle holds depends on the event and on the view that sends it.
     */
    void onUiEvent(CcEvent event, Bundle data);
}
