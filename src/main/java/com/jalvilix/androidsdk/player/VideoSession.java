package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.media.sdk.R;
import app.analytics.DeviceDetector;
import jalvilix.core.JalvilixConfig;
import jalvilix.core.VideoSdk;
import jalvilix.core.PlayerEvent;
import jalvilix.core.PlayerEventListener;
import jalvilix.core.SdkEvent;
import jalvilix.core.SdkException;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ads.AdsLoader;

import com.jalvilix.androidsdk.player.chromecast.ChromecastManager;
import com.jalvilix.androidsdk.player.chromecast.ChromecastPlayer;
import com.jalvilix.androidsdk.player.playable.Playable;
import com.jalvilix.androidsdk.player.ttml.TtmlParser;
import com.jalvilix.androidsdk.util.CastMessageUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.ThreadUtil;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates one playback session: owns the playlist, the active media player and the helper
 * components, and routes player and UI events to them. Every component in components is reset
 * between items and closed with the session.
 */
final public class VideoSession extends BasePlayer implements PlayerEventListener, DeviceDetector.AnalyticsEventListener {
    private ArrayList<Playable> playlist;      // Current video session playlist
    private MediaPlayerAbstraction mediaPlayer;
    private PlayerUIManager uiManager;
    private ChromecastManager castManager;
    private VpaidVastForwarder adController;
    private VastEventTracker vastManager;
    private AdStats adStats;
    private Playable currentItem;
    private Playable primaryItem;
    private ArrayList<BasePlayer> components;  // All controllers managed by this manager
    private ArrayList<PlayerEventListener> sessionHandlers; // Controllers that have the priority over this session to handle some events
    private ArrayList<DeviceDetector.AnalyticsEventListener> uiHandlers; // UI controllers to respond to UI events
    private String videoToken;

    private static final String TAG = "d";
    private long loadStartTime = -1;
    private int playlistIndex;
    private boolean paused;
    private boolean pendingMute = false;
    private ImaAdsLoader adsLoader = null;
    AdsLoader.AdViewProvider adOverlayProvider = null;

    private WeakReference<Context> contextRef;
    private WeakReference<PlayerUiView> uiRef;

    public VideoSession(Context context, PlayerUiView playerView) {
        if (playerView == null) {
            throw new SdkException("JalvilixSDK NPE: JalvilixPlayerUI element cannot be null.");
        }

        this.contextRef = new WeakReference<>(context);
        this.uiRef = new WeakReference<>(playerView);

        this.components = new ArrayList<>();
        this.sessionHandlers = new ArrayList<>();
        this.uiHandlers = new ArrayList<>();

        this.uiManager = new PlayerUIManager(context, playerView);
        components.add(uiManager);

        this.vastManager = new VastEventTracker();
        components.add(vastManager);

        this.adController = new VpaidVastForwarder(playerView.vpaidView);
        components.add(adController);

        // The player type is chosen once, at construction. Later swaps only go between cast and
        // local players.
        if (JalvilixConfig.getInstance().trackerState.useVrPlayer) {
            mediaPlayer = new VrVideoPlayer(playerView.videoApi.getVrView());
        } else {
            mediaPlayer = new JalvilixMediaPlayer(context, playerView.videoApi.getSurfaceView());
        }
        components.add(mediaPlayer);

        HttpPinger pinger = new HttpPinger();
        components.add(pinger);

        MetadataManager metadata = new MetadataManager();
        components.add(metadata);

        ClosedCaptionController ccManager = new ClosedCaptionController();
        components.add(ccManager);

        if (JalvilixConfig.getInstance().trackerState.chromecastEnabled) {
            this.castManager = new ChromecastManager(context);
            components.add(castManager);
        }

        // The handlers first returns true will stop sending the event to any other handlers
        sessionHandlers.add(uiManager);
        uiHandlers.add(uiManager);

        sessionHandlers.add(ccManager);
        uiHandlers.add(ccManager);

        uiHandlers.add(metadata);
        uiHandlers.add(pinger);

        sessionHandlers.add(vastManager);
        uiHandlers.add(vastManager);
        if (castManager != null) {
            uiHandlers.add(castManager);
        }

        // reset sets playlistIndex to -1 and creates adStats before any event can arrive.
        reset();

        if (JalvilixConfig.getInstance().plugins.isEnabled(JalvilixConfig.PluginName.dfp)
                && JalvilixConfig.getInstance().extras.dfpEnabled) {
            ImaAdsLoader.Builder builder = new ImaAdsLoader.Builder(context);

            if (JalvilixConfig.getInstance().dfp.imaOptions.vastLoadTimeoutMs != null)
                builder.setVastLoadTimeoutMs(JalvilixConfig.getInstance().dfp.imaOptions.vastLoadTimeoutMs);
            if (JalvilixConfig.getInstance().dfp.imaOptions.mediaLoadTimeoutMs != null)
                builder.setMediaLoadTimeoutMs(JalvilixConfig.getInstance().dfp.imaOptions.mediaLoadTimeoutMs);

            builder.setAdEventListener(new ImaAdEventListener());
            ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
            // Ad breaks are not played automatically by IMA, which leaves their timing to the
            // player.
            settings.setAutoPlayAdBreaks(false);
            settings.setPlayerType("jalvilix-android");
            settings.setPlayerVersion("6.0.6");
            settings.setDebugMode(JalvilixConfig.getInstance().dfp.imaOptions.debugMode);
            builder.setImaSdkSettings(settings);
            adsLoader = builder.buildForAdTag(Uri.parse(JalvilixConfig.getInstance().dfp.getClientSideValue(JalvilixConfig.DfpExtraParam.adTagUrl)));

            // The overlay view list is captured once, at construction. Each call copies its
            // current contents into a new array.
            final ArrayList<View> overlayViews = JalvilixConfig.getInstance().trackerState.adOverlayViews;
            adOverlayProvider = new AdsLoader.AdViewProvider() {
                @Override
                public ViewGroup getAdViewGroup() {
                    FrameLayout layout = playerView.findViewById(R.id.dfpAdContainer);
                    return layout;
                }

                @Override
                public View[] getAdOverlayViews() {
                    return overlayViews.toArray(new View[overlayViews.size()]);
                }
            };

            // The loader is wired into the media player only when the DFP plugin and its flag are
            // both on. Otherwise adsLoader and adOverlayProvider stay null.
            adsLoader.setSupportedContentTypes(3);
            mediaPlayer.setSourceListener(adOverlayProvider);
            mediaPlayer.setPlayerListener(adsLoader);
        }
    }

    private void reportAdStarted() {
        if (currentItem != null && currentItem.hasVastAd()) {
            if(!currentItem.isVastClickable()) {
                vastManager.setVast(currentItem.getVastAd());
            }

            String adID = currentItem.getVastAd().getAdId();

            String adType;
            // Position decides the ad type: only the first playlist slot counts as preroll, and
            // every later ad is reported as postroll.
            if (playlistIndex == 0) {
                adType = "preroll";
            } else {
                adType = "postroll";
            }

            JSONArray companions = currentItem.getVastAd().getCompanions();
            JSONArray verifications = currentItem.getVastAd().getVerifications();

            Bundle adStarted = new Bundle();

            if (adID != null) {
                adStarted.putString("adID", adID);
            }

            // send ad pod info only once an ad that is the first one in the pod starts
            if (playlistIndex == 0 || !playlist.get(playlistIndex - 1).isAd()) {
                Bundle adPodStarted = new Bundle();
                ArrayList<Integer> durations = new ArrayList<>();
                int podDuration = 0;
                // Walks the run of consecutive ads starting at the current one. For a playlist
                // [ad, ad, content] at index 0 it collects two durations and stamps adseq 1 and 2,
                // so later ads in the pod can read their position.
                for(int i = playlistIndex; i < playlist.size(); i++) {
                    if (!playlist.get(i).isAd()) break;
                    // getStartTimeSec is used as each ad's duration, and the pod duration is the
                    // sum of these values.
                    durations.add(playlist.get(i).getStartTimeSec());
                    playlist.get(i).getExtras().putInt("adseq",i - playlistIndex + 1);
                    podDuration += playlist.get(i).getStartTimeSec();
                }

                adPodStarted.putString("type", adType);
                adPodStarted.putInt("numOfAds", durations.size());
                adPodStarted.putDouble("duration", podDuration);
                adPodStarted.putBoolean("clientside", true);
                adPodStarted.putIntegerArrayList("durations", durations);

                Logger.debug(TAG, "Pod extra is " + adPodStarted);
                VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_ADPOD_STARTED, adPodStarted);
            }

            adStarted.putString("type", adType);
            adStarted.putString("companions", companions != null ? companions.toString() : "[]");
            adStarted.putString("verifications", verifications != null ? verifications.toString() : "[]");
            adStarted.putBoolean("clientside", true);

            // Reads the adseq stamped when the pod started. If the key was never written,
            // Bundle.getInt returns 0.
            adStarted.putInt("seq", currentItem.getExtras().getInt("adseq"));

            adStarted.putDouble("duration", currentItem.getStartTimeSec());

            HashMap<String, ArrayList<String>> eventURLs = currentItem.getVastAd().getEventUrls();
            // A VAST ad need not have a click-through.
            ArrayList<String> clickThroughUrls = eventURLs.get("clickthrough");
            if (clickThroughUrls != null && clickThroughUrls.size() > 0) {
                adStarted.putString("clickThroughURL", clickThroughUrls.get(0));
            }
            ArrayList<String> clickTrackingUrls = eventURLs.get("clicktracking");
            if (clickTrackingUrls != null && clickTrackingUrls.size() > 0) {
                adStarted.putStringArrayList("clickTrackingURL", clickTrackingUrls);
            }

            VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_AD_STARTED, adStarted);
        }
    }

    /**
     * playNextItemInPlaylist
     * Plays the next video on playlist.
     * It also adds the primary URL as backup when the item has a single URL.
     * @return false when the playlist is completed or no URL is left to play.
     */
    private boolean playNextItem() {
        Logger.debug(TAG, "playNextItemInPlaylist()");
        // Clear components before loading new video block.
        resetComponents();

        URL playableUrl;
        // reset leaves playlistIndex at -1, so the first call lands on 0. swapMediaPlayer steps it
        // back by one so the same item loads again.
        playlistIndex++;
        if(playlist == null || playlistIndex >= playlist.size()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "Playlist is completed.");
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PLAYLIST_COMPLETED, bundle);
            Logger.debug(TAG, "Playlist finished.");
            return false;
        }

        synchronized(playlist) {
            currentItem = playlist.get(playlistIndex);
        }

        // Null playlist entries are skipped by recursing to the following slot. The recursion ends
        // at the completed-playlist check.
        if (currentItem == null)
            return playNextItem();

        // With a single URL there is nothing to fail over to, so the primary URL is duplicated.
        // This gives one retry on the same address after it is blacklisted.
        if (currentItem.getUrlCount() == 1) {
            // With a single URL there is no failover option, so the primary URL is added as backup.
            currentItem.addUrl(currentItem.getCurrentUrl());
            Logger.debug(TAG, "No backup URL. Adding primary URL as backup.");
        }
        playableUrl = currentItem.getCurrentUrl();

        if (playableUrl == null) {
            Bundle bundle = new Bundle();
            bundle.putString("message", "Failover: All backup URLs has failed.");
            bundle.getBoolean("canRetry", false);
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PLAYBACK_ERROR, bundle);
            return false;
        }
        currentItem.setCurrentUrl(playableUrl);
        uiManager.showStartPlaying();

        // Parse the ttml file
        final boolean parseTtml = JalvilixConfig.getInstance().trackerState.parseTtml;
        if (currentItem.isVodContent() && !currentItem.isAd() && parseTtml) {
            TtmlParser.parseTtml(currentItem.getLabel());
        }

        // Clickable VAST items go to the ad controller instead of the media player. A VOD item
        // with a saved seekTo starts through seekTo, and only falls back to loading from the
        // default start when that seek fails.
        if(currentItem.isVastClickable()) {
            adController.forwardVast(currentItem.getVastAd());
        } else if(currentItem.isVodContent() && currentItem.getExtras().getLong("seekTo", 0) > 0) {
            // clear caption text since we're seeking to a new time
            uiManager.clearCcText();

            // If currentItem is VOD and a saved seek time exists, then play at that time
            if(!mediaPlayer.seekTo(currentItem.getExtras().getLong("seekTo", 0))) {
                // If seekTo fails, continue playing content with default start time
                playNextBlock(null);
            }
        } else {
            // Otherwise, play next video item with default start time.
            playNextBlock(null);
        }
        return true;
    }

    private synchronized void resetComponents() {
        for (BasePlayer component : components) {
            component.reset();
        }
    }

    /**
     * Swaps currently playing media player with the provided instance.
     * @param player New player instance that will be swapped with current media player.
     */
    private void swapMediaPlayer(MediaPlayerAbstraction player) {
        // pause old player so audio or video doesn't continue to play
        mediaPlayer.pause();
        // Release old media player
        mediaPlayer.close();
        // Remove old player from components.
        components.remove(mediaPlayer);

        mediaPlayer = player;
        components.add(mediaPlayer);
        // The index is decremented here and incremented again by playNextItem, so the current item
        // reloads on the new player. Any seekTo stored beforehand lets it resume at that position.
        playlistIndex--; // step back so the current item is loaded again on the new player
        if(playlist != null) {
            playNextItem();
        }
    }

    /**
     * This method is responsible for loading and start buffering playable item.
     * @return false if there is no playable item available or the media player fails to load it.
     */
    private boolean playNextBlock(Bundle extras) {
        Logger.debug(TAG, "playNextBlock()");
        if(currentItem == null) {
            Logger.debug(TAG, "playNextBlock fails, session closed. Cannot play next segment." + (currentItem == null) + " Thread ID " + Thread.currentThread().getId());
            return false;
        }
        Logger.debug(TAG,"playNextBlock: Is Ad: "+currentItem.isAd()+" isVOD: "+currentItem.isVodContent());
        // The failover URL is chosen before every load, so a URL blacklisted after an error is
        // skipped on retry.
        currentItem.selectFailoverUrl();
        URL url = currentItem.getCurrentUrl();
        if(url == null) {
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putBoolean("canRetry", false);
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PLAYBACK_ERROR, extras);
            return true;
        }
        // This timestamp feeds loadingDelay on VIDEO_PREPARED. A load started at 1000 ms and
        // prepared at 1800 ms reports 800.
        loadStartTime = System.currentTimeMillis();
        uiManager.showSpinningWheel();

        Logger.debug(TAG, "Playing next video: " + url + " ");

        if (!mediaPlayer.load(currentItem)) {
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putBoolean("canRetry", false);
            VideoSdk.postPlayerEvent(PlayerEvent.VIDEO_PLAYBACK_ERROR, extras);
            return false;
        }


        // currentItem is checked again before the UI mode is set, and false is returned if it is
        // null.
        if (currentItem == null)
            return false;
        if (currentItem.isVodContent()) {
            uiManager.setPlaybackMode(JalvilixControlBarUI.PlaybackMode.VOD);
        } else {
            uiManager.setPlaybackMode(JalvilixControlBarUI.PlaybackMode.LIVE);
        }

        return true;
    }

    /**
     * Calls {@link PlayerEventListener#onPlayerEvent(PlayerEvent, Bundle)} to determine if one of the controllers handled the event.
     * Controllers are prioritized based on the order in the ArrayList. Handlers will receive the event in the order they were added.
     * Any handler can stop propagation to other controllers.
     *
     *
     * @param eventId the PlayerEvent id.
     * @param extras a bundle of parameter defined by each specific event.
     * @return true if any of the controllers handled the event.
     */
    private synchronized boolean dispatchToSessionHandlers(PlayerEvent eventId, Bundle extras) {
        // Handlers are asked in insertion order, and the first to return true consumes the event.
        // The constructor adds uiManager, ccManager, then vastManager, so uiManager gets first
        // refusal.
        for (PlayerEventListener handler : sessionHandlers) {
            if (handler.onPlayerEvent(eventId, extras)) {
                Logger.debug(TAG, handler.getClass() + " handled event: " + eventId);
                return true;
            }
        }
        return false;
    }

    /**
     * This is the same first-true-wins rule for UI events. The order is uiManager, ccManager,
     * metadata, pinger, vastManager, then castManager when casting is enabled.
     */
    private synchronized boolean dispatchToUiHandlers(DeviceDetector.AnalyticsEventType eventId, Bundle extras) {
        for (DeviceDetector.AnalyticsEventListener handler : uiHandlers) {
            if (handler.onEnumEvent(eventId, extras)) {
                Logger.debug(TAG, handler.getClass() + " handled event: " + eventId);
                return true;
            }
        }
        return false;
    }

    private boolean openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required when starting an activity from a non-Activity context, and the
        // stored context may be an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        Context context = contextRef.get();
        if (context == null) {
            Logger.warn(TAG, "EVENT_DIALOG_DISMISSED ignored. Context is released.");
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public synchronized boolean onPlayerEvent(PlayerEvent eventId, Bundle extras) {
        if (isClosed()) {
            Logger.warn(TAG, VideoSession.class + " is called after being closed. " + eventId);
            return false;
        }

        if(currentItem != null) {
            // A curIsAd already supplied by the sender is kept. onEnumEvent, by contrast, always
            // overwrites it.
            if (!extras.containsKey("curIsAd")) {
                extras.putBoolean("curIsAd", currentItem.isAd());
            }
            extras.putBoolean("curIsVod", currentItem.isVodContent());
            extras.putBundle("extra", currentItem.getExtras());
            extras.putSerializable("uuid", currentItem.getId());
            if(currentItem.getVastAd() != null){
                extras.putString("adID", currentItem.getVastAd().getAdId());
            }
        }

        if (dispatchToSessionHandlers(eventId, extras)) {
            return true;
        }

        if (eventId == PlayerEvent.VIDEO_PREPARED) {
            extras.putLong("duration", mediaPlayer.getDuration());
            extras.putLong("loadingDelay", System.currentTimeMillis() - loadStartTime);

            // Mute or restore the volume as the current item requires
            if (currentItem != null && currentItem.getLoadListener().playback.muted) {
                mediaPlayer.mute();
            } else {
                mediaPlayer.restoreVolume();
            }

            if(!paused && (currentItem != null && currentItem.getLoadListener().playback.autoPlay)) {
                mediaPlayer.start();
            } else {
                if (currentItem != null)
                    Logger.warn(TAG, "AutoPlay: " + currentItem.getLoadListener().playback.autoPlay);
                Logger.warn(TAG, "Pause state:" + paused);
                uiManager.setIsPaused(true);
            }

            reportAdStarted();

        } else if(eventId == PlayerEvent.VIDEO_PAUSED) {
            Logger.debug(TAG, "Video paused");
        } else if(eventId == PlayerEvent.VIDEO_STARTED) {
            // If paused is true, pause the video that was auto-started
            if(paused) {
                pause();
            } else {
                if (currentItem != null) {
                    // Once playback actually starts, the current URL's blacklist mark is cleared,
                    // so it stays usable for later failovers.
                    currentItem.setCurrentUrlBlacklisted(false);
                }
                Logger.debug(TAG, "Video started");
            }
        } else if (eventId == PlayerEvent.VIDEO_RESUMED) {
            Logger.debug(TAG, "Video resumed");
        } else if (eventId == PlayerEvent.VIDEO_PLAYHEAD) {
            if (currentItem != null) {
                if(currentItem.isVodContent() && ((UUID) extras.getSerializable("uuid") != null) && currentItem.getId().compareTo((UUID) extras.getSerializable("uuid")) == 0) {
                    // Keep track of the playhead so that playback can start there
                    // again after the media player is swapped.
                    currentItem.getExtras().putLong("seekTo", extras.getLong("ts"));
                }
            }
        } else if (eventId == PlayerEvent.VIDEO_PLAYBACK_ERROR) {

            if (currentItem == null)
                return false;

            String message = extras.getString("message");
            Logger.warn(TAG, "Media player error has occurred: " + message);
            Logger.error(TAG, "Media player error has occurred: " + message);

            // Non-retryable errors give up for live streams and for VOD content, and only hide the
            // spinner. A non-retryable VOD ad still falls through to skip the ad.
            if(!extras.getBoolean("canRetry")) {
                if(!currentItem.isVodContent()) {
                    uiManager.hideSpinningWheel();
                    return false;
                } else if(!currentItem.isAd()) { // Content errored out
                    uiManager.hideSpinningWheel();
                    return false;
                }
            }

            // The failing URL is blacklisted so the next selection moves on. The 750 ms sleep runs
            // on the calling thread while the session lock is held.
            currentItem.setCurrentUrlBlacklisted(true);
            ThreadUtil.sleep(750);

            Logger.debug(TAG, "Invoking failover scenario!!!");

            // Live streams request failover through a library event. A failed VOD ad skips to the
            // next playlist item. VOD content retries the next failover URL on the same item.
            if(!currentItem.isVodContent()) {
                Logger.debug(TAG, "Invoking failover scenario for Live.");
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.REQUEST_VIDEO_FAILOVER, extras);

                return true;
            } else if (currentItem.isAd() && currentItem.isVodContent()) {
                return playNextItem();
            } else {
                return playNextBlock(extras);
            }
        } else if (eventId == PlayerEvent.CHROMECAST_CONNECTED){
            // Send anvack and security key once chromecast is connected
            if(videoToken != null && videoToken.length() > 0){
                castManager.sendCustomMessage(CastMessageUtil.buildTokenMessage(JalvilixConfig.getInstance().anvack, videoToken, true));
            } else {
                castManager.sendCustomMessage(CastMessageUtil.buildKeyMessage(JalvilixConfig.getInstance().anvack, JalvilixConfig.getInstance().securityKey));
            }
        } else if (eventId == PlayerEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED){
            ChromecastPlayer player = new ChromecastPlayer(contextRef.get());

            // pass userData to the new player
            player.setUserData(castManager.getUserData());
            if(videoToken != null && videoToken.length() > 0){
                player.setUserDataString(videoToken);
            }
            if(currentItem != null && mediaPlayer != null) {
                // The local playhead is saved before swapping, so the cast player resumes at the
                // same position through the seekTo path in playNextItem.
                currentItem.getExtras().putLong("seekTo", mediaPlayer.getPosition());
            }
            swapMediaPlayer(player);
        } else if (eventId == PlayerEvent.CHROMECAST_DISCONNECTED) {
            // Swap back to the local player on the main thread
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (VideoSession.this) {
                        if (isClosed() || mediaPlayer == null) {
                            return;
                        }
                        JalvilixMediaPlayer player = new JalvilixMediaPlayer(contextRef.get(), uiRef.get().videoApi.getSurfaceView());
                        if (adsLoader != null) {
                            // hand the IMA ads loader on to the local player, as the constructor does
                            player.setSourceListener(adOverlayProvider);
                            player.setPlayerListener(adsLoader);
                        }
                        swapMediaPlayer(player);
                    }
                }
            });

        } else if(eventId == PlayerEvent.STREAMINFO_AD_STARTED) {
            // These stats are overwritten on every ad start and read back by getVideoStatus.
            adStats.numAds = extras.getInt("numAds");
            adStats.adIndex = extras.getInt("seq");
            adStats.podDuration = extras.getInt("podDur");

            // With a mute pending, autoplay is turned off when an ad starts.
            if(pendingMute && mediaPlayer.isAutoPlay()) {
                mediaPlayer.setAutoPlay(false); // Disable autoplay
            }
        } else if(eventId == PlayerEvent.VIDEO_ENDED) {
            // A stopped playback ends here without advancing. Looping restarts the whole playlist
            // after content ends, but not after an ad.
            if(extras.getBoolean("isStopped", false) ) {
                // Playback was stopped, nothing to play next.
            } else if(JalvilixConfig.getInstance().extras.loop && !currentItem.isAd()) {
                // When loop is on, the playlist starts over when done.
                playPlaylist(playlist, this.primaryItem);
                return true;
            } else {
                // Otherwise play the next item
                return playNextItem();
            }
        } else if(eventId == PlayerEvent.VIDEOVIEW_TABBED) {
            if(currentItem == null) {
                return false;
            }
            if(currentItem.isAd()) {
                if(vastManager != null) {
                    String clickUrl = vastManager.getClickThroughUrl();
                    if(clickUrl == null) {
                        Logger.warn(TAG, "Vast click through URL is null");
                        return true;
                    }
                    Bundle eventData = new Bundle();
                    eventData.putString("type", "AdClick");
                    eventData.putString("url", clickUrl);
                    if (JalvilixConfig.getInstance().trackerState.clickThroughDialogEnabled) {
                        if (!dispatchToUiHandlers(DeviceDetector.AnalyticsEventType.SHOW_CLICKTHROUGH_DIALOG, eventData)) {
                            uiManager.showYesNoDialog("Would you like to get more information?",  eventData);
                        }
                    }
                } else {
                    uiManager.refreshAutoHideControlBar();
                }
            } else {
                uiManager.refreshAutoHideControlBar();
            }
        } else if(eventId == PlayerEvent.VIDEOVIEW_AD_ICON_DISAPLAYED) {
            Logger.debug(TAG, "VAST Icon displayed. Tracking view...");
            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_VAST_ICON_DISPLAYED, null);
        }
        // This is a separate if chain, so the ad-icon click and content-started cases are checked
        // after, and independently of, the chain above.
        if(eventId == PlayerEvent.VIDEOVIEW_WHY_THIS_AD_CLICKED) {
            Logger.debug(TAG, "VAST Icon click URL: " + vastManager.getIconClickThroughUrl());
            Bundle eventData = new Bundle();
            eventData.putString("type", "AdIconClick");
            eventData.putString("url", vastManager.getIconClickThroughUrl());
            if (JalvilixConfig.getInstance().trackerState.clickThroughDialogEnabled) {
                if (!dispatchToUiHandlers(DeviceDetector.AnalyticsEventType.SHOW_CLICKTHROUGH_DIALOG, eventData)) {
                    uiManager.showYesNoDialog("Would you like to get more information about why you're seeing this ad?", eventData);
                }
            }
        } else if (eventId == PlayerEvent.STREAMINFO_CONTENT_STARTED){
            if (currentItem != null) {
                currentItem.setAd(false);
            }

        }
        // Apart from the branches that return explicitly, events are reported as not consumed.
        return false;
    }

    @Override
    public void close() {
        Logger.debug(TAG, "Starting to close session. ThreadID: " + Thread.currentThread().getId());
        if(components != null)
            for (BasePlayer component : components) {
                component.close();
            }
        sessionHandlers.clear();
        uiHandlers.clear();
        components.clear();

        super.close();
        reset();
        uiManager = null;
        mediaPlayer = null;
        adController = null;
        vastManager = null;
    }

    @Override
    public synchronized boolean onEnumEvent(DeviceDetector.AnalyticsEventType eventId, Bundle extras) {
        if (isClosed()) {
            Logger.warn(TAG, VideoSession.class + " is called after being closed. " + eventId);
            return false;
        }

        if(currentItem != null) {
            extras.putBoolean("curIsAd", currentItem.isAd());
            extras.putBoolean("curIsVod", currentItem.isVodContent());
            extras.putBundle("extra", currentItem.getExtras());
            extras.putSerializable("uuid", currentItem.getId());
            if(currentItem.getVastAd() != null){
                extras.putString("adID", currentItem.getVastAd().getAdId());
                extras.putString("adTitle", currentItem.getVastAd().getTitle());
            }
        }

        if (eventId == DeviceDetector.AnalyticsEventType.LOAD_REQUESTED) {
            videoToken = extras.getString("videoToken");
        } else if (eventId == DeviceDetector.AnalyticsEventType.EVENT_STREAM_BEACON) {
            // Beacon and stream-time events are consumed silently unless the player is in the
            // Playing state, so nothing is posted while paused or buffering.
            if (mediaPlayer.getState() != MediaPlayerAbstraction.PlaybackState.Playing)
                return true;
            VideoSdk.postSdkEvent(SdkEvent.NEW_BEACON_INFO, "Beacon data: " + extras.toString(), extras);
        } else if(eventId == DeviceDetector.AnalyticsEventType.EVENT_STREAM_TIME) {
            if (mediaPlayer.getState() != MediaPlayerAbstraction.PlaybackState.Playing)
                return true;
            VideoSdk.postSdkEvent(SdkEvent.NEW_STREAM_TIME_INFO, "Current Stream Time: " + extras.toString(), extras);
        } else if(eventId == DeviceDetector.AnalyticsEventType.EVENT_AD_FREE_POD) {
            // Drop the ads at the head of the playlist
            int removed = 0;
            Iterator<Playable> iterator = playlist.iterator();
            while (iterator.hasNext()) {
                Playable item = iterator.next();
                if (item.isAd()) {
                    iterator.remove();
                    removed++;
                } else {
                    break;
                }
            }
            playlistIndex = Math.max(playlistIndex - removed, -1);
        } else if (eventId == DeviceDetector.AnalyticsEventType.EVENT_DIALOG_DISMISSED) {
            String id = extras.getString("id");
            // Only a positive answer to the YesNo dialog opens a URL. Nothing opens when the URL
            // is missing or click-through opening is disabled in config.
            if (id != null && id.equalsIgnoreCase("YesNo")) {
                String type = extras.getString("type");
                if (type != null && extras.getBoolean("isPositive")) {
                    String url = extras.getString("url");
                    // User clicked yes, open browser now
                    if(url == null || !JalvilixConfig.getInstance().trackerState.openClickThroughUrl)
                        return false;

                    if (type.equalsIgnoreCase("AdClick")) {
                        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_VAST_CLICKED, extras);
                    } else if (type.equalsIgnoreCase("AdIconClick")) {
                        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_VAST_ICON_CLICKED, extras);
                    }
                    openUrlInBrowser(url);
                }
            }
        } else if(eventId == DeviceDetector.AnalyticsEventType.UPDATE_PLAY_PAUSE_ICON) {
            // Swaps play/pause icon to the correct state
            uiManager.updatePlayIcon(mediaPlayer.getState() == MediaPlayerAbstraction.PlaybackState.Playing);
        } else if(eventId == DeviceDetector.AnalyticsEventType.REQUEST_TOGGLE_PP) {
            if (currentItem == null)
                return false;
            // Ads cannot be paused or resumed from the toggle.
            if (currentItem.isAd()) // Cannot pause ads
                return false;
            // During a playback error, the toggle reloads the current item as a one-item playlist.
            // Its blacklists are cleared first so every URL is tried again.
            if (mediaPlayer.inError) {
                // When the playback (request toggle P/P) is triggered during playback error
                // then we recover by reloading the current item
                ArrayList<Playable> singleItem = new ArrayList<>();
                currentItem.resetUrlBlacklists();
                singleItem.add(currentItem);
                playPlaylist(singleItem, primaryItem);
            } else if (mediaPlayer.getState() == MediaPlayerAbstraction.PlaybackState.Playing) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.resume();
            }
        } else if(eventId == DeviceDetector.AnalyticsEventType.EVENT_JALVILIX_STREAM_METADATA_CHANGED) {
            extras.getString("jalvilixSessionID", null);
        }

        // UI handlers run after the built-in handling above but before seeking, so any of them can
        // take over a seek request.
        if (dispatchToUiHandlers(eventId, extras)) {
            return true;
        }

        if (eventId == DeviceDetector.AnalyticsEventType.REQUEST_SEEK) {
            long ts = extras.getLong("seekPosition");
            long duration = mediaPlayer.getDuration();
            // A duration below 1 means the length is not known yet, so the seek is refused. A
            // target at or past the end advances to the next item instead of seeking.
            if (currentItem == null || duration < 1)
                return false;
            if (currentItem.isAd())
                return false;
            if (duration > 0 && ts >= 0) {
                if (ts < duration) {
                    mediaPlayer.seekTo(ts);
                } else {
                    playNextItem();
                }
            }
        }
        return false;
    }

    @Override
    public void reset() {
        currentItem = null;
        loadStartTime = -1;
        playlistIndex = -1;
        playlist = null;
        adStats = new AdStats();
    }

    /**
     * Prints a debug message through the player UI manager.
     * @param message the message to print
     */
    public synchronized void printDebug(String message) {
        if (uiManager == null) {
            Logger.warn(TAG, "JalvilixVideoSession::printDebug has failed. playerUIManager not created");
            return;
        }
        uiManager.addDebugMessage(message);
    }

    /**
     * Sets player the given volume immediately.
     * @param gain the new volume value of this player
     * @return false if the player is not initialized.
     */
    public synchronized boolean setVolume(float gain) {
        if (mediaPlayer == null) {
            Logger.warn(TAG, "JalvilixVideoSession::setVolume has failed. mediaPlayerManager not created");
            return false;
        }
        return mediaPlayer.setVolume(gain);
    }

    /**
     * Sets the player's playback-head to provided percent.
     * @param value a positive integer between 0 and 100.
     * @return false if the media player is missing or the current item is not seekable VOD content.
     */
    public synchronized boolean seekVideoPercent(int value) {
        if (mediaPlayer == null) {
            Logger.warn(TAG, "JalvilixVideoSession::seekVideoPercent has failed. Media Player is not created");
            return false;
        }
        if (currentItem == null || !currentItem.isVodContent() || currentItem.isAd()) {
            Logger.warn(TAG, "Invalid playable for seek operation.");
            return false;
        }
        Bundle bundle = new Bundle();
        // The percent is applied to the current duration. For a duration of 120000 and a value of
        // 25, this gives 30000. The seek is routed through REQUEST_SEEK so UI handlers see it.
        bundle.putLong("seekPosition", (long) (mediaPlayer.getDuration() * (value/100.0f)));
        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.REQUEST_SEEK, bundle);
        return true;
    }

    /**
     * Stores playlist and primary item locally and starts playing the first item.
     * @param playlist the playlist to play
     * @param currentItem the primary item of the playlist
     * @return false when the first item could not be played.
     */
    public synchronized boolean playPlaylist(ArrayList<Playable> playlist, Playable currentItem)  {
        // reset runs before the new list is stored, so the index starts from -1 again.
        reset();

        this.playlist = playlist;
        this.primaryItem = currentItem;

        if (JalvilixConfig.getInstance().plugins.isEnabled(JalvilixConfig.PluginName.dfp)
                && JalvilixConfig.getInstance().extras.dfpEnabled) {
            // When the ads loader exists, each new playlist re-attaches the ad container and
            // clears paused and pendingMute, so a previous pause does not block autoplay.
            if (adsLoader != null) {
                adsLoader.requestAds(adOverlayProvider.getAdViewGroup());
                pendingMute = false;
                paused = false;
            }
        }
        return playNextItem();
    }

    /**
     * Stops content from playing and optionally clears the playlist.
     * @return false when media player fails to stop, otherwise true.
     */
    public synchronized boolean stopVideo(boolean resetToSession) {
        if (mediaPlayer != null) {
            if (!mediaPlayer.stop()) {
                Logger.warn(TAG, "Stop video has failed");
                return false;
            }
        }
        if (resetToSession)
            playlist = new ArrayList<>(); // Clear the playlist so the same playlist isn't played
        return true;
    }

    public synchronized Playable getPrimaryItem() {
        return primaryItem;
    }

    /**
     * Gets an object containing key base video status of a video
     * @return null when video state could not be acquired.
     */
    public synchronized JSONObject getVideoStatus() {
        try {
            final JSONObject videoStatus = new JSONObject();
            String playerName = VideoSdk.getUserAgent();

            videoStatus.put("playerType", "nativePlayer");
            videoStatus.put("playerName", playerName);
            videoStatus.put("state", mediaPlayer.getState());
            videoStatus.put("videoSize", mediaPlayer.getDebugInfo());
            if (currentItem != null) {
                videoStatus.put("videoType", currentItem.isVodContent() ? "vod" : "live");
                videoStatus.put("isAd", currentItem.isAd());
                if (currentItem.isVodContent()) {
                    videoStatus.put("playheadTime", mediaPlayer.getPosition());
                    videoStatus.put("duration", mediaPlayer.getDuration());
                }
                if(currentItem.isAd()) {
                    JSONObject adInfo = new JSONObject();
                    adInfo.put("numAds", adStats.numAds);
                    adInfo.put("adIndex", adStats.adIndex);
                    adInfo.put("adPodDur", adStats.podDuration);
                    videoStatus.put("adInfo", adInfo);
                 }
            }
            return videoStatus;
        } catch (JSONException e) {
            Logger.warn(TAG, "getVideoStatus() has failed due to " + e.getMessage());
            return null;
        }
    }

    /**
     * @return False when current media player is null.
     */
    public synchronized boolean mute() {
        if (mediaPlayer == null) {
            Logger.warn(TAG, "JalvilixVideoSession::mute has failed. mediaPlayerManager not created");
            return false;
        }
        return mediaPlayer.mute();
    }

    /**
     * Pauses currently playing content and set session state to paused.
     * @return false due to: Media Player not created, or pause operation belongs to media player fails.
     */
    public synchronized boolean pause() {
        // paused is set only when the player's pause succeeds, which keeps the flag in step with
        // the real state.
        if (mediaPlayer == null) {
            Logger.warn(TAG, "JalvilixVideoSession::pause has failed. Media Player is not created");
            return false;
        }
        if (mediaPlayer.pause()) {
            paused = true;
            return true;
        }
        return false;
    }

    /**
     * Resumes current content that is buffered or in a pause state. Also updates session state accordingly.
     * @return false due to: Media Player not created, or resume operation fails.
     */
    public synchronized boolean resumeVideo() {
        if (mediaPlayer == null) {
            Logger.warn(TAG, "JalvilixVideoSession::resumeVideo has failed. Media Player is not created");
            return false;
        }
        // With a mute pending, autoplay is turned off before resuming.
        if(pendingMute && mediaPlayer.isAutoPlay()) {
            mediaPlayer.setAutoPlay(false);
        }
        if(mediaPlayer.resume()) {
            paused = false;
            return true;
        }
        return false;
    }

    public synchronized boolean unmute() {
        if (mediaPlayer == null) {
            Logger.warn(TAG, "JalvilixVideoSession::unmute has failed. mediaPlayerManager not created");
            return false;
        }
        return mediaPlayer.restoreVolume();
    }

    /**
     * Ad pod figures taken from STREAMINFO_AD_STARTED and reported in getVideoStatus while an ad
     * plays.
     */
    private class AdStats {
        int numAds;
        int adIndex;
        long podDuration;
    }
}
