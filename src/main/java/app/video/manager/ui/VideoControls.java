package app.video.manager.ui;

import android.content.Context;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import ad.display.AdTemplate;

/**
 * The views a video ad template supplies; any getter may return null where a template lacks that
 * element, so callers check before use.
 */
public interface VideoControls extends AdTemplate {

    FrameLayout getContainerLayout();

    ImageButton getMuteButton();

    /**
     * Preferred size depends on the context passed in, such as screen density.
     */
    int getPreferredWidth(final Context context);

    int getPreferredHeight(final Context context);

    TextView getAdLabelView();

    TextView getCountdownView();

    TextView getDurationView();

    ProgressBar getProgressBar();

    SeekBar getSeekBar();

    ImageButton getFullscreenButton();

    ImageButton getPlayPauseButton();

    TextView getTimeLabel();

    TextView getTitleView();

    Button getSkipButton();

    Button getCloseButton();

    /**
     * Surface that playback draws on; visibility checks measure this view.
     */
    TextureView getTextureView();

    /**
     * Layout resource of the fullscreen dialog in landscape; its root has the id
     * default_full_screen_landscape.
     */
    int createLandscapeLayout(Context context);

    /**
     * Layout resource of the fullscreen dialog in portrait; its root has the id
     * default_full_screen_portrait.
     */
    int createPortraitLayout(Context context);

    /**
     * Looks the template's elements up under root; the getters return them from then on.
     */
    void bindViews(View root);

    View getOverlayView();

    TextView getAuthorView();

    TextView getDescriptionView();

    View getLearnMoreButton();

    View getShareButton();

    /**
     * Row with the play button, time labels and seek bar.
     */
    View getPlayControls();
}
