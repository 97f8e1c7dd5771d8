/*
 * Finds its layouts and views by resource name at run time rather than through generated ids, so
 * those names must exist in the host app's own package. createLandscapeLayout or
 * createPortraitLayout supplies a layout id and the caller inflates it. bindViews, or setView,
 * then caches each named child in a field, and the getters hand those fields back. Sizes come from
 * the display metrics of the given context, so the controls report the full screen size in pixels.
 */
package app.video.manager.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The SDK's own fullscreen video controls: the layouts default_full_screen_landscape and
 * default_full_screen_portrait, whose elements bindViews finds by id name in the app's package.
 * They have no mute, ad label, countdown, fullscreen or skip element, so those getters give null.
 */
public class DefaultVideoControls implements VideoControls {

    /**
     * The root last passed to bindViews, and null until then.
     */
    private View view;
    private FrameLayout containerLayout;
    private TextureView textureView;
    private ProgressBar progressBar;
    private View overlayView;
    private TextView titleView;
    private TextView authorView;
    private TextView descriptionView;
    private View learnMoreButton;
    private View shareButton;
    private View playControls;
    private ImageButton playPauseButton;
    private TextView timeLabel;
    private SeekBar seekBar;
    private TextView durationView;
    private Button closeButton;

    @Override
    public int createLandscapeLayout(Context context) {
        return getResourceId(context, "default_full_screen_landscape", "layout");
    }

    @Override
    public int createPortraitLayout(Context context) {
        return getResourceId(context, "default_full_screen_portrait", "layout");
    }

    /**
     * Elements the layout in root lacks are null afterwards.
     */
    @Override
    public void bindViews(View root) {
        view = root;
        // Each lookup goes through find, so a missing id or view leaves that field null instead of
        // throwing; callers need to null-check every getter.
        containerLayout = find(root, "nativo_fullscreen_video_container");
        textureView = find(root, "ntv_video_texture");
        progressBar = find(root, "ntv_video_loading");
        overlayView = find(root, "ntv_video_overlay");
        titleView = find(root, "ntv_video_title");
        authorView = find(root, "ntv_video_author");
        descriptionView = find(root, "ntv_video_description");
        learnMoreButton = find(root, "ntv_video_learn_more");
        shareButton = find(root, "ntv_video_share");
        playControls = find(root, "ntv_video_play_controls");
        playPauseButton = find(root, "ntv_video_play_pause");
        timeLabel = find(root, "ntv_video_position");
        seekBar = find(root, "ntv_video_seek");
        durationView = find(root, "ntv_video_duration");
        closeButton = find(root, "ntv_video_close");
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, String idName) {
        int id = getResourceId(root.getContext(), idName, "id");
        return id == 0 ? null : (T) root.findViewById(id);
    }

    private static int getResourceId(Context context, String name, String defType) {
        // Looks up by name and type in the app's package, returning 0 when no such resource
        // exists, so both layout methods can return 0.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setView(View view) {
        // Rebinds every field from the new root, so the views of the previous root are no longer
        // referenced.
        bindViews(view);
    }

    /**
     * The controls fill the screen.
     */
    @Override
    public int getAdHeight(Context context) {
        return getPreferredHeight(context);
    }

    @Override
    public int getPreferredWidth(Context context) {
        // Raw pixels from the current display metrics, so the value changes with the
        // configuration, for example 1080 in portrait on a 1080x1920 screen and 1920 after
        // rotating.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    @Override
    public int getPreferredHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    @Override
    public FrameLayout getContainerLayout() {
        return containerLayout;
    }

    @Override
    public ImageButton getMuteButton() {
        return null;
    }

    @Override
    public TextView getAdLabelView() {
        return null;
    }

    @Override
    public TextView getCountdownView() {
        return null;
    }

    @Override
    public TextView getDurationView() {
        return durationView;
    }

    @Override
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public SeekBar getSeekBar() {
        return seekBar;
    }

    @Override
    public ImageButton getFullscreenButton() {
        return null;
    }

    @Override
    public ImageButton getPlayPauseButton() {
        return playPauseButton;
    }

    @Override
    public TextView getTimeLabel() {
        return timeLabel;
    }

    @Override
    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public Button getSkipButton() {
        return null;
    }

    @Override
    public Button getCloseButton() {
        return closeButton;
    }

    @Override
    public TextureView getTextureView() {
        return textureView;
    }

    @Override
    public View getOverlayView() {
        return overlayView;
    }

    @Override
    public TextView getAuthorView() {
        return authorView;
    }

    @Override
    public TextView getDescriptionView() {
        return descriptionView;
    }

    @Override
    public View getLearnMoreButton() {
        return learnMoreButton;
    }

    @Override
    public View getShareButton() {
        return shareButton;
    }

    @Override
    public View getPlayControls() {
        return playControls;
    }
}
