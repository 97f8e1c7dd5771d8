/*
 * A custom view that hosts the player's inflated UI layout. It exposes the video, control-bar and
 * closed-caption subviews through three small inner API objects. The constructor creates the API
 * objects and then inflates the layout, so the subview fields are set before any API call reaches
 * them. Each API method forwards to its matching subview. setListener wires one event tracker into
 * the video, caption and control-bar views.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.media.sdk.R;

import com.jalvilix.androidsdk.util.CcEventTracker;
import com.google.vr.sdk.widgets.video.VrVideoView;

@SuppressWarnings("unused")
public class PlayerUiView extends RelativeLayout {

    /**
     * Subviews found by id in the inflated layout. They are set once in initViews and read by the
     * inner API classes at call time.
     */
    protected JalvilixControlBarUI controlBarView;
    protected JalvilixCCUI ccView;
    protected JalvilixVideoUI videoView;
    protected JalvilixVpaidView vpaidView;

    //Public interface
    @SuppressWarnings("WeakerAccess")
    public ClosedCaptionApi closedCaptionApi;

    @SuppressWarnings("WeakerAccess")
    public ControlBarApi controlBarApi;

    @SuppressWarnings("WeakerAccess")
    public VideoApi videoApi;

    public PlayerUiView(Context context) {
        super(context);
        closedCaptionApi = new ClosedCaptionApi();
        controlBarApi = new ControlBarApi();
        videoApi = new VideoApi();
        initViews(context);
    }

    /**
     * Inflates the player UI layout, looks up its inner views and adds the layout to this view.
     */
    private void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent, so its root layout params are not applied;
        // addView below attaches it with default params.
        RelativeLayout uiRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.player_ui, null);

        videoView = uiRelativeLayout.findViewById(R.id.jalvilixVideo);
        videoView.setMaxNumDebugMessages(30);

        controlBarView = uiRelativeLayout.findViewById(R.id.jalvilixControlBar);
        ccView = uiRelativeLayout.findViewById(R.id.jalvilixCC);
        vpaidView = uiRelativeLayout.findViewById(R.id.adVpaidView);

        //Add the UI Holder to this view
        addView(uiRelativeLayout);

    }

    /**
     * One tracker is shared by the video, caption and control-bar views; the VPAID view is not
     * given it.
     */
    protected void setListener(CcEventTracker eventTracker){
        videoView.setListener(eventTracker);
        ccView.setListener(eventTracker);
        controlBarView.setListener(eventTracker);
    }

    /**
     * A non-static inner class, so its methods use the enclosing view's videoView field.
     */
    public class VideoApi {
        public void setAdFullScreenButtonEnabled(boolean enabled) {
            videoView.setAdFullScreenButtonEnabled(enabled);
        }
        public void setAdFullScreenButtonVisibility(int visibility) {
            videoView.setAdFullScreenButtonVisibility(visibility);
        }
        /**
         * These return the size of the video subview, not of this whole layout. Both are 0 until
         * Android has laid the view out.
         */
        public final int getHeight() {
            return videoView.getHeight();
        }
        public final int getWidth() {
            return videoView.getWidth();
        }
        /**
         * Assigns the icon the video view shows for one of the ButtonState values.
         */
        public void setButtonIcon(ButtonState buttonState, Drawable icon) {
            videoView.setButtonIcon(buttonState, icon);
        }
        @SuppressWarnings({"unused", "WeakerAccess"})
        public JalvilixSurfaceView getSurfaceView() {
            return videoView.getSurfaceView();
        }

        protected VrVideoView getVrView(){
           return videoView.getVrView();
        }

    }

    public class ControlBarApi {

        public void setButtonVisibility(ControlBarButton button, int visibility) {
            controlBarView.setButtonVisibility(button, visibility);
        }

        public void setVisibility(int visibility) {
            // INVISIBLE and GONE hide the bar; VISIBLE shows it.
            controlBarView.setHidden(visibility != View.VISIBLE);

        }

    }

    public class ClosedCaptionApi {
        public void setTextSize(int closedCaptionTextSize) {
            ccView.setClosedCaptionTextSize(closedCaptionTextSize);
        }
        /**
         * Every visibility change is followed by a refresh of the caption view.
         */
        public void setVisibility(int visibility) {
            ccView.setClosedCaptionVisibitility(visibility);
            ccView.refresh();
        }
    }

    /**
     * States that setButtonIcon can assign icons for.
     */
    public enum ButtonState {
        PLAY,
        PAUSE,
        ERROR
    }

    public enum ControlBarIcon {
        BITRATE,
        BITRATE_ON,
        CC_OFF,
        CC_ON,
        FULLSCREEN_OFF,
        FULLSCREEN_ON,
        PAUSE,
        PLAY,
        SEEKBAR_PROGRESS,
        SEEKBAR_THUMB
    }

    /**
     * Buttons whose visibility ControlBarApi.setButtonVisibility can set.
     */
    public enum ControlBarButton {

        CC,
        CHANNEL_TITLE,
        FULLSCREEN,
        GO_LIVE,
        PLAY,
        SEEKBAR,
        TOTAL_TIME,
        MEDIA_ROUTE;
    }

    public enum ControlBarPosition {
        BOTTOM,
        TOP
    }

}
