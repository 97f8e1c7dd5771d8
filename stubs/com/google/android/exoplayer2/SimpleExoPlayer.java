/* Stand-in (stubs/): ExoPlayer 2.12's SimpleExoPlayer and its Builder. It decodes and renders nothing, but plays in time: prepare moves to buffering, loads the source's description on a worker thread, then moves to ready (or to idle with a player error); while ready and playWhenReady the position advances in real time (SystemClock) and the player ends at the stated duration (a live source has none). State changes run on the looper the player was built on and are told to its listeners there. */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import c.f.b.b.g0;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SimpleExoPlayer implements Player {

    private static final ExecutorService LOADER = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ExoPlayer stand-in loader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler handler;
    private final int[] rendererTypes;
    private final com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;

    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<com.google.android.exoplayer2.analytics.AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<com.google.android.exoplayer2.video.VideoListener> videoListeners = new CopyOnWriteArrayList<>();

    private volatile int playbackState = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile Timeline timeline;
    private volatile long durationMs = g0.TIME_UNSET;
    private volatile float volume = 1f;
    private volatile Surface surface;
    /**
     * The position is basePositionMs at baseRealtimeMs, plus the time since while advancing.
     */
    private long basePositionMs;
    private long baseRealtimeMs;
    /**
     * Raised by each prepare, stop and release, so that a load finishing afterwards is dropped.
     */
    private int loadGeneration;
    private boolean released;
    /**
     * What setMediaItem gave, and the factory that prepare makes its source with.
     */
    private com.google.android.exoplayer2.source.MediaSourceFactory mediaSourceFactory;
    private MediaItem mediaItem;
    /**
     * The source setMediaSource gave, for prepare.
     */
    private MediaSource mediaSource;
    /**
     * Set when the video listeners are told of the first frame, cleared by each prepare.
     */
    private boolean firstFrameRendered;
    /**
     * While the ads loader plays a break (setPlayingAd): the position is the ad's, and the
     * content's is held in contentPositionMs.
     */
    private volatile boolean playingAd;
    private long contentPositionMs;

    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            setPosition(durationMs);
            setPlaybackState(STATE_ENDED);
        }
    };

    private SimpleExoPlayer(Looper looper, DefaultRenderersFactory renderersFactory, com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector) {
        this.handler = new Handler(looper);
        this.rendererTypes = renderersFactory.createRendererTypes();
        this.trackSelector = trackSelector;
    }

    /**
     * prepare(MediaSource): from the start of source.
     */
    public void prepare(final MediaSource source) {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                final int generation = ++loadGeneration;
                timeline = null;
                firstFrameRendered = false;
                playingAd = false;
                durationMs = g0.TIME_UNSET;
                setPosition(0);
                setPlaybackState(STATE_BUFFERING);
                LOADER.execute(new Runnable() {
                    @Override
                    public void run() {
                        Timeline loaded = null;
                        ExoPlaybackException failure = null;
                        try {
                            loaded = source.load();
                        } catch (ExoPlaybackException e) {
                            failure = e;
                        } catch (RuntimeException e) {
                            failure = ExoPlaybackException.createForUnexpected(e);
                        }
                        final Timeline result = loaded;
                        final ExoPlaybackException error = failure;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!released && generation == loadGeneration) {
                                    if (error != null) {
                                        onLoadError(error);
                                    } else {
                                        onLoaded(result, generation);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void onLoaded(Timeline loaded, int generation) {
        timeline = loaded;
        durationMs = loaded.getDurationMs();
        for (Player.EventListener listener : listeners) {
            listener.onTimelineChanged(loaded, TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
        }
        if (trackSelector != null && generation == loadGeneration) {
            com.google.android.exoplayer2.trackselection.TrackSelectionArray selections = trackSelector.selectTracks(rendererTypes, loaded.getTrackGroups());
            for (Player.EventListener listener : listeners) {
                listener.onTracksChanged(loaded.getTrackGroups(), selections);
            }
            for (int i = 0; i < rendererTypes.length; i++) {
                Format format = selections.get(i);
                if (rendererTypes[i] == g0.TRACK_TYPE_VIDEO && format != null) {
                    com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime = new com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime();
                    for (com.google.android.exoplayer2.analytics.AnalyticsListener listener : analyticsListeners) {
                        listener.onDecoderInputFormatChanged(eventTime, g0.TRACK_TYPE_VIDEO, format);
                        if (format.width > 0 && format.height > 0) {
                            listener.onVideoSizeChanged(eventTime, format.width, format.height, 0, 1f);
                        }
                    }
                }
            }
        }
        if (!released && generation == loadGeneration) {
            setPlaybackState(STATE_READY);
            renderFirstFrame();
        }
    }

    /**
     * Once per prepare, when ready with a surface and a video track, the first frame is "shown".
     */
    private void renderFirstFrame() {
        if (released || firstFrameRendered || playbackState != STATE_READY || surface == null || getVideoFormat() == null) {
            return;
        }
        firstFrameRendered = true;
        for (com.google.android.exoplayer2.video.VideoListener listener : videoListeners) {
            listener.onRenderedFirstFrame();
        }
    }

    /**
     * Tells the listeners when isPlaying changed from wasPlaying.
     */
    private void notifyIsPlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            for (Player.EventListener listener : listeners) {
                listener.onIsPlayingChanged(playing);
            }
        }
    }

    private void onLoadError(ExoPlaybackException error) {
        setPlaybackState(STATE_IDLE);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    public void setPlayWhenReady(final boolean play) {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                if (released || play == playWhenReady) {
                    return;
                }
                setPosition(getCurrentPosition());
                boolean wasPlaying = isPlaying();
                playWhenReady = play;
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(play, playbackState);
                }
                notifyIsPlaying(wasPlaying);
                scheduleEnd();
            }
        });
    }

    /**
     * seekTo, clamped to the media.
     */
    public void seekTo(final long positionMs) {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                long target = Math.max(0, positionMs);
                if (durationMs != g0.TIME_UNSET) {
                    target = Math.min(target, durationMs);
                }
                setPosition(target);
                if (playbackState == STATE_ENDED) {
                    // A seek from the ended state goes straight to ready here; ExoPlayer passes
                    // through buffering first.
                    setPlaybackState(STATE_READY);
                } else {
                    scheduleEnd();
                }
            }
        });
    }

    /**
     * stop: back to idle, keeping the position; a load under way is dropped.
     */
    public void stop() {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                loadGeneration++;
                setPlaybackState(STATE_IDLE);
            }
        });
    }

    /**
     * release: the player tells nothing more and can't be used again.
     */
    public void release() {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                setPosition(getCurrentPosition());
                released = true;
                loadGeneration++;
                playbackState = STATE_IDLE;
                handler.removeCallbacks(endOfMedia);
                listeners.clear();
                analyticsListeners.clear();
                videoListeners.clear();
                surface = null;
            }
        });
    }

    /**
     * getCurrentPosition in ms: while an ad plays, the position in the ad.
     */
    public synchronized long getCurrentPosition() {
        long position = basePositionMs;
        if (playWhenReady && playbackState == STATE_READY) {
            position += SystemClock.elapsedRealtime() - baseRealtimeMs;
        }
        if (!playingAd && durationMs != g0.TIME_UNSET && position > durationMs) {
            position = durationMs;
        }
        return position;
    }

    /**
     * The duration in ms, g0.TIME_UNSET while not known or for a live source.
     */
    public long getDuration() {
        return durationMs;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * isPlaying: ready and playWhenReady, so the position advances.
     */
    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    /**
     * getBufferedPosition in ms: a ready stand-in has its whole media, so the duration (the
     * position for a live source or while not ready).
     */
    public long getBufferedPosition() {
        if ((playbackState == STATE_READY || playbackState == STATE_ENDED) && durationMs != g0.TIME_UNSET) {
            return durationMs;
        }
        return getCurrentPosition();
    }

    /**
     * getBufferedPercentage, 0 to 100 of the duration; 0 when it is not known.
     */
    public int getBufferedPercentage() {
        long duration = durationMs;
        // A zero duration gives 0 here, where ExoPlayer's BasePlayer gives 100.
        if (duration == g0.TIME_UNSET || duration <= 0) {
            return 0;
        }
        return (int) Math.min(100, getBufferedPosition() * 100 / duration);
    }

    /**
     * getVideoFormat: the first video format of the prepared media, or null.
     */
    public Format getVideoFormat() {
        Timeline current = timeline;
        if (current == null || current.getTrackGroups() == null) {
            return null;
        }
        com.google.android.exoplayer2.source.TrackGroupArray groups = current.getTrackGroups();
        // Takes the first video format in group order, whether selected or not; ExoPlayer gives
        // the format its video renderer is playing.
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups.get(i).length; j++) {
                Format format = groups.get(i).getFormat(j);
                if (format.sampleMimeType != null && format.sampleMimeType.startsWith("video/")) {
                    return format;
                }
            }
        }
        return null;
    }

    /**
     * setMediaSource: the source the next prepare() loads.
     */
    public void setMediaSource(MediaSource source) {
        mediaSource = source;
    }

    public void addVideoListener(com.google.android.exoplayer2.video.VideoListener listener) {
        videoListeners.addIfAbsent(listener);
    }

    /**
     * isPlayingAd: while the ads loader plays a break.
     */
    public boolean isPlayingAd() {
        return playingAd;
    }

    /**
     * Not ExoPlayer API: the stand-in ads loader (ImaAdsLoader) tells the player that its
     * break starts (the content holds its position; the position is the ad's) or ends (the
     * content plays on), as an AdsMediaSource's ad groups would.
     */
    public void setPlayingAd(final boolean ad) {
        onPlayerThread(new Runnable() {
            @Override
            public void run() {
                if (released || ad == playingAd) {
                    return;
                }
                if (ad) {
                    contentPositionMs = getCurrentPosition();
                    setPosition(0);
                } else {
                    setPosition(contentPositionMs);
                }
                playingAd = ad;
                scheduleEnd();
            }
        });
    }

    /**
     * setMediaItem: the media that prepare() loads.
     */
    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    /**
     * prepare(): prepares the source that setMediaSource gave, else the one the builder's media
     * source factory makes for the media item; nothing without either.
     */
    public void prepare() {
        // A source from setMediaSource wins here even if setMediaItem came later; in ExoPlayer
        // each call replaces the playlist.
        if (mediaSource != null) {
            prepare(mediaSource);
        } else if (mediaItem != null) {
            // With no factory set this throws NullPointerException here; ExoPlayer's builder
            // defaults to a DefaultMediaSourceFactory.
            prepare(mediaSourceFactory.createMediaSource(mediaItem));
        }
    }

    /**
     * play: setPlayWhenReady(true).
     */
    public void play() {
        setPlayWhenReady(true);
    }

    /**
     * pause: setPlayWhenReady(false).
     */
    public void pause() {
        setPlayWhenReady(false);
    }

    /**
     * getVolume, 0 (silent) to 1.
     */
    public float getVolume() {
        return volume;
    }

    /**
     * setVolume, 0 (silent) to 1.
     */
    public void setVolume(float volume) {
        // Stored as given here; ExoPlayer clamps the volume to 0..1 and tells its audio listeners.
        this.volume = volume;
    }

    public void setVideoSurface(Surface surface) {
        // A surface set after the player is ready gets no onRenderedFirstFrame here; ExoPlayer
        // reports the first frame drawn to the new surface.
        this.surface = surface;
    }

    public void clearVideoSurface() {
        this.surface = null;
    }

    /**
     * getCurrentManifest: the prepared source's manifest, or null.
     */
    public Object getCurrentManifest() {
        Timeline current = timeline;
        return current == null ? null : current.getManifest();
    }

    public int getRendererType(int rendererIndex) {
        return rendererTypes[rendererIndex];
    }

    public void addListener(Player.EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addAnalyticsListener(com.google.android.exoplayer2.analytics.AnalyticsListener listener) {
        analyticsListeners.addIfAbsent(listener);
    }

    /**
     * addTextOutput: the stand-in decodes no captions, so it keeps no text outputs to call.
     */
    public void addTextOutput(com.google.android.exoplayer2.text.TextOutput output) {
    }

    public void removeTextOutput(com.google.android.exoplayer2.text.TextOutput output) {
    }

    /**
     * addMetadataOutput: the stand-in decodes no timed metadata, so it keeps no metadata outputs
     * to call.
     */
    public void addMetadataOutput(com.google.android.exoplayer2.metadata.MetadataOutput output) {
    }

    public void removeMetadataOutput(com.google.android.exoplayer2.metadata.MetadataOutput output) {
    }

    private synchronized void setPosition(long positionMs) {
        basePositionMs = positionMs;
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void setPlaybackState(int state) {
        if (state == playbackState) {
            return;
        }
        setPosition(getCurrentPosition());
        boolean wasPlaying = isPlaying();
        playbackState = state;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        notifyIsPlaying(wasPlaying);
        scheduleEnd();
    }

    /**
     * Posts the end of media for when the position reaches the duration, while it advances.
     */
    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (!released && !playingAd && playWhenReady && playbackState == STATE_READY && durationMs != g0.TIME_UNSET) {
            handler.postDelayed(endOfMedia, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void onPlayerThread(Runnable task) {
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    /**
     * SimpleExoPlayer.Builder: the player runs on the looper set, else the building thread's, else
     * the main one.
     */
    public static final class Builder {
        private final DefaultRenderersFactory renderersFactory;
        private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
        private Looper looper;
        private com.google.android.exoplayer2.source.MediaSourceFactory mediaSourceFactory;

        /**
         * With the default renderers factory.
         */
        public Builder(Context context) {
            this(context, new DefaultRenderersFactory(context));
        }

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.renderersFactory = renderersFactory;
        }

        public Builder setTrackSelector(com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        /**
         * setMediaSourceFactory: what prepare() makes the media item's source with.
         */
        public Builder setMediaSourceFactory(com.google.android.exoplayer2.source.MediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        /**
         * setLoadControl: the stand-in loads no media data, so it buffers nothing to control.
         */
        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        /**
         * setLooper: the thread the player runs on.
         */
        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public SimpleExoPlayer build() {
            Looper looper = this.looper != null ? this.looper
                    : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            SimpleExoPlayer player = new SimpleExoPlayer(looper, renderersFactory, trackSelector);
            player.mediaSourceFactory = mediaSourceFactory;
            return player;
        }
    }
}
