package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import app.resources.ResourceIds;
import com.media.sdk.R;

import com.jalvilix.androidsdk.player.PlayerUiView.ControlBarButton;
import com.jalvilix.androidsdk.player.PlayerUiView.ControlBarIcon;
import com.jalvilix.androidsdk.player.PlayerUiView.ControlBarPosition;
import com.jalvilix.androidsdk.util.CcEventTracker;
import com.jalvilix.androidsdk.util.InteractionListener;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class represents a controller that provides media control
 * interface for an Jalvilix player.
 * <p>
 * It includes buttons with play/pause, seek bar, full screen on/off,
 * closed caption on/off and go live.
 */

public class JalvilixControlBarUI extends RelativeLayout
    implements SeekBarUi.SeekBarUiListener, View.OnClickListener {

    private RelativeLayout bottomBarHolder;

    private RelativeLayout controlBar;

    private Context context;
    private InteractionListener interactionListener;

    private RelativeLayout topBarHolder;
    private TextView videoTitleView;
    private View topBarBackground;
    private View bottomBarBackground;
    private PlayerUiView.ControlBarPosition videoTitlePosition;

    private ArrayList<PlayerUiView.ControlBarButton> leftViews;
    private ArrayList<PlayerUiView.ControlBarButton> rightViews;

    private boolean autoHide;
    private boolean autoTitle;

    /**
     * All three arrays are indexed by enum ordinal. They are sized from values(), so new enum
     * constants fit automatically, but their slots stay null or false until they are set.
     */
    private boolean buttonActive[];
    private View buttons[];
    private Drawable icons[];
    private CcEventTracker listener;
    private boolean playing = false;
    private long duration;
    private long lastGoLiveTime = -1;

    protected enum PlaybackMode {
        LIVE, VOD;

        public static PlaybackMode fromOrdinal(int i) {
            // An out-of-range ordinal throws ArrayIndexOutOfBoundsException.
            return values()[i];
        }
    }

    private boolean hidden;

    private int hideTimeoutDur;

    // Properties for UI changes.
    private String liveTextColor;
    private String delayedLiveTextColor;

    private String liveText;
    private String delayedLiveText;

    /**
     * Constructor for creating {@code JalvilixControlBarUI} with a given {@link Context}
     * and {@link AttributeSet}.
     * <p>
     * It initializes all the screen elements.
     *
     * @param context The {@link Context} that this control should run in
     * @param attrs The {@link AttributeSet} whose attributes will be applied to this control
     */
    public JalvilixControlBarUI(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Set some default preferences
        videoTitlePosition = PlayerUiView.ControlBarPosition.TOP;

        playing = false;
        hidden = false;
        hideTimeoutDur = 2500;

        liveTextColor = "#FFFFFF";
        delayedLiveTextColor = "#FFFFFF";

        // Default live button texts
        liveText = "LIVE";
        delayedLiveText = "Go LIVE";

        initViews(context);
    }

    private void initViews(Context context) {

        this.context = context;

        // Inflate the whole control bar view
        View view = LayoutInflater.from(context).inflate(R.layout.control_bar, null);

        controlBar = (RelativeLayout)view.findViewById(R.id.controlBar);

        topBarHolder = (RelativeLayout)view.findViewById(R.id.topBarHolder);
        bottomBarHolder = (RelativeLayout)view.findViewById(R.id.bottomBarHolder);

        topBarBackground = view.findViewById(R.id.topBarBackground);
        bottomBarBackground = view.findViewById(R.id.bottomBarBackground);

        videoTitleView = (TextView)view.findViewById(R.id.videoTitle);

        icons = new Drawable[ControlBarIcon.values().length];
        icons[ControlBarIcon.PLAY.ordinal()] = getResources().getDrawable(
                ResourceIds.play);
        icons[ControlBarIcon.PAUSE.ordinal()] = getResources().getDrawable(
                ResourceIds.pause);
        icons[ControlBarIcon.CC_ON.ordinal()] = getResources().getDrawable(
                ResourceIds.captions_selected);
        icons[ControlBarIcon.CC_OFF.ordinal()] = getResources().getDrawable(
                ResourceIds.captions);
        icons[ControlBarIcon.BITRATE.ordinal()] = getResources().getDrawable(
                ResourceIds.settings);
        icons[ControlBarIcon.BITRATE_ON.ordinal()] = getResources().getDrawable(
                ResourceIds.settings_selected);
        icons[ControlBarIcon.FULLSCREEN_ON.ordinal()] =
                getResources().getDrawable(ResourceIds.fullscreen);
        icons[ControlBarIcon.FULLSCREEN_OFF.ordinal()] =
                getResources().getDrawable(ResourceIds.fullscreen_none);
        // A null here means no custom drawable. updateButtonIcons skips null entries and keeps the
        // seek bar's own look.
        icons[ControlBarIcon.SEEKBAR_PROGRESS.ordinal()] = null;
        icons[ControlBarIcon.SEEKBAR_THUMB.ordinal()] = null;

        buttons = new View[ControlBarButton.values().length];
        buttons[ControlBarButton.PLAY.ordinal()] =
                view.findViewById(R.id.playToggle);
        buttons[ControlBarButton.FULLSCREEN.ordinal()] =
                view.findViewById(R.id.fullscreenButton);
        buttons[ControlBarButton.GO_LIVE.ordinal()] =
                view.findViewById(R.id.liveButton);
        buttons[ControlBarButton.CC.ordinal()] =
                view.findViewById(R.id.closedCaptionButton);
        buttons[ControlBarButton.CHANNEL_TITLE.ordinal()] =
                view.findViewById(R.id.channelTitle);

        buttons[ControlBarButton.TOTAL_TIME.ordinal()] =
                view.findViewById(R.id.videoTime);

        buttons[ControlBarButton.SEEKBAR.ordinal()] =
                view.findViewById(R.id.seekBar);

        buttonActive = new boolean[ControlBarButton.values().length];
        for (int i = 0; i < buttonActive.length; i++) {
            buttonActive[i] = false;
        }

        // Fullscreen starts active, so the first updateButtonIcons call shows FULLSCREEN_ON.
        buttonActive[ControlBarButton.FULLSCREEN.ordinal()] = true;

        autoTitle = true;
        autoHide = true;

        // Add the whole layout to the control bar
        addView(view);

        // Register seek bar listener
        ((SeekBarUi)buttons[ControlBarButton.SEEKBAR.ordinal()]).
                setJalvilixSeekBarUIListener(this);

        leftViews = new ArrayList<ControlBarButton>();
        leftViews.add(ControlBarButton.PLAY);

        rightViews = new ArrayList<ControlBarButton>();
        rightViews.add(ControlBarButton.FULLSCREEN);
        rightViews.add(ControlBarButton.GO_LIVE);
        rightViews.add(ControlBarButton.CC);
        rightViews.add(ControlBarButton.CHANNEL_TITLE);
        rightViews.add(ControlBarButton.TOTAL_TIME);

        // Every present button gets this class as its click listener, including non-clickable ones
        // such as the time label and the seek bar. onClick ignores any view it does not match.
        for (ControlBarButton cb : ControlBarButton.values()) {
            View b = buttons[cb.ordinal()];
            if (b != null) {
                b.setOnClickListener(this);
                b.setVisibility(VISIBLE);
            }
        }
        // Runs after all views start out VISIBLE, so the initial chains include every listed
        // button.
        relayoutButtons();
    }

    private void notifyListener(CcEventTracker.CcEvent event, Bundle data) {
        // A null event is dropped. onClick relies on this for clicks that map to no event and for
        // go-live clicks that are rate-limited.
        if (event == null) {
            return;
        }

        if (listener != null) {
            listener.onUiEvent(event, data);
        }
    }

    private void setLiveButton(String text, int color) {
        SpannableString spanString = new SpannableString(text);
        // The bold span covers the whole text. An empty text produces an empty span.
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        ((Button)buttons[ControlBarButton.GO_LIVE.ordinal()]).setText(spanString);
        ((Button)buttons[ControlBarButton.GO_LIVE.ordinal()]).setTextColor(color);
    }

    /**
     * Lays out the two button groups as chains. The first visible view in rightViews is pinned to
     * the parent's right edge with the corner margin, and each later visible view sits LEFT_OF the
     * previous visible one with the between-views margin. leftViews mirrors this from the left
     * edge. List order therefore decides the on-screen order, running from the edge inward. Every
     * view in either list must be present in the inflated layout, or b is null and this throws.
     */
    private void relayoutButtons() {

        View rightHand = null;
        View leftHand = null;

        // Rebuild relative layout rules for the right-hand corner group
        for (ControlBarButton cb : rightViews) {

            View b = buttons[cb.ordinal()];

            // Only do layout for visible views
            if (b.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams rp =
                        (RelativeLayout.LayoutParams)b.getLayoutParams();
                // Clears any rule left by an earlier pass before new ones are added. A view that
                // used to be the corner anchor would otherwise keep ALIGN_PARENT_RIGHT and also be
                // LEFT_OF its neighbour.
                rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                rp.addRule(RelativeLayout.RIGHT_OF, 0);
                rp.leftMargin = 0;
                // The dimension is divided by density, turning a pixel value back into a dp number
                // that is then used as pixels. For example, 16dp at density 2.0 becomes 32px / 2 =
                // 16px.
                rp.rightMargin =
                        (int)(getResources().
                                getDimension(R.dimen.control_bar_margin_between_views)/
                        getResources().getDisplayMetrics().density);
                if (rightHand == null) {
                    rp.addRule(RelativeLayout.LEFT_OF, 0);
                    rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rp.rightMargin =
                            (int)(getResources().
                                    getDimension(R.dimen.
                                            control_bar_margin_between_corner)/
                                    getResources().getDisplayMetrics().density);
                }
                else {
                    // Anchoring depends on the previous view having a real id. Views without an id
                    // (getId() == -1) cannot be chained.
                    rp.addRule(RelativeLayout.LEFT_OF, rightHand.getId());
                }
                b.setLayoutParams(rp);
                b.requestLayout();
                rightHand = b;
            }
        }

        // Rebuild relative layout rules for the left-hand corner group
        for (ControlBarButton cb : leftViews) {
            View b = buttons[cb.ordinal()];
            if (b.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams rp =
                        (RelativeLayout.LayoutParams)b.getLayoutParams();
                rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                // The same reset as in the right-hand loop, applied to the opposite-side rules.
                rp.addRule(RelativeLayout.LEFT_OF, 0);
                rp.rightMargin = 0;
                rp.leftMargin =
                        (int)(getResources().
                                getDimension(R.dimen.control_bar_margin_between_views)/
                                getResources().getDisplayMetrics().density);
                if (leftHand == null) {
                    rp.addRule(RelativeLayout.RIGHT_OF, 0);
                    rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rp.leftMargin =
                            (int)(getResources().
                                    getDimension(R.dimen.
                                            control_bar_margin_between_corner)/
                                    getResources().getDisplayMetrics().density);
                }
                else {
                    rp.addRule(RelativeLayout.RIGHT_OF, leftHand.getId());
                }
                b.setLayoutParams(rp);
                b.requestLayout();
                leftHand = b;
            }
        }

        controlBar.requestLayout();
    }

    @SuppressWarnings("deprecation")
    private void updateButtonIcons() {
        // Icons are set only from the stored state, so this can be called again at any time
        // without side effects beyond redrawing.
        if (playing) {
            ((ImageButton)buttons[ControlBarButton.PLAY.ordinal()]).
                    setImageDrawable(icons[ControlBarIcon.PAUSE.ordinal()]);
        } else {
            ((ImageButton)buttons[ControlBarButton.PLAY.ordinal()]).
                    setImageDrawable(icons[ControlBarIcon.PLAY.ordinal()]);
        }

        if (buttonActive[ControlBarButton.CC.ordinal()]) {
            ((ImageButton)buttons[ControlBarButton.CC.ordinal()]).
                    setImageDrawable(icons[ControlBarIcon.CC_ON.ordinal()]);
        } else {
            ((ImageButton)buttons[ControlBarButton.CC.ordinal()]).
                    setImageDrawable(icons[ControlBarIcon.CC_OFF.ordinal()]);
        }

        if (buttonActive[ControlBarButton.FULLSCREEN.ordinal()]) {
            ((ImageButton)buttons[ControlBarButton.FULLSCREEN.ordinal()]).
                    setImageDrawable(icons[ControlBarIcon.FULLSCREEN_ON.ordinal()]);
        } else {
            ((ImageButton)buttons[ControlBarButton.FULLSCREEN.ordinal()]).
                    setImageDrawable(icons[ControlBarIcon.FULLSCREEN_OFF.ordinal()]);
        }

        SeekBarUi bar =
                (SeekBarUi)buttons[ControlBarButton.SEEKBAR.ordinal()];
        if (icons[ControlBarIcon.SEEKBAR_PROGRESS.ordinal()] != null) {
            bar.setProgressDrawable(icons[ControlBarIcon.SEEKBAR_PROGRESS.ordinal()]);
        }
        if (icons[ControlBarIcon.SEEKBAR_THUMB.ordinal()] != null) {
            bar.setThumbDrawable(icons[ControlBarIcon.SEEKBAR_THUMB.ordinal()]);
        }
    }

    @Override
    public void onProgressChanged(float percent) {
        // The cast to int happens before the multiply, so the fraction is dropped first: 42.7% of
        // a 600000 ms duration gives 42 * 600000 / 100 = 252000, not 256200. The label therefore
        // moves in whole-percent steps.
        updateTimeLabel(((int)(percent) * duration) / 100, duration);
        notifyListener(CcEventTracker.CcEvent.UI_INTERRACT, null);
    }

    @Override
    public void onSeekRequested(float percent) {
        /* Keep the seek target just short of the very end */
        if (percent >= 99.5) {
            // A seek request past 99.5% is clamped to 99.5%. With a 600000 ms duration, a drag to
            // 100% asks for 597000 ms rather than the very end of the media.
            percent = (float) 99.5;
        }

        Bundle data = new Bundle();
        // The seek position uses the duration last stored by updateTimeLabel. It is the raw
        // percentage scaled by that duration, so 50% of 600000 gives 300000. If no label update
        // has happened yet, duration is still zero and every seek asks for position 0.
        data.putLong("seekPosition", (long) ((percent / 100f) * (duration)));
        notifyListener(CcEventTracker.CcEvent.SEEK_REQUEST, data);
    }

    @Override
    public void onSeekCompleted() {
        notifyListener(CcEventTracker.CcEvent.UI_INTERRACT, null);
    }

    protected boolean getAutoHide() {
        return autoHide;
    }

    /**
     * Get the bottom view holder used by this {@code JalvilixControlBarUI}.
     *
     * @return
     *      The bottom view holder used by this {@code JalvilixControlBarUI}.
     */
    public View getBottomView() {
        Logger.debug("JalvilixControlBar", "JalvilixControlBarUI::getBottomView: " +
                (bottomBarHolder == null));
        return bottomBarHolder;
    }

    /**
     * Get the time-out duration that this {@code JalvilixControlBarUI} auto-hides the UI.
     *
     * @return
     *      The time-out duration that this {@code JalvilixControlBarUI} auto-hides the UI.
     */
    protected int getHideTimeoutDur() {
        return hideTimeoutDur;
    }

    /**
     * Get the media route button of this control bar.
     *
     * @return
     *      The media route button, created on first use if none was registered.
     */
    protected MediaRouteButton getMediaRouteButton() {
        // This throws ClassCastException if something other than a MediaRouteButton is stored in
        // that slot.
        MediaRouteButton button =
                (MediaRouteButton)buttons[ControlBarButton.MEDIA_ROUTE.ordinal()];

        // The fallback button is created only once and is cached in buttons. It is added to the
        // top bar as INVISIBLE, so the caller must make it visible. It is not part of the relayout
        // lists and gets no click listener.
        if (button == null) {
            // Must create a button if there is none
            button = new MediaRouteButton(this.context);
            RelativeLayout.LayoutParams p =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.topMargin = 10;
            p.rightMargin = 10;
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            button.setLayoutParams(p);

            button.setVisibility(View.INVISIBLE);
            button.setBackgroundColor(Color.WHITE);
            topBarHolder.addView(button);

            buttons[ControlBarButton.MEDIA_ROUTE.ordinal()] = button;
        }

        return button;
    }

    /**
     * Get the top view holder used by this {@code JalvilixControlBarUI}.
     *
     * @return
     *      The top view holder used by this {@code JalvilixControlBarUI}.
     */
    public View getTopView() {
        Logger.debug("JalvilixControlBar", "JalvilixControlBarUI::getTopView: " +
                (topBarHolder == null));
        return topBarHolder;
    }

    protected void resetState() {
        // Set default UI.
        setDelayedLive(false);

        // Clearing bypasses setVideoTitle, so it works even when autoTitle is off.
        videoTitleView.setText("");

        setButtonVisibility(ControlBarButton.CC, View.INVISIBLE);
    }

    /**
     * Get current value of a given {@code ControlBarButton}.
     *
     * @return
     *      The current value of a given {@code ControlBarButton}, {@code true} when it's active, otherwise {@code false}.
     */
    public boolean isButtonActive(PlayerUiView.ControlBarButton button) {
        Logger.debug("JalvilixControlBar", "JalvilixControlBarUI::isButtonActive: " + button);
        return this.buttonActive[button.ordinal()];
    }

    /**
     * Enable/Disable button with a non-visual state.
     *
     * @param button
     *      The {@code ControlBarButton} to be changed.
     * @param active
     *      When it is set to {@code true}, the button will be enabled and becomes {@code true}.
     */
    public void setButtonActive(PlayerUiView.ControlBarButton button,
                                boolean active) {
        Logger.debug("JalvilixControlBar", "JalvilixControlBarUI::setButtonActive: " +
                button + " | " + active);
        this.buttonActive[button.ordinal()] = active;
        updateButtonIcons();
    }

    /**
     * Enable/Disable view on the control bar.
     *
     * @param button
     *      The {@code ControlBarButton} to be changed.
     * @param visibility
     *      The {@code ControlBarButton} will become visible when it is set to {@code View.VISIBLE}.
     */
    public void setButtonVisibility(PlayerUiView.ControlBarButton button,
                                     int visibility) {
        View b = buttons[button.ordinal()];
        if (b != null) {
            // Invisible buttons are collapsed to 'gone' so the layout closes the gap.
            if (visibility == View.INVISIBLE) {
                visibility = View.GONE;
            }
            b.setVisibility(visibility);
            // Every visibility change rebuilds the whole left and right chain. This is needed
            // because each button's anchor is the previous visible button in the list.
            relayoutButtons();
        }
    }

    @Override
    public void onClick(View v) {
        CcEventTracker.CcEvent event = null;
        Bundle data = null;

        // React to the event
        if (v == buttons[ControlBarButton.PLAY.ordinal()]) {
            event = CcEventTracker.CcEvent.PLAY_BUTTON_CLICK;
        } else if(v == buttons[ControlBarButton.GO_LIVE.ordinal()]) {
            // Rate limit go live requests
            if (new Date().getTime() - lastGoLiveTime > 4000) {
                event = CcEventTracker.CcEvent.GO_LIVE_REQUEST;
                lastGoLiveTime = new Date().getTime();
            } else {
                Logger.debug("JalvilixControlBar", "Go live request ignored.");
            }
        } else if(v == buttons[ControlBarButton.CC.ordinal()]) {
            event = CcEventTracker.CcEvent.CC_BUTTON_CLICK;
            data = new Bundle();
            data.putBoolean("fromUser", true);
        } else if(v == buttons[ControlBarButton.FULLSCREEN.ordinal()]) {
            event = CcEventTracker.CcEvent.FULLSCREEN_BUTTON_CLICK;
        }

        // Propagate the event up
        notifyListener(event, data);

        // Update user interaction without resolving the event
        if (interactionListener != null) {
            interactionListener.onInteraction();
        }
    }

    /**
     * Update the displayed time label.
     * <p>
     * Some example:
     * <br>With a known duration, it will be displayed as {@code currentTime/totalTime}.
     * <br>Without one ({@code totalTime <= -1}), it will be displayed as {@code currentTime}.
     *
     * @param currentTime
     *      The current time point.
     * @param totalTime
     *      The duration of the video.
     */
    public void updateTimeLabel(long currentTime, long totalTime) {
        // The total passed in here becomes the duration that both onProgressChanged and
        // onSeekRequested scale against. Passing -1 for live content makes later seek targets
        // negative, so callers should switch the mode and hide the seek bar first.
        duration = totalTime;
        // No known duration
        if(totalTime <= -1){
            ((TextView)buttons[ControlBarButton.TOTAL_TIME.ordinal()]).
                    setText(TimeFormatter.format(currentTime));
        } else {
            String totalTimeLabel =
                    TimeFormatter.format(currentTime) +
                            "/" + TimeFormatter.format(totalTime);
            ((TextView)buttons[ControlBarButton.TOTAL_TIME.ordinal()]).
                    setText(totalTimeLabel);
        }
    }

    /**
     * Set the title bar to display the given title.
     *
     * @param vidTitle
     *      The String to be displayed on the title bar.
     * @param auto
     *      True if this request is initiated by automatic callback from library.
     */
    public void setVideoTitle(String vidTitle, boolean auto) {
        // When autoTitle is off, only automatic titles are ignored, and calls made by the app
        // still go through. A null title with BOTTOM position throws on length().
        if (!autoTitle && auto) {
            return;
        }

        // Truncate the title after 50 chars if it's in bottom position
        if (videoTitlePosition == PlayerUiView.ControlBarPosition.BOTTOM &&
                vidTitle.length() > 50) {
            // A title longer than 50 characters becomes its first 50 characters plus "...", 53 in
            // total. The title is only shortened when the position is BOTTOM, at the time it is
            // set; changing the position later does not re-truncate it.
            vidTitle = vidTitle.substring(0, 50) + "...";
        }

        videoTitleView.setText(vidTitle);
    }

    protected void setAdMarkers(double[] adMarkers) {
        ((SeekBarUi)buttons[ControlBarButton.SEEKBAR.ordinal()]).setAdMarkers(adMarkers);
    }

    /**
     * Enable/Disable auto-hide feature for this {@code JalvilixControlBarUI}.
     *
     * @param state
     *      Set this flag to {@code true} to enable auto-hide, otherwise to disable.
     */
    public void setAutoHide(boolean state) {
        Logger.debug("JalvilixControlBar", "JalvilixControlBarUI::setAutoHide: " + state);
        autoHide = state;
        notifyListener(CcEventTracker.CcEvent.CONTROL_BAR_AUTO_HIDE_CHANGED, null);
    }

    /**
     * Enable/Disable auto-title feature for this {@code JalvilixControlBarUI}.
     *
     * @param state
     *      Set this flag to {@code true} to enable auto-title, otherwise to disable.
     */
    public void setAutoTitle(boolean state) {
        Logger.debug("JalvilixControlBar", "JalvilixControlBarUI::setAutoTitle: " + state);
        autoTitle = state;
    }

    /**
     * Set the channel title shown on the control bar.
     *
     * @param title
     *      Channel name.
     */
    public void setChannelTitle(String title) {
        Logger.debug("JalvilixControlBar", "JalvilixControlBarUI::setChannelTitle: " + title);
        ((TextView)buttons[ControlBarButton.CHANNEL_TITLE.ordinal()]).
                setText(title);
        // A null or empty title hides the channel label. The relayout is not rerun here, so
        // neighbours keep their old anchors until the next setButtonVisibility call.
        if (title != null && title.length() > 0) {
            buttons[ControlBarButton.CHANNEL_TITLE.ordinal()].setVisibility(View.VISIBLE);
        } else {
            buttons[ControlBarButton.CHANNEL_TITLE.ordinal()].setVisibility(View.INVISIBLE);
        }
    }

    protected void setDelayedLive(boolean val) {
        if(val){
            // parseColor throws IllegalArgumentException if the stored color string is malformed.
            setLiveButton(delayedLiveText, Color.parseColor(delayedLiveTextColor));
        } else {
            setLiveButton(liveText, Color.parseColor(liveTextColor));
        }
    }

    /**
     * Permanently hide/unhide this {@code JalvilixControlBarUI}.
     *
     * @param flag
     *      {@code true} to make this view permanently hidden, otherwise to stop forcing it hidden.
     */
    public void setHidden(boolean flag) {
        Logger.debug("JalvilixControlBar", "JalvilixControlBarUI::setHidden: ");
        hidden = flag;
        if (flag) {
            // Calling with false only clears the flag. The view stays invisible until
            // setVisibility is called again.
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Change the time-out duration after which the controls auto-hide.
     * <p>
     * It's default to 2500.
     *
     * @param hideTimeoutDur
     *      The timeout duration.
     */
    public void setHideTimeoutDur(int hideTimeoutDur) {
        Logger.debug("JalvilixControlBar", "JalvilixControlBarUI::setHideTimeoutDur: " + hideTimeoutDur);
        this.hideTimeoutDur = hideTimeoutDur;
    }

    public void setInteractionListener(InteractionListener interactionListener) {
        Logger.debug("JalvilixControlBar", "JalvilixControlBarUI::setInteractionListener: " +
                (interactionListener == null));
        this.interactionListener = interactionListener;
    }

    protected void setListener(CcEventTracker listener) {
        this.listener = listener;
    }

    /**
     * Register a media route button with this control bar.
     *
     * @param button
     *      The {@code MediaRouteButton} to be used.
     */
    public void setMediaRouteButton(MediaRouteButton button) {

        // A button registered here replaces the slot without being added to any layout or given a
        // click listener. The caller owns where it is placed.
        buttons[ControlBarButton.MEDIA_ROUTE.ordinal()] = button;
    }

    protected void setPlaybackMode(PlaybackMode playbackMode) {
        // Any mode other than VOD, which currently means LIVE, shows go-live and hides the seek
        // bar and time label.
        if (playbackMode == PlaybackMode.VOD) {
            setButtonVisibility(
                    ControlBarButton.GO_LIVE, View.INVISIBLE);
            setButtonVisibility(
                    ControlBarButton.SEEKBAR, View.VISIBLE);
            setButtonVisibility(
                    ControlBarButton.TOTAL_TIME, View.VISIBLE);
        } else {
            setButtonVisibility(
                    ControlBarButton.GO_LIVE, View.VISIBLE);
            setButtonVisibility(
                    ControlBarButton.SEEKBAR, View.INVISIBLE);
            setButtonVisibility(
                    ControlBarButton.TOTAL_TIME, View.INVISIBLE);
        }

        // Ensure this is always visible
        setButtonVisibility(
                ControlBarButton.PLAY, View.VISIBLE);
    }

    protected void setPlaying(boolean val) {
        playing = val;
        updateButtonIcons();
    }

    protected void setSeekProgress(int seekProgress) {
        ((SeekBarUi)buttons[ControlBarButton.SEEKBAR.ordinal()]).
                setProgress(seekProgress);
    }

    /**
     * Change the position of the video title holder, {@code ControlBarPosition.TOP} or {@code ControlBarPosition.BOTTOM}.
     *
     * @param position
     *      The position of the video title holder on the screen.
     * @see PlayerUiView.ControlBarPosition
     */
    public void setVideoTitlePosition(PlayerUiView.ControlBarPosition position) {
        Logger.debug("JalvilixControlBar", "JalvilixControlBarUI::setVideoTitlePosition: " + position);
        videoTitlePosition = position;

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)topBarHolder.getLayoutParams();

        if (position == ControlBarPosition.TOP) {
            params.addRule(ALIGN_PARENT_BOTTOM, 0);
            // Both vertical rules are set explicitly each time, so switching back and forth never
            // leaves the holder pinned to both edges. A null position changes nothing but is still
            // stored.
            params.addRule(ALIGN_PARENT_TOP, 1);
            topBarBackground.setVisibility(VISIBLE);
        } else if (position == ControlBarPosition.BOTTOM) {
            params.addRule(ALIGN_PARENT_BOTTOM, 1);
            params.addRule(ALIGN_PARENT_TOP, 0);
            topBarBackground.setVisibility(INVISIBLE);
        }

        topBarHolder.setLayoutParams(params);
    }

    @Override
    public void setVisibility(int val) {
        // While the bar is hidden, every visibility request, including VISIBLE, is forced to
        // INVISIBLE. setHidden(false) does not show the bar again; a later setVisibility call must
        // do that.
        super.setVisibility((hidden ? View.INVISIBLE : val));
    }

    @Override
    public void startAnimation(Animation animation) {
        // Animations are dropped while the bar is hidden, so that a fade-in cannot bring the bar
        // back.
        if (hidden) {
            return;
        }
        super.startAnimation(animation);
    }
}
