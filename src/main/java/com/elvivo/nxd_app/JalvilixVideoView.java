/*
 * Drives one embedded player through three phases: a pre-roll ad on its own ExoPlayer, the main
 * video through the Jalvilix SDK, then a post-roll ad on a second ExoPlayer. Dart commands arrive
 * through onMethodCall; load stores the video id, ad tag and flags, and the first play starts the
 * pre-roll. IMA ad listeners and SDK callbacks move between phases by setting preRollDone and
 * playlistCompleted, which play and pause read to pick the player they control. postRollDone
 * decides whether the playlist end starts the post-roll or reports onComplete. Every event back to
 * Dart goes through sendEvent on the UI thread.
 */
package com.elvivo.nxd_app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PlayerEventListener;
import jalvilix.core.SdkEventListener;
import jalvilix.core.SdkEvent;
import jalvilix.core.PlayerEvent;
import jalvilix.core.VideoType;
import jalvilix.core.EventPayload;
import jalvilix.core.VideoSdk;
import jalvilix.core.SdkException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.Util;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.wghp.localtv.R;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flutter platform view that plays one video through the Jalvilix player, with separate ExoPlayer
 * instances playing the pre-roll and post-roll ads around it. Events flow back to Dart on the
 * per-view channel.
 */
public class JalvilixVideoView implements PlatformView, MethodChannel.MethodCallHandler, SdkEventListener, PlayerEventListener {
    /**
     * Per-view channel, named from the platform view id, that carries both Dart commands and the
     * events sent back.
     */
    private final MethodChannel channel;
    private RelativeLayout container;
    /**
     * Null until the first loadVideo creates it, and again after releaseJalvilixPlayer; every use
     * checks it first.
     */
    private VideoSdk jalvilixPlayer;
    private com.jalvilix.androidsdk.player.PlayerUiView jalvilixView;
    private boolean captionsEnabled;
    private String videoId;
    private String appKey;
    private String secKey;
    private Context context;
    private Activity activity;
    /**
     * Set once the pre-roll ends or fails, or at once for a load without ads, and never cleared.
     * It routes play and pause away from the pre-roll player and makes prepareMedia rewrite the
     * tag for the post-roll.
     */
    private boolean preRollDone;
    /**
     * Set when the post-roll ends or fails, or for a load without ads. Once it is set, the
     * playlist end reports onComplete instead of starting the post-roll.
     */
    private boolean postRollDone;
    private String adTagUrl;
    private boolean isLive;
    private com.google.android.exoplayer2.ext.ima.ImaAdsLoader preRollAdsLoader;
    private com.google.android.exoplayer2.ext.ima.ImaAdsLoader postRollAdsLoader;
    private SimpleExoPlayer preRollPlayer;
    private SimpleExoPlayer postRollPlayer;
    private com.google.android.exoplayer2.ui.PlayerView preRollPlayerView;
    private com.google.android.exoplayer2.ui.PlayerView postRollPlayerView;
    /**
     * Volume each ad player had when it was built; unmute restores it after mute set it to 0.
     */
    private float preRollVolume;
    private float postRollVolume;
    /**
     * True from the playlist end until the post-roll finishes; while it is true, play and pause
     * target the post-roll player.
     */
    private boolean playlistCompleted;
    private boolean startMuted;
    /**
     * While false, PAUSED, COMPLETED and ALL_ADS_COMPLETED ad events do not end an ad phase. An ad
     * click clears it, and the skipAds value of play and pause sets it.
     */
    private boolean adControlsEnabled = true;
    /**
     * The started flags make play resume an ad player that was already prepared instead of
     * preparing it again. The pod flags limit adPodStarted from each ads loader to one event.
     */
    private boolean postRollStarted;
    private boolean postRollPodStarted;
    private boolean preRollStarted;
    private boolean preRollPodStarted;


    JalvilixVideoView(Context context, BinaryMessenger messenger, int id, Activity activity, Object params) {
        this.context = context;
        this.activity = activity;
        channel = new MethodChannel(messenger, "flanvato" + id);
        channel.setMethodCallHandler(this);


        container = new RelativeLayout(activity);
        container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setBackgroundColor(Color.BLACK);

        jalvilixView = new com.jalvilix.androidsdk.player.PlayerUiView(activity);
        jalvilixView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        preRollPlayerView = new com.google.android.exoplayer2.ui.PlayerView(activity);
        postRollPlayerView = new com.google.android.exoplayer2.ui.PlayerView(activity);
        configurePlayerView(preRollPlayerView, false);
        configurePlayerView(postRollPlayerView, true);

        // Children added later draw on top, so the post-roll view covers the pre-roll view, which
        // covers the SDK view; the post-roll view starts GONE.
        container.addView(jalvilixView);
        container.addView(preRollPlayerView);
        container.addView(postRollPlayerView);

        captionsEnabled = false;
        // When params is present it must hold appKey and secKey, or toString on a missing value
        // throws. With no params, both keys stay null until the SDK is initialised with them.
        if (params != null) {
            HashMap p = (HashMap) params;
            appKey = p.get("appKey").toString();
            secKey = p.get("secKey").toString();
        }
        // Both ad players are built now, before any load, so play, pause and mute find them until
        // dispose.
        setupPreRollAds();
        setupPostRollAds();

    }

    /**
     * Prepares the pre-roll player from adTagUrl and starts it, so load must have set the tag
     * first. play calls this only before the pre-roll has started. Muting is applied before
     * prepare when load asked for startMuted.
     */
    private void startPreRoll() {
        if (startMuted) {
            mute();
        }
        this.prepareMedia(preRollPlayer);
        preRollStarted = true;
        preRollPlayer.setPlayWhenReady(true);
    }

    /**
     * Any previous player is released first so two SDK players never share jalvilixView. If
     * initialization throws SdkException, jalvilixPlayer stays null.
     */
    private void loadJalvilixSdk() {
        Log.d("XXX", "Loading Jalvilix SDK");
        try {
            if (jalvilixPlayer != null) {
                jalvilixPlayer.close();
                jalvilixPlayer = null;
            }
            JalvilixConfig.init(activity, appKey, secKey, new JSONObject());
            jalvilixPlayer = VideoSdk.init(activity, this, this);

            jalvilixPlayer.controller.initPlayer(activity, jalvilixView);
            jalvilixPlayer.controller.setVolume(1f);
            jalvilixPlayer.player.controlBarApi.setVisibility(View.INVISIBLE);
            jalvilixPlayer.player.closedCaptionApi.setTextSize(11);

        } catch (SdkException e) {
            // Failure reaches Dart as onError with the SDK message under errorText.
            Log.e("XXX", "Unable to initialize JalvilixSDK: " + e.getLocalizedMessage());
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("errorText", e.getLocalizedMessage());
            this.sendEvent("onError", result);
        }
    }

    /**
     * Points the given player at a media item whose only content is the ads from the tag, then
     * prepares it. adTagUrl must be set by load, or either branch fails on null. For example,
     * after the pre-roll a tag ending in pos=preroll becomes pos=postroll, and every occurrence is
     * replaced.
     */
    private void prepareMedia(SimpleExoPlayer player) {
        // Empty content URI: this player only plays the ads of the ad tag.
        Uri mediaUri = Uri.parse("");
        // Once the pre-roll is done, the same tag is used for the post-roll.
        String tag = (this.preRollDone ? this.adTagUrl.replaceAll("preroll", "postroll") : this.adTagUrl);
        Uri adTagUri = Uri.parse(tag);
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        mediaItemBuilder.setUri(mediaUri);
        mediaItemBuilder.setAdTagUri(adTagUri);


        player.setMediaItem(mediaItemBuilder.build());
        player.prepare();
    }

    /**
     * Sizes an ad view to full width with wrapped height and can start it GONE. The listener hides
     * the playback controls again each time they become visible, so they never stay on screen.
     */
    private void configurePlayerView(com.google.android.exoplayer2.ui.PlayerView view, boolean hide) {
        if (hide) {
            view.setVisibility(View.GONE);
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        view.hideController();
        view.setControllerVisibilityListener(visibility -> {
            if (visibility == View.VISIBLE) {
                view.hideController();

            }
        });

        view.setShowBuffering(2);
    }

    /**
     * Builds the post-roll chain: an IMA ads loader with a 60 second VAST timeout, then a media
     * source factory that hands every ad tag to that loader and draws ads into postRollPlayerView,
     * then the ExoPlayer that plays it. The loader is given the player last, once the player
     * exists.
     */
    private void setupPostRollAds() {

        com.google.android.exoplayer2.ext.ima.ImaAdsLoader.Builder adsLoaderBuilder = new com.google.android.exoplayer2.ext.ima.ImaAdsLoader.Builder(activity);
        adsLoaderBuilder.setVastLoadTimeoutMs(60000);
        // An ad error ends the post-roll phase just as a finished pod does: the view is hidden and
        // onComplete is sent.
        adsLoaderBuilder.setAdErrorListener(adErrorEvent -> {
            postRollDone = true;
            playlistCompleted = false;
            postRollPlayerView.setVisibility(View.GONE);
            sendEvent("onComplete", null);

        });
        adsLoaderBuilder.setAdEventListener(event -> {
            // Every event except AD_PROGRESS is forwarded as AD_ plus the type name, for example
            // AD_STARTED. The first event that carries pod info also sends adPodStarted once, with
            // the pod's maximum duration under both durations and totalDur.
            if (event.getType() != AdEvent.AdEventType.AD_PROGRESS) {
                Ad ad = event.getAd();
                if (ad != null && ad.getAdPodInfo() != null && !postRollPodStarted) {
                    AdPodInfo pod = ad.getAdPodInfo();
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("adPodIndex", pod.getPodIndex());
                    params.put("numOfAds", pod.getTotalAds());
                    params.put("durations", pod.getMaxDuration());
                    params.put("totalDur", pod.getMaxDuration());
                    params.put("type", ad.getContentType());
                    this.sendEvent("adPodStarted", params);
                    postRollPodStarted = true;
                }
                this.sendEvent("AD_" + event.getType().toString(), null);
            }

            switch (event.getType()) {
                // A click pauses the ad and clears adControlsEnabled, so a PAUSED event that
                // follows does not end the post-roll. A later play or pause with skipAds true
                // turns it back on.
                case CLICKED:
                    if (postRollPlayer != null) {
                        adControlsEnabled = false;
                        postRollPlayer.pause();
                    }
                    break;
                case PAUSED:
                case COMPLETED:
                case ALL_ADS_COMPLETED: {
                    // postRollDone lets this run only once, although pause, completion and
                    // all-ads-complete can each arrive. Clearing playlistCompleted sends later
                    // play and pause calls back to the SDK player.
                    if (adControlsEnabled && !postRollDone) {
                        postRollDone = true;
                        playlistCompleted = false;
                        if (postRollPlayer != null) {
                            postRollPlayer.pause();
                        }
                        postRollPlayerView.setVisibility(View.GONE);
                        sendEvent("onComplete", null);

                    }
                    break;
                }
                default:
                    break;
            }
        });
        postRollAdsLoader = adsLoaderBuilder.build();
        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)));
        com.google.android.exoplayer2.source.DefaultMediaSourceFactory mediaSourceFactory = new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(dataSourceFactory);
        mediaSourceFactory.setAdsLoaderProvider(unusedAdTagUri -> postRollAdsLoader);
        mediaSourceFactory.setAdViewProvider(postRollPlayerView);
        SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(context);
        playerBuilder.setMediaSourceFactory(mediaSourceFactory);
        postRollPlayer = playerBuilder.build();
        postRollVolume = postRollPlayer.getVolume();
        postRollPlayerView.setPlayer(postRollPlayer);
        postRollAdsLoader.setPlayer(postRollPlayer);

    }

    /**
     * Same chain as the post-roll, built for the pre-roll, except that its error or end hands over
     * to the main video instead of reporting onComplete.
     */
    private void setupPreRollAds() {
        com.google.android.exoplayer2.ext.ima.ImaAdsLoader.Builder adsLoaderBuilder = new com.google.android.exoplayer2.ext.ima.ImaAdsLoader.Builder(activity);
        adsLoaderBuilder.setVastLoadTimeoutMs(60000);
        // On error the pre-roll is skipped: Dart gets AD_ERROR, the view hides, and the main video
        // loads with autoplay on and the muting that load asked for.
        adsLoaderBuilder.setAdErrorListener(adErrorEvent -> {
            this.sendEvent("AD_ERROR", null);
            preRollDone = true;
            preRollPlayerView.setVisibility(View.GONE);

            this.loadVideo(videoId, isLive, true, startMuted);
        });

        adsLoaderBuilder.setAdEventListener(event -> {

            if (event.getType() != AdEvent.AdEventType.AD_PROGRESS) {
                Ad ad = event.getAd();
                // preRollPodStarted is never cleared, so pod details go out once per view.
                if (ad != null && ad.getAdPodInfo() != null && !preRollPodStarted) {
                    AdPodInfo pod = ad.getAdPodInfo();
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("adPodIndex", pod.getPodIndex());
                    params.put("numOfAds", pod.getTotalAds());
                    params.put("durations", pod.getMaxDuration());
                    params.put("totalDur", pod.getMaxDuration());
                    params.put("type", ad.getContentType());
                    this.sendEvent("adPodStarted", params);
                    preRollPodStarted = true;
                }
                this.sendEvent("AD_" + event.getType().toString(), null);
            }
            switch (event.getType()) {
                // Same click rule as the post-roll: with adControlsEnabled false, a following
                // PAUSED event does not start the main video.
                case CLICKED:
                    if (preRollPlayer != null) {
                        adControlsEnabled = false;
                        preRollPlayer.pause();
                    }
                    break;
                case PAUSED:
                case COMPLETED:
                case ALL_ADS_COMPLETED: {
                    // Ending the pre-roll swaps to content, once. preRollDone also switches
                    // prepareMedia to the post-roll tag.
                    if (adControlsEnabled && !preRollDone) {
                        preRollDone = true;
                        this.sendEvent("AD_COMPLETED", null);
                        if (preRollPlayer != null) {
                            preRollPlayer.pause();
                        }
                        preRollPlayerView.setVisibility(View.GONE);
                        // On the ad path the content load happens only here, and it always
                        // autoplays whatever autoPlay value load received.
                        this.loadVideo(videoId, isLive, true, startMuted);
                    }
                    break;
                }
                default:
                    break;
            }

        });
        preRollAdsLoader = adsLoaderBuilder.build();
        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)));
        com.google.android.exoplayer2.source.DefaultMediaSourceFactory mediaSourceFactory = new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(dataSourceFactory);
        mediaSourceFactory.setAdsLoaderProvider(unusedAdTagUri -> preRollAdsLoader);
        mediaSourceFactory.setAdViewProvider(preRollPlayerView);
        SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(context);
        playerBuilder.setMediaSourceFactory(mediaSourceFactory);
        preRollPlayer = playerBuilder.build();
        preRollVolume = preRollPlayer.getVolume();
        preRollPlayerView.setPlayer(preRollPlayer);
        preRollAdsLoader.setPlayer(preRollPlayer);
    }

    /**
     * Lazily initializes the SDK. If that fails, jalvilixPlayer stays null and the load is skipped.
     */
    private void loadVideo(String videoID, boolean live, boolean autoPlay, boolean startMuted) {
        //Jalvilix video load
        Log.d("XXX", "LOAD VIDEO : " + videoID);
        if (jalvilixPlayer == null) {
            this.loadJalvilixSdk();
        }
        if (jalvilixPlayer == null) {
            return;
        }
        // autoPlay and muted travel in the payload. The no-ads path passes Dart's autoPlay, and
        // both pre-roll exits pass true.
        EventPayload payload = EventPayload.create();
        payload.playback.autoPlay = autoPlay;
        payload.playback.muted = startMuted;
        if (live) {
            payload.playback.startFromEventId = "now";
        }
        jalvilixPlayer.controller.load(videoID, VideoType.VIDEO_TYPE_MCP, payload);
    }

    /**
     * Prepares the post-roll and starts playback. preRollDone is already true whenever the
     * playlist ends, so prepareMedia rewrites the tag. Unlike startPreRoll, this does not apply
     * startMuted.
     */
    private void startPostRoll() {
        this.prepareMedia(postRollPlayer);
        this.postRollStarted = true;
        this.postRollPlayer.setPlayWhenReady(true);
    }


    /**
     * Routes to the player of the current phase: the pre-roll player until preRollDone, the SDK
     * player until the playlist completes, then the post-roll player. An ad player is prepared on
     * its first play and only resumed after that.
     */
    public void play() {
        if (preRollDone) {
            if (!playlistCompleted) {
                if (jalvilixPlayer != null) {
                    jalvilixPlayer.controller.resume();
                }
            } else {
                // Playlist finished: resume the post roll, or start it.
                if (this.postRollPlayer != null) {
                    if (postRollStarted) {
                        postRollPlayer.play();
                    } else {
                        startPostRoll();
                    }

                }
            }

        } else {
            // play preroll
            if (preRollPlayer != null) {
                if (preRollStarted) {
                    this.preRollPlayer.play();
                } else {
                    startPreRoll();
                }

            }
        }
    }

    /**
     * Passes the value straight to the SDK; the seek method call hands it a percentage of the
     * duration, not a time.
     */
    public void seekTo(int time) {
        if (jalvilixPlayer != null) {
            jalvilixPlayer.controller.seek(time);
        }
    }

    /**
     * Only the SDK player's volume changes; the ad players keep theirs.
     */
    public void setVolume(double volume) {
        if (jalvilixPlayer != null) {
            jalvilixPlayer.controller.setVolume((float) volume);
        }
    }

    /**
     * Without an SDK player nothing changes, captionsEnabled included, so the turnoncaptions
     * toggle stays in step with what is shown.
     */
    public void disableCaptions() {
        if (jalvilixPlayer != null) {
            jalvilixPlayer.player.closedCaptionApi.setVisibility(View.INVISIBLE);
            captionsEnabled = false;
        }
    }

    public void enableCaptions() {
        if (jalvilixPlayer != null) {
            jalvilixPlayer.player.closedCaptionApi.setVisibility(View.VISIBLE);
            captionsEnabled = true;
        }
    }

    /**
     * The SDK unmute runs on a new thread, so it may finish after this method returns. Each
     * non-null ad player gets back the volume it had when built and sends its own onUnmute, so one
     * call can send more than one.
     */
    public void unmute() {
        if (jalvilixPlayer != null) {
            new Thread(() -> jalvilixPlayer.controller.unmute()).start();
        }
        if (preRollPlayer != null) {
            preRollPlayer.setVolume(preRollVolume);
            this.sendEvent("onUnmute", null);
        }
        if (postRollPlayer != null) {
            postRollPlayer.setVolume(postRollVolume);
            this.sendEvent("onUnmute", null);
        }

    }

    /**
     * Only a load success is translated, passing the video JSON from the bundle. Every other SDK
     * event goes to Dart as mystery with no arguments.
     */
    @Override
    public boolean onEvent(SdkEvent eventType, String eventJson, Bundle eventBundle) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        switch (eventType) {
            case VIDEO_LOAD_SUCCESS: {
                result.put("videoJson", eventBundle.getString("videoJson"));
                this.sendEvent("onVideoLoadSuccess", result);
                break;
            }
            default: {
                this.sendEvent("mystery", null);
                break;
            }
        }

        return false;
    }

    /**
     * Maps each SDK player event to a Dart event name and builds an argument map from the bundle
     * where one is needed. Events not listed become mystery.
     */
    @Override
    public boolean onPlayerEvent(PlayerEvent eventType, Bundle eventBundle) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        switch (eventType) {
            case VIDEO_PREPARED:
                this.sendEvent("onPrepared", null);
                break;

            case VIDEOVIEW_TABBED:
                this.sendEvent("onTap", null);
                break;

            case VIDEO_STARTED:
                this.sendEvent("onStart", null);
                break;

            case STREAMINFO_AD_STARTED:
                this.sendEvent("onAdStart", null);
                break;

            case VIDEO_PAUSED:
                this.sendEvent("onPause", null);
                break;

            case VIDEO_RESUMED:
                this.sendEvent("onResume", null);
                break;

            case VIDEO_MUTED:
                this.sendEvent("onMute", null);
                break;

            case VIDEO_UNMUTED:
                this.sendEvent("onUnmute", null);
                break;

            case VIDEO_ENDED:
                this.sendEvent("onEnd", null);
                break;

            case VIDEO_PLAYHEAD:
                // Playhead updates carry the bundle's duration as total and ts as elapsed, both
                // read as longs.
                result.put("total", eventBundle.getLong("duration"));
                result.put("elapsed", eventBundle.getLong("ts"));
                this.sendEvent("onPlayHead", result);
                break;


            case VIDEO_PLAYLIST_COMPLETED:
                // The first playlist end starts the post-roll. After the post-roll is done, or for
                // a load without ads, it reports onComplete straight away. The switch is posted to
                // the UI thread because it changes view visibility and drives the post-roll
                // player.
                if (postRollDone) {
                    this.sendEvent("onComplete", null);
                } else {
                    activity.runOnUiThread(() -> {
                        playlistCompleted = true;
                        postRollPlayerView.setVisibility(View.VISIBLE);
                        startPostRoll();
                    });
                }
                break;

            case STREAMINFO_ADPOD_STARTED:
                // Uses the same keys as the IMA pod event, so Dart handles pods from either source
                // alike.
                result.put("adPodIndex", eventBundle.getInt("adPodIndex"));
                result.put("numOfAds", eventBundle.getInt("numOfAds"));
                result.put("durations", eventBundle.getDouble("duration"));
                result.put("totalDur", eventBundle.getDouble("duration"));
                result.put("type", eventBundle.getString("type"));
                this.sendEvent("adPodStarted", result);
                break;

            case VIDEO_PLAYBACK_ERROR:
                result.put("errorCode", eventBundle.getInt("err_what"));
                result.put("errorText", eventBundle.getString("message"));
                this.sendEvent("onError", result);
                break;

            case VIDEO_BITRATE_CHANGED:
                result.put("bitrate", 5);
                this.sendEvent("onBitrateChange", result);
                break;

            case VIDEO_BUFFERING_STARTED:
                this.sendEvent("onBufferStart", null);
                break;

            case VIDEO_BUFFERING_COMPLETED:
                this.sendEvent("onBufferComplete", null);
                break;

            case STREAMINFO_CONTENT_STARTED:
                this.sendEvent("onContentStart", null);
                break;

            case STREAMINFO_ADPOD_LIST:
                this.sendEvent("adPodList", null);
                break;

            case VIDEO_CC_AVAILABLE:
                this.sendEvent("onCCAvailable", null);
                break;

            case VIDEOVIEW_SIZE_CHANGED:
                this.sendEvent("onViewSizeChange", null);
                break;
            default: {
                this.sendEvent("mystery", null);
                break;
            }
        }


        return false;
    }

    /**
     * Releases the SDK player, then both ad chains, then detaches the channel handler so no
     * further Dart calls reach this view.
     */
    @Override
    public void dispose() {
        this.releaseJalvilixPlayer();
        this.releasePreRoll();
        this.releasePostRoll();
        channel.setMethodCallHandler(null);
    }

    /**
     * Also drops jalvilixView; the call does nothing when no SDK player exists.
     */
    public void releaseJalvilixPlayer() {
        if (jalvilixPlayer != null) {
            jalvilixPlayer.close();
            jalvilixPlayer = null;
            jalvilixView = null;
        }
    }

    @Override
    public View getView() {
        return container;
    }

    /**
     * Posts the call to the UI thread because Flutter method channels must be invoked on the
     * platform main thread, so callers on SDK or worker threads can use it directly.
     */
    public void sendEvent(final String eventName, final Object arguments) {
        activity.runOnUiThread(() -> {
            channel.invokeMethod(eventName, arguments);
        });
    }

    /**
     * Dispatches Dart commands by method name. Each handled case replies success, and unknown
     * names get notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "load": {
                // load needs videoId, isLive, autoPlay, startMuted and adTagUrl; a missing boolean
                // fails when it is unboxed. withoutAds is optional and defaults to false. autoPlay
                // is used only on the no-ads path. preRollDone, postRollDone and the started flags
                // are not reset, so they keep the values left by an earlier load.
                HashMap params = (HashMap) methodCall.arguments;
                String videoID = (String) params.get("videoId");
                boolean isLive = (boolean) params.get("isLive");
                boolean autoPlay = (boolean) params.get("autoPlay");
                boolean startMuted = (boolean) params.get("startMuted");
                String adTagUrl = (String) params.get("adTagUrl");
                this.isLive = isLive;
                this.videoId = videoID;
                this.adTagUrl = adTagUrl;
                this.startMuted = startMuted;
                boolean withoutAds = false;
                if (params.containsKey("withoutAds")) {
                    withoutAds = (Boolean) params.get("withoutAds");
                }
                if (withoutAds) {
                    // No pre-roll or post-roll: play/pause go to content, its end gives onComplete.
                    preRollDone = true;
                    postRollDone = true;
                    preRollPlayerView.setVisibility(View.GONE);
                    postRollPlayerView.setVisibility(View.GONE);
                    this.loadVideo(videoID, isLive, autoPlay, startMuted);
                } else {
                    // With ads, only the pre-roll view is shown; the pre-roll and the main video
                    // both wait for the first play.
                    preRollPlayerView.setVisibility(View.VISIBLE);
                }

                result.success(null);
                break;
            }

            case "play": {
                // The argument map is optional. When it is present, its skipAds value must be a
                // boolean, and it sets adControlsEnabled.
                HashMap params = (HashMap) methodCall.arguments;
                if (params != null) {
                    adControlsEnabled = (boolean) params.get("skipAds");
                }
                play();
                result.success(null);
                break;
            }

            case "pause": {
                HashMap params = (HashMap) methodCall.arguments;
                if (params != null) {
                    adControlsEnabled = (boolean) params.get("skipAds");
                }
                pause();
                result.success(null);
                break;
            }

            case "seek":
                if (jalvilixPlayer == null) {
                    result.success(null);
                    break;
                }
                try {
                    JSONObject playheadInfo = jalvilixPlayer.controller.getStatus();
                    int duration = playheadInfo.getInt("duration");
                    // The argument must arrive as a Double and becomes a percentage of the
                    // duration: 30.0 with a duration of 120 gives 25. With a duration of 0, a
                    // positive argument becomes Integer.MAX_VALUE after the int cast.
                    double seekTime = ((double) methodCall.arguments / duration) * 100;
                    seekTo((int) seekTime);

                    // The playhead is read again after seeking and sent as onSeekVideo. A JSON
                    // error skips the rest but still replies success.
                    double curPlayhead = jalvilixPlayer.controller.getStatus().getInt("playheadTime");
                    this.sendEvent("onSeekVideo", curPlayhead);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                result.success(null);
                break;

            case "turnoncaptions":
                // Each call flips the state recorded in captionsEnabled, so it both turns captions
                // on and turns them off.
                if (captionsEnabled) {
                    disableCaptions();
                } else {
                    enableCaptions();
                }
                result.success(null);
                break;

            case "mute": {
                mute();
                result.success(null);
                break;
            }

            case "unmute": {
                unmute();
                result.success(null);
                break;
            }

            case "setvolume": {
                setVolume((double) methodCall.arguments);
                result.success(null);
                break;
            }

            case "closeplayer": {
                result.success(null);
                break;
            }

            default: {
                result.notImplemented();
                break;
            }

        }
    }

    /**
     * Mirrors unmute: the SDK mute runs on its own thread, and each non-null ad player is set to
     * volume 0 and sends onMute.
     */
    public void mute() {
        if (jalvilixPlayer != null) {
            new Thread(() -> jalvilixPlayer.controller.mute()).start();
        }
        if (preRollPlayer != null) {
            preRollPlayer.setVolume(0f);
            this.sendEvent("onMute", null);
        }
        if (postRollPlayer != null) {
            postRollPlayer.setVolume(0f);
            this.sendEvent("onMute", null);
        }

    }

    /**
     * Uses the same phase routing as play but only pauses; an ad player that never started is
     * paused without being prepared.
     */
    public void pause() {
        if (preRollDone) {
            if (!playlistCompleted) {
                if (jalvilixPlayer != null) {
                    jalvilixPlayer.controller.pause();
                }
            } else {
                if (this.postRollPlayer != null) {
                    this.postRollPlayer.pause();
                }
            }
        } else {
            if (preRollPlayer != null) {
                this.preRollPlayer.pause();
            }
        }

    }

    /**
     * Detaches the loader from the player before releasing both, and clears the view's listener
     * and player. The null checks let it run more than once.
     */
    public void releasePostRoll() {
        if (postRollAdsLoader != null) {
            postRollAdsLoader.setPlayer(null);
            postRollAdsLoader.release();
            postRollAdsLoader = null;
        }
        if (postRollPlayerView != null) {
            postRollPlayerView.setControllerVisibilityListener(null);
            postRollPlayerView.setPlayer(null);
        }
        if (postRollPlayer != null) {
            postRollPlayer.release();
            postRollPlayer = null;
        }
    }

    /**
     * Same release order as releasePostRoll, applied to the pre-roll chain.
     */
    public void releasePreRoll() {
        if (preRollAdsLoader != null) {
            preRollAdsLoader.setPlayer(null);
            preRollAdsLoader.release();
            preRollAdsLoader = null;
        }
        if (preRollPlayerView != null) {
            preRollPlayerView.setControllerVisibilityListener(null);
            preRollPlayerView.setPlayer(null);
        }
        if (preRollPlayer != null) {
            preRollPlayer.release();
            preRollPlayer = null;
        }
    }


}
