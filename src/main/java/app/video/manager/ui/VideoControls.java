package app.video.manager.ui;

import android.content.Context;
import android.view.TextureView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ad.sdk.video.AdTemplate;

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
    @Override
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
}
