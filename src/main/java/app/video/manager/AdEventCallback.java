/*
 * Defines the contract a video ad template fulfils. It exposes its views, each of which callers
 * such as VideoAdView null-check. It also exposes show, hide, pause, reset and release controls,
 * and default no-op hooks for the player's playback events.
 */
package app.video.manager;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ad.display.AdTemplate;

import java.util.Date;

public interface AdEventCallback extends AdTemplate {
    ImageView getAdChoicesView();

    ImageView getCoverView();

    TextView getBodyView();

    TextView getDateView();

    /**
     * VideoAdView treats a null result as "use the default yyyy-MM-dd format".
     */
    String formatDate(Date date);

    void hide();

    ImageView getImageView();

    ImageView getOverlayView();

    ProgressBar getProgressBar();

    View getRootView();

    ImageView getPlayButton();

    /**
     * VideoAdView calls this with true once every view has been filled.
     */
    void setLoaded(boolean loaded);

    void release();

    void reset();

    void show();

    /**
     * ImaAdController reports VIDEO_SOURCE_ERROR here whenever IMA raises an ad error.
     */
    void showError(VideoErrorType errorType);

    TextView getSponsorView();

    ImageView getThumbnailView();

    TextureView getVideoView();

    void pause();

    TextView getTitleView();

    /**
     * Icon over the thumbnail that marks a paused video.
     */
    ImageView getVideoIcon();

    /**
     * Shows the muted state of an auto-play video; may be null.
     */
    ImageView getMuteIndicator();

    /**
     * Playback callbacks from the ad's player; a template overrides those it needs.
     */
    default void onVideoStarted() {
    }

    default void onVideoPaused() {
    }

    default void onVideoCompleted() {
    }

    default void onFullScreenOpened() {
    }

    default void onExitFullScreen() {
    }
}
