/*
 * Coordinates playback of video ads inside one container view. registerAd creates an AdPlayer and
 * a TrackedView for each ad, keyed by the ad's hashCode, or rebinds the existing ones. Scrolling
 * the container checks each tracked view against its player's viewable threshold and then pauses,
 * reveals or resumes it through updateVisibility. Key presses go to every registered player, or to
 * system volume and back handling when none are registered. tryResume, markClicked and the click
 * handlers look players up by the same key, so an ad must be registered before they run.
 */
package app.video.manager;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.MediaController;

import app.imageloader.ErrorReporter;
import ads.request.Ad2;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.video.manager.ui.DefaultVideoControls;
import app.video.manager.ui.VideoControls;

import java.util.concurrent.ConcurrentHashMap;

public class VideoManager {

    private static final Logger log = LoggerFactory.getLogger(VideoManager.class.getName());

    /**
     * Shared by every VideoManager instance. The constructor assigns DefaultVideoControls only
     * when nothing was set earlier, so a value assigned beforehand is kept.
     */
    public static VideoControls controlsFactory;

    private ViewGroup container;

    /**
     * Both maps use the ad's hashCode as key and are filled together by registerAd, so ads with
     * equal hash codes share one entry.
     */
    private ConcurrentHashMap<Integer, AdPlayer> adHolders = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, TrackedView> trackedViews = new ConcurrentHashMap<>();

    /**
     * With a null groupView the constructor logs and returns early, which leaves container null
     * and attaches no scroll or key listeners.
     */
    public VideoManager(ViewGroup groupView) {
        // Default controls factory (can be overridden via static field)
        if (controlsFactory == null) {
            controlsFactory = new DefaultVideoControls();
        }
        if (groupView != null) {
            container = groupView;

            // Check visibility when the view gets scrolled
            groupView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Every tracked ad is rechecked on each scroll. The boolean passed on only
                    // decides whether a visible, paused ad may resume, because updateVisibility
                    // recomputes the ratio from the player's own video view. Example: with a
                    // threshold of 50, a view that is 70% visible passes true.
                    for (TrackedView view : trackedViews.values()) {
                        final AdPlayer adInfo = getAdHolder(view.getAd());
                        final int visiblePercentage = ErrorReporter.getInstance().getVisiblePercent(view.getView());
                        if (visiblePercentage >= adInfo.getViewablePercent()) {
                            updateVisibility(adInfo, true);
                        } else {
                            updateVisibility(adInfo, false);
                        }
                    }
                }
            });

            groupView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down events are acted on, but returning true consumes the other
                    // actions as well.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    // With no registered ads, volume and back keys fall to handleKeyDefault.
                    if (adHolders == null || adHolders.isEmpty()) {
                        handleKeyDefault(keyCode);
                        return true;
                    }
                    // Each player receives the key code; the checks after it only log when a
                    // player is not prepared or its video view is fully off screen.
                    for (AdPlayer adInfo : adHolders.values()) {
                        adInfo.handleKeyCode(keyCode);
                        if (adInfo.isPlayerReady()) {
                            if (ErrorReporter.getInstance().getVisiblePercent(adInfo.getAdView().getVideoView()) == 0) {
                                log.info(adInfo.getAdData().getTitle() + " is not visible");
                            }
                        } else {
                            log.info(adInfo.getAdData().getTitle() + " not prepared");
                        }
                    }
                    return true;
                }
            });

        } else {
            log.error("ERROR: no container passed to video manager");
            return;
        }

        // customized MediaController for fullscreen mode
        new MediaController(container.getContext(), false) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back finishes the hosting activity before the event is passed on, so the context
                // has to be an Activity for this cast.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    ((Activity) getContext()).finish();
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public void hide() {
                // Both overrides leave the controller's view GONE after the framework call, and
                // any exception from that call is logged rather than rethrown.
                try {
                    super.hide();
                    setVisibility(View.GONE);
                } catch (Exception e) {
                    log.errorWithCause("MediaController: " + e.getMessage(), e);
                }
            }

            @Override
            public void show() {
                try {
                    super.show();
                    setVisibility(View.GONE);
                } catch (Exception e) {
                    log.errorWithCause("MediaController: " + e.getMessage(), e);
                }
            }
        };
    }

    /**
     * The volume keys step the volume up or down and show the system volume UI. Back is forwarded
     * to the activity's onBackPressed, and other keys are ignored. The container's context is cast
     * to Activity, so it must be one.
     */
    private void handleKeyDefault(final int keyCode) {
        final AudioManager audio = (AudioManager) container.getContext().getSystemService(Context.AUDIO_SERVICE);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                log.info("volume up from Video Manager ");
                audio.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                log.info("volume down from Video Manager ");
                audio.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_BACK:
                log.info("back press from Video Manager ");
                if (container != null && container.getContext() != null) {
                    final Activity activity = (Activity) container.getContext();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                }
                break;
        }
    }

    /* Checks if a view is visible, and pauses the ad */
    private void updateVisibility(final AdPlayer adInfo, final boolean resume) {
        // don't do anything if player is not prepared
        if (!adInfo.isPlayerReady()) {
            log.info(adInfo.getAdData().getTitle() + " not prepared");
            return;
        }

        // The ratio comes from the player's video view, not the tracked view. A ratio of 0 is
        // logged and returns without changing playback state.
        final int visibleRatio = ErrorReporter.getInstance().getVisiblePercent(adInfo.getAdView().getVideoView());
        if (visibleRatio == 0) {
            log.info(adInfo.getAdData().getTitle() + " is not visible");
            return;
        } else {
            log.info(adInfo.getAdData().getTitle() + " is " + visibleRatio + "% visible");
        }

        // If view is less than N% visible then pause.
        if (visibleRatio < adInfo.getViewablePercent() && adInfo.isPlaying()) {
            // Only a pause the user did not make happens here: shouldPlay is cleared and playback
            // paused. Example: with a threshold of 50, an ad playing at 30% visible is paused.
            if (!adInfo.isUserPaused()) {
                adInfo.setShouldPlay(false);
                adInfo.pausePlayback();
            }

            // Play if the view becomes visible, but only if it was paused before. Otherwise do not resume
        } else if (visibleRatio >= adInfo.getViewablePercent() && !adInfo.isPlaying() && !adInfo.isCompleted()) {
            // While the poster is shown and the template is absent or of type 1, reaching the
            // threshold swaps the thumbnail for the root, video and overlay views instead of
            // starting playback.
            if (adInfo.getAdData() != null && adInfo.isPosterShown()
                    && (adInfo.getAdData().getTemplate() == null || adInfo.getAdData().getTemplate().getType() == 1)) {
                //show video, hide image
                adInfo.getAdView().getThumbnailView().setVisibility(View.GONE);
                adInfo.getAdView().getRootView().setVisibility(View.VISIBLE);
                if (adInfo.getAdView().getVideoView() != null) {
                    adInfo.getAdView().getVideoView().setVisibility(View.VISIBLE);
                }
                if (adInfo.getAdView().getOverlayView() != null) {
                    adInfo.getAdView().getOverlayView().setVisibility(View.VISIBLE);
                }
            } else if (!adInfo.isPosterShown() && adInfo.getAdView().getRootView() != null && adInfo.getAdView().getRootView().isShown()) {
                // Resumes only when the scroll check found the tracked view at or above the
                // threshold; tryResume is called without a reset.
                if (resume && !adInfo.isCompleted()) {
                    adInfo.setShouldPlay(true);
                    adInfo.setAutoPlay(false);
                    tryResume(adInfo.getAdData(), false);
                }
            }
            // Still visible and playing: turn off autoplay once started and not ended.
        } else if (visibleRatio >= adInfo.getViewablePercent() && adInfo.isPlaying()) {
            if (!adInfo.isCompleted() && adInfo.isStarted()) {
                adInfo.setAutoPlay(false);
            }
        }
    }

    /**
     * Logs the tracking start and, for clicks, fires a click content event when the player and its
     * tracker both exist.
     */
    private void startTracking(final Ad2 ad, final boolean clicked) {
        final AdPlayer adInfo = getAdHolder(ad);
        log.info("Starting tracking for : (" + ad.hashCode() + ") " + ad.getTitle());
        log.info(adHolders.size() + " views are being tracked.");
        if (clicked && adInfo != null && adInfo.getTracker() != null) {
            adInfo.getTracker().fireContentEvent("click");
        }
    }

    public ViewGroup getContainer() {
        return container;
    }

    public AdPlayer getAdHolder(Ad2 ad) {
        // Returns null for ads never registered. The lookup uses hashCode, so a different Ad2 with
        // the same hash finds the same player.
        return adHolders.get(ad.hashCode());
    }

    /**
     * Unregistered ads are ignored. A registered ad fires adHeadlineClick and then, through
     * startTracking, a click event, so its tracker receives two events.
     */
    public void onHeadlineClick(final Ad2 ad, final AdEventCallback callback) {
        final AdPlayer adInfo = getAdHolder(ad);
        if (adInfo == null) {
            return;
        }
        adInfo.getTracker().fireContentEvent("adHeadlineClick");
        startTracking(ad, true);
    }

    public void onAdEvent(AdEventCallback callback) {
    }

    public void tryResume(final Ad2 ad, boolean reset) {
        final AdPlayer adInfo = getAdHolder(ad);
        // The reset runs before the availability check, so the player is reset even when the video
        // view is not yet available. Playback starts only when the view is available and the
        // player is ready.
        if (reset) {
            adInfo.reset();
        }
        if (!adInfo.getAdView().getVideoView().isAvailable()) {
            return;
        }
        if (adInfo.isPlayerReady()) {
            adInfo.setShouldPlay(true);
            adInfo.setAutoPlay(false);
            adInfo.startPlayback();
        }
    }

    public void markClicked(Ad2 ad) {
        AdPlayer adInfo = getAdHolder(ad);
        // The ad must already be registered, since the player is used without a null check.
        adInfo.setClicked(true);
    }

    public void
    registerAd(final Ad2 ad, final AdEventCallback callback, final boolean allowResume, final View currentView) {
        // The first registration creates the player and the tracked view. Later calls keep the
        // player, move tracking to currentView and restore the saved position before binding the
        // new callback.
        AdPlayer adInfo = getAdHolder(ad);
        if (adInfo == null) {
            adInfo = new AdPlayer(ad, callback);
            adHolders.put(ad.hashCode(), adInfo);
            trackedViews.put(ad.hashCode(), new TrackedView(currentView, ad));
        } else {
            // The tracked entry is checked before its view is replaced.
            if (trackedViews.get(ad.hashCode()) != null) {
                trackedViews.get(ad.hashCode()).setView(currentView);
            }

            adInfo.setPosition(adInfo.getSavedPosition());
            adInfo.bindView(callback);
        }
    }
}
