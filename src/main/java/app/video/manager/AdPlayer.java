/*
 * Plays one video ad on an Android TextureView with ExoPlayer, inline and in a full-screen Dialog,
 * and fires its tracking events. The constructor picks a video source, builds the tracking manager
 * and dialog, binds the inline view, and chooses a loader: ExoMediaLoader when the ad has no VAST
 * URL or XML, ImaAdController otherwise. Each time a surface becomes available, initPlayer builds
 * a fresh player on it and calls the loader. The first rendered frame marks the player ready,
 * scales the video and may start it. startPlayback and pausePlayback share the position,
 * userPaused, shouldPlay and completed fields, and start or stop a 100 ms progress loop and a 500
 * ms tracking loop.
 */
package app.video.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ads.request.Ad2;
import ads.request.AdServerClient;
import app.ad.listener.VideoTrackingManager;
import app.imageloader.ErrorReporter;
import app.logging.Logger;
import app.logging.LoggerFactory;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AdPlayer {

    private static final Logger logger = LoggerFactory.getLogger(AdPlayer.class.getName());

    private MediaSource mediaSource;
    private SimpleExoPlayer player;
    /**
     * Total played milliseconds added by trackingUpdater and never reset by pausePlayback;
     * cumulative tracking events fire once it passes their key.
     */
    private int endOffset;
    /**
     * True from the dialog's onShow until the dialog is closed. onDialogCanceled does nothing
     * while it is false, so closing paths must call it before clearing the flag.
     */
    private boolean fullScreenShowing;
    private AdEventCallback adView;
    private ImageButton playButton;
    /**
     * Saved playback position in milliseconds. The first-frame callback and startPlayback both
     * seek to it, so a rebuilt player carries on from here.
     */
    private long position = 0;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * AdPlayer; that thread must have one.
     */
    private final Handler progressHandler = new Handler();
    private SeekBar seekBar;
    /**
     * Built once in the constructor; openFullScreen swaps its content view on every open.
     */
    private Dialog fullScreenDialog = null;
    /**
     * Set on the first switch to playing and cleared at the end of the video, so "videoStart"
     * fires once per run and "resume" only after that.
     */
    private boolean started;
    private VideoTrackingManager tracker;
    /**
     * Set only when a frame has been rendered; cleared when a surface is destroyed or reset builds
     * a new player. startPlayback returns, and pausePlayback skips the player, until it is set.
     */
    private boolean playerReady;
    /**
     * Set the first time the dialog shows and not cleared anywhere in this class; from then on
     * startPlayback plays with sound when audio focus is granted, and before that it plays at
     * volume 0.
     */
    private boolean dialogShown;
    /**
     * Milliseconds played since the last pause: trackingUpdater adds to it and pausePlayback sets
     * it to 0. Continuous tracking events compare against it.
     */
    private int startOffset;
    /**
     * Visibility threshold in percent; isVisibleEnough needs strictly more than this.
     */
    private int viewablePercent;
    private boolean fullScreenPending = false;
    /**
     * Chosen in the constructor; initPlayer calls its load() after every new player is built.
     */
    private MediaLoader strategy;
    /**
     * Read from the player at each first frame. It stays 0 before that, so progress and seek
     * conversions before the first frame use a zero duration.
     */
    private long durationMs = 0;
    /**
     * Cleared at the start of every tracking tick and set again only when that tick finds the
     * video playing, so isTracking reports whether the latest tick tracked.
     */
    private boolean positionTracking = false;
    private int lastPosition = 0;
    private boolean visible;
    /**
     * Set by either click listener in bindView; for the IN_FEED_VIDEO format shouldAutoPlay
     * returns this flag.
     */
    private boolean clicked;
    /**
     * Decides whether the first-frame callback starts playback.
     */
    private boolean shouldPlay;
    /**
     * Marks a pause the user asked for, or a loss of audio focus. While it is set, the first-frame
     * callback will not auto-start, and returning from full screen shows the play icon.
     */
    private boolean userPaused;
    private AudioManager audioManager;
    private boolean muted;
    private Ad2 adData;
    private boolean completed;
    /**
     * On until VideoManager takes over; then visibility at prepare time no longer sets shouldPlay.
     */
    private boolean autoPlay = true;
    /**
     * Only the two loss cases act: they pause by clearing playWhenReady and mark the pause as the
     * user's, so an auto-start does not undo it. The gain cases only restore volume when still
     * playing and never resume after a loss; the duck cases only log.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    logger.debug("AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    logger.debug("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    logger.debug("AUDIOFOCUS_LOSS_TRANSIENT");
                    // Requiring playerReady keeps this from touching a player that has not
                    // rendered a frame yet.
                    if (playerReady && player.getPlayWhenReady()) {
                        // Pause playback
                        userPaused = true;
                        player.setPlayWhenReady(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    logger.debug("AUDIOFOCUS_GAIN");
                    if (playerReady && player.getPlayWhenReady()) {
                        player.setVolume(1.0f);
                    }

                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    logger.debug("AUDIOFOCUS_GAIN_TRANSIENT");
                    if (playerReady && player.getPlayWhenReady()) {
                        player.setVolume(1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    logger.debug("AUDIOFOCUS_LOSS");
                    if (playerReady && player.getPlayWhenReady()) {
                        userPaused = true;
                        player.setPlayWhenReady(false);
                    }
                    break;

            }
        }
    };

    /**
     * Attached to the inline video view in bindView. Every new surface gets a new player through
     * initPlayer.
     */
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            initPlayer(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true tells TextureView to release the SurfaceTexture itself; readiness is
            // dropped so nothing drives the old player until a new frame renders.
            playerReady = false;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Runs every 100 ms on progressHandler. The seek bar is read again on each tick because onShow
     * can bind new views. The finally block reposts even after the early return, so the loop keeps
     * polling until stopProgressUpdates removes it.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                seekBar = VideoManager.controlsFactory.getSeekBar();
                // Removing pending callbacks first means a direct call to run, as in
                // runProgressUpdate, leaves a single scheduled chain instead of two.
                progressHandler.removeCallbacks(progressUpdater);
                // No UI update without a seek bar or a ready player, or after the video has ended
                // and stopped; the finally block still reposts.
                if (seekBar == null || !playerReady || (!isPlaying() && completed)) {
                    return;
                }
                long currentPosition = getCurrentPosition();
                TextView durationView = VideoManager.controlsFactory.getDurationView();
                if (durationView != null) {
                    durationView.setText(ErrorReporter.getInstance().formatTime((int) durationMs));
                }
                TextView positionView = VideoManager.controlsFactory.getTimeLabel();
                if (positionView != null) {
                    positionView.setText(ErrorReporter.getInstance().formatTime((int) currentPosition));
                }

                int progress = ErrorReporter.getInstance().toProgress(currentPosition, durationMs);
                seekBar.setProgress(progress);
                // Update the buffered progress value
                long position = player == null ? 0 : player.getBufferedPosition();
                int percentage = ErrorReporter.getInstance().toProgress(position, durationMs);
                seekBar.setSecondaryProgress(percentage);
            } catch (Exception e) {
                logger.errorWithCause(e.getMessage(), e);
            } finally {
                progressHandler.postDelayed(progressUpdater, 100);
            }
        }
    };

    /**
     * This listener is used when we create the dialogPlayer programmatically
     */
    DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

        // Runs when the dialog is shown, and openFullScreen also calls it directly when the dialog
        // is already showing. Each run binds the factory views to the dialog's decor view, then
        // sets every listener and text again.
        @Override
        public void onShow(DialogInterface dialogInterface) {
            fullScreenShowing = true;
            dialogShown = true;
            VideoManager.controlsFactory.bindViews(fullScreenDialog.getWindow().getDecorView());
            tracker.notifyVisible(fullScreenDialog.getWindow().getDecorView(), adData);
            bindControls();
            VideoManager.controlsFactory.getProgressBar().setVisibility(View.VISIBLE);
            // Closing fires "exitFullscreen" and tells the ad view before onDialogCanceled moves
            // playback back inline; that call needs fullScreenShowing still true, so the flag is
            // cleared only afterwards.
            VideoManager.controlsFactory.getCloseButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fullScreenDialog != null) {
                        fullScreenDialog.dismiss();
                        tracker.fireContentEvent("exitFullscreen");
                        adView.onExitFullScreen();
                        onDialogCanceled();
                        fullScreenShowing = false;
                    }
                }
            });

            // Only in landscape does tapping the overlay toggle playback; toggleFullScreen reads
            // the share button's visibility to decide between start and pause.
            if ((getContext2().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                if (VideoManager.controlsFactory.getOverlayView() != null) {
                    VideoManager.controlsFactory.getOverlayView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleFullScreen();
                        }
                    });
                }
            }

            if (VideoManager.controlsFactory.getAuthorView() != null) {
                VideoManager.controlsFactory.getAuthorView().setText(adData.getAuthorName());
            }
            if (VideoManager.controlsFactory.getTitleView() != null) {
                VideoManager.controlsFactory.getTitleView().setText(adData.getTitle());
            }
            if (VideoManager.controlsFactory.getDescriptionView() != null) {
                VideoManager.controlsFactory.getDescriptionView().setText(adData.getDescription());
            }
            if (VideoManager.controlsFactory.getLearnMoreButton() != null) {
                VideoManager.controlsFactory.getLearnMoreButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Leaves full screen and pauses as a user pause before opening the
                        // browser, so the video is not playing behind it.
                        if (fullScreenDialog != null) {
                            fullScreenDialog.dismiss();
                        }
                        onDialogCanceled();
                        userPaused = true;
                        pausePlayback();
                        String url = adData.getClickUrl();
                        // With a VAST URL or XML present, the click URL is also fetched through
                        // AdServerClient, and a redirect parameter, when the ad has one, is
                        // appended as an ntv_r query string to the URL that gets opened.
                        if(adData.getVastUrl()!=null || adData.getVastXml()!=null){
                            AdServerClient.getInstance().fetchUrl(adData.getClickUrl(), null, null);
                            if (adData.getRedirectParam() != null) {
                                HashMap<String, String> props = new HashMap<>();
                                props.put("ntv_r", adData.getRedirectParam());
                                url = url + ErrorReporter.getInstance().toQueryString(props);
                            }
                        }
                        getContext2().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
            }
            if (VideoManager.controlsFactory.getShareButton() != null) {
                VideoManager.controlsFactory.getShareButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (fullScreenDialog != null) {
                            fullScreenDialog.dismiss();
                        }
                        onDialogCanceled();
                        userPaused = true;
                        pausePlayback();
                        // The link comes from the ad's raw JSON. When it is missing or empty,
                        // nothing is shared and no share tracking fires, but the dialog has
                        // already been closed and playback paused.
                        String url = adData.getJson().optString("permanentLink");
                        if (!TextUtils.isEmpty(url)) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                            getContext2().startActivity(Intent.createChooser(sendIntent, "Share to..."));
                            AdServerClient.getInstance().fetchUrl(adData.getShareTrackingUrl(), null, null);
                        }

                    }
                });
            }

            // Moves rendering to the dialog's TextureView. A surface that is already available
            // produces no new available callback, so the listener is called by hand to build the
            // player on it.
            if (VideoManager.controlsFactory.getTextureView() != null) {
                VideoManager.controlsFactory.getTextureView().setSurfaceTextureListener(inlineSurfaceListener);
                VideoManager.controlsFactory.getTextureView().setVisibility(View.VISIBLE);
                if (VideoManager.controlsFactory.getTextureView().isAvailable()) {
                    inlineSurfaceListener.onSurfaceTextureAvailable((VideoManager.controlsFactory.getTextureView().getSurfaceTexture()), 0, 0);
                }
                // A tap on the full-screen video acts like the play/pause button.
                VideoManager.controlsFactory.getTextureView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (playButton != null) {
                            playButton.performClick();
                        }
                    }
                });
            }
        }
    };

    /**
     * Set on the dialog's TextureView in onShow. An available surface clears completed, so
     * playback in full screen begins again after an ended video; a size change also builds a new
     * player for the resized surface.
     */
    TextureView.SurfaceTextureListener inlineSurfaceListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            completed = false;
            initPlayer(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            initPlayer(surface);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            playerReady = false;
            // Returning false leaves the SurfaceTexture unreleased by TextureView; only readiness
            // is dropped here.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialogInterface) {

        }
    };
    /**
     * Returns true for every key, so the dialog consumes all key events; only key-down events
     * reach handleKeyCode, and keys it does not handle do nothing while the dialog shows.
     */
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                handleKeyCode(keyCode);
            }
            return true;
        }
    };

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        TextView _position;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (player == null)
                return;
            // toPosition turns the seek bar value back into milliseconds against durationMs.
            if (fromUser) {
                // Only user drags seek here, so progress set by the updater never triggers a seek.
                // progress is a percentage of the duration.
                player.seekTo(ErrorReporter.getInstance().toPosition(progress, (int) durationMs));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the updater so it does not move the thumb while the user drags it.
            stopProgressUpdates();
        }

        // On release, seeks once more to the final thumb position, shows it on the time label and
        // restarts the updater. The saved position changes only when a time label is bound;
        // without a player the label shows 0.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                int seekPos = 0;
                if (player != null) {
                    int duration = (int) durationMs;;
                    seekPos = ErrorReporter.getInstance().toPosition(seekBar.getProgress(), duration);
                    player.seekTo(seekPos);
                }
                _position = VideoManager.controlsFactory.getTimeLabel();
                if (_position != null) {
                    _position.setText(ErrorReporter.getInstance().formatTime(seekPos));
                    setPosition(seekPos);

                }
                runProgressUpdate();
            } catch (Exception e) {
                logger.errorWithCause(e.getMessage(), e);
            }
        }
    };

    /**
     * Runnable that periodically fires the time based tracking events.
     */
    Runnable trackingUpdater = new Runnable() {
        // Positions in milliseconds from the previous and current playing ticks; previous stays 0
        // until a tick has seen the video playing.
        int previous = 0;
        int current = 0;

        @Override
        public void run() {
            try {
                // Each tick first removes its own pending post, and the finally block posts the
                // next one 500 ms later, so the loop ends only when stopTracking runs between
                // ticks.
                stopTracking();
                if (!isUserPaused() && isPlaying()) {
                    current = getCurrentPosition();
                    lastPosition = getCurrentPosition();
                    positionTracking = true;
                    setPosition(current);
                    // When previous is 0 the expression subtracts current from itself, so the
                    // first playing tick adds 0; later ticks add the time since the last tick, for
                    // example 1500 - 1000 = 500.
                    int increment =  current -  (previous == 0 ? current - previous > 600 ? current :  current - previous : previous);
                    setStartOffset(getStartOffset() + increment);
                    setEndOffset(getEndOffset() + increment);
                    for (Iterator<Integer> iterator = getTracker().getPercentEvents().keySet().iterator(); iterator.hasNext(); ) {
                        Integer next = iterator.next();
                        // we shouldn't track the overall video time until we start playing (previous will be set after play)
                        if (next > previous && next <= current  &&  (previous != 0  || current - previous <  600))  {
                            getTracker().fireVideoTracking(getTracker().getPercentEvents().get(next));
                            iterator.remove();
                        }
                    }

                    for (Iterator<Integer> iterator = getTracker().getContinuousEvents().keySet().iterator(); iterator.hasNext(); ) {
                        Integer videoTimeOnScreen = iterator.next();
                        // Continuous events fire once startOffset, the play time since the last
                        // pause, is strictly past the key, and are then removed.
                        if (getStartOffset() > videoTimeOnScreen) {
                            getTracker().fireVideoTracking(getTracker().getContinuousEvents().get(videoTimeOnScreen));
                            iterator.remove();
                        }
                    }
                    for (Iterator<Integer> iterator = getTracker().getCumulativeEvents().keySet().iterator(); iterator.hasNext(); ) {
                        Integer videoTimeOnScreen = iterator.next();
                        // Cumulative events use endOffset, which pausing does not reset, so they
                        // count total play time over the session.
                        if (getEndOffset() > videoTimeOnScreen) {
                            getTracker().fireVideoTracking(getTracker().getCumulativeEvents().get(videoTimeOnScreen));
                            iterator.remove();
                        }
                    }
                    // Only playing ticks move previous forward, so the first tick after a pause
                    // compares against the position before the pause.
                    previous = current;
                }
            } catch (Exception e) {
            } finally {
                mainHandler.postDelayed(trackingUpdater, 500);
            }
        }
    };
    /**
     * Handler on the main looper that drives trackingUpdater. Field initializers run before the
     * constructor body, so it exists before any tick can run.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * adView is assigned before createFullScreenDialog and the audio manager lookup because both
     * get their Context through getContext2, which reads adView. VideoManager.controlsFactory must
     * already be set, since the dialog layout comes from it.
     */
    public AdPlayer(Ad2 ad, AdEventCallback adView) {
        this.adData = ad;
        this.adView = adView;
        selectVideoSource(ad);
        tracker = new VideoTrackingManager(ad, this);
        if (ad.getAdFormat().equals(Ad2.AdFormat.IN_FEED_AUTO_PLAY_VIDEO) && ad.getVideoConfig() != null) {
            // The threshold fraction is scaled and truncated: 0.5 gives 50 and 0.333 gives 33.
            // Other formats, or a missing video config, use 50.
            viewablePercent = (int) (ad.getVideoConfig().getViewabilityThreshold() * 100);
        } else {
            viewablePercent = 50;
        }
        createFullScreenDialog();
        bindView(adView);
        audioManager = (AudioManager) getContext2().getSystemService(Context.AUDIO_SERVICE);
        if(ad.getVastUrl()==null && ad.getVastXml()==null){
            strategy = new ExoMediaLoader(this);
        }else{
            strategy = new ImaAdController(this);
        }
    }

    /**
     * Replaces any current player with a new one on the given surface, attaches the listeners and
     * then asks the loader to load. Exceptions are logged, which can leave the player null or
     * built without a source.
     */
    private void initPlayer(SurfaceTexture surface) {
        try {
            if (player != null) {
                player.release();
                player = null;
            }
            Context context = getContext2();
            SimpleExoPlayer.Builder builder = new  SimpleExoPlayer.Builder(context);
            // Player callbacks arrive on the main looper, the same thread as the handlers and
            // views they touch.
            builder.setLooper(Looper.getMainLooper());
            player = builder.build();
            Surface inSurface = new Surface(surface);
            player.setVideoSurface(inSurface);
            player.addVideoListener(new VideoListener() {

                @Override
                public void onRenderedFirstFrame() {
                    logger.debug("Media player prepared" + adData.hashCode());
                    playerReady = true;
                    durationMs = player.getDuration();
                    // While autoplay is on, visible and not paused sets shouldPlay. Paused clears it
                    // and shows the icon. Otherwise shouldPlay stays as last set (setShouldPlay).
                    if (autoPlay && isVisibleEnough() && !userPaused) {
                        shouldPlay = true;
                    } else if (userPaused) {
                        shouldPlay = false;
                        // show just play button ui
                        adView.getVideoIcon().setVisibility(View.VISIBLE);
                    }
                    logger.debug("Visible? " + isVisibleEnough() + " Should play? " + shouldPlay);
                    int videoWidth = player.getVideoFormat().width;
                    int videoHeight = player.getVideoFormat().height;
                    // Scales and hides the spinner on the dialog's views when the dialog is
                    // showing, or else on the inline view's.
                    if (fullScreenDialog.isShowing()) {
                        fitVideoToView(VideoManager.controlsFactory.getTextureView(), videoWidth, videoHeight);
                        VideoManager.controlsFactory.getProgressBar().setVisibility(View.GONE);
                    } else {
                        fitVideoToView(adView.getVideoView(), videoWidth, videoHeight);
                        adView.getProgressBar().setVisibility(View.GONE);
                    }
                    // A rebuilt player starts from the saved position rather than 0.
                    player.seekTo(getSavedPosition());
                    if (shouldPlay) {
                        // userPaused is cleared before startPlayback, matching the state a
                        // play-button start leaves.
                        userPaused = false;
                        startPlayback();
                    }
                }
            });
            player.addListener(new Player.EventListener() {

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // 2: buffering
                    if (playbackState == 2) {
                        SeekBar s = VideoManager.controlsFactory.getSeekBar();
                        if (s != null) {
                            // This uses ExoPlayer's buffered percentage, from 0 to 100, whereas
                            // progressUpdater derives the secondary progress from the buffered
                            // position.
                            s.setSecondaryProgress(player.getBufferedPercentage());
                            logger.debug("onBufferingUpdate percent from video state:" + player.getBufferedPercentage());
                        }
                    }
                    // 4: ended
                    if (playbackState == 4) {
                        logger.debug("Completed");
                        adView.onVideoCompleted();
                        completed = true;
                        started = false;
                        shouldPlay = false;
                        // The saved position goes back to 0 so the next start plays from the
                        // beginning.
                        setPosition(0);
                        tracker.fireContentEvent("videoEnd");
                        // Reports the same position value that getCurrentPosition reads, in seconds,
                        // as the total, before the time-on-content counters are reset.
                        tracker.fireTimeOnContent(player.getCurrentPosition() / 1000f, VideoTrackingManager.TimeOnContentType.NtvTimeOnContentValueTotal);
                        tracker.lastContentTime = 0;
                        tracker.setContentTotal(0);
                        player.stop();
                        player.setPlayWhenReady(false);
                        player.seekTo(0);
                        // Replaces the ad's tracked-events list with an empty one before any
                        // replay.
                        adData.setTrackedEvents(new ArrayList<>());
                        if (playButton != null) {
                            playButton.setBackgroundResource(0);
                            playButton.setImageResource(getResourceId("restart", "drawable"));
                        }

                        if (VideoManager.controlsFactory.getPlayControls() != null) {
                            VideoManager.controlsFactory.getPlayControls().setVisibility(View.VISIBLE);
                        }

                        // At the end in landscape full screen, the gradient and all overlay
                        // controls are shown around the restart button.
                        if ((getContext2() != null) && (getContext2().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                                && VideoManager.controlsFactory != null && fullScreenDialog.isShowing()) {
                            setGradientBackground();
                            showControls();
                        }

                        if (adData != null && completed) {
                            if (adView.getVideoIcon() != null) {
                                // Inline, the ended video goes back to its thumbnail with the play
                                // button; hideThumbnail here clears the mute indicator.
                                adView.getVideoIcon().setVisibility(View.GONE); // remove video icon from thumbnail view
                            }
                            if(adView.getThumbnailView() != null){ // show thumbnail view again
                                adView.getThumbnailView().setVisibility(View.VISIBLE);
                                hideThumbnail();
                            }
                            if(adView.getPlayButton() != null) {
                                adView.getPlayButton().setVisibility(View.VISIBLE); // show the play button
                            }
                        }

                        abandonAudioFocus();
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // Fires "videoStart" on the first switch to playing; started is cleared at the
                    // end, so a replay fires it again.
                    if (isPlaying && !started) {
                        started = true;
                        tracker.fireContentEvent("videoStart");
                    }
                }
            });
            player.addListener(new Player.EventListener(){

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // 0: source error
                    if(error.type == 0){
                        adView.showError(VideoErrorType.VIDEO_SOURCE_ERROR);
                        adData.setPlayable(false);
                    }
                }
            });
            // The loader is called last so the new player already exists when it loads.
            strategy.load();
        } catch (Exception e) {
            logger.errorWithCause(e.getMessage(), e);
        }
    }

    /**
     * Clears the mute indicator's image and hides it; does nothing when the ad view has no mute
     * indicator.
     */
    private void hideThumbnail() {
        if(adView.getMuteIndicator() == null) return;
        adView.getMuteIndicator().setImageResource(0);
        adView.getMuteIndicator().setVisibility(View.GONE);
    }

    /**
     * Shows the top controls plus the share button, description and overlay, skipping any that are
     * not bound.
     */
    private void showControls() {
        showTopControls();
        if (VideoManager.controlsFactory.getShareButton() != null) {
            VideoManager.controlsFactory.getShareButton().setVisibility(View.VISIBLE);
        }
        if (VideoManager.controlsFactory.getDescriptionView() != null) {
            VideoManager.controlsFactory.getDescriptionView().setVisibility(View.VISIBLE);
        }

        if (VideoManager.controlsFactory.getOverlayView() != null) {
            VideoManager.controlsFactory.getOverlayView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the gradient drawable behind the author view's parent container.
     */
    private void setGradientBackground() {

        if (VideoManager.controlsFactory.getAuthorView() != null) {
            View view = ((View) VideoManager.controlsFactory.getAuthorView().getParent());
            Drawable gradient = ContextCompat.getDrawable(getContext2(), getResourceId("gradient", "drawable"));
            if (view != null) {
                view.setBackground(gradient);
            }
        }
    }

    private void showTopControls() {
        if (VideoManager.controlsFactory.getAuthorView() != null) {
            VideoManager.controlsFactory.getAuthorView().setVisibility(View.VISIBLE);
        }

        if (VideoManager.controlsFactory.getLearnMoreButton() != null) {
            VideoManager.controlsFactory.getLearnMoreButton().setVisibility(View.VISIBLE);
        }

        if (VideoManager.controlsFactory.getTitleView() != null) {
            VideoManager.controlsFactory.getTitleView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first layout follows the current orientation, but openFullScreen sets a new content view
     * on every open. The show, dismiss and key listeners are attached once here.
     */
    private void createFullScreenDialog() {

        fullScreenDialog = new Dialog(getContext2(), android.R.style.Theme_Black_NoTitleBar);
        fullScreenDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;

        int orientation = Configuration.ORIENTATION_PORTRAIT;
        if (getContext2() != null) {
            orientation = getContext2().getResources().getConfiguration().orientation;
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreenDialog.setContentView(VideoManager.controlsFactory.createLandscapeLayout(getContext2()));
        } else {
            fullScreenDialog.setContentView(VideoManager.controlsFactory.createPortraitLayout(getContext2()));
        }
        fullScreenDialog.setOnShowListener(showListener);
        fullScreenDialog.setOnDismissListener(dismissListener);
        fullScreenDialog.setOnKeyListener(keyListener);

    }

    /**
     * Called from onShow after the views are bound. The button icon reflects state: restart with a
     * full seek bar when completed, play when paused by the user, pause otherwise.
     */
    private void bindControls() {
        final SeekBar seek = VideoManager.controlsFactory.getSeekBar(); // checked for Null when updating progress
        if (seek != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                seek.setThumb(ContextCompat.getDrawable(getContext2(), getResourceId("lower_api_thumb_image", "drawable")));
            }
            seek.setOnSeekBarChangeListener(seekListener);
        }

        playButton = VideoManager.controlsFactory.getPlayPauseButton();

        if (playButton != null) {
            playButton.setBackgroundResource(0);
            if (completed) {
                playButton.setImageResource(getResourceId("restart", "drawable"));
                if (seek != null) {
                    seek.setProgress(100);
                }
            } else if (isUserPaused()) {
                playButton.setImageResource(getResourceId("play", "drawable"));
            } else {
                playButton.setImageResource(getResourceId("pause", "drawable"));
            }
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlaying()) {
                        userPaused = true;
                        pausePlayback();
                        tracker.fireContentEvent("pause");
                    } else {
                        // "resume" fires only when a thumbnail view exists and is hidden. The
                        // stored media source is set again, which also calls prepare, before
                        // startPlayback.
                        if (adView.getThumbnailView() != null && !adView.getThumbnailView().isShown()) {
                            tracker.fireContentEvent("resume");
                        }
                        userPaused = false;
                        setMediaSource(mediaSource);
                        startPlayback();
                    }
                }
            });
        }
    }

    /**
     * The auto-play format always plays; IN_FEED_VIDEO plays only after a click; any other format
     * makes startPlayback return before touching the player.
     */
    private boolean shouldAutoPlay() {
        if (adData.getAdFormat() == Ad2.AdFormat.IN_FEED_AUTO_PLAY_VIDEO) {
            return true;
        }
        if(adData.getAdFormat() == Ad2.AdFormat.IN_FEED_VIDEO) {
            return isClicked();
        }

        return false;
    }

    /**
     * Scales the texture so that the video fits inside the view while keeping
     * its aspect ratio, centered in the view.
     */
    private void fitVideoToView(TextureView textureView, int videoWidth, int videoHeight) {
        try {
            int viewWidth = textureView.getWidth();
            int viewHeight = textureView.getHeight();
            double aspectRatio = (double) videoHeight / videoWidth;
            int newWidth, newHeight;
            int newX = viewWidth;
            newHeight = (int) (newX * aspectRatio);
            if (viewHeight > newHeight) {
                newWidth = viewWidth;
                newHeight = newHeight;
            } else {
                newWidth = (int) (viewHeight / aspectRatio);
                newHeight = viewHeight;
            }
            int xoff = (viewWidth - newWidth) / 2;
            int yoff = (viewHeight - newHeight) / 2;
            logger.debug(
                    "video=" + videoWidth + "x" + videoHeight + " view=" + viewWidth + "x" + viewHeight + " newView=" + newWidth + "x" + newHeight + " off=" + xoff + "," + yoff);
            Matrix txform = new Matrix();
            textureView.getTransform(txform);
            // setScale overwrites the matrix that getTransform copied, so repeated fits do not
            // compound.
            txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
            txform.postTranslate(xoff, yoff);
            textureView.setTransform(txform);
        } catch (Exception e) {
            logger.errorWithCause(e.getMessage(), e);
        }
    }

    /**
     * Moves playback from the dialog back to the inline view by building a new player on the
     * inline surface. It returns at once when full screen is not showing, so a second close does
     * nothing.
     */
    private void onDialogCanceled() {
        try {
            if (!fullScreenShowing) {
                return;
            }
            fullScreenShowing = false;
            logger.debug("Setting surface to main TextureView on dialog cancel");
            if (adView != null && adView.getVideoView() != null) {

                if (adView.getThumbnailView() != null) {
                    adView.getThumbnailView().setVisibility(View.GONE);
                }
                // After a user pause the new inline player seeks to the saved position; with
                // userPaused set, its first frame clears shouldPlay and shows the play icon rather
                // than starting.
                if (userPaused) {
                    if (adView.getVideoIcon() != null) {
                        adView.getVideoIcon().setVisibility(View.VISIBLE);
                    }
                    initPlayer(adView.getVideoView().getSurfaceTexture());
                    player.seekTo(getSavedPosition());
                } else {
                    if (adView.getVideoIcon() != null) {
                        adView.getVideoIcon().setVisibility(View.GONE);
                    }

                    // A finished video whose end behaviour is 1 goes back to its thumbnail and
                    // play button without a new player; this return also skips
                    // stopProgressUpdates.
                    if (adData != null && completed && adData.getVideoConfig() != null && adData.getVideoConfig().getEndBehavior() == 1) {
                        if(adView.getThumbnailView() != null){
                            adView.getThumbnailView().setVisibility(View.VISIBLE); // thumbnail
                        }
                        if(adView.getPlayButton() != null){
                            adView.getPlayButton().setVisibility(View.VISIBLE); // play button
                        }

                        return;
                    }
                    // Otherwise a new inline player is built and the tracker is told the inline
                    // view is visible.
                    initPlayer(adView.getVideoView().getSurfaceTexture());
                    tracker.notifyVisible(adView.getVideoView(), adData);
                }

            } else {
                logger.warn("dialogCanceled: ERROR please handle NativoSDK.onConfigurationChanged ");
            }
            stopProgressUpdates();
        } catch (Exception e) {
            logger.errorWithCause("Error dialogCanceled: "+e.getMessage(), e);
        }
    }

    /**
     * Makes the dialog window match its parent in both directions; openFullScreen calls it right
     * after showing the dialog.
     */
    private static void setFullWindow(Dialog dialog) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Call this to schedule the controls to hide after a certain amount of
     * time.
     */
    private void scheduleControlHide() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                try {
                    if (getContext2() != null) {
                        int orientation = getContext2().getResources().getConfiguration().orientation;
                        if (!userPaused && !completed) {
                            if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && VideoManager.controlsFactory.getPlayControls()!= null && VideoManager.controlsFactory.getPlayControls().isShown()) {
                                if (VideoManager.controlsFactory.getPlayControls() != null) {
                                    VideoManager.controlsFactory.getPlayControls().setVisibility(View.INVISIBLE);
                                }
                                if (VideoManager.controlsFactory.getShareButton() != null) {
                                    VideoManager.controlsFactory.getShareButton().setVisibility(View.INVISIBLE);
                                }

                                if (VideoManager.controlsFactory.getAuthorView() != null) {
                                    VideoManager.controlsFactory.getAuthorView().setVisibility(View.INVISIBLE);
                                }

                                if (VideoManager.controlsFactory.getTitleView() != null) {
                                    VideoManager.controlsFactory.getTitleView().setVisibility(View.INVISIBLE);
                                }
                                if (VideoManager.controlsFactory.getDescriptionView() != null) {
                                    VideoManager.controlsFactory.getDescriptionView().setVisibility(View.INVISIBLE);
                                }

                                if (VideoManager.controlsFactory.getLearnMoreButton() != null) {
                                    VideoManager.controlsFactory.getLearnMoreButton().setVisibility(View.INVISIBLE);
                                }

                                if (VideoManager.controlsFactory.getOverlayView() != null) {
                                    VideoManager.controlsFactory.getOverlayView().setVisibility(View.INVISIBLE);
                                }
                            } else if (
                                    (orientation == Configuration.ORIENTATION_PORTRAIT) && VideoManager.controlsFactory.getPlayControls() != null && VideoManager.controlsFactory.getPlayControls().isShown()) {
                                VideoManager.controlsFactory.getPlayControls().setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.errorWithCause(e.getMessage(), e);
                }

            }
        }, 5 * 1000);
    }

    /**
     * Only stops the player; the instance is released when initPlayer replaces it.
     */
    public void releasePlayer() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Requests the audio focus from the device and returns whether it was
     * granted
     */
    private boolean requestAudioFocus() {
        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(audioFocusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC, // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        // openFullScreen ignores this result, while startPlayback turns the volume up only when
        // focus is granted.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Start a new media position updater and discard the old one
     */
    private void runProgressUpdate() {
        // Runs the first tick at once on the calling thread; that tick then keeps itself scheduled
        // on progressHandler.
        progressUpdater.run();
    }

    private void updateVolumeIcon() {
        // The mute indicator is shown only for the auto-play format, before the end, while the
        // music stream volume is 0; every other case hides it.
        if (!isMuted() || completed || adData.getAdFormat() != Ad2.AdFormat.IN_FEED_AUTO_PLAY_VIDEO) {
            hideThumbnail();
        } else{
            ViewGroup playerContainer = (ViewGroup) adView.getRootView();
            ErrorReporter.getInstance().showMuteIndicator(playerContainer, adView.getMuteIndicator(), this);
        }
    }


    /**
     * Looks up a resource id by name and type in the app's package
     */
    private int getResourceId(String name, String defType) {
        // Looks the name up through ErrorReporter's context rather than the view's;
        // Resources.getIdentifier returns 0 when nothing matches.
        Context context = ErrorReporter.getInstance().getContext();
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    int getSavedPosition() {
        // Casts the long position to int, which holds positions up to about 24 days.
        return (int) position;
    }

    /**
     * Share-button visibility stands in for state: pausePlayback shows it in landscape and
     * startPlayback hides it, so a visible button means paused and a tap starts, while a hidden
     * one means playing and a tap pauses.
     */
    private void toggleFullScreen() {
        if (VideoManager.controlsFactory.getShareButton() != null && VideoManager.controlsFactory.getShareButton().isShown()) {
            userPaused = false;
            startPlayback();
        } else {
            userPaused = true;
            pausePlayback();
        }
    }

    public void setStartOffset(int offset) {
        startOffset = offset;
    }

    public void setEndOffset(int offset) {
        endOffset = offset;
    }

    public void abandonAudioFocus() {
        if (audioManager.abandonAudioFocus(audioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            logger.debug("Audio focus abandoned");
        } else {
            logger.debug("Audio focus failed to abandon");
        }
    }

    public Ad2 getAdData() {
        return adData;
    }

    /**
     * Attaching the surface listener means the player is built once the inline surface is
     * available. Tapping the video view fires "click" and tapping elsewhere on the root fires
     * "adHeadlineClick"; both mark the ad clicked and open full screen.
     */
    public void bindView(final AdEventCallback view) {
        view.getVideoView().setSurfaceTextureListener(surfaceListener);
        if (view.getThumbnailView() != null) {
            view.getThumbnailView().setVisibility(View.GONE);
        }
        // After the end the loading spinner stays hidden, since no new load is coming.
        if(!completed) {
            view.getProgressBar().setVisibility(View.VISIBLE);
        }
        adView = view;
        view.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.fireContentEvent("adHeadlineClick");
                clicked = true;
                openFullScreen();
            }
        });

        view.getVideoView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tracker.fireContentEvent("click");
                clicked = true;
                openFullScreen();
                // A tap on the video also hides the play icon and thumbnail so the video shows
                // while full screen opens.
                if (view.getVideoIcon() != null) {
                    view.getVideoIcon().setVisibility(View.GONE);
                }
                if (view.getThumbnailView() != null) {
                    view.getThumbnailView().setVisibility(View.GONE);
                }
            }
        });
    }

    public AdEventCallback getAdView() {
        return adView;
    }

    /**
     * A non-null source is set on the current player and prepared, so the player must exist; null
     * only clears the stored source.
     */
    public void setMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        if (mediaSource !=null){
            player.setMediaSource(mediaSource);
            player.prepare();
        }
    }

    /**
     * Returns null when there is no ad view or video view; many callers dereference the result
     * without checking.
     */
    public Context getContext2() {
        if (adView == null) {
            return null;
        }
        return adView.getVideoView() != null ? adView.getVideoView().getContext() : null;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public int getCurrentPosition() {
        try {
            // A null player throws here, and the catch turns that into 0.
            return (int) player.getCurrentPosition();
        } catch (Exception e) {
            logger.errorWithCause(e.getMessage(), e);
        }
        return 0;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public boolean isTracking() {
        return positionTracking;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public int getDurationMs() {
        return (int) durationMs;
    }

    public View findFullScreenView() {

        // Finds the full-screen root in the dialog by the id that matches the current
        // orientation's layout.
        if (getContext2().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return fullScreenDialog.getWindow().getDecorView().findViewById(getResourceId("default_full_screen_landscape", "id"));
        } else {
            return fullScreenDialog.getWindow().getDecorView().findViewById(getResourceId("default_full_screen_portrait", "id"));
        }


    }

    public void setUserPaused(boolean userPaused) {
        this.userPaused = userPaused;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Scans sources from index 0, advancing the ad's source index past each one checked, and
     * returns the first whose text ends with one of four container extensions; the check is
     * case-sensitive. For ["a.m3u8", "b.mp4"] it skips a, returns b.mp4 and leaves the index at 2.
     * With no match it logs a warning, returns null and leaves the index at the list length.
     */
    public String selectVideoSource(Ad2 ad) {
        ad.setSourceIndex(0);
            while (true) {
                if (ad.getSourceIndex() >= ad.getVideoSources().length()) {
                    logger.warn("No valid video sources found in Acme in-feed video ad data. Please contact support@acme.example.");
                    return null;
                }

                String source = ad.getVideoSources().optString(ad.getSourceIndex());
                ad.setSourceIndex(ad.getSourceIndex() + 1);
                logger.debug("Attempting to load video source: " + source);
                if (source.endsWith("3gp") || source.endsWith("mp4") || source.endsWith("webm") || source.endsWith("mkv")) {
                    return source;
                }

        }
    }

    public TextureView.SurfaceTextureListener getSurfaceListener() {
        return surfaceListener;
    }

    public VideoTrackingManager getTracker() {
        return tracker;
    }

    public int getViewablePercent() {
        return viewablePercent;
    }

    public void openFullScreen() {
        try {
            // For the auto-play format "unmute" fires whenever the muted field is false; for other
            // formats the field is just cleared.
            if (adData.getAdFormat().equals(Ad2.AdFormat.IN_FEED_AUTO_PLAY_VIDEO) && !muted) {
                tracker.fireContentEvent("unmute");
            } else {
                muted = false;
            }
            // Audio focus is requested only when the user has not paused.
            if(!userPaused){
                requestAudioFocus();
            }

            if ((getContext2().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                fullScreenDialog.setContentView(VideoManager.controlsFactory.createLandscapeLayout(getContext2()));
            } else {
                fullScreenDialog.setContentView(VideoManager.controlsFactory.createPortraitLayout(getContext2()));
            }

            // Inline playback is paused first, which saves the position the dialog player will
            // seek to.
            pausePlayback();

            // If the dialog is already showing, show() would not call the listener again, so
            // onShow is called directly to rebind the new layout.
            if (!fullScreenDialog.isShowing()) {
                fullScreenDialog.show();
            } else {
                showListener.onShow(fullScreenDialog);
            }
            setFullWindow(fullScreenDialog);
            // Dialog posts its show-listener call, so after a fresh show() fullScreenShowing is
            // still false and "fullscreen" fires. After the direct onShow call it is already true
            // and no event fires.
            if (!fullScreenShowing && !fullScreenPending) {
                tracker.fireContentEvent("fullscreen");
                adView.onFullScreenOpened();
            }
            scheduleControlHide();
        } catch (Exception e) {
            logger.errorWithCause(e.getMessage(), e);
        }

    }

    public boolean isFullScreen() {
        return fullScreenShowing;
    }

    public boolean isMuted() {
        // Muting is judged by the device music stream volume, not by the player's volume.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    public boolean isUserPaused() {
        return userPaused;
    }

    boolean isPlaying() {
        try {
            if (player != null) {
                return player.isPlaying();
            }
        } catch (Exception e) {
            logger.errorWithCause(e.getMessage(), e);
        }
        return false;
    }

    public boolean isPlayerReady() {
        return playerReady;
    }

    public boolean isShouldPlay() {
        return shouldPlay;
    }

    public void setShouldPlay(boolean shouldPlay) {
        this.shouldPlay = shouldPlay;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isStarted() {
        return started;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * True while the thumbnail covers the inline video.
     */
    public boolean isPosterShown() {
        return adView != null && adView.getThumbnailView() != null && adView.getThumbnailView().getVisibility() == View.VISIBLE;
    }

    /**
     * Readies a user-started play: a finished video starts over, and unless it is playing, the
     * inline surface gets a new player, so a VAST ad that waited for the click loads now. The new
     * player starts once prepared.
     */
    public void reset() {
        // playerReady is cleared so startPlayback waits for the new player's first frame. A new
        // player is built only if the inline surface is available; otherwise just the flags
        // change.
        completed = false;
        userPaused = false;
        shouldPlay = true;
        if (!isPlaying() && adView != null && adView.getVideoView() != null && adView.getVideoView().isAvailable()) {
            playerReady = false;
            initPlayer(adView.getVideoView().getSurfaceTexture());
        }
    }

    boolean isVisibleEnough() {
        if (adView == null || adView.getVideoView() == null) {
            return false;
        }
        // While the dialog shows, visibility is measured on its texture view instead of the inline
        // one.
        if (fullScreenDialog != null && fullScreenDialog.isShowing()) {
            return ErrorReporter.getInstance().getVisiblePercent(VideoManager.controlsFactory.getTextureView()) > viewablePercent;
        }
        // Strictly greater: exactly 50 percent visible against a threshold of 50 is not enough.
        return ErrorReporter.getInstance().getVisiblePercent(adView.getVideoView()) > viewablePercent;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Start the tracking update runnable to schedule the updates
     */
    public synchronized void runTrackingNow() {
        // Runs one tracking tick on the calling thread; the tick then schedules the next on the
        // main handler.
        trackingUpdater.run();
    }

    public void stopTracking() {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(trackingUpdater);
            positionTracking = false;
        }
    }

    /**
     * Back acts like the close button. Volume up checks for mute before raising, so a stream at 0
     * fires "unmute" and restores the player's volume. Volume down checks after lowering, so
     * reaching 0 fires "mute". Both need the ad's user actions to contain "click".
     */
    public void handleKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (fullScreenDialog != null) {
                    fullScreenDialog.dismiss();
                    tracker.fireContentEvent("exitFullscreen");
                    onDialogCanceled();
                    fullScreenShowing = false;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                logger.debug("volume up from video state ");
                if (tracker != null) {
                    if (isMuted() && adData.getUserActions().contains("click")) {
                        tracker.fireContentEvent("unmute");
                        player.setVolume(1.f);
                        adData.getPendingEvents().remove("mute");
                    }
                }
                audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                logger.debug("volume down from video state ");
                audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                if (tracker != null) {
                    if (isMuted() && adData.getUserActions().contains("click")) {
                        tracker.fireContentEvent("mute");
                        player.setVolume(0.f);
                        updateVolumeIcon();
                        adData.getPendingEvents().remove("unmute");
                    }
                }
                break;
        }
    }

    /**
     * Pause the video with the pause button
     */
    void pausePlayback() {
        try {
            // The pause event fires even when the player is not ready and nothing else below runs.
            getTracker().fireContentEvent("pause");

            if (!playerReady) {
                return;
            }

            if (adView != null) {
                if(!completed) {
                    adView.getVideoIcon().setVisibility(View.VISIBLE);
                }
                adView.getPlayButton().setVisibility(View.VISIBLE); // make play button visible
            }

            // A finished video saves 0, and a player still at 0 does not overwrite an earlier
            // saved position.
            if (completed) {
                setPosition(0); // stop the video at beginning when completed
            } else if((int) player.getCurrentPosition()> 0){
                setPosition((int) player.getCurrentPosition());
            } // do not save position 0 if the video hasn't been played

            if (playButton != null) {
                playButton.setBackgroundResource(0);
                playButton.setImageResource(getResourceId("play", "drawable"));
            }

            // Clearing startOffset restarts the count for continuous events, and the increment
            // time-on-content is reported before the player stops.
            startOffset = 0;
            tracker.fireTimeOnContent(getCurrentPosition() / 1000f, VideoTrackingManager.TimeOnContentType.NtvTimeOnContentValueIncrement);
            logger.debug("Pausing");

            if (player != null) {
                // Playback stops, the ad view is told and audio focus is given up.
                player.setPlayWhenReady(false);
                adView.onVideoPaused();
                abandonAudioFocus();
            }
            stopProgressUpdates();
            if (getContext2() != null) {
                int orientation = getContext2().getResources().getConfiguration().orientation;

                // In landscape, the paused layout shows the gradient and all controls. The title
                // moves above the description, centred, with up to four lines; an addRule value of
                // 0 removes that rule.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && VideoManager.controlsFactory.getAuthorView() != null) {

                    setGradientBackground();

                    if (VideoManager.controlsFactory.getPlayControls() != null) {
                        VideoManager.controlsFactory.getPlayControls().setVisibility(View.VISIBLE);
                    }

                    if (VideoManager.controlsFactory.getAuthorView() != null) {
                        VideoManager.controlsFactory.getAuthorView().setVisibility(View.VISIBLE);
                    }

                    if (VideoManager.controlsFactory.getOverlayView() != null) {
                        VideoManager.controlsFactory.getOverlayView().setVisibility(View.VISIBLE);
                    }

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) VideoManager.controlsFactory.getTitleView().getLayoutParams();

                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                    params.addRule(RelativeLayout.LEFT_OF, 0);
                    params.addRule(RelativeLayout.ABOVE,VideoManager.controlsFactory.getDescriptionView().getId());
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    params.setMargins(10, 50, 10, 10);

                    if (VideoManager.controlsFactory.getTitleView() != null) {
                        VideoManager.controlsFactory.getTitleView().setEllipsize(null);
                        VideoManager.controlsFactory.getTitleView().setMaxLines(4);
                        VideoManager.controlsFactory.getTitleView().setLayoutParams(params);
                    }
                    showControls();

                } else if (orientation == Configuration.ORIENTATION_PORTRAIT && VideoManager.controlsFactory.getPlayControls() != null) {
                    VideoManager.controlsFactory.getPlayControls().setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            logger.errorWithCause(e.getMessage(), e);
        }

    }

    /**
     * Start the video with the play button
     */
    public void startPlayback() {
        try {
            // A finished inline video whose config is missing or has end behaviour 1 shows its
            // thumbnail and play button instead of restarting.
            if(completed && (adData.getVideoConfig() == null || adData.getVideoConfig().getEndBehavior()==1) && !fullScreenShowing){
                adView.getVideoIcon().setVisibility(View.GONE); // remove video icon
                adView.getThumbnailView().setVisibility(View.VISIBLE); // thumbnail.
                adView.getPlayButton().setVisibility(View.VISIBLE); // show the play button;
                return;
            }

            if(!shouldAutoPlay()){
                return;
            }

            if (adView != null && adView.getPlayButton() != null) {
                adView.getPlayButton().setVisibility(View.GONE); // hide the play button
            }

            if (!playerReady) {
                logger.warn("mediaplayer is not prepared.");
                return;
            }
            // A player already set to play when ready is left alone.
            if (player.getPlayWhenReady()) {

                logger.warn("mediaplayer is playing error.");
                return;
            }

            if(completed && (adData.getVideoConfig() == null || adData.getVideoConfig().getEndBehavior()==1) && !fullScreenShowing){
                adView.getVideoIcon().setVisibility(View.GONE); // remove video icon
                adView.getThumbnailView().setVisibility(View.VISIBLE); // thumbnail.
                adView.getPlayButton().setVisibility(View.VISIBLE); // show the play button;
                return;
            }

            // Until the dialog has shown once, playback runs at volume 0; after that, sound needs
            // granted audio focus.
            if (dialogShown) {
                if (requestAudioFocus() ) {
                    player.setVolume(1.f);
                }
            } else {
                player.setVolume(0.f);
            }

            if (started) {
                tracker.fireContentEvent("resume");
            }

            if (playButton != null) {
                playButton.setBackgroundResource(0);
                playButton.setImageResource(getResourceId("pause", "drawable"));
            }

            adView.getThumbnailView().setVisibility(View.GONE); // hide thumbnail
            adView.getVideoIcon().setVisibility(View.GONE); // remove video icon
            adView.getProgressBar().setVisibility(View.GONE); // hide loading view

            logger.debug("Seeking to position: " + getSavedPosition());
    		// Seeks to the saved position right before playing, so every start continues from the
    		// last saved point.
    		player.seekTo(getSavedPosition());
            logger.debug("Starting");
            player.setPlayWhenReady(true);
            adView.onVideoStarted();
            completed = false;

            // just in case the seek percent does not trigger a change, we start
            // the progress updater manually
            stopProgressUpdates();
            // Restarts the progress loop with exactly one chain scheduled.
            runProgressUpdate();

            // tracking viewability
            tracker.setLastContentTime(getCurrentPosition() / 1000f);// initialize the tracker with the initial position of our view
            // The event maps are rebuilt from the duration on each start, and the tracking loop
            // starts with an immediate tick.
            tracker.buildEventMaps(getDurationMs());
            runTrackingNow();

            // Shows or hides the mute indicator for the current volume.
            updateVolumeIcon();

            if (getContext2() != null) {

                int orientation = getContext2().getResources().getConfiguration().orientation;
                // In landscape the playing layout clears the gradient and puts the title in one
                // ellipsized line at the top, left of the author view. It hides the share button
                // and description, which toggleFullScreen reads as the playing state.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && VideoManager.controlsFactory.getTitleView() != null) {

                    // change background
                    View view = ((View) VideoManager.controlsFactory.getTitleView().getParent());
                    if (view != null) {
                        view.setBackground(null);
                    }
                    VideoManager.controlsFactory.getTextureView().setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) VideoManager.controlsFactory.getTitleView().getLayoutParams();
                    params.addRule(RelativeLayout.ABOVE, 0);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    params.setMargins(12, 0, 12, 0);
                    params.addRule(RelativeLayout.LEFT_OF, VideoManager.controlsFactory.getAuthorView().getId());

                    if (VideoManager.controlsFactory.getTitleView() != null) {
                        VideoManager.controlsFactory.getTitleView().setEllipsize(TextUtils.TruncateAt.END);
                        VideoManager.controlsFactory.getTitleView().setMaxLines(1);
                        VideoManager.controlsFactory.getTitleView().setLayoutParams(params);
                    }

                    if (VideoManager.controlsFactory.getPlayControls() != null) {
                        VideoManager.controlsFactory.getPlayControls().setVisibility(View.VISIBLE);
                    }

                    showTopControls();


                    if (VideoManager.controlsFactory.getShareButton() != null) {
                        VideoManager.controlsFactory.getShareButton().setVisibility(View.INVISIBLE);
                    }

                    if (VideoManager.controlsFactory.getDescriptionView() != null) {
                        VideoManager.controlsFactory.getDescriptionView().setVisibility(View.INVISIBLE);
                    }
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT && VideoManager.controlsFactory.getPlayControls() != null
                        && !VideoManager.controlsFactory.getPlayControls().isShown()) {
                    VideoManager.controlsFactory.getPlayControls().setVisibility(View.VISIBLE);
                }
            }
            // The controls shown here hide again after five seconds unless playback is paused or
            // has ended by then.
            scheduleControlHide();
        } catch (Exception e) {
            logger.errorWithCause(e.getMessage(), e);
        }

    }

    public void onEvent(String message) {

    }

    void stopProgressUpdates() {
        // Removes only the pending tick; a later runProgressUpdate starts the loop again.
        progressHandler.removeCallbacks(progressUpdater);
    }
}
