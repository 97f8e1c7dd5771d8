/*
 * Drives an ExoPlayer instance through the Idle, Ready, Playing and Paused states of
 * MediaPlayerAbstraction and reports each step as VideoSdk player or library events. load resets,
 * then fetches the source URL to find the manifest actually played (through a JSON wrapper, a DASH
 * Location element or a master playlist), may build a StreamTracker for ad-tracked VOD, and calls
 * prepare, which posts the player build to the main looper. The first ready callback moves the
 * state to Ready, and start, pause, resume, seekTo and stop move it on from there. Public methods
 * may run on other threads and hold the player's monitor; many post player calls to the main
 * looper, and synchronous reads wait up to three seconds for a posted task through awaitTask.
 * pollPlayback samples the position on each call to find stalls, load timeouts and long pauses,
 * and in-stream ID3, emsg and playlist metadata flow into publishJalvilixMetadata, which queues
 * stream-info entries while Idle until start flushes them.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.VideoSdk;
import jalvilix.core.PlayerEvent;
import app.analytics.DeviceDetector;

import c.f.b.b.g0;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.XmlPullParserUtil;

import com.jalvilix.androidsdk.player.hls.StreamTracker;
import com.jalvilix.androidsdk.player.hls.MasterPlaylist;
import com.jalvilix.androidsdk.player.hls.PlaybackListener;
import com.jalvilix.androidsdk.player.hls.PlaylistParser;
import com.jalvilix.androidsdk.player.playable.Playable;
import com.jalvilix.androidsdk.player.playable.PlaylistMetadataExtractor;
import com.jalvilix.androidsdk.util.HttpFetcher;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.JsonMetadataParser;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.Trace;
import com.jalvilix.androidsdk.util.VastAd;
import com.google.android.exoplayer2.audio.AudioDecoderException;
import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class JalvilixMediaPlayer extends MediaPlayerAbstraction {
    private static final String TAG = "b";
    /**
     * Passed to handlePlayerError, which reports the constant's ordinal as err_what, so
     * ExcessiveBuffering arrives as 0 and NetworkError as 8; reordering or inserting constants
     * changes the numbers that listeners receive.
     */
    public static enum ErrorType {
        ExcessiveBuffering,
        RendererInitError,
        DecoderInitError,
        SourceError,
        RuntimeError,
        LoadError,
        UnsupportedTrackError,
        DrmError,
        NetworkError
    }

    /**
     * Created inside prepare's main-looper task and cleared by releasePlayer, which reset also
     * posts to the main looper, so it can be null between a load and the run of its posted build
     * task.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * Prefix for caption tracks without a language in onTracksChanged; a running count of such
     * tracks is appended to it.
     */
    private final String unknownCaptionPrefix;
    /**
     * Kept so releasePlayer can remove the same listener instance that prepare added.
     */
    private PlayerStateListener playerListener2 ;
    private com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
    private DefaultBandwidthMeter bandwidthMeter;
    /**
     * Created once in the constructor and handed to every player that prepare builds; hideSurface
     * sets it to null, after which onTracksChanged returns early.
     */
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    /**
     * new Handler() binds to the looper of the thread running the constructor, so DRM and media
     * source events registered with it are delivered on that thread, and the constructor needs a
     * thread that has a looper.
     */
    private final Handler mainHandler;
    private final JalvilixSurfaceView surfaceView;
    private final WeakReference<Context> contextRef;
    private final c.f.b.b.z1.b0.d_2<c.f.b.b.z1.c0> drmSessionManagerProvider = c.f.b.b.z1.d0.d;
    private c.f.b.b.z1.b0<c.f.b.b.z1.c0> drmSessionManager = null;
    private Playable currentSource;
    /**
     * Holds stream-info metadata that arrives while the state is Idle after prepare; each prepare
     * installs a new list, start empties it through flushPendingMetadata, and releasePlayer sets
     * it to null so nothing is queued afterwards.
     */
    private ArrayList<JSONObject> pendingMetadata;
    private com.google.android.exoplayer2.text.TextOutput captionListener = null;
    private com.google.android.exoplayer2.metadata.MetadataOutput metadataListener = null;
    /**
     * Non-null only for VOD sources loaded with ad tracking enabled; while set, seeks, duration
     * and position go through it, and its callbacks post the playhead events instead of
     * pollPlayback.
     */
    private StreamTracker adController;
    /**
     * Last video size from onVideoSizeChanged; reset puts both back to -1.
     */
    private int videoWidth, videoHeight;
    /**
     * Fitted display size computed by onVideoSizeChanged; reset leaves these values untouched.
     */
    private int viewWidth, viewHeight;
    /**
     * Last positive decoder bitrate, -1 after reset; start announces it when it is above zero.
     */
    private long bitrate;
    /**
     * Playhead in ms taken from the ad tracker's onProgress; getPosition returns it instead of the
     * player position while adController is set.
     */
    private long playheadMs;
    /**
     * Position seen by the previous pollPlayback call; comparing against it is how stalls are
     * found.
     */
    private long lastPosition;
    /**
     * -1 means no seek is waiting; any other value is a VOD seek target that seekTo could not
     * apply yet.
     */
    private long pendingSeekMs = -1L ;
    /**
     * True from the end of prepare's main-looper task until ready, end or load timeout;
     * pollPlayback only times a load out while it is set.
     */
    private boolean loadInProgress = false;
    /**
     * Wall-clock time at which prepare's main-looper task finished, the base for
     * loadTimeoutMillis.
     */
    private long prepareStartMs = -1;
    /**
     * Wall-clock time of the last accepted pause; isPausedTooLong measures 90 seconds from it.
     */
    private long pauseStartMs = -1;
    /**
     * Captured by pause from isSeekableSource; a long pause only leads to suspension when it is
     * true.
     */
    private boolean seekable = false;
    /**
     * Set when a long pause stops the player; resume then goes through resumeFromSuspend.
     */
    private boolean suspended = false;
    /**
     * URL given to the latest load before any master_m3u8 or Location rewrite; a non-VOD seekTo
     * reloads from it.
     */
    private URL requestedUrl;
    /**
     * Replaced with a fresh instance by every reset; gathers CDN, session, stream id and ad state
     * from metadata and ad callbacks.
     */
    private StreamInfo streamInfo;
    /**
     * Taken from session_id when a load response carries master_m3u8 and sent with VIDEO_PREPARED;
     * reset does not clear it.
     */
    private String sessionId = "";

    /**
     * Builds the parts that outlive a single stream, namely the bandwidth meter, track selector
     * and data source factory; the player itself is created per stream in prepare.
     */
    public JalvilixMediaPlayer(Context context, JalvilixSurfaceView surfaceView) {
        this.contextRef = new WeakReference<>(context);
        this.surfaceView = surfaceView;
        mainHandler = new Handler();
        unknownCaptionPrefix = "UnknownCC";
        // Installs a new process-wide default cookie store on every construction, so
        // HttpURLConnection requests in the process keep cookies between requests.
        CookieHandler.setDefault(new CookieManager());
        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        // Arguments in order are the minimum buffered time before switching up, the maximum before
        // switching down, 15 s of media kept after a discard, and the 0.75 share of estimated
        // bandwidth used when choosing a track.
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(
                JalvilixConfig.getInstance().extras.minDurationForQualityIncreaseMs,
                JalvilixConfig.getInstance().extras.maxDurationForQualityDecreaseMs,
                15000,
                0.75f /* bandwidthFraction */);

        trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(context, trackSelectionFactory);
        dataSourceFactory = createDataSourceFactory(context, bandwidthMeter);
        startPolling(); //polling of player start from very beginning
    }

    /**
     * Runs the read on the main looper and blocks the caller for up to 3 seconds; if the task is
     * not done by then, get with a zero timeout throws TimeoutException and 0 is returned. Called
     * on the main thread itself, the posted task cannot run while the caller waits, so the full 3
     * seconds pass.
     */
    private Long getPositionSync() {
        FutureTask<Long> futureTask = new FutureTask<>(()-> readPosition());
        new Handler(Looper.getMainLooper()).post(futureTask);
        try {
            awaitTask(futureTask);
            return futureTask.get(0, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Logger.error(TAG, "Error getting player position: " + e.getLocalizedMessage());
            return 0L;
        }
    }
    /**
     * Same posting and waiting pattern as getPositionSync; a timeout or failure counts as not
     * playing an ad.
     */
    private synchronized boolean isPlayingAdSync() {
        FutureTask<Boolean> futureTask = new FutureTask<>(()-> readIsPlayingAd());
        new Handler(Looper.getMainLooper()).post(futureTask);
        try {
            awaitTask(futureTask);
            return futureTask.get(0, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Logger.error(TAG, "Error in isPlayingAd: " + e.getLocalizedMessage());
            return false;
        }
    }
    /**
     * Same pattern again; returns 0 on timeout or failure, and readDuration returns 0 when there
     * is no player.
     */
    private Long getDurationSync() {
        FutureTask<Long> futureTask = new FutureTask<>(()-> readDuration());
        new Handler(Looper.getMainLooper()).post(futureTask);
        try {
            awaitTask(futureTask);
            return futureTask.get(0, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Logger.error(TAG, "Error getting player duration: " + e.getLocalizedMessage());
            return 0L;
        }
    }
    /**
     * Waits up to 3 seconds for the task on this object's monitor, so that a queued main-looper
     * task that locks this player can run meanwhile.
     */
    private synchronized void awaitTask(FutureTask<?> futureTask) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000L;
        while (!futureTask.isDone() && System.currentTimeMillis() < deadline) {
            // Nothing here calls notify, so each wait ends by its 10 ms timeout and the loop then
            // rechecks isDone and the deadline.
            wait(10);
        }
    }
    /**
     * Posted by close after reset's release task, so it runs last on the main looper.
     */
    private void hideSurface() {
        surfaceView.setVisibility(View.INVISIBLE);
        trackSelector = null;
    }
    /**
     * These readers run on the main looper through the Sync helpers above; without a player they
     * return 0 or false.
     */
    private Long readDuration() {
        return exoPlayer != null ? exoPlayer.getDuration() : 0;
    }
    private Long readPosition() {
        return exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
    }

    private Boolean readIsPlayingAd() {
        return exoPlayer != null ? exoPlayer.isPlayingAd() : false;
    }

    /**
     * Runs on the main looper after pause returns; the state only becomes Paused here, so
     * playbackState still reads Playing between pause returning and this task running.
     */
    private void pausePlayer() {
        exoPlayer.setPlayWhenReady(false);
        setState(PlaybackState.Paused, "pause()");
        VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PAUSED, null);
        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.UPDATE_PLAY_PAUSE_ICON, null);
    }

    /**
     * Detaching the surface listener first stops SurfaceCallback from handing a surface to the
     * player being released; the fields are nulled even when no player existed.
     */
    private void releasePlayer() {
        surfaceView.setSurfaceChangeListener(null);
        if (exoPlayer != null) {
            exoPlayer.clearVideoSurface();
            exoPlayer.removeListener(playerListener2);
            exoPlayer.removeTextOutput(captionListener);
            exoPlayer.removeMetadataOutput(metadataListener);
            exoPlayer.release();
            captionListener = null;
            metadataListener = null;
        }
        exoPlayer = null;
        playerListener2 = null;
        pendingMetadata = null;
    }
    /**
     * startPlayback and resumePlayback are posted by start and resume respectively and do the same
     * thing on the main looper.
     */
    private void startPlayback() {
        exoPlayer.setPlayWhenReady(true);
    }
    private void resumePlayback() {
        exoPlayer.setPlayWhenReady(true);
    }
    /**
     * Posted by stop, so the player stops after stop has already set the state to Idle.
     */
    private void stopPlayer() {
        exoPlayer.stop();
    }
    /**
     * Reads volume when the task runs, so it applies the latest stored value rather than the one
     * at posting time.
     */
    private void setVolumeOnMain() {
        exoPlayer.setVolume(volume);
    }
    /**
     * An end report that arrives while already Idle, for example after stop or an error, is
     * dropped so that VIDEO_ENDED is not posted twice.
     */
    private void onPlaybackEnded() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return;
        }
        if(playbackState == PlaybackState.Idle) {
            Logger.error(TAG, "onStateEnded() is ignored since we are in Idle state.");
            return;
        }
        // Clearing loadInProgress keeps pollPlayback's load timeout from firing now that the state
        // returns to Idle.
        loadInProgress = false;
        this.setState(PlaybackState.Idle, "onStateEnded()");
        VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_ENDED, null);
        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.UPDATE_PLAY_PAUSE_ICON, null);
    }

    /**
     * Only acts on the first ready transition after prepare, while the state is still Idle. A
     * missing surface keeps the state Idle, so the load timeout in pollPlayback can still fire.
     */
    private void onPlayerReady() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return;
        }
        if(playbackState != PlaybackState.Idle) {
            Logger.warn(TAG, "MediaPlayerAbstraction::onStateReady() but state is not MediaPlayerState.Idle! It was "+ playbackState);
            return;
        }

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (surfaceHolder == null || surfaceHolder.getSurface() == null) {
            setState(PlaybackState.Idle, "onStateReady()");
            Logger.error(TAG, "MediaPlayerAbstraction::onPrepared() failed due to invalid SurfaceHolder");
            return;
        }
        // An invalid surface is only logged; the method still goes on to the Ready state.
        if(!surfaceHolder.getSurface().isValid()) {
            Logger.warn(TAG, "MediaPlayerAbstraction::onPrepared() SurfaceHolder is invalid");
        }
        loadInProgress = false;
        this.setState(PlaybackState.Ready, "onStateReady()");

        // apply a seek that was requested while still idle
        if(pendingSeekMs > 0) {
            // seekTo runs again now that the state is Ready, so it takes the direct seek path; a
            // pending 0 fails the check above and is left for start.
            seekTo(pendingSeekMs);
            pendingSeekMs = -1;
        }

        // The surface is attached only here, after the holder checks; prepare cleared any earlier
        // surface.
        exoPlayer.setVideoSurface(surfaceHolder.getSurface());

        // With autoPlay on, the surface is hidden here. start and setAutoPlay show it again when
        // autoPlay is off.
        if (autoPlay) {
            this.postSurfaceVisibility(View.INVISIBLE);
        }

        // params stays null when neither a CDN nor a session id is known, and VIDEO_PREPARED then
        // goes out without extras.
        Bundle params = null;
        if (streamInfo.cdnProvider != null && streamInfo.cdnProvider.length() > 0) {
            params = new Bundle();
            params.putString("cdn", streamInfo.cdnProvider);
        }

        if (sessionId != null && !sessionId.isEmpty()) {
            if (params == null) {
                params = new Bundle();
            }
            params.putString("sessionId", sessionId);
        }

        VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PREPARED, params);
    }

    /**
     * Returns true once the build task is posted; player creation, DRM setup and any failure in
     * the task happen later on the main looper, so a true result does not mean the player exists
     * yet. Requires currentSource, which load sets just before the call.
     */
    private boolean prepare() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return false;
        }
        String lastRequestedPlayURL = currentSource.getCurrentUrl().toString();
        Playable.StreamType streamType = currentSource.getType();
        if (null == streamType) {
            Logger.error(TAG, "Unsupported video format at " + lastRequestedPlayURL);
            return false;

        }
        setState(PlaybackState.Idle, "prepare()");

        // Metadata that arrives from now until the state leaves Idle is collected in this new
        // list.
        pendingMetadata = new ArrayList<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The task locks the player so the build cannot interleave with synchronized calls
                // such as load or pollPlayback made from other threads.
                synchronized(JalvilixMediaPlayer.this){
                if(isClosed()) {
                    Logger.error(TAG, this.getClass() + " is called after being closed.");
                    return;
                }

                c.f.b.b.z1.r drmSource = null;

                // DRM is set up only when the source's request headers carry a license URL;
                // otherwise drmSource stays null and nothing DRM-related is attached below.
                if (currentSource.getRequestHeaders() != null && currentSource.getRequestHeaders().licenseUrl != null) {
                    drmSessionManager = drmSessionManagerProvider.a(g0.d);
                    c.f.b.b.z1.e0 mediaDrmCallbackV2 = new c.f.b.b.z1.e0((String) currentSource.getRequestHeaders().licenseUrl, new com.google.android.exoplayer2.upstream.v(HttpUtil.getUserAgent(), bandwidthMeter));
                    c.f.b.b.z1.r.b_2 builder = new c.f.b.b.z1.r.b_2();
                    builder.b(true);
                    Map<String,String> mppp = JalvilixConfig.getInstance().extras.mediaDrmProperties;
                    if (mppp!=null&&!mppp.isEmpty()) {
                        Logger.debug(TAG, "Found Media DRM Property Strings");
                        for (Map.Entry<String,String> property : mppp.entrySet() ) {
                            String key = property.getKey();
                            String value = property.getValue();
                            Logger.debug(TAG, "Added MediaDRM property. key: "+key+" value: "+value);
                            drmSessionManager.h(property.getKey(), property.getValue());
                        }
                    }
                    // Applied only when both Build.DEVICE and Build.MODEL match, after the
                    // configured property pairs.
                    if(Build.DEVICE.equals("fugu") && Build.MODEL.equals("Nexus Player")) {
                        drmSessionManager.h("securityLevel", "L3");
                    }
                    builder.e(g0.d, new c.f.b.b.z1.b0.a_2(drmSessionManager));
                    drmSource = builder.a(mediaDrmCallbackV2);
                    // DRM events are delivered through mainHandler, on the thread that ran the
                    // constructor.
                    drmSource.addListener(mainHandler, new DrmEventListener());
                }

                // Buffers between 15 s and 50 s of media, starts playback once 1 s is buffered and
                // resumes after a rebuffer once 2.5 s is buffered.
                DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
                int minBuffer = 15000;
                int maxBuffer = 50000;
                int playbackBuffer = 1000;
                int rebufferBuffer = 2500;
                loadControlBuilder.setBufferDurationsMs(minBuffer, maxBuffer, playbackBuffer, rebufferBuffer);
                DefaultLoadControl loadControlV2 = loadControlBuilder.build();


                DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(contextRef.get());
                SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(contextRef.get(), rendererFactory);
                playerBuilder.setTrackSelector(trackSelector);
                playerBuilder.setLoadControl(loadControlV2);
                // A new player is built for each prepare; load's reset posted releasePlayer before
                // this task, so on the same looper the old player is already released.
                exoPlayer = playerBuilder.build();
                playerListener2 = new PlayerStateListener();
                exoPlayer.addListener(playerListener2);
                exoPlayer.addAnalyticsListener(new PlaybackEventListener());
                captionListener = new CaptionListener();
                exoPlayer.addTextOutput(captionListener);
                metadataListener = new MetadataListener();
                exoPlayer.addMetadataOutput(metadataListener);
                // SurfaceCallback keeps the player's surface in step with later surface changes
                // until releasePlayer detaches it.
                surfaceView.setSurfaceChangeListener(new SurfaceCallback());

                Uri uri = Uri.parse(lastRequestedPlayURL);

                Logger.debug(TAG, "lastRequestedPlayURL: " + lastRequestedPlayURL);

                surfaceView.requestFocus();

                // The surface is attached only in onPlayerReady, after its checks pass.
                exoPlayer.clearVideoSurface();

                MediaSourceFactory mediaSource = null;
                // M3U8, DASH and MP4 each get their own factory; with another type mediaSource
                // stays null and the player is not prepared, though playWhenReady is still set
                // below.
                switch (streamType) {
                    case M3U8: {
                        mediaSource = new HlsMediaSource.Factory(dataSourceFactory);
                        break;
                    }
                    case DASH: {
                        mediaSource = new DashMediaSource.Factory(dataSourceFactory);
                        break;
                    }
                    case MP4: {
                        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory());
                    }
                }
                if (mediaSource != null) {
                    if (drmSource!=null) {
                        mediaSource.d(drmSource);
                    }
                    com.google.android.exoplayer2.source.MediaSource destinationSource = mediaSource.createMediaSource(uri);
                    if (streamType == Playable.StreamType.MP4) {
                        destinationSource.addEventListener(mainHandler, new Mp4SourceEventListener());
                    }
                    else {
                        destinationSource.addEventListener(mainHandler, new StreamSourceEventListener());
                    }
                    // Paired with Trace.stop in onPlayerStateChanged when the first ready state
                    // arrives.
                    Trace.start("mediaPlayer.prepare");

                    // When both external listeners are set, the source is wrapped in an AdsMediaSource together
                    // with them.
                    if(playerListener != null && sourceListener != null) {
                        playerListener.get().setPlayer(exoPlayer);
                        destinationSource = new com.google.android.exoplayer2.source.ads.AdsMediaSource(destinationSource, dataSourceFactory, playerListener.get(), sourceListener.get());
                    }
                    exoPlayer.prepare(destinationSource);
                }
                // playWhenReady is set for every stream here, so the player can begin once ready
                // even before start is called; start sets it again.
                exoPlayer.setPlayWhenReady(true);
                surfaceView.setVisibility(View.VISIBLE);
                // These two fields start the clock that pollPlayback compares with
                // loadTimeoutMillis while the state is still Idle.
                prepareStartMs = System.currentTimeMillis();

                loadInProgress = true;
            }
            }
        });

        return true;
    }

    /**
     * Returns false when not suspended, not seekable or without a player, and true as soon as the
     * task is posted. The task changes no playback state and does not start the player; it posts
     * the restart request, marks buffering, takes the current position as the stall baseline and
     * clears the suspension.
     */
    private boolean resumeFromSuspend()
    {
        if(suspended && seekable && exoPlayer != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void
                run() {
                    synchronized(JalvilixMediaPlayer.this){
                    if(isClosed()) {
                        Logger.error(TAG, this.getClass() + " is called after being closed.");
                        return;
                    }
                    VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.UPDATE_PLAY_PAUSE_ICON, null);

                    Bundle bundle = new Bundle();
                    VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.REQUEST_RESTART_VIDEO_SESSION, bundle);

                    buffering = true;
                    lastPosition = exoPlayer.getCurrentPosition();
                    suspended = false;
                    pauseStartMs = -1L;
                    return;
                }
                }
            });

            Logger.debug(TAG, "Media Player playback resumed");
            return true;
        }
        return false;
    }
    /**
     * True only for non-VOD sources, which are the ones pause marks as seekable and a long pause
     * may suspend.
     */
    private boolean isSeekableSource(){
        return currentSource != null && !currentSource.isVodContent();
    }

    /**
     * suspended is set at once on the calling thread, so a second call before the posted task runs
     * does nothing; the player stop happens later on the main looper.
     */
    private void suspendPlayback() {
        if(suspended == false && seekable) {
            Logger.debug(TAG, "Media Player playback suspended");
            suspended = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized(JalvilixMediaPlayer.this){
                    if(isClosed()) {
                        Logger.error(TAG, this.getClass() + " is called after being closed.");
                        return;
                    }
                    exoPlayer.stop();
                    return;
                }
                }
            });

        }
    }
    /**
     * Example: a pause at t=1,000,000 ms on a non-VOD source is suspended by the first poll or
     * resume after t=1,090,000; the check performs the suspension itself, so callers return right
     * after a true result.
     */
    private boolean isPausedTooLong(){
        if(playbackState == PlaybackState.Paused
                && seekable
                && suspended == false
                && System.currentTimeMillis() - pauseStartMs > 90000L) {
            suspendPlayback();
            return true;
        }
        return false;
    }

    /**
     * The HTTP factory is wrapped in a DefaultDataSourceFactory, which also serves file, asset and
     * content URIs; both share the bandwidth meter that feeds adaptive track selection.
     */
    private static com.google.android.exoplayer2.upstream.DataSource.Factory createDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        com.google.android.exoplayer2.upstream.v baseDataSourceFactory = new
                com.google.android.exoplayer2.upstream.v(HttpUtil.getUserAgent(),
                bandwidthMeter,
                8000,
                8000,
                true);
        return new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, bandwidthMeter, baseDataSourceFactory);
    }

    /**
     * Reapplies the stored volume on the main looper; mute sets the player to 0 without changing
     * the stored value, so setVolume(0.6f), mute and restoreVolume leave the player at 0.6.
     * VIDEO_UNMUTED is posted before the task runs.
     */
    @Override
    public synchronized boolean restoreVolume() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return false;
        }

        if (null == exoPlayer) {
            return false;
        }

        try {
            new Handler(Looper.getMainLooper()).post(()->setVolumeOnMain());
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_UNMUTED, null);
            return true;
        } catch(IllegalStateException e) {
            Logger.error(TAG, "unmute has failed: " + e);
            return false;
        }
    }

    /**
     * stop and reset run before super.close because each returns early once isClosed reports true;
     * the main looper then runs stopPlayer, releasePlayer and hideSurface in that order.
     */
    @Override
    protected void close() {
        this.stop();
        this.reset();
        super.close();
        bandwidthMeter = null;
        dataSourceFactory = null;
        new Handler(Looper.getMainLooper()).post(()-> hideSurface());
    }
    /**
     * The player release happens later on the main looper while the per-stream fields are cleared
     * at once; requestedUrl, sessionId, pendingSeekMs, loadInProgress and the view size keep their
     * values.
     */
    @Override
    public void reset() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return;
        }
        new Handler(Looper.getMainLooper()).post(()-> releasePlayer());
        currentSource = null;
        streamInfo = new StreamInfo();
        adController = null;
        bitrate = -1;
        playheadMs = -1;
        lastPosition = -1;
        videoWidth = -1;
        videoHeight = -1;
        seekable = false;
        suspended = false;
        pauseStartMs = -1L;
        if (drmSessionManager != null) {
            drmSessionManager.release();
        }
        super.reset();
    }

    /**
     * Covers turning autoPlay off after onPlayerReady has hidden the surface: the surface is shown
     * again at once instead of waiting for start.
     */
    @Override
    public void setAutoPlay(boolean autoPlay) {
        if(playbackState == PlaybackState.Ready
                && surfaceView.getVisibility() != View.VISIBLE
                && autoPlay == false) {
            this.postSurfaceVisibility(View.VISIBLE);
        }
        super.setAutoPlay(autoPlay);
    }

    /**
     * Sets the player volume on the calling thread, unlike restoreVolume. The value is stored
     * first, so a call without a player returns false but still takes effect at the next
     * restoreVolume.
     */
    @Override
    public synchronized boolean setVolume(float volume) {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return false;
        }
        this.volume = volume;
        if (null == exoPlayer) {
            return false;
        }
        try {
            exoPlayer.setVolume(volume);
            Bundle data = new Bundle();
            data.putFloat("volume", volume);
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_VOLUME_CHANGED, data);
            return true;
        } catch(IllegalStateException e) {
            Logger.error(TAG, "mute has failed: " + e);
            return false;
        }
    }

    @Override
    public synchronized boolean seekTo(long milSec) {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return false;
        }
        // Non-VOD streams seek by reloading. The target is stored in microseconds (ms times 1000),
        // and load divides it by 1000 to build ts_play_at.
        if (currentSource!= null && !currentSource.isVodContent()) {
            Logger.debug(TAG, "RestartTV: Trying to seek to "+milSec);
            // The reload starts from the URL given to load rather than the redirected master URL,
            // so load fetches the entry point again and appends the new ts_play_at.
            String lastPlayURLRequested = requestedUrl.toString();
            currentSource.getExtras().putLong("seekTo", milSec*1000);
            try {
                URL newUrl = new URL(lastPlayURLRequested);
                currentSource.setCurrentUrl(newUrl);
            } catch (MalformedURLException e) {
                Logger.error(TAG, "RestartTV seeking has failed.");
                e.printStackTrace();

                return false;
            }
            // load is synchronized and this thread already holds the lock, so the reload runs
            // inline, including its blocking fetch.
            this.load(currentSource);
            return true;
        }
        // Cache the value here and we'll seek after our in the Started state
        pendingSeekMs = milSec;
        // Example: seekTo(30000) while Idle leaves pendingSeekMs at 30000 and returns false;
        // onPlayerReady later calls seekTo(30000) in Ready, which seeks and clears it.
        try {
            if (EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused)
                    .contains(playbackState)) {
                if (adController != null) {
                    // The tracker takes seconds, so 30000 ms becomes 30.0; the player seek below
                    // runs on the calling thread.
                    adController.seekTo(milSec / 1000.0d);
                } else {
                    exoPlayer.seekTo(milSec);
                }
                pendingSeekMs = -1; //clear on success, set on fail
                return true;
            }
        }
        catch(IllegalStateException e) {
            // pendingSeekMs keeps the target when the seek throws.
            return false;
        }
        Logger.error(TAG, "Seek video has failed. state: " + playbackState);
        return false;
    }

    /**
     * Resets everything and then loads again. This runs a blocking HTTP fetch on the calling
     * thread. The URL of each loaded source is remembered in requestedUrl, and reset() does not
     * clear it.
     */
    @Override
    public synchronized boolean load(Playable source) {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return false;
        }
        // An open buffering interval is closed for listeners before reset tears the stream down.
        if(buffering == true) {
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
        }
        this.reset();
        URL sourceUrl = source.getCurrentUrl();
        requestedUrl = sourceUrl;

        if (sourceUrl != null) {
            boolean readyForPlayback = true;
            // MP4 URLs are played as given; every other type is fetched first to find the manifest
            // that is really played.
            if(source.getType() != Playable.StreamType.MP4) {
                String urlString = sourceUrl.toString();

                if (!source.isVodContent() && source.getExtras().getLong("seekTo") > 0) {
                    // Example: a stored value of 5000000 gives ts_play_at=5000, appended with &
                    // when the URL already has a query and with ? otherwise.
                    long ts_play_at = source.getExtras().getLong("seekTo") / 1000;
                    Logger.debug(TAG, "Starting stream at " + ts_play_at);
                    if (urlString.indexOf('?') != -1) {
                        urlString += "&ts_play_at=" + ts_play_at;
                    } else {
                        urlString += "?ts_play_at=" + ts_play_at;
                    }
                }

                // Blocking fetch on the calling thread; a null body aborts with NetworkError
                // before any player exists.
                String response = HttpFetcher.fetch(urlString, 10 * 1000);
                JSONObject jsonResponse = null;
                if (null == response) {
                    this.handlePlayerError(new Exception("Couldn't get master file"), ErrorType.NetworkError);
                    return false;
                }

                try {
                    jsonResponse = new JSONObject(response);
                    String urlFromJson = jsonResponse.optString("master_m3u8", null);

                    //try and find master url and session from json, ignore exception if the response is a m3u8
                    if (urlFromJson != null) {
                        // After this refetch jsonResponse still holds the JSON wrapper while
                        // response holds the master playlist body.
                        urlString = jsonResponse.optString("master_m3u8");
                        sessionId = jsonResponse.optString("session_id");
                        response = HttpFetcher.fetch(urlString, 10 * 1000);
                    }
                }
                catch (JSONException ignored) {};

                if (source.getType() == Playable.StreamType.DASH) {
                    try {
                        // execute(...).get() blocks until ManifestResolver finishes; on any of the
                        // caught exceptions urlString keeps its earlier value.
                        URL dashURL = (new ManifestResolver()).execute(new URL(urlString)).get()[0];
                        urlString = dashURL.toString();
                    } catch (InterruptedException | ExecutionException | MalformedURLException e) {
                        e.printStackTrace();
                    }

                }
                // A malformed URL here is only printed, and the source keeps its previous URL.
                try {
                    URL redirectedUrl = new URL(urlString);
                    source.setCurrentUrl(redirectedUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // check and prepare for ad if there is one
                if (source.isVodContent() && JalvilixConfig.getInstance().extras.adTrackingEnabled) {

                    // The whole && chain is the ternary's condition: only a DASH source whose JSON
                    // response has breaks takes the JSON path, and every other case parses the
                    // playlist text in response. A false result stops the load with currentSource
                    // still null from reset.
                    readyForPlayback = jsonResponse != null && jsonResponse.has("breaks")
                            && source.getType() == Playable.StreamType.DASH ?
                            this.loadAdManifestJson(jsonResponse)
                            : this.loadAdManifestUrl(urlString, response);
                }
            }

            if(readyForPlayback == false) {
                return false;
            }

            // currentSource is set only after every check passes, just before prepare reads it.
            currentSource = source;
            return this.prepare();
        } else {
            // reset has already released the previous stream, so an invalid URL leaves the player
            // empty.
            Logger.error(TAG, "Invalid Play URL");
        }
        return false;
    }

    /**
     * With an ad tracker the duration is its seconds times 1000, e.g. 1805.5 s gives 1805500 ms;
     * otherwise the player is read synchronously, and only in Ready, Playing or Paused.
     */
    @Override
    public synchronized long getDuration() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return 0;
        }
        if(exoPlayer == null || currentSource == null) {
            return 0;
        }
        if (adController != null) {
            return (long)(adController.getDuration()*1000.0D);
        }
        if (EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused)
                .contains(playbackState)) {
            return getDurationSync();
        }
        return 0;
    }

    /**
     * While adController is set the value comes from playheadMs, which onProgress updates and
     * which stays -1 after reset until the first progress callback.
     */
    @Override
    public synchronized long getPosition() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return 0;
        }
        if(playbackState == PlaybackState.Idle) {
            return 0;
        }
        if(adController != null) {
            return playheadMs;
        } else {
            return getPositionSync();
        }
    }

    /**
     * Not synchronized; reports the values from the last onVideoSizeChanged, with -1 video size
     * after reset.
     */
    @Override
    public JSONObject getDebugInfo() {
        JSONObject playerDebugInfo = new JSONObject();
        try {
            playerDebugInfo.put("width", videoWidth);
            playerDebugInfo.put("height", videoHeight);
            playerDebugInfo.put("viewWidth", viewWidth);
            playerDebugInfo.put("viewHeight", viewHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return playerDebugInfo;
    }

    /**
     * Sets the player to 0 on the calling thread without touching the stored volume, which
     * restoreVolume later reapplies.
     */
    @Override
    public synchronized boolean mute() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return false;
        }
        if (null == exoPlayer) {
            return false;
        }

        try {
            exoPlayer.setVolume(0);
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_MUTED, null);
            return true;
        } catch(IllegalStateException e) {
            Logger.error(TAG, "mute has failed: " + e);
            return false;
        }
    }

    /**
     * Only accepted while Playing; seekable and pauseStartMs are recorded here, before the posted
     * pausePlayer changes the state, so isPausedTooLong has both once the state reads Paused.
     */
    @Override
    public synchronized boolean pause() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return false;
        }
        if(playbackState == PlaybackState.Playing) {
            seekable = isSeekableSource();
            pauseStartMs = System.currentTimeMillis();
            new Handler(Looper.getMainLooper()).post(()->pausePlayer());
            return true;
        }
        Logger.error(TAG, "Pause video has failed for the current state: " + playbackState);
        return false;
    }

    /**
     * Each call samples the position once and compares it with the previous call's sample. While
     * Idle only the load timeout is checked, and the timeout clears loadInProgress so its error is
     * raised once.
     */
    @Override
    public synchronized void pollPlayback() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return;
        }

        if(playbackState == PlaybackState.Idle) {
            //we didn't ever get here, give up
            if( loadInProgress && System.currentTimeMillis() - prepareStartMs > JalvilixConfig.getInstance().extras.loadTimeoutMillis) {
                loadInProgress = false;
                this.handlePlayerError(new Exception("Player loading for too long"), ErrorType.ExcessiveBuffering);
            }
            return;
        }

        if(exoPlayer == null) {
            Logger.error(TAG, "Media Player unavailable. Trying to access getCurrentPosition(). Returning.");
            return;
        }

        // 1) Might suspend the playback if seekable and paused too long
        if(isPausedTooLong()) {
            return;
        }

        // Blocks for up to 3 seconds while the main looper reads the position.
        long currentPosition = getPositionSync();
        if (currentPosition == -1){
            return;
        }

        // 2) If player stops moving, we are buffering. Post the event if it stays that way for 5 polls
        if(lastPosition == 0) {
            // A stored 0 counts as having no sample yet, so the baseline is set and the tick count
            // restarts.
            lastPosition = currentPosition;
            bufferingTicks = 0;
        } else {
            if(lastPosition == currentPosition && buffering == false && playbackState == PlaybackState.Playing) {
                // Five unchanged polls in a row while Playing and not yet buffering raise
                // BUFFERING_STARTED once; buffering then stays true until the position moves
                // again.
                if (++bufferingTicks >= 5)
                {
                    buffering = true;
                    bufferingTicks = 0;
                    VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                }
            } else if(buffering == true && lastPosition != currentPosition) {
                bufferingTicks = 0;
                buffering = false;
                VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
            } else {
                bufferingTicks = 0;
            }
            // 3) If player stops moving and is in play state, we might not recover. Report an error
            if (playbackState == PlaybackState.Playing && lastPosition == currentPosition) {
                ++errorCount;
                // Example: a bufferingErrorTimeout of 10000 gives the integer threshold 50, so the
                // 51st unchanged poll while Playing raises ExcessiveBuffering; any movement resets
                // the count.
                if (errorCount > JalvilixConfig.getInstance().extras.bufferingErrorTimeout / 200) {
                    errorCount = 0;
                    this.handlePlayerError(new Exception("Stalled too long"), ErrorType.ExcessiveBuffering);
                    return;
                }
            } else if (lastPosition != currentPosition) {
                if(errorCount > 0) {
                    Logger.error(TAG, "Err count reset");
                }
                errorCount = 0;
            }
            lastPosition = currentPosition;
        }

        // While a client-side ad plays, neither the ad tracker nor the playhead event is fed.
        if (!isPlayingAdSync()) {
            if (adController != null && playbackState == PlaybackState.Playing) {
                // The tracker takes seconds; its own callbacks post the playhead events, which is
                // why the branch below returns before posting one when a tracker exists.
                adController.onTimeUpdate(currentPosition/1000.0d);
            }
            if(playbackState == PlaybackState.Playing && buffering == false){
                if (adController != null) {
                    return;
                }
                Bundle b = new Bundle();
                b.putLong("ts", currentPosition);
                b.putLong("position",currentPosition);
                b.putLong("duration",getDurationSync());
                VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PLAYHEAD, b);
            }
        } else {
            Logger.debug(TAG, "Playing client-side ad...");
        }
    }
    @Override
    public synchronized boolean resume() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return false;
        }

        //we'll do this before checking for ready since we don't allow a pause while not being ready
        if(suspended || isPausedTooLong()){
            // isPausedTooLong may suspend right here, so a resume after a long pause on a non-VOD
            // source also goes through resumeFromSuspend.
            return this.resumeFromSuspend();
        }

        if(playbackState == PlaybackState.Ready) {
            // the Ready state case can happen in the very first time we start to play.
            // we need to use the start to flush the pendingMetadata.
            return this.start();
        } else if(playbackState == PlaybackState.Paused) {
            // The state turns Playing at once on this thread, while the player itself resumes when
            // the posted task runs.
            new Handler(Looper.getMainLooper()).post(()->resumePlayback());
            setState(PlaybackState.Playing, "resume()");
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_RESUMED, null);
            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            Logger.error(TAG, "Resume video has failed for the current state: " + playbackState);
            return false;
        }
    }
    /**
     * Only accepted from Ready. The surface is shown when autoPlay is off, playback is posted to
     * the main looper, and the events, state change and metadata flush follow on the calling
     * thread.
     */
    @Override
    public synchronized boolean start() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return false;
        }

        if(playbackState == PlaybackState.Ready) {
            if(surfaceView.getVisibility() != View.VISIBLE && autoPlay == false) {
                this.postSurfaceVisibility(View.VISIBLE);
            }
            new Handler(Looper.getMainLooper()).post(()->startPlayback());
            Bundle bundle = new Bundle();
            // getDurationSync blocks up to 3 seconds on the main looper, and its result goes out
            // with VIDEO_STARTED.
            bundle.putDouble("duration", getDurationSync().doubleValue());
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_STARTED, bundle);
            setState(PlaybackState.Playing, "start()");
            this.flushPendingMetadata();
            // Content start is announced here only for plain, non-ad streams; with an ad tracker,
            // onChapterStarted announces it.
            if(adController == null && currentSource.isAd() == false) {
                VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_CONTENT_STARTED, null);
            }
            if(bitrate > 0) {
                Bundle b1 = new Bundle();
                b1.putInt("bitrate", (int)bitrate);
                VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_BITRATE_CHANGED, b1);
            }
            // A target still pending, such as a 0 that onPlayerReady skips, is applied directly on
            // the player after SHOW_BLACK_SCREEN is posted.
            if (pendingSeekMs!=-1) {
                Bundle b = new Bundle();
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.SHOW_BLACK_SCREEN,b);
                exoPlayer.seekTo(pendingSeekMs);
            }
            return true;
        }
        Logger.error(TAG, "Start video has failed for the current state: " + playbackState);
        return false;
    }
    /**
     * Not synchronized; the state turns Idle at once and the player stops later on the main
     * looper. isStopped tells this VIDEO_ENDED apart from the one onPlaybackEnded posts without
     * extras.
     */
    @Override
    public boolean stop() {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return false;
        }

        if (EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused)
                                                                    .contains(playbackState)) {
            new Handler(Looper.getMainLooper()).post(()->stopPlayer());
            setState(PlaybackState.Idle, "stop()");
            Bundle bundle = new Bundle();
            bundle.putBoolean("isStopped", true);
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_ENDED, bundle);
            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        }
        Logger.debug(TAG, "Stop is ignored. Current state: " + playbackState);
        return false;
    }

    /**
     * Picks one variant from the master text through MasterPlaylist.getBestUrl, fetches it with a
     * second blocking request, requests VAST tracking for it and builds the ad tracker from its
     * parsed blocks. A null best URL or a failed fetch returns false, which makes load stop before
     * prepare.
     */
    private boolean loadAdManifestUrl(String url, String response) {
        MasterPlaylist masterPlaylist = new MasterPlaylist();
        masterPlaylist.parseMaster(url, response);

        String bestPlaylist = masterPlaylist.getBestUrl();

        if (null == bestPlaylist) {
            return false;
        }

        String playlistString = HttpFetcher.fetch(bestPlaylist, 10 * 1000);
        if (playlistString == null) {
            return false;
        }

        PlaylistParser parser = new PlaylistParser();
        PlaylistParser.BlockList blocks = parser.parseHls(playlistString);
        streamInfo.requestVastTracking(blocks.findVastMetaUrl(), false);

        adController = new StreamTracker(blocks, new AdEventHandler());
        return true;
    }

    /**
     * Builds the tracker straight from the JSON response; a JSONException leaves adController null
     * and returns false, so load stops.
     */
    private boolean loadAdManifestJson(JSONObject ob) {
        PlaylistParser parser = new PlaylistParser();
        try {
            adController = new StreamTracker(parser.parseJson(ob), new AdEventHandler());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * inError makes this report only once; a second error, such as unsupported video and audio in
     * one onTracksChanged, is only logged. The player is stopped on the calling thread, and
     * err_what carries the ErrorType ordinal.
     */
    private void handlePlayerError(Exception e, ErrorType type) {
        if(isClosed()) {
            Logger.error(TAG, JalvilixMediaPlayer.class + " is called after being closed.");
            return;
        }
        if(inError) {
            Logger.error(TAG, "Ignoring error as we are already in error state!");
            return;
        }
        Thread.dumpStack();
        e.printStackTrace();
        inError = true;
        if ((exoPlayer!= null)) {
            exoPlayer.stop();
        }
        setState(PlaybackState.Idle, "handlePlayerError()");
        Bundle data = new Bundle();
        data.putInt("err_what", type.ordinal());
        data.putInt("err_extra", -1);
        data.putString("errorType", "PlayerError:"+type);
        data.putString("message", e.getMessage());
        data.putBoolean("canRetry", true);
        VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PLAYBACK_ERROR, data);
    }
    /**
     * View changes have to run on the main thread, so the call is posted there.
     */
    private void postSurfaceVisibility(int visibility) {
        new Handler(Looper.getMainLooper()).post(()->setSurfaceVisibility(visibility));
    }
    private void setSurfaceVisibility(int visibility) {
        if (surfaceView != null) {
            surfaceView.setVisibility(visibility);
        }
    }

    /**
     * Sends the raw bytes together with the player's current position in ms; nothing is sent once
     * the player is released.
     */
    private void publishTimedMetadata(byte[] data) {
        if (exoPlayer != null) {
            Bundle b = new Bundle();
            b.putByteArray("metadata", data);
            b.putLong("timestamp", exoPlayer.getCurrentPosition());

            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_NEW_TIMED_METADATA, b);
        }
    }

    private void publishJalvilixMetadata(JSONObject metadata) {
        // On the main thread the position is read directly, since getPosition would post to the
        // same looper and wait on its own thread until the 3 second deadline.
        Logger.debug(TAG,"time:"+(Looper.myLooper() == Looper.getMainLooper() ? readPosition() : getPosition())+" publishJalvilixMetadata: " + metadata);
        Playable source = getCurrentSource();

        if (source == null) {
            return;
        }

        //Note we can parse if we get any of these in any type of meta
        // jalvilixStreamInfo will tell us that it is a new type of stream but it may or may not have a new id.
        // jalvilixStreamId will only tell us it is a new id event
        // They might both appear and carry different additional data
        if (metadata.has("jalvilixStreamInfo")) {
            //to make sure the order is correct, do an insert
            if (playbackState == PlaybackState.Idle && pendingMetadata != null) {
                // The whole object is queued and the method returns, so its other keys are handled
                // only when start flushes the queue.
                pendingMetadata.add(metadata);
                return;
            }


            // Any type other than ad, compared without case, marks the source as not an ad.
            String type = metadata.optString("jalvilixStreamInfo", "master");
            source.setAd(type.equalsIgnoreCase("ad"));
            streamInfo.onStreamStateChanged(type, metadata);
        }

        if (metadata.has("jalvilixStreamCue")) {
            try {
                JSONObject json = new JSONObject(metadata.getString("jalvilixStreamCue"));
                // A cue without its own type is treated as a midroll.
                json.put("type", json.optString("type", "midroll"));
                streamInfo.startVastAd(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (metadata.has("jalvilixStreamId")) {
            String currentStreamId = streamInfo.streamId;
            String newStreamId = metadata.optString("jalvilixStreamId", currentStreamId);
            // Stream ids are compared without case, so a change from abc to ABC raises no
            // EVENT_STREAM_CHANGED.
            if (!currentStreamId.equalsIgnoreCase(newStreamId)) {
                streamInfo.streamId = metadata.optString("jalvilixStreamId", streamInfo.streamId);
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_STREAM_CHANGED, new Bundle());
            }
        }

        if (metadata.has("jalvilixTimedMetadata")) {
            try {
                publishTimedMetadata(metadata.getString("jalvilixTimedMetadata").getBytes());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (metadata.has("jalvilixStreamMetadataJSON")) {

            Bundle b = new Bundle();
            JSONObject jsonObj = metadata.optJSONObject("jalvilixStreamMetadataJSON");
            if (jsonObj != null) {
                if (jsonObj.has("jalvilixCDNProvider")) {
                    String currentCDN = streamInfo.cdnProvider;
                    String cdn = jsonObj.optString("jalvilixCDNProvider", currentCDN);
                    if (!currentCDN.equalsIgnoreCase(cdn)) {
                        streamInfo.cdnProvider = jsonObj.optString("jalvilixCDNProvider", streamInfo.cdnProvider);
                        b.putString("jalvilixCDNProvider", streamInfo.cdnProvider);
                    }
                }

                if (jsonObj.has("jalvilixSessionID")) {
                    String currentSessionId = streamInfo.sessionId;
                    String session = jsonObj.optString("jalvilixSessionID", currentSessionId);
                    if (!currentSessionId.equalsIgnoreCase(session)) {
                        streamInfo.sessionId = jsonObj.optString("jalvilixSessionID", streamInfo.sessionId);
                        b.putString("jalvilixSessionID", streamInfo.sessionId);
                    }
                }
            }

            // The event goes out only when the CDN or session actually changed and carries only
            // the changed values.
            if(b.size() > 0) {
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_JALVILIX_STREAM_METADATA_CHANGED, b);
            }
        }
    }

    /**
     * Entries are replayed in arrival order. After the state becomes Playing,
     * publishJalvilixMetadata no longer queues, so the loop ends.
     */
    private void flushPendingMetadata() {
        if (pendingMetadata == null) {
            return;
        }

        Logger.debug(TAG, "flushPendingJalvilixMetadata: " + pendingMetadata.size());
        while (!pendingMetadata.isEmpty()) {
            publishJalvilixMetadata(pendingMetadata.remove(0));
        }
    }

    /**
     * Synchronized so that other threads, such as the stream-metadata executor, read currentSource
     * under the player's lock.
     */
    private synchronized Playable getCurrentSource() {
        return currentSource;
    }

    /**
     * Runs off the caller's thread; for each input URL it reads the document and, when the root is
     * MPD, replaces the URL with the text of a Location element found before the closing tag, the
     * last one winning. URLs without a Location, or not reached after an exception, come back
     * unchanged from the cloned array.
     */
    private static class ManifestResolver extends AsyncTask<URL, Void, URL[]> {
        @Override
        protected URL[] doInBackground(URL... params) {
            String KEY_NAME = "Location";
            URL[] modUrls = params.clone();
            InputStreamReader in = null;

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                for (int i = 0; i < params.length; i++) {
                    XmlPullParser parser = factory.newPullParser();
                    URL url = new URL(params[i].toString());
                    in = new InputStreamReader(url.openConnection().getInputStream());

                    parser.setInput(in);
                    parser.next();
                    if (XmlPullParserUtil.isStartTag(parser, "MPD")) {
                        do {
                            parser.next();
                            if (XmlPullParserUtil.isStartTag(parser, KEY_NAME)) {
                                modUrls[i] = new URL(parser.nextText());
                            }
                        } while (!XmlPullParserUtil.isEndTag(parser, "MPD"));
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return modUrls;
        }
    }

    /**
     * Adds no behaviour of its own; prepare registers it with mainHandler.
     */
    private class DrmEventListener implements DefaultDrmSessionEventListener {
    }
    /**
     * Receives player callbacks on the looper the player was built on and turns them into state
     * changes, errors and the caption language list.
     */
    private class PlayerStateListener implements Player.EventListener {
        /**
         * Runs on a one-off executor thread; any exception from extraction or publishing is caught
         * and printed, and an empty extract is not published.
         */
        private void publishStreamMetadata(com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist playlist) {
            try {
                PlaylistMetadataExtractor extractor = new PlaylistMetadataExtractor(contextRef.get());
                JSONObject jsonObject = extractor.extractFromUrl(playlist.baseUri).toJson();
                if (jsonObject.length() > 0) {
                    Logger.debug(TAG, "Publishing Jalvilix metadata...");

                    JSONObject metadata = new JSONObject()
                            .put("jalvilixStreamMetadataJSON", jsonObject);
                    publishJalvilixMetadata(metadata);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Object manifest = exoPlayer.getCurrentManifest();

            if (currentSource == null
                    || currentSource.getType() != Playable.StreamType.M3U8
                    || manifest == null) {
                return;
            }

            try {
                final com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist playlist = ((com.google.android.exoplayer2.source.hls.HlsManifest)manifest).masterPlaylist;
                // Extraction runs off the main looper on a new single-thread executor created for
                // each timeline change.
                Executors.newSingleThreadExecutor().execute(() -> {
                    publishStreamMetadata(playlist);
                });

            } catch (Exception ex) {
                Logger.warn(TAG, String.format("Failed to retrieve Jalvilix Stream Metadata: %s", ex.getLocalizedMessage()));
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case 3: // ready
                    // Later ready transitions, for example after a seek or a rebuffer, are ignored
                    // because the state is no longer Idle.
                    if(JalvilixMediaPlayer.this.playbackState == PlaybackState.Idle) {
                        Trace.stop("mediaPlayer.prepare");
                        onPlayerReady();
                    }
                    break;
                case 4: // ended
                    onPlaybackEnded();
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Only the source, renderer and unexpected types are mapped; other type values produce
            // no report.
            switch (error.type) {
                case 1: // renderer error
                    Exception cause = error.getRendererException();
                    if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException || (Object) cause instanceof AudioDecoderException || cause instanceof com.google.android.exoplayer2.text.SubtitleDecoderException) {
                        // Special case for decoder initialization failures.
                        handlePlayerError(error, ErrorType.DecoderInitError);
                    } else {
                        handlePlayerError(error, ErrorType.RendererInitError);
                    }
                    break;
                case 0: // source error
                    handlePlayerError(error, ErrorType.SourceError);
                    break;
                case 2: // unexpected error
                    handlePlayerError(error, ErrorType.RuntimeError);
                    break;
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
            // Returns early once close has hidden the surface and dropped the selector.
            if (trackSelector == null) {
                return;
            }
            com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo == null) {
                return;
            }
            // video renderers without any supported track
            if (mappedTrackInfo.getTypeSupport(2) == 1) {
                // When both video and audio are unsupported, only the video error is reported
                // because handlePlayerError ignores the second.
                handlePlayerError(new Exception("Unsupported video track type"), ErrorType.UnsupportedTrackError);
            }
            // audio renderers without any supported track
            if (mappedTrackInfo.getTypeSupport(1) == 1) {
                handlePlayerError(new Exception("Unsupported audio track type"), ErrorType.UnsupportedTrackError);
            }

            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                int rendererType = exoPlayer.getRendererType(i);
                if (rendererType == 3) {
                    // Disable CC track on renderer.
                    com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride selectionOverride = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride(0, 0);
                    TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
                    // Renderer type 3 is the text type; the override pins group 0, track 0 of that
                    // renderer's groups and is applied only when it has any groups.
                    if (trackGroupArray.length > 0){
                        com.google.android.exoplayer2.trackselection.DefaultTrackSelector selector = trackSelector;
                        com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
                        parametersBuilder.setSelectionOverride(i, mappedTrackInfo.getTrackGroups(i), selectionOverride);
                        selector.setParameters(parametersBuilder);
                    }
                }
            }

            // queuedEvents is rebuilt from scratch: fully handled tracks with languages en, none
            // and none give en, UnknownCC1, UnknownCC2, with the counter running across all text
            // renderers.
            queuedEvents.clear();
            int unknownTrackCount = 0;
            for (int i=0; i < mappedTrackInfo.getRendererCount(); i++) {
                int rendererType = exoPlayer.getRendererType(i);
                if (rendererType == 3) {
                    TrackGroupArray trackGroups2 = mappedTrackInfo.getTrackGroups(i);
                    if (trackGroups2.length > 0){
                        for (int j=0; j < trackGroups2.length; j++) {
                            TrackGroup group = trackGroups2.get(j);
                            for (int k=0; k < group.length; k++) {
                                Format format = group.getFormat(k);
                                int supportFlags = mappedTrackInfo.getTrackSupport(i, j, k);
                                // format is fully handled
                                if (supportFlags == 4) {
                                    if (format.language != null && !format.language.isEmpty()) {
                                        queuedEvents.add(format.language);
                                    }
                                    else {
                                        unknownTrackCount += 1;
                                        queuedEvents.add(unknownCaptionPrefix+unknownTrackCount);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Logger.debug(TAG,"ClosedCaptionLanguageList is ready!");
        }
    }

    /**
     * Joins the cue texts with newlines and drops the trailing one, so cues Hello and World give
     * Hello\nWorld; an empty list asks for the text box to be cleared.
     */
    private static class CaptionListener implements com.google.android.exoplayer2.text.TextOutput {
        @Override
        public void onCues(List<com.google.android.exoplayer2.text.Cue> cues) {
            if (cues.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (com.google.android.exoplayer2.text.Cue line: cues) {
                    sb.append(line.text);
                    sb.append('\n');
                }
                Bundle bundle = new Bundle();
                bundle.putString("caption", sb.substring(0, sb.length() - 1));
                bundle.putBoolean("is608", false);
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.REQUEST_CC_PRINT_TO_TEXTBOX, bundle);
            }
            else {
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
            }
        }
    }

    /**
     * ID3 text frames are sent as timed metadata. PRIV and emsg payloads are read only when there
     * is no ad tracker: a JSON payload is normalised by JsonMetadataParser and published as stream
     * metadata, and any other payload goes out as raw timed metadata.
     */
    private class MetadataListener implements com.google.android.exoplayer2.metadata.MetadataOutput {
        @Override
        public void onMetadata(com.google.android.exoplayer2.metadata.Metadata metadata) {
            if(isClosed()) {
                Logger.error(TAG, MetadataListener.class + " is called after being closed.");
                return;
            }
            if (currentSource == null) {
                return;
            }
            for (int i=0; i < metadata.length(); i++) {
                com.google.android.exoplayer2.metadata.Metadata.Entry entry = metadata.get(i);
                if (entry instanceof com.google.android.exoplayer2.metadata.id3.TextInformationFrame) {
                    com.google.android.exoplayer2.metadata.id3.TextInformationFrame textParser = (com.google.android.exoplayer2.metadata.id3.TextInformationFrame)entry;
                    JalvilixMediaPlayer.this.publishTimedMetadata(textParser.value.getBytes());
                } else if (entry instanceof com.google.android.exoplayer2.metadata.id3.PrivFrame) {
                    if (adController == null) {
                        com.google.android.exoplayer2.metadata.id3.PrivFrame privateFrame = (com.google.android.exoplayer2.metadata.id3.PrivFrame)entry;
                        try {
                            // The bytes are decoded with the platform default charset before JSON
                            // parsing.
                            JSONObject obj = new JSONObject(new String(privateFrame.privateData));
                            obj = JsonMetadataParser.parse(obj);
                            JalvilixMediaPlayer.this.publishJalvilixMetadata(obj);
                        } catch (JSONException e) {
                            JalvilixMediaPlayer.this.publishTimedMetadata(privateFrame.privateData);
                        }
                    }
                } else if (entry instanceof com.google.android.exoplayer2.metadata.emsg.EventMessage) {
                    if (adController == null) {
                        com.google.android.exoplayer2.metadata.emsg.EventMessage privateFrame = (com.google.android.exoplayer2.metadata.emsg.EventMessage)entry;
                        try {
                            JSONObject obj = new JSONObject(new String(privateFrame.messageData));
                            obj = JsonMetadataParser.parse(obj);
                            JalvilixMediaPlayer.this.publishJalvilixMetadata(obj);
                        } catch (JSONException e) {
                            JalvilixMediaPlayer.this.publishTimedMetadata(privateFrame.messageData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Analytics callbacks that keep the bitrate and the video and view sizes current and report
     * changes.
     */
    private class PlaybackEventListener implements com.google.android.exoplayer2.analytics.AnalyticsListener {

        @Override
        public void onDecoderInputFormatChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int trackType, Format format) {
            // Every new positive bitrate is stored, but it is only announced once prepared. start
            // announces the stored value.
            if ((format != null) && (bitrate != format.bitrate) && (format.bitrate > 0)) {
                bitrate = format.bitrate;
                if (!EnumSet.of(PlaybackState.Ready, PlaybackState.Playing, PlaybackState.Paused)
                                                                            .contains(playbackState)) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("bitrate", format.bitrate);

                VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_BITRATE_CHANGED, bundle);
            }
        }

        @Override
        public void onVideoSizeChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if(isClosed()) {
                Logger.error(TAG, PlaybackEventListener.class + " is called after being closed.");
                return;
            }
            videoWidth = width;
            videoHeight = height;

            // The measured view size is capped at the display size before fitting.
            DisplayMetrics metrics = contextRef.get().getResources().getDisplayMetrics();
            viewWidth  = Math.min(surfaceView.getMeasuredWidth(),  metrics.widthPixels);
            viewHeight = Math.min(surfaceView.getMeasuredHeight(), metrics.heightPixels);

            double ratio = (double)videoWidth/(double)videoHeight;

            // fit to the view height
            int heightFitWidth = (int)((double)viewHeight * ratio);
            int heightFitHeight = viewHeight;

            double inverseRatio = (double)videoHeight/(double)videoWidth;

            // fit to the view width
            int widthFitWidth = viewWidth;
            int widthFitHeight = (int)((double)viewWidth * inverseRatio);

            // Example: a 1920x1080 video in a 1280x800 landscape view gives a height fit of
            // 1422x800, wider than 1280, so the width fit 1280x720 is used; in a 720x1280 portrait
            // view the width fit 720x405 fits the height and is kept.
            if(viewWidth > viewHeight) {
                if(heightFitWidth <= viewWidth) {
                    viewWidth = heightFitWidth;
                    viewHeight = heightFitHeight;
                } else {
                    viewWidth = widthFitWidth;
                    viewHeight = widthFitHeight;
                }
            } else {
                if(widthFitHeight <= viewHeight) {
                    viewWidth = widthFitWidth;
                    viewHeight = widthFitHeight;
                } else {
                    viewWidth = heightFitWidth;
                    viewHeight = heightFitHeight;
                }
            }

            Bundle data = new Bundle();
            data.putInt("width", videoWidth);
            data.putInt("height", videoHeight);
            data.putInt("viewWidth", viewWidth);
            data.putInt("viewHeight", viewHeight);
            Logger.debug(TAG, "VideoSizeTest:: VIDEOVIEW_SIZE_CHANGED: " + width + " | " + height);
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEOVIEW_SIZE_CHANGED, data);
        }
    }

    private class StreamSourceEventListener implements com.google.android.exoplayer2.source.MediaSourceEventListener {
    }

    private class Mp4SourceEventListener implements com.google.android.exoplayer2.source.MediaSourceEventListener  {
    }

    /**
     * Callbacks from the StreamTracker that load sets up for ad-tracked VOD; they turn tracker
     * progress, pods, ads and chapters into player and library events, and several act only for
     * DASH sources.
     */
    private class AdEventHandler implements PlaybackListener {

        @Override
        public void onVastAdStarted(JSONObject adJson,
                      int index,
                      int numOfAds,
                      double absoluteTime,
                      double podTotalDuration,
                      String adType,
                      double[] realDurations,
                      int realAdIndex,
                      double realDuration) {

            Logger.debug("ANVHLS", "Vast ad started. podInx:" + index + " numAds:" + numOfAds + " contentTs:" + absoluteTime +
                    " totDur: " + podTotalDuration +
                    " type:" + adType +
                    " adIndex:" + realAdIndex +
                    " adDur:" + realDuration);

            // The tracker's values are added to the ad's own JSON before it reaches streamInfo; if
            // adding them fails, the ad start is dropped.
            try {
                adJson.put("contentTS", absoluteTime);
                adJson.put("adPodIndex", index);
                adJson.put("type", adType);
                adJson.put("realNumAds", numOfAds);
                adJson.put("pod_duration", podTotalDuration);

                JSONArray realDurationsJson = new JSONArray();
                for (double duration: realDurations) {
                    realDurationsJson.put(duration);
                }

                adJson.put("realDurations", realDurationsJson);
                adJson.put("realAdIndex", realAdIndex);
                adJson.put("duration", realDuration);

                adJson.put("pod_duration", podTotalDuration);

            } catch (JSONException e) {
                Logger.error(TAG, "Unable to cast vast str to json");
                return;
            }

            streamInfo.startVastAd(adJson);
        }

        @Override
        public void onAdPodEnded(JSONArray breaks) {
            Logger.debug("ANVDASH", "AdPod ended");
            // Only DASH sources send end-of-break pings: each break of type breakEnd gives one
            // EVENT_AD_POD_END with its url, until a JSONException ends the loop.
            if (currentSource.getType() != Playable.StreamType.DASH) {
                return;
            }
            if (breaks!=null) {
                try {
                    for (int i = 0; i < breaks.length(); i++) {
                        JSONObject breakElement = breaks.getJSONObject(i);
                        if (breakElement.optString("type", null) != null && breakElement.optString("type").equalsIgnoreCase("breakEnd")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("url", breakElement.getString("url"));
                            bundle.putString("reason","AdBreak-end impression");
                            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_AD_POD_END, bundle);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "SmartXML parsing has failed.");
                }
            }
        }

        @Override
        public void onProgress(double currentVideoSecond, double durationSeconds, double p, int videoIndex, int groupInd) {
            // Seconds become ms by truncation, so 12.3456 s gives 12345; the value also becomes
            // playheadMs, which getPosition returns while the tracker is active.
            long ms = (long) (currentVideoSecond*1000.0);

            Bundle data = new Bundle();
            data.putLong("ts", ms);
            data.putLong("ots", (long)(p*1000.0d));
            data.putLong("position", ms);
            data.putLong("duration", (long)(durationSeconds*1000.0d));

            JalvilixMediaPlayer.this.playheadMs = ms;
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PLAYHEAD, data);
        }

        @Override
        public void onSeekRequested(double position, int groupIdex, int videoIndex) {
            Logger.debug("ANVHLS", "Player needs to seek to "+position+" from: "+groupIdex+" to "+videoIndex);
            Bundle b = new Bundle();
            b.putInt("fromBlockIndex", groupIdex);
            b.putInt("toBlockIndex", videoIndex);
            b.putDouble("seekPos", position);
            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_SEEK_STARTED, b);
            // The seek runs on the main looper, and seekPlayerTo turns the tracker's seconds into
            // ms.
            new Handler(Looper.getMainLooper()).post(()->seekPlayerTo(position));
        }

        @Override
        public void onAdPodList(double[] cueTimesSeconds, double[] cueTimesAdjustedSeconds) {
            Logger.debug(TAG, "Ad List: ");
            // Loops over the adjusted array and indexes the other one with the same i, so both
            // arrays must have the same length.
            for (int i=0; i < cueTimesAdjustedSeconds.length; i++) {
                Logger.debug(TAG, "\t " + cueTimesAdjustedSeconds[i] + "\t " + cueTimesSeconds[i]);
            }

            Bundle b = new Bundle();
            b.putDoubleArray("adlist", cueTimesAdjustedSeconds);
            VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_ADPOD_LIST, b);
        }

        @Override
        public void onAdEnded(int index) {
            Logger.debug("ANVHLS", "Ad ended. "+index);
            // Clearing the source's ad flag marks content as playing again.
            currentSource.setAd(false);
        }

        @Override
        public void onChapterStarted(int index, double duration, double timeElapsedBeforeBlock) {
            currentSource.setAd(false);
            Logger.debug("ANVHLS", "Chapter started: index:"+index+" dur:"+duration);
            Bundle b = new Bundle();
            // Duration and start time are truncated to int for the event.
            b.putInt("blockdur", (int)duration);
            b.putInt("block", index);
            b.putInt("blockStartTime", (int)timeElapsedBeforeBlock);
            VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_CONTENT_STARTED, b);
            // The stored ad JSON is replaced with an empty object so no ad data carries into the
            // chapter.
            streamInfo.currentAdJson = new JSONObject();

        }
        @Override
        public void onChapterEnded(int index, boolean graceful) {
            Logger.debug("ANVHLS", "Chapter ended: block "+index+" isGraceful: "+graceful);
        }

        @Override
        public void onAdPodStarted(int index, int numOfAds, double podDuration, double[] durations, String breakType, double contentTS, JSONArray breaks) {
            if (currentSource.getType() != Playable.StreamType.DASH) {
                return;
            }

            if (breaks!=null) {
                try {
                    for (int i = 0; i < breaks.length(); i++) {
                        JSONObject breakElement = breaks.getJSONObject(i);
                        if (breakElement.optString("type", null) != null && breakElement.optString("type").equalsIgnoreCase("breakStart")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("url", breakElement.getString("url"));
                            bundle.putString("reason","AdBreak-slot impression");
                            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_PING_REQUEST, bundle);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(TAG, "SmartXML parsing has failed.");
                }
            }


            // The break pings above go out even for a pod without ads; only the pod event is
            // skipped.
            if (numOfAds <= 0) {
                return;
            }

            StringBuilder log = new StringBuilder();
            log.append('[');
            // Example: durations 15 and 30 are logged as [15.00 | 30.00 ].
            for (int i=0; i< durations.length; i++) {
                log.append(String.format(Locale.ENGLISH, "%.2f ", durations[i]));
                if (i < durations.length - 1) {
                    log.append("| ");
                }
            }
            log.append(']');

            Logger.debug("ANVDASH", "AdPodStarted: AdPodIndex:"+index+" numAds:"+numOfAds+" type: "+breakType+" adPodDuration: "+podDuration+" durations:"+log.toString());

            Bundle b = new Bundle();
            b.putDouble("duration", podDuration);
            b.putInt("numOfAds", numOfAds);
            b.putInt("adPodIndex", index);
            b.putDoubleArray("durations", durations);
            b.putString("type", breakType);
            b.putDouble("contentTS", contentTS);

            VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_ADPOD_STARTED, b);
        }

        @Override
        public void onAdStart(int index, double duration, JSONObject adInfo) {
            // The source is flagged as an ad for every stream type, before the DASH-only reporting
            // below.
            currentSource.setAd(true);
            if (currentSource.getType() != Playable.StreamType.DASH) {
                return;
            }

            Logger.debug("ANVDASH", "AdStarted: AdIndex:"+index+"  dur:"+duration+" adInfo: "+adInfo);
            JSONObject adJson = null;
            Bundle b = new Bundle();
            VastAd vastAd = null;
            try {
                // If adJson is missing or unparsable, EVENT_INCOMING_VAST_AD still goes out with
                // the fields already set, and the VAST-derived fields are left out of the ad start
                // event.
                adJson = new JSONObject(adInfo.getString("adJson"));
                adJson.put("duration", (int)duration);

                b.putString("adid", adJson.optString("ad_id", ""));
                b.putString("adTitle", adJson.optString("ad_title", ""));
                b.putString("vast", adJson.toString());
                vastAd = new VastAd(adJson);

            } catch (JSONException e) {
                Logger.error(TAG, "Could not export Ad Json Object from string.");
                e.printStackTrace();
            }

            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_INCOMING_VAST_AD, b);

            String clickThroughURL = "";
            ArrayList<String> clickTrackingURL = new ArrayList<>();
            ArrayList<String> expand = new ArrayList<>();
            ArrayList<String> collapse = new ArrayList<>();
            try {
                JSONArray trackingJson = adInfo.getJSONArray("tracking");

                // Entries are sorted by type, compared without case; several ClickThrough entries
                // leave the last url, and an exception keeps the entries gathered before it.
                for (int i=0; i<trackingJson.length(); i++) {
                    JSONObject currentObject = trackingJson.optJSONObject(i);
                    String type = currentObject.getString("type");
                    if (type.equalsIgnoreCase("ClickTracking"))
                        clickTrackingURL.add(currentObject.optString("url"));
                    else if (currentObject.getString("type").equalsIgnoreCase("expand"))
                        expand.add(currentObject.optString("url"));
                    else if (currentObject.getString("type").equalsIgnoreCase("collapse"))
                        collapse.add(currentObject.optString("url"));
                    else if (currentObject.getString("type").equalsIgnoreCase("ClickThrough"))
                        clickThroughURL = currentObject.optString("url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.error(TAG, "Error fetching ad tracking URLs");
            }

            Bundle b1 = new Bundle();
            // seq is one-based, so index 0 becomes seq 1.
            b1.putInt("seq", 1+index);
            b1.putDouble("duration", duration);
            b1.putString("clickThroughURL", clickThroughURL);
            b1.putStringArrayList("clickTrackingURL", clickTrackingURL);
            b1.putStringArrayList("expand", expand);
            b1.putStringArrayList("collapse", collapse);
            b1.putString("type", adInfo.optString("type", "midroll"));

            if (vastAd!=null) {
                JSONArray verifications = vastAd.getVerifications();
                JSONArray companions = vastAd.getCompanions();
                b1.putString("verifications", verifications != null ? verifications.toString() : "[]");
                b1.putString("companions", companions != null ? companions.toString() : "[]");
                b1.putString("iconImageURL", vastAd.getIconImageUrl());
                b1.putString("iconClickThroughURL", vastAd.getIconClickThroughUrl());
                b1.putStringArrayList("iconClickTrackingURLs", vastAd.getIconClickTrackingUrls());
                b1.putStringArrayList("iconViewTrackingURLs", vastAd.getIconViewTrackingUrls());
            }

            VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_AD_STARTED, b1);
        }

        @Override
        public void onStreamStarted(double timeSeconds, JSONObject smartXML) {

            if (currentSource!=null && currentSource.getType()==Playable.StreamType.DASH) {
                Logger.debug("ANVDASH", "onStreamStarted");
                try {
                    // Only the first tracking entry is examined, and it is reported only when its
                    // type is videoView.
                    JSONObject videoObject = smartXML.getJSONArray("tracking").optJSONObject(0);
                    if (videoObject == null || videoObject.length() == 0) {
                        Logger.error("ANVDASH", "Tracking Array is empty. No tracking beacons found. . . ");
                        return;
                    }

                    if (videoObject.optString("type").equalsIgnoreCase("videoView")) {
                            Bundle b1 = new Bundle();
                            b1.putString("type", videoObject.getString("type"));
                            b1.putString("url", videoObject.getString("url"));
                            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_SMART_XML, b1);
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "Unable to parse video view json");
                }
            }
        }

        /**
         * Example: 42.5 s becomes a seek to 42500 ms.
         */
        private void seekPlayerTo(double time) {
            exoPlayer.seekTo((long)(time*1000.0D));
        }
    }

    /**
     * Registered in prepare and removed in releasePlayer; created and changed surfaces both
     * reattach the player to the view's current surface, while a destroyed surface is not acted
     * on.
     */
    private class SurfaceCallback implements JalvilixSurfaceView.SurfaceChangeListener {
        private void updateVideoSurface(SurfaceHolder holder) {
            if(isClosed()) {
                Logger.error(TAG, SurfaceCallback.class + " is called after being closed.");
                return;
            }
            Logger.debug(TAG, "updateVideoSurface");
            if (exoPlayer != null) {
                // A null holder detaches the surface; otherwise the view's own holder is used
                // rather than the argument.
                if(holder == null) {
                    exoPlayer.clearVideoSurface();
                }else {
                    exoPlayer.setVideoSurface(surfaceView.getHolder().getSurface());
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            this.updateVideoSurface(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder) {
            this.updateVideoSurface(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

    }
}
