/*
 * Plays VAST ads through IMA by giving IMA a VideoAdPlayer backed by the AdPlayer's ExoPlayer.
 * load() builds the loader, the display container and a request from either a tag URL or an inline
 * response. When the ads manager arrives, its listeners start it and capture the click-through
 * URL. IMA then drives loadAd, playAd and stopAd, while ExoPlayer state changes and a 250 ms timer
 * are turned into VideoAdPlayerCallback notifications. Shared flags (adStarted, adLoaded) decide
 * whether ad or content progress is reported and whether a later load replays cached media. Once
 * playback has completed, load switches to the ad data's plain video URL.
 */
package app.video.manager;

import android.widget.FrameLayout;

import ads.request.Ad2;
import app.imageloader.ErrorReporter;
import app.logging.Logger;
import app.logging.LoggerFactory;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.util.Util;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the ad controller to handle playing VAST ads through the IMA SDK
 */
public class ImaAdController implements MediaLoader {
    /**
     * This facade owns the ExoPlayer, the ad data and the view; every media change goes through
     * it.
     */
    private AdPlayer adContext;
    private ImaSdkFactory sdkFactory;
    private AdsLoader adsLoader;
    private AdDisplayContainer displayContainer;
    private AdsManager adsManager;
    private Timer progressTimer;
    private static final Logger logger = LoggerFactory.getLogger(ImaAdController.class
            .getName());

    public ImaAdController(AdPlayer context) {
        this.adContext = context;
        // Both IMA adapters are built once here; they capture the constructor's context, which is
        // the same object as adContext.
        adPlayer = new VideoAdPlayer() {
            @Override
            public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
                // The media and pod are kept so that load() can replay them later and so that the
                // timer and player listener can name the current media.
                currentMedia = adMediaInfo;
                currentPod = adPodInfo;
                String videoUrl = adMediaInfo.getUrl();

                DefaultDataSourceFactory dataSourceFactory =
                        new DefaultDataSourceFactory(context.getContext2(),
                                Util.getUserAgent(context.getContext2(),
                                        "VideoAdKit"));

                ProgressiveMediaSource mediaSource = null;
                if (videoUrl != null) {
                    mediaSource =
                            new ProgressiveMediaSource.Factory(
                                    dataSourceFactory)
                                    .createMediaSource(MediaItem
                                            .fromUri(videoUrl));
                }

                // Attaching playerListener here turns ExoPlayer state changes into IMA callbacks
                // from now on.
                context.getPlayer().addListener(playerListener);

                context.setMediaSource(mediaSource);
                // Setting adStarted makes getAdProgress report real times and makes the content
                // provider report NOT_READY.
                adStarted = true;
                context.getAdData().setMediaUrl(videoUrl);
            }

            @Override
            public void pauseAd(AdMediaInfo adMediaInfo) {
                context.pausePlayback();
            }

            @Override
            public void playAd(AdMediaInfo adMediaInfo) {
                // The timer is started before playback; startProgressTimer returns at once if a
                // timer is already running.
                startProgressTimer();
                if (!context.isPlaying()) {
                    context.startPlayback();
                }
            }

            @Override
            public void release() {
            }

            @Override
            public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                callbacks.add(videoAdPlayerCallback);
            }

            @Override
            public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                callbacks.remove(videoAdPlayerCallback);
            }

            @Override
            public void stopAd(AdMediaInfo adMediaInfo) {
                stopProgressTimer();
                // Stopping an ad releases the whole player rather than only pausing it.
                context.releasePlayer();

            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // NOT_READY is returned before loadAd or while the duration is not yet positive.
                // For example, position 5000 and duration 15000 give an update of (5000, 15000).
                if (!adStarted) {
                    return VideoProgressUpdate
                            .VIDEO_TIME_NOT_READY;
                } else if (context.getDurationMs() <= 0) {
                    return VideoProgressUpdate
                            .VIDEO_TIME_NOT_READY;
                }
                return new com.google.ads
                        .interactivemedia.v3.api
                        .player.VideoProgressUpdate(
                        context.getLastPosition(),
                        context.getDurationMs());
            }

            @Override
            public int getVolume() {
                // IMA is always told the volume is 0.
                return 0;
            }
        };
        // Content progress is the inverse of ad progress: it reports only while no ad has started,
        // so IMA can place ads against the content's position.
        contentProgressProvider = new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                if (adStarted) {
                    return VideoProgressUpdate
                            .VIDEO_TIME_NOT_READY;
                } else if (context
                        .getDurationMs() <= 0) {
                    return VideoProgressUpdate
                            .VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(
                        context
                                .getLastPosition(),
                        context
                                .getDurationMs());
            }
        };
    }


    private void pauseContent() {
        adContext.pausePlayback();
    }

    /**
     * Clearing adStarted makes the content provider report again and stops error and end events
     * from being forwarded to IMA. A null video URL sets a null source.
     */
    private void loadFallbackMedia() {
        adStarted = false;
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(adContext.getContext2(),
                        Util.getUserAgent(adContext.getContext2(),
                                "VideoAdKit"));
        ProgressiveMediaSource source = null;
        String fallbackUrl = adContext.getAdData().getVideoUrl();
        if (fallbackUrl != null) {
            source =
                    new ProgressiveMediaSource.Factory(
                            dataSourceFactory).createMediaSource(
                            MediaItem.fromUri(fallbackUrl));
        }
        adContext.setMediaSource(source);
    }

    private ContentProgressProvider contentProgressProvider;
    /**
     * This becomes true on the first LOADED event; after that, load() replays the stored media
     * instead of requesting ads again.
     */
    private boolean adLoaded = false;

    /**
     * Receives the ads manager from the loader, wires error and event handling to it, and then
     * initialises it.
     */
    private class AdsManagerLoadedListener
            implements AdsLoader.AdsLoadedListener {
        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            // The manager is kept in a field so that load() and ALL_ADS_COMPLETED can destroy it
            // later.
            adsManager = adsManagerLoadedEvent.getAdsManager();
            adsManager.addAdErrorListener(
                    new AdErrorEvent.AdErrorListener() {
                        @Override
                        public void onAdError(
                                AdErrorEvent adErrorEvent) {
                            // Manager-level errors mark the ad unplayable, just as loader errors
                            // do, but they are not logged.
                            adContext.getAdView().showError(VideoErrorType.VIDEO_SOURCE_ERROR);
                            adContext.getAdData().setPlayable(false);
                        }
                    });

            adsManager.addAdEventListener(
                    new AdEvent.AdEventListener() {
                        @Override
                        public void onAdEvent(AdEvent adEvent) {
                            switch (adEvent.getType()) {
                                case LOADED:
                                    if (adsManager != null) {
                                        adsManager.start();
                                    }
                                    // adLoaded is set before the reflective lookup, so a failed
                                    // lookup still counts as loaded.
                                    adLoaded = true;
                                    // getClickThruUrl is looked up on the current ad's runtime
                                    // class. Any failure, such as a missing method or a null
                                    // current ad, is swallowed, and the click-through URL is left
                                    // unchanged.
                                    try {
                                        Method method =
                                                adsManager
                                                        .getCurrentAd()
                                                        .getClass()
                                                        .getMethod(
                                                                "getClickThruUrl");
                                        String click =
                                                (String)
                                                        method.invoke(
                                                                adsManager
                                                                        .getCurrentAd());
                                        adContext.getAdData().setClickThroughUrl(click);
                                    } catch (Exception ignored) {
                                    }
                                    break;
                                // IMA asks for the content to pause before an ad plays.
                                case CONTENT_PAUSE_REQUESTED:
                                    pauseContent();
                                    break;
                                case PAUSED:
                                    // adPlaying follows IMA's own paused and resumed events, not
                                    // the player's events.
                                    adPlaying = false;
                                    break;
                                case RESUMED:
                                    adPlaying = true;
                                    break;
                                case ALL_ADS_COMPLETED:
                                    // The manager is destroyed and cleared so that a later fresh
                                    // load starts with no stale manager.
                                    if (adsManager
                                            != null) {
                                        adsManager
                                                .destroy();
                                        adsManager =
                                                null;
                                    }
                                    break;
                                case COMPLETED:
                                    // Set when IMA reports that a single ad finished.
                                    adCompleted = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            AdsRenderingSettings settings =
                    ImaSdkFactory.getInstance()
                            .createAdsRenderingSettings();
            // playAdsAfterTime keeps its initial -1; nothing in this class changes it.
            settings.setPlayAdsAfterTime(
                    playAdsAfterTime);
            // init begins the ad flow, and the LOADED event handled above follows from it.
            adsManager.init(settings);
        }
    }

    /**
     * Passed to the rendering settings for every manager that loads.
     */
    private double playAdsAfterTime = -1;

    private AdPodInfo currentPod;

    private AdMediaInfo currentMedia;

    /**
     * This runs on the Timer's own thread, not the main thread. Every 250 ms, each callback
     * receives currentMedia and getAdProgress(); for example, position 1000 and duration 10000
     * give an update of (1000, 10000).
     */
    private void startProgressTimer() {
        if (null != progressTimer) {
            return;
        }
        progressTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                    callback.onAdProgress(currentMedia, adPlayer.getAdProgress());
                }
            }
        };
        progressTimer.schedule(timerTask, 250, 250);
    }

    /**
     * adStarted is true from loadAd until loadFallbackMedia and separates ad playback from content
     * playback.
     */
    private boolean adStarted;

    private boolean adPlaying;

    private boolean adCompleted;

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared to let
     * startProgressTimer create a new one.
     */
    private void stopProgressTimer() {
        if (null != progressTimer) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * IMA registers its callbacks here through addCallback and removeCallback.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks =
            new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1);

    private VideoAdPlayer adPlayer;

    /**
     * Translates ExoPlayer events into IMA callbacks about currentMedia.
     */
    Player.EventListener playerListener = new Player.EventListener() {

        @Override
        public void onPlayerError(ExoPlaybackException exc) {
            // Player errors during content playback (adStarted false) are not reported to IMA.
            if (adStarted) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                    callback.onError(currentMedia);
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

            // 4 is the ended state, 3 is the ready state
            if (4 == playbackState && adStarted) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                    callback.onEnded(currentMedia);
                }
            }

            // A ready state with playWhenReady off counts as a pause, and with it on counts as a
            // play. Because onIsPlayingChanged also sends play and pause, IMA can receive the same
            // event twice.
            if (3 == playbackState && adStarted
                    && !adContext.getPlayer().getPlayWhenReady()) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                    callback.onPause(currentMedia);
                }
            }
            if (3 == playbackState && adStarted
                    && adContext.getPlayer().getPlayWhenReady()) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                    callback.onPlay(currentMedia);
                }
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Unlike the state handler, this does not check adStarted, so changes while content
            // plays also reach the IMA callbacks.
            if (isPlaying) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                    callback.onPlay(currentMedia);
                }
            } else {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                    callback.onPause(currentMedia);
                }
            }

        }
    };

    @Override
    public void load() {

        // The checks run in order: a click gate for in-feed video, fallback after completion, a
        // replay once loaded, and otherwise a fresh IMA request.
        Ad2 ad = this.adContext.getAdData();
        // IN_FEED_VIDEO does nothing until the ad is clicked; other formats go straight on.
        if (ad.getAdFormat() == Ad2.AdFormat.IN_FEED_VIDEO && !this.adContext.isClicked()) {
            return;
        }
        if (this.adContext.isCompleted()) {
            loadFallbackMedia();
            return;
        }

        // After the first LOADED event, the stored media and pod are paused and loaded again, and
        // no new ads request is sent.
        if (adLoaded) {
            adPlayer.pauseAd(currentMedia);
            adPlayer.loadAd(currentMedia, currentPod);
            return;
        }

        this.sdkFactory = ImaSdkFactory.getInstance();
        final ImaSdkSettings imaSettings = sdkFactory.createImaSdkSettings();
        // The container uses a new FrameLayout created here and takes adPlayer as the player that
        // IMA drives.
        this.displayContainer =
                ImaSdkFactory.createAdDisplayContainer(
                        new FrameLayout(
                                this.adContext.getContext2()),
                        adPlayer);

        // The loader takes its context from ErrorReporter rather than from adContext.
        this.adsLoader =
                sdkFactory.createAdsLoader(
                        ErrorReporter.getInstance().getContext(),
                        imaSettings,
                        displayContainer);

        // A loader error logs the reason, shows VIDEO_SOURCE_ERROR and marks the ad unplayable.
        adsLoader.addAdErrorListener(
                new AdErrorEvent.AdErrorListener() {
                    @Override
                    public void onAdError(AdErrorEvent adErrorEvent) {
                        logger.error("VAST playback error reason "
                                + adErrorEvent.getError().getMessage());
                        adContext.getAdView().showError(VideoErrorType.VIDEO_SOURCE_ERROR);
                        adContext.getAdData().setPlayable(false);
                    }
                });
        adsLoader.addAdsLoadedListener(new AdsManagerLoadedListener());

        // Any previous manager is destroyed before the new request; the LOADED path replaces the
        // field.
        if (adsManager != null)
            adsManager.destroy();

        AdsRequest request = sdkFactory.createAdsRequest();

        // A non-empty tag URL wins; a null or empty one means the inline VAST response from the ad
        // data is used instead.
        if (ad.getAdTagUrl() != null
                && !ad.getAdTagUrl().isEmpty()) {
            request.setAdTagUrl(ad.getAdTagUrl());
        } else {
            request.setAdsResponse(ad.getAdsResponse());
        }

        // With this provider, IMA can read the content position while no ad is playing.
        request.setContentProgressProvider(contentProgressProvider);

        adsLoader.requestAds(request);
    }
}
