/* Stand-in (stubs/): ExoPlayer 2.12's PlayerView (ui). It draws no video. It keeps whether its controller shows: a tap toggles it, the player pausing, stopping or ending shows it, hideController hides it, and the visibility listener hears each change. It shows a buffering spinner as setShowBuffering says, and gives ads loaders the view group over the video that ads show in. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;

public class PlayerView extends FrameLayout implements AdsLoader.AdViewProvider {
    public static final int SHOW_BUFFERING_NEVER = 0;
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;
    public static final int SHOW_BUFFERING_ALWAYS = 2;

    /**
     * PlayerControlView.VisibilityListener.
     */
    public interface VisibilityListener {
        /**
         * @param visibility View.VISIBLE or View.GONE
         */
        void onVisibilityChange(int visibility);
    }

    private final FrameLayout adOverlayFrameLayout;
    private final ProgressBar bufferingView;
    private Player player;
    private VisibilityListener controllerVisibilityListener;
    private int showBuffering = SHOW_BUFFERING_NEVER;
    private boolean controllerVisible;
    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;

    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            PlayerView.this.playWhenReady = playWhenReady;
            PlayerView.this.playbackState = playbackState;
            updateBuffering();
            if (!playWhenReady || playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                showController();
            }
        }
    };

    public PlayerView(Context context) {
        super(context);
        adOverlayFrameLayout = new FrameLayout(context);
        addView(adOverlayFrameLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bufferingView = new ProgressBar(context);
        bufferingView.setIndeterminate(true);
        bufferingView.setVisibility(View.GONE);
        addView(bufferingView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The player whose state the view shows; null for none.
     */
    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        // The new player's current state is not read, so the view waits for its next state change;
        // ExoPlayer's view reads the player's state at once.
        playWhenReady = false;
        playbackState = Player.STATE_IDLE;
        if (player != null) {
            player.addListener(playerListener);
        }
        updateBuffering();
    }

    public void setControllerVisibilityListener(VisibilityListener listener) {
        this.controllerVisibilityListener = listener;
    }

    /**
     * @param showBuffering SHOW_BUFFERING_NEVER, SHOW_BUFFERING_WHEN_PLAYING or SHOW_BUFFERING_ALWAYS
     */
    public void setShowBuffering(int showBuffering) {
        this.showBuffering = showBuffering;
        updateBuffering();
    }

    public void hideController() {
        if (controllerVisible) {
            controllerVisible = false;
            if (controllerVisibilityListener != null) {
                controllerVisibilityListener.onVisibilityChange(View.GONE);
            }
        }
    }

    private void showController() {
        if (!controllerVisible) {
            // The controller stays shown until a tap or hideController; ExoPlayer's view hides it
            // again after its show timeout while playing.
            controllerVisible = true;
            if (controllerVisibilityListener != null) {
                controllerVisibilityListener.onVisibilityChange(View.VISIBLE);
            }
        }
    }

    private void updateBuffering() {
        boolean show = playbackState == Player.STATE_BUFFERING
                && (showBuffering == SHOW_BUFFERING_ALWAYS || (showBuffering == SHOW_BUFFERING_WHEN_PLAYING && playWhenReady));
        bufferingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps toggle the controller even with no player set; ExoPlayer's view ignores them when
        // there is no player or the controller is disabled.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /**
     * A tap shows the controller, or hides it when it shows.
     */
    @Override
    public boolean performClick() {
        if (controllerVisible) {
            hideController();
        } else {
            showController();
        }
        return super.performClick();
    }

    @Override
    public ViewGroup getAdViewGroup() {
        return adOverlayFrameLayout;
    }

    /**
     * The stand-in has no controls lying over the ad.
     */
    @Override
    public View[] getAdOverlayViews() {
        return new View[0];
    }
}
