/*
 * Turns player events (onPlayerEvent), library events (onEnumEvent) and view callbacks (onUiEvent)
 * into changes on the video, caption and control-bar views. Most changes are packed as a Message
 * whose what is a UiMessage ordinal, usually with a Bundle of arguments, and posted to a Handler
 * on the main looper, which applies them to the views in posting order. Almost every entry point
 * first calls checkClosed, so after close() calls become logged no-ops. Shared state is small: the
 * ccStarted flag that announces captions once, the single pending autoHideTask, and the context
 * that close() clears.
 */
package com.jalvilix.androidsdk.player;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.VideoSdk;
import jalvilix.core.PlayerEvent;
import jalvilix.core.PlayerEventListener;
import app.analytics.DeviceDetector.AnalyticsEventListener;
import app.analytics.DeviceDetector.AnalyticsEventType;

import com.jalvilix.androidsdk.player.JalvilixControlBarUI.PlaybackMode;
import com.jalvilix.androidsdk.player.PlayerUiView.ButtonState;
import com.jalvilix.androidsdk.util.CcEventTracker;
import com.jalvilix.androidsdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as listener for three event sources; onPlayerEvent and onEnumEvent return false in
 * every path.
 */
public class PlayerUIManager extends BasePlayer implements CcEventTracker, PlayerEventListener, AnalyticsEventListener {
    /**
     * The three views come from the PlayerUiView given to the constructor; most handler branches
     * null-check them before use.
     */
    private JalvilixVideoUI videoUi;
    private JalvilixCCUI ccUi;
    private JalvilixControlBarUI controlBar;
    /**
     * Created once in the constructor; every posting method needs it, so none may run before
     * construction finishes.
     */
    private Handler messageHandler;
    /**
     * Set by the first caption after construction or reset(), so VIDEO_CC_AVAILABLE is posted once
     * per session; reset() clears it.
     */
    private boolean ccStarted = false;
    /**
     * The one auto-hide task; refreshAutoHide removes it before posting again, so at most one copy
     * is pending.
     */
    private Runnable autoHideTask;
    /**
     * Used to load the fade animations and the UI mode service; once close() sets it to null, the
     * show and hide branches of the handler return without animating.
     */
    private Context context;

    public PlayerUIManager(Context context, PlayerUiView jalvilixPlayerView) {
        this.context = context;
        this.videoUi = jalvilixPlayerView.videoView;
        this.controlBar = jalvilixPlayerView.controlBarView;
        this.ccUi = jalvilixPlayerView.ccView;
        jalvilixPlayerView.setListener(this);
        createHandler();
        // Built after the handler exists, because it is posted through messageHandler.
        autoHideTask = new Runnable() {
            @Override
            public void run() {
                // Checked again at run time because auto-hide may have been turned off, or the bar
                // hidden, after the task was posted.
                if (controlBar.getAutoHide() && isControlBarVisible())
                    hideControlBar();
            }
        };
    }

    // Control Bar
    private boolean isControlBarVisible() { return this.controlBar.getVisibility() == View.VISIBLE; }
    /**
     * No closed or visibility check here, so a bar that is already visible gets its fade-in
     * replayed and its timer restarted.
     */
    private void sendShowControlBar() {
        this.messageHandler.obtainMessage(UiMessage.ShowControlBar.ordinal()).sendToTarget();
    }
    protected void hideControlBar() {
        sendHideControlBar(false);
    }
    /**
     * Visibility is read on the calling thread when posting; isTest travels in the bundle so the
     * handler can make the bar invisible at once instead of waiting for the fade-out to end.
     */
    private void sendHideControlBar(boolean isTest) {
        if (checkClosed()) return;
        if (!isControlBarVisible()) return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("isTest", isTest);
        this.messageHandler.obtainMessage(UiMessage.HideControlBar.ordinal(), bundle).sendToTarget();
    }
    /**
     * Restarts the timeout from now: with a timeout of 3000 ms, a call at 0 ms and another at 2000
     * ms hide the bar at 5000 ms, not 3000 ms.
     */
    private void refreshAutoHide() {
        this.messageHandler.removeCallbacks(autoHideTask);
        this.messageHandler.postDelayed(autoHideTask, this.controlBar.getHideTimeoutDur());
    }


    // From Player
    protected void updatePlayIcon(boolean isPlaying) {
        if (checkClosed()) return;
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPlaying", isPlaying);

        this.messageHandler.obtainMessage(UiMessage.UpdatePlayIcon.ordinal(), bundle).sendToTarget();
    }
    protected void clearCcText() {
        if (checkClosed()) return;
        this.messageHandler.obtainMessage(UiMessage.ClearCCText.ordinal()).sendToTarget();
    }
    protected void hideAdFullScreenButton() {
        if (checkClosed()) return;
        this.messageHandler.obtainMessage(UiMessage.HideAdFullScreenButton.ordinal()).sendToTarget();
    }
    /**
     * Goes through autoHideControlBar, so this hides a visible bar or shows a hidden one, and does
     * nothing while auto-hide is off.
     */
    protected void refreshAutoHideControlBar() {
        autoHideControlBar(false);
    }
    protected void showStartPlaying() {
        if (checkClosed()) return;
        // Clear any error state before showing playback
        this.setIsOnError(false);
        this.messageHandler.obtainMessage(UiMessage.SetStartPlaying.ordinal()).sendToTarget();
    }
    protected void hideSpinningWheel() {
        if (checkClosed()) return;
        this.messageHandler.obtainMessage(UiMessage.HideSpinningWheel.ordinal()).sendToTarget();
    }
    /**
     * Two effects: the handler makes the CC button visible, and SDK listeners receive
     * VIDEO_CC_AVAILABLE.
     */
    protected void onCcAvailable() {
        if (checkClosed()) return;
        this.messageHandler.obtainMessage(UiMessage.OnCCAvailable.ordinal()).sendToTarget();
        VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_CC_AVAILABLE, null);
    }
    /**
     * Only reports the tap to SDK listeners; nothing on screen changes.
     */
    protected void reportVideoViewTabbed() {
        if (checkClosed()) return;
        VideoSdk.postPlayerEvent(PlayerEvent.VIDEOVIEW_TABBED, null);
    }
    protected void showBlackScreen() {
        if (checkClosed()) return;
        this.messageHandler.obtainMessage(UiMessage.ShowBlackScreen.ordinal()).sendToTarget();
    }
    protected void showSpinningWheel() {
        if (checkClosed()) return;
        this.messageHandler.obtainMessage(UiMessage.ShowSpinningWheel.ordinal()).sendToTarget();
    }

    // From UI buttons
    @Override
    public void onUiEvent(CcEvent event, Bundle bundle) {
        if (checkClosed()) return;

        // Play clicks become a toggle request to the library; the player reacts later through
        // player events.
        if (event == CcEvent.PLAY_BUTTON_CLICK) {
            VideoSdk.postLibraryEvent(AnalyticsEventType.REQUEST_TOGGLE_PP, null);
        } else if (event == CcEvent.VIDEO_VIEW_CLICK) {
            reportVideoViewTabbed();
        } else if (event == CcEvent.VIDEO_VIEW_ENTER_KEY_PRESS) {
            reportVideoViewTabbed();

            // Enter toggles the bar by hand: showing it turns auto-hide off so it stays up until
            // the next press, and hiding it turns auto-hide back on.
            if (this.controlBar.getVisibility() != View.VISIBLE) {
                this.controlBar.setAutoHide(false);
                sendShowControlBar();
            } else {
                this.hideControlBar();
                this.controlBar.setAutoHide(true);
            }
        } else if (event == CcEvent.WHY_THIS_AD_CLICK) {
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEOVIEW_WHY_THIS_AD_CLICKED, null);
        } else if (event == CcEvent.OVERLAY_BUTTON_CLICK) {
            // The overlay only toggles playback while the PLAY button is visible, which the
            // SetIsPaused branch arranges while paused.
            if (videoUi.isButtonVisible(ButtonState.PLAY)) {
                VideoSdk.postLibraryEvent(AnalyticsEventType.REQUEST_TOGGLE_PP, null);
            }
        } else if (event == CcEvent.CC_BUTTON_CLICK) {
            // The view's bundle is nested under "bundle"; the handler reads its "fromUser" flag,
            // which defaults to false and so counts as a programmatic click when absent.
            Bundle msgBundle = new Bundle();
            msgBundle.putBundle("bundle", bundle);
            this.messageHandler.obtainMessage(UiMessage.CC_BUTTON_CLICK.ordinal(), msgBundle).sendToTarget();
        } else if (event == CcEvent.CC_SETTINGS_OPEN) {
            // Runs directly on the calling thread, not through the handler.
            this.ccUi.applySettings();
        } else if (event == CcEvent.SEEK_REQUEST) {
            VideoSdk.postLibraryEvent(AnalyticsEventType.REQUEST_SEEK, bundle);
        } else if (event == CcEvent.FULLSCREEN_BUTTON_CLICK) {
            this.messageHandler.obtainMessage(UiMessage.FULLSCREEN_BUTTON_CLICK.ordinal(), null).sendToTarget();
        } else if (event == CcEvent.GO_LIVE_REQUEST) {
            VideoSdk.postLibraryEvent(AnalyticsEventType.REQUEST_GO_LIVE, bundle);
        } else if (event == CcEvent.DIALOG_DISMISSED) {
            VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_DIALOG_DISMISSED, bundle);
        } else if (event == CcEvent.SET_BITRATE_REQUEST) {
            // getInt returns 0 when "bitrate" is missing, so the log then shows 0; the bundle is
            // forwarded unchanged.
            Logger.debug("PlayerUI Manager", "Bitrate set to " + bundle.getInt("bitrate"));
            VideoSdk.postLibraryEvent(AnalyticsEventType.SET_BITRATE, bundle);
        } else if (event == CcEvent.SWIPE) {
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEOVIEW_SWIPED, bundle);
        }

        // Any event, we just refresh auto-hiding of control bar
        this.refreshAutoHide();
    }

    @Override
    public boolean onPlayerEvent(PlayerEvent event, Bundle bundle) {
        if (checkClosed()) return false;

        if (event == PlayerEvent.VIDEO_PREPARED) {
            // A newly prepared video starts not delayed and with no leftover captions.
            this.setDelayedLive(false);
            this.clearCcText();
        } else if (event == PlayerEvent.VIDEO_PAUSED) {
            // Pausing marks live as delayed and, through SetIsPaused, shows the PLAY button.
            this.setDelayedLive(true);
            this.setIsPaused(true);
        } else if (event == PlayerEvent.VIDEO_STARTED) {
            // Missing "curIsAd" or "curIsVod" keys read as false, so such a start is treated as
            // live content; the handler applies UpdateUI, error, paused and mode in this order.
            this.updateUi(true, bundle.getBoolean("curIsAd"), bundle.getBoolean("curIsVod"));
            this.setIsOnError(false);
            this.setIsPaused(false);
            this.setPlaybackMode(bundle.getBoolean("curIsVod") ? JalvilixControlBarUI.PlaybackMode.VOD : JalvilixControlBarUI.PlaybackMode.LIVE);
        } else if (event == PlayerEvent.VIDEO_RESUMED) {
            this.setIsPaused(false);
            this.updateUi(true, bundle.getBoolean("curIsAd"), bundle.getBoolean("curIsVod"));
        } else if (event == PlayerEvent.VIDEO_ENDED) {
            // Teardown after playback ends: empty title, black screen, hidden bar and spinner,
            // pause icon, no captions.
            this.setTitle("");
            this.showBlackScreen();
            this.hideControlBar();
            this.hideSpinningWheel();
            this.updatePlayIcon(false);
            this.clearCcText();
            // The ad full-screen button is hidden only when the item that ended was an ad.
            if (bundle.getBoolean("curIsAd")) {
                this.hideAdFullScreenButton();
            }
        } else if (event == PlayerEvent.VIDEO_PLAYBACK_ERROR) {
            // Only errors that cannot be retried show the ERROR button; retryable ones leave the
            // screen unchanged.
            boolean canRetry = bundle.getBoolean("canRetry");
            if (!canRetry) {
                this.setIsOnError(true);
            }
        } else if (event == PlayerEvent.VIDEO_BUFFERING_STARTED) {
            this.showSpinningWheel();
        } else if (event == PlayerEvent.VIDEO_BUFFERING_COMPLETED) {
            this.updateUi(true, bundle.getBoolean("curIsAd"), bundle.getBoolean("curIsVod"));
        } else if (event == PlayerEvent.STREAMINFO_ADPOD_LIST) {
            // The percentages go to the control bar as they are; a missing "adlist" key passes
            // null.
            double[] posInPercent = bundle.getDoubleArray("adlist");
            this.setAdMarkers(posInPercent);
        } else if (event == PlayerEvent.STREAMINFO_AD_STARTED) {
            // Ad and content start events fix isAd instead of reading "curIsAd"; only the VOD flag
            // comes from the bundle.
            this.updateUi(true, true, bundle.getBoolean("curIsVod"));
        } else if (event == PlayerEvent.STREAMINFO_CONTENT_STARTED) {
            this.updateUi(true, false, bundle.getBoolean("curIsVod"));
        } else if (event == PlayerEvent.VIDEO_PLAYHEAD) {
            long position = bundle.getLong("position");
            long duration = bundle.getLong("duration");

            // Example: position 30000 and duration 120000 give 30000 * 100 / 120000 = 25. The
            // guard avoids dividing by zero and ignores negative positions; the long arithmetic
            // keeps position * 100 from overflowing an int.
            if (position >= 0 && duration > 0) {
                int progressInPc = (int)(position * 100 / duration);
                this.updateSeekProgress(progressInPc);
            }

            // The time label is updated even when the guard above skips the progress update.
            this.updateVodTimes(position, duration);
        } else if (event == PlayerEvent.VIDEOVIEW_SIZE_CHANGED) {
            // Only width and height are copied into a new bundle for the handler.
            Bundle videoSizeBundle = new Bundle();
            videoSizeBundle.putInt("width", bundle.getInt("width"));
            videoSizeBundle.putInt("height", bundle.getInt("height"));
            this.messageHandler.obtainMessage(UiMessage.SetVideoSize.ordinal(), videoSizeBundle).sendToTarget();
        } else if (event == PlayerEvent.CHROMECAST_CONNECTED) {
            this.hideSpinningWheel();
        }

        return false;
    }

    protected void updateSeekProgress(int progress) {
        if (checkClosed()) return;
        // Values outside 0..100 are dropped: a position of 130000 against a duration of 100000
        // gives 130, and the seek bar is left unchanged.
        if (progress < 0 || progress > 100) return;
        Bundle bundle = new Bundle();
        bundle.putInt("progress", progress);
        this.messageHandler.obtainMessage(UiMessage.SetSeekProgress.ordinal(), bundle).sendToTarget();
    }

    protected void updateVodTimes(long current, long duration) {
        if (checkClosed()) return;
        Bundle bundle = new Bundle();
        bundle.putLong("current", current);
        bundle.putLong("duration", duration);
        this.messageHandler.obtainMessage(UiMessage.SetVODTimes.ordinal(), bundle).sendToTarget();
    }

    protected void setPlaybackMode(PlaybackMode mode) {
        if (checkClosed()) return;
        Bundle bundle = new Bundle();
        // Sent as an ordinal and turned back with PlaybackMode.fromOrdinal in the handler, so both
        // ends rely on the same constant order.
        bundle.putInt("mode", mode.ordinal());
        this.messageHandler.obtainMessage(UiMessage.SetMode.ordinal(), bundle).sendToTarget();
    }

    // Logs and returns true when this manager has already been closed
    private boolean checkClosed() {
        // String.valueOf on a Class gives "class " plus the qualified name, so the log names this
        // class.
        if (this.isClosed()) {
            Logger.error("PlayerUI Manager", String.valueOf(PlayerUIManager.class)
                    + " is called after being closed.");
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        // reset() comes first because it returns early once closed; it posts ResetComponent while
        // that is still allowed.
        reset();
        super.close();

        // The 100 ms delay lets messages already queued, the reset among them, run first; then
        // every message and callback still pending, including autoHideTask, is removed.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageHandler.removeCallbacksAndMessages(null);
            }
        }, 100);

        // Cleared at once, so the animation branches and the VAST branch, which need the context,
        // stop being used.
        context = null;
    }

    @Override
    public boolean onEnumEvent(AnalyticsEventType type, Bundle bundle) {
        if (type == AnalyticsEventType.REQUEST_CC_PRINT_TO_TEXTBOX) {
            // ccStarted is set after the check, so only the first caption since construction or
            // reset() posts availability.
            if (!ccStarted) {
                this.onCcAvailable();
            }
            ccStarted = true;

            // "is608" selects the raw byte path, which pushes data straight to the caption view,
            // over the text path, which goes through the NewCC message.
            if (bundle.getBoolean("is608")) {
                this.sendCc608(bundle.getByteArray("caption"));
            } else {
                this.sendCcText(bundle.getString("caption"));
            }
        } else if (type == AnalyticsEventType.SHOW_BLACK_SCREEN) {
            // This branch and the VAST ad branch check the closed state themselves. The other
            // branches rely on the checks inside the methods they call.
            if (!checkClosed()) {
                this.showBlackScreen();
            }
        } else if (type == AnalyticsEventType.REQUEST_CC_CLEAR_FROM_TEXTBOX) {
            this.clearCcText();
        } else if(type == AnalyticsEventType.EVENT_STREAM_BEACON){
            // The control bar title comes from the stream beacon's "title" value.
            this.setTitle(bundle.getString("title"));
        } else if (type == AnalyticsEventType.REQUEST_GO_LIVE || type == AnalyticsEventType.REQUEST_RESTART_VIDEO_SESSION) {
            // A go-live or session-restart request means playback is no longer behind live.
            this.setDelayedLive(false);
        } else if (type == AnalyticsEventType.EVENT_INCOMING_VAST_AD) {
            // Uses the context, which close() clears, so this branch returns early once closed.
            if (checkClosed()) return false;
            // The UI mode service tells whether the device is a television.
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            boolean isTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            // Icons need both the config flag and a non-TV device; the warning in the else branch
            // is logged when either condition fails.
            if (JalvilixConfig.getInstance().trackerState.adIconsEnabled && !isTV) {
                String vastData = bundle.getString("vast");
                try {
                    JSONObject vastJson  = new JSONObject(vastData);
                        if (vastJson.has("icons")) {
                            JSONArray iconsData = vastJson.getJSONArray("icons");
                            for (int i=0; i < iconsData.length(); i++) {
                                JSONObject iconData = iconsData.getJSONObject(i);
                                // An icon qualifies only with "data" and a "clicks" object holding
                                // "clickThrough"; each qualifying icon posts its own show message,
                                // and each one posts VIDEOVIEW_AD_ICON_DISAPLAYED.
                                if (iconData.has("data") && iconData.has("clicks") && iconData.getJSONObject("clicks").has("clickThrough")) {
                                    messageHandler.obtainMessage(UiMessage.ShowWhyThisAdButton.ordinal(), null).sendToTarget();
                                }
                            }
                        }

                } catch (JSONException exp) {
                    // On a parse error nothing is shown; the raw VAST string is logged to help
                    // diagnose it.
                    Logger.error("PlayerUI Manager", "Unable to parse vast json: " + exp.getLocalizedMessage() + "\t\t" + vastData);
                }
            } else {
                    Logger.warn("PlayerUI Manager", "VAST Ad Icons are not supported on Android TV.");
            }
            } else if (type == AnalyticsEventType.EVENT_AD_COMPLETE) {
                // Ad completion hides the button by making it INVISIBLE; this branch has no closed
                // check of its own.
                this.messageHandler.obtainMessage(UiMessage.HideWhyThisAdButton.ordinal(), null).sendToTarget();
            }

        return false;
    }

    private void createHandler() {
        // Bound to the main looper, so view calls run on the UI thread whatever thread posted the
        // message.
        this.messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                // Messages posted without an object get null here, so every branch that reads the
                // bundle depends on its sender attaching one.
                Bundle bundle = msg.obj != null ? (Bundle)msg.obj : null;

                if (UiMessage.ShowSpinningWheel.matches(what)) {
                    if (videoUi != null) videoUi.showSpinningWheel();
                } else if (UiMessage.HideSpinningWheel.matches(what)) {
                    if (videoUi != null) videoUi.hideSpinningWheel();
                } else if (UiMessage.ClearCCText.matches(what)) {
                    if (ccUi != null) ccUi.clearText();
                } else if (UiMessage.HideAdFullScreenButton.matches(what)) {
                    if (videoUi != null) videoUi.setAdFullScreenButtonVisibility(View.GONE);
                } else if (UiMessage.HideWhyThisAdButton.matches(what)) {
                    videoUi.setWhyThisAdButtonVisibility(View.INVISIBLE);
                } else if (UiMessage.HideBlackScreen.matches(what)) {
                    if (videoUi != null) videoUi.hideBlackScreen();
                } else if (UiMessage.HideControlBar.matches(what)) {
                    // Fade-out lasts 450 ms; the bar stays visible during the fade and becomes
                    // INVISIBLE only when the animation ends, unless isTest sets it at once.
                    if (controlBar == null || context == null) return;
                    Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
                    animation.setDuration(450);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            controlBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    if (bundle.getBoolean("isTest", false)) controlBar.setVisibility(View.INVISIBLE);
                    controlBar.startAnimation(animation);
                } else if (UiMessage.NewCC.matches(what)) {
                    String text = bundle.getString("text");
                    if (ccUi != null) ccUi.showText(text);
                } else if (UiMessage.OnCCAvailable.matches(what)) {
                    if (controlBar == null) return;
                    // Captions start with the CC button hidden; this shows it once the first
                    // caption arrives.
                    controlBar.setButtonVisibility(PlayerUiView.ControlBarButton.CC, View.VISIBLE);
                } else if (UiMessage.SetAdMarkers.matches(what)) {
                    double[] markers = bundle.getDoubleArray("markers");
                    if (controlBar != null)  controlBar.setAdMarkers(markers);
                } else if (UiMessage.SetDelayedLive.matches(what)) {
                    boolean liveDelayed = bundle.getBoolean("liveDelayed");
                    if (controlBar != null) controlBar.setDelayedLive(liveDelayed);
                } else if (UiMessage.SetIsOnError.matches(what)) {
                    boolean onError = bundle.getBoolean("onError");
                    if (videoUi == null) return;
                    // The ERROR button follows the flag: VISIBLE on an unrecoverable error,
                    // INVISIBLE otherwise.
                    if (onError) {
                        videoUi.setButtonVisibility(ButtonState.ERROR, View.VISIBLE);
                    } else {
                        videoUi.setButtonVisibility(ButtonState.ERROR, View.INVISIBLE);
                    }
                } else if (UiMessage.SetIsPaused.matches(what)) {
                    boolean isPaused = bundle.getBoolean("isPaused");

                    if (videoUi == null) return;
                    // PLAY is shown while paused and hidden while playing; OVERLAY_BUTTON_CLICK
                    // relies on this state.
                    if (!isPaused) {
                        videoUi.setButtonVisibility(ButtonState.PLAY, View.INVISIBLE);
                    } else {
                        videoUi.setButtonVisibility(ButtonState.PLAY, View.VISIBLE);
                    }
                } else if (UiMessage.SetMode.matches(what)) {
                    PlaybackMode playbackMode = PlaybackMode.fromOrdinal(bundle.getInt("mode"));
                    if (controlBar != null) controlBar.setPlaybackMode(playbackMode);
                } else if (UiMessage.SetSeekProgress.matches(what)) {
                    int seekBarProgress = bundle.getInt("progress");
                    if (controlBar != null) controlBar.setSeekProgress(seekBarProgress);
                } else if (UiMessage.SetStartPlaying.matches(what)) {
                    if (controlBar != null) controlBar.setPlaying(true);
                } else if (UiMessage.SetTitle.matches(what)) {
                    String title = bundle.getString("title");
                    if (controlBar != null) controlBar.setVideoTitle(title, true);
                } else if (UiMessage.SetVODTimes.matches(what)) {
                    long current = bundle.getLong("current");
                    long duration = bundle.getLong("duration");

                    if (controlBar != null) controlBar.updateTimeLabel(current, duration);
                } else if (UiMessage.ShowAdFullScreenButton.matches(what)) {
                    if (videoUi != null) videoUi.setAdFullScreenButtonVisibility(View.VISIBLE);
                } else if (UiMessage.ShowWhyThisAdButton.matches(what)) {
                    videoUi.setWhyThisAdButtonVisibility(View.VISIBLE);
                    VideoSdk.postPlayerEvent(PlayerEvent.VIDEOVIEW_AD_ICON_DISAPLAYED, null);
                } else if (UiMessage.ShowBlackScreen.matches(what)) {
                    if (videoUi != null) videoUi.showBlackScreen();
                } else if (UiMessage.ShowDialog.matches(what)) {
                    String message = bundle.getString("message");
                    String buttonMessage = bundle.getString("buttonText");
                    Bundle eventBundle = bundle.getBundle("bundle");
                    if (videoUi != null) videoUi.showDialog(message, buttonMessage, eventBundle);
                } else if (UiMessage.ShowYesNoDialog.matches(what)) {
                    String message = bundle.getString("message");
                    Bundle eventBundle = bundle.getBundle("bundle");
                    if (videoUi != null) videoUi.showYesNoDialog(message, eventBundle);
                } else if (UiMessage.UpdatePlayIcon.matches(what)) {
                    boolean isPlay = bundle.getBoolean("isPlaying");

                    if (controlBar != null) controlBar.setPlaying(isPlay);
                } else if (UiMessage.UpdateUI.matches(what)) {
                    // The "isStarting" key written by updateUi is read into isPlaying here.
                    boolean isPlaying = bundle.getBoolean("isStarting");
                    boolean isCurrentlyAd = bundle.getBoolean("isAd");
                    boolean isVod = bundle.getBoolean("isVOD");

                    // All three views are needed, so the update is skipped if any is missing.
                    if (videoUi == null || controlBar == null || ccUi == null) {
                        return;
                    }

                    // When isPlaying is false the branch changes nothing.
                    if (isPlaying) {
                        videoUi.hideBlackScreen();
                        videoUi.hideSpinningWheel();

                        // During an ad the full-screen button is shown, the seek bar is hidden for
                        // VOD, captions are cleared and the bar is hidden; VOD content brings the
                        // seek bar back, and live content leaves it as it is.
                        if (isCurrentlyAd) {
                            videoUi.setAdFullScreenButtonVisibility(View.VISIBLE);

                            // No seek bar during ads in VOD
                            if (isVod) {
                                controlBar.setButtonVisibility(PlayerUiView.ControlBarButton.SEEKBAR, View.INVISIBLE);
                            }

                            // Clear captions while an ad plays
                            ccUi.clearText();

                            // From inside the handler this posts another HideControlBar message
                            // instead of hiding at once.
                            hideControlBar();
                        } else if (isVod) {
                            controlBar.setButtonVisibility(PlayerUiView.ControlBarButton.SEEKBAR, View.VISIBLE);
                        }
                    }
                } else if (UiMessage.ResetComponent.matches(what)) {
                    if (videoUi != null) videoUi.resetState();
                    if (controlBar != null) controlBar.resetState();
                } else if (UiMessage.AddDebugMessage.matches(what)) {
                    String message = bundle.getString("msg");
                    if (videoUi != null) videoUi.addDebugMessage(message);
                } else if (UiMessage.ShowControlBar.matches(what)) {
                    if (controlBar == null || context == null) return;
                    // bringToFront makes the bar draw above its siblings; it becomes visible
                    // before the 450 ms fade-in and the auto-hide timer restarts.
                    Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                    animation.setDuration(450);
                    controlBar.bringToFront();
                    controlBar.setVisibility(View.VISIBLE);
                    controlBar.startAnimation(animation);

                    refreshAutoHide();
                } else if (UiMessage.CC_BUTTON_CLICK.matches(what)) {
                    Bundle eventBundle = bundle.getBundle("bundle");
                    boolean isCcOn;
                    // A user click flips caption visibility; a programmatic one only syncs the
                    // button to the current visibility.
                    if (!eventBundle.getBoolean("fromUser")) {
                        // Triggered programmatically, just use current state of CC UI
                        isCcOn = ccUi.isCaptionVisible();
                    } else {
                        isCcOn = ccUi.toggleVisibility();
                    }

                    // The CC button's active state mirrors whether captions are visible.
                    controlBar.setButtonActive(PlayerUiView.ControlBarButton.CC, isCcOn);
                } else if (UiMessage.FULLSCREEN_BUTTON_CLICK.matches(what)) {
                    Bundle eventBundle = new Bundle();
                    // The current active state of the FULLSCREEN button decides the direction; the
                    // view, the button and the posted event, with its "isFullScreenOn" flag, are
                    // all flipped together.
                    if (controlBar.isButtonActive(PlayerUiView.ControlBarButton.FULLSCREEN)) {
                        videoUi.setFullScreen(false);
                        controlBar.setButtonActive(PlayerUiView.ControlBarButton.FULLSCREEN, false);
                        eventBundle.putBoolean("isFullScreenOn", false);
                        VideoSdk.postPlayerEvent(PlayerEvent.VIDEOVIEW_FULLSCREEN_OFF_REQUESTED, eventBundle);
                    } else {
                        videoUi.setFullScreen(true);
                        controlBar.setButtonActive(PlayerUiView.ControlBarButton.FULLSCREEN, true);
                        eventBundle.putBoolean("isFullScreenOn", true);
                        VideoSdk.postPlayerEvent(PlayerEvent.VIDEOVIEW_FULLSCREEN_ON_REQUESTED, eventBundle);
                    }
                } else if (UiMessage.SetVideoSize.matches(what)) {
                    videoUi.setVideoSize(bundle.getInt("width"), bundle.getInt("height"));
                } else {
                    // Values that match no constant go to the default Handler behaviour.
                    super.handleMessage(msg);
                }
            }
        };
    }

    protected void autoHideControlBar(boolean isTest) {
        if (checkClosed()) return;
        // With auto-hide off nothing happens, so a bar opened with Enter stays as it is.
        if (!controlBar.getAutoHide()) return;

        if (isControlBarVisible()) {
            sendHideControlBar(isTest);
        } else {
            sendShowControlBar();
        }
    }

    protected void updateUi(boolean isPlaying, boolean isCurrentlyAd, boolean isVod) {
        if (checkClosed()) return;
        Bundle bundle = new Bundle();
        // These keys must match the ones the UpdateUI branch reads: "isStarting", "isAd" and
        // "isVOD".
        bundle.putBoolean("isStarting", isPlaying);
        bundle.putBoolean("isAd", isCurrentlyAd);
        bundle.putBoolean("isVOD", isVod);

        this.messageHandler.obtainMessage(UiMessage.UpdateUI.ordinal(), bundle).sendToTarget();
    }

    protected void sendCc608(byte[] data) {
        if (checkClosed()) return;
        // Runs on the calling thread, bypassing the handler; bytes are dropped while captions are
        // hidden.
        if (ccUi != null && ccUi.isCaptionVisible()) this.ccUi.pushData(data);
    }

    protected void setAdMarkers(double[] posInPc) {
        if (checkClosed()) return;
        Bundle bundle = new Bundle();
        // Forwarded as given, including null, and read back under "markers".
        bundle.putDoubleArray("markers", posInPc);
        this.messageHandler.obtainMessage(UiMessage.SetAdMarkers.ordinal(), bundle).sendToTarget();
    }

    protected void sendCcText(String text) {
        if (checkClosed()) return;
        Bundle bundle = new Bundle();
        // Read back under "text" by the NewCC branch, which passes it to the caption view.
        bundle.putString("text", text);
        this.messageHandler.obtainMessage(UiMessage.NewCC.ordinal(), bundle).sendToTarget();
    }

    protected void setDelayedLive(boolean liveDelayed) {
        if (checkClosed()) return;
        Bundle bundle = new Bundle();
        // Read back under "liveDelayed" and passed on to the control bar.
        bundle.putBoolean("liveDelayed", liveDelayed);
        this.messageHandler.obtainMessage(UiMessage.SetDelayedLive.ordinal(), bundle).sendToTarget();
    }

    protected void setTitle(String title) {
        if (checkClosed()) return;
        Bundle bundle = new Bundle();
        // VIDEO_ENDED passes an empty string here to blank the title.
        bundle.putString("title", title);
        this.messageHandler.obtainMessage(UiMessage.SetTitle.ordinal(), bundle).sendToTarget();
    }

    protected void setIsOnError(boolean isOnError) {
        if (checkClosed()) return;
        Bundle bundle = new Bundle();
        bundle.putBoolean("onError", isOnError);
        this.messageHandler.obtainMessage(UiMessage.SetIsOnError.ordinal(), bundle).sendToTarget();
    }

    protected void setIsPaused(boolean isPaused) {
        if (checkClosed()) return;
        Bundle bundle = new Bundle();
        bundle.putBoolean("isPaused", isPaused);
        this.messageHandler.obtainMessage(UiMessage.SetIsPaused.ordinal(), bundle).sendToTarget();
    }

    @Override
    public void reset() {
        if (checkClosed()) return;
        // Clearing the flag makes the next caption announce availability again.
        ccStarted = false;
        // The handler resets the video and control-bar views; the caption view is not reset here.
        this.messageHandler.obtainMessage(UiMessage.ResetComponent.ordinal()).sendToTarget();
    }

    // Only reports a call made after close
    protected void addDebugMessage(String message) {
        checkClosed();
    }

    protected void showYesNoDialog(String message, Bundle bundle) {
        if (checkClosed()) return;
        Bundle showDialogBundle = new Bundle();
        // The caller's bundle is nested under "bundle" and reaches videoUi.showYesNoDialog
        // unchanged.
        showDialogBundle.putString("message", message);
        showDialogBundle.putBundle("bundle", bundle);
        this.messageHandler.obtainMessage(UiMessage.ShowYesNoDialog.ordinal(), showDialogBundle).sendToTarget();
    }

    /**
     * Each constant's ordinal is the Message.what value, so every constant maps to a distinct
     * code; posting and matching both use this enum, so order only matters inside one build.
     */
    protected enum UiMessage {
        HideSpinningWheel,
        ShowSpinningWheel,
        ClearCCText,
        HideAdFullScreenButton,
        HideWhyThisAdButton,
        HideBlackScreen,
        HideControlBar,
        NewCC,
        OnCCAvailable,
        SetAdMarkers,
        SetDelayedLive,
        SetIsPaused,
        SetMode,
        SetSeekProgress,
        SetStartPlaying,
        SetTitle,
        SetVODTimes,
        ShowAdFullScreenButton,
        ShowWhyThisAdButton,
        ShowBlackScreen,
        ShowDialog,
        ShowYesNoDialog,
        UpdatePlayIcon,
        ResetComponent,
        UpdateUI,
        AddDebugMessage,
        SetIsOnError,
        CC_BUTTON_CLICK,
        FULLSCREEN_BUTTON_CLICK,
        ShowControlBar,
        SetVideoSize;

        public boolean matches(int number) {
            // Compares against the ordinal, the same value the posting methods pass to
            // obtainMessage.
            return this.ordinal() == number;
        }
    }
}
