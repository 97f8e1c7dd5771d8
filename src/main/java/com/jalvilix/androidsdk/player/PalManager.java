/*
 * Ties PAL nonce handling to player and SDK events: a VIDEO_LOAD_SUCCESS picks the update URL and
 * marks the stream live or VOD, a stream metadata event supplies the session ID, and for live
 * streams VIDEO_STARTED posts the nonce as JSON and starts a self-rescheduling refresh timer.
 * Nonces come asynchronously: generateNonce builds a NonceRequest and registers this object as the
 * task listener, and onComplete stores the NonceManager and nonce and clears nonceRequested, which
 * is the flag fetchNonceSynchronous polls. beaconGeneration is bumped on each start and end, so
 * timer callbacks from an older generation stop without posting or rescheduling. Volume events
 * feed the muted flag of the next request, and ad start and tap events drive impression and click
 * reports through the stored NonceManager.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;

import app.analytics.DeviceDetector;

import analytics.conviva.AnalyticsListener;

import jalvilix.core.JalvilixConfig;
import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;
import jalvilix.core.VideoSdk;

import config.plugins.LorviTorConfig;
import config.plugins.PalConfig;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.jalvilix.androidsdk.util.Callback;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.ScheduledTask;
import com.google.ads.interactivemedia.pal.NonceLoader;
import com.google.ads.interactivemedia.pal.NonceManager;
import com.google.ads.interactivemedia.pal.NonceRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Loads PAL nonces, posts them to the stream's update URL and reports ad impressions and clicks.
 */
public class PalManager extends AnalyticsListener implements OnCompleteListener<NonceManager> {

    private static String logTag = "PalManager";
    private NonceLoader nonceLoader;
    private boolean nonceRequested;
    /**
     * Current volume; a value of 0 or below makes the next nonce request declare that the ad plays
     * muted.
     */
    private float volume = 0.9f;
    /**
     * Volume to restore on unmute; it follows volume on every explicit volume change.
     */
    private float unmutedVolume = 0.9f;
    private String sessionId = null;
    private String updateUrl = null;
    private PlayerUiView attachedPlayer = null;
    /**
     * Starts as true, so no nonce is posted or refreshed until a loaded video's settings mark it
     * live.
     */
    private boolean isVod = true;
    /**
     * Last stream-info state, either ad or content; clicks are reported only while it is the ad
     * state.
     */
    private PlayerEvent adState = null;

    private ScheduledTask beaconTimer = null;
    /**
     * Bumped on every VIDEO_STARTED (for live) and VIDEO_ENDED; a scheduled callback compares it
     * against the value it captured. Declared volatile because the timer callback reads it.
     */
    private volatile int beaconGeneration = 0;

    private String nonce;
    private NonceManager nonceManager = null;
    private PalConfig playerConfig = JalvilixConfig.getInstance().pal;
    private LorviTorConfig sdkConfig = JalvilixConfig.getInstance().lorviTor;

    public PalManager(Context appContext) {
        nonceLoader = new NonceLoader(appContext);
        nonce = null;
        // Either missing config section shuts the manager down at once.
        if(playerConfig == null || sdkConfig == null) {
            shutdown();
        }
    }

    private void setNonce(String nonceValue) {
        Logger.debug(logTag, "onNonceGeneration() :" + nonceValue);
        // nonce is written before nonceRequested is cleared, so a caller released from the wait in
        // fetchNonceSynchronous sees the new value.
        synchronized (this) {
            nonce = nonceValue;
        }
        nonceRequested = false;
    }

    private void onNonceFailed(String msg) {
        Logger.debug(logTag, "onNonceGenerationFailure() : " + msg);
        synchronized (this) {
            nonce = null;
        }
        nonceRequested = false;
    }

    @Override
    public boolean onSdkEvent(SdkEvent event, String msg, Bundle data) {
        if(closed) return false;

        switch (event) {
            case VIDEO_LOAD_SUCCESS:
                if(data.getString("videoJson") != null) {
                    try {
                        String playUrl = data.getString("playURL");
                        JSONObject settings = new JSONObject(data.getString("videoJson"));
                        selectUpdateUrl(settings, playUrl);
                        // A video_type of "2" marks a live stream; any other value, or none,
                        // counts as VOD.
                        isVod = ! settings.optString("video_type").equalsIgnoreCase("2");
                    } catch (JSONException ignored) { }
                }
                break;
            default:
                break;
        }
        return super.onSdkEvent(event, msg, data);
    }

    /**
     * Handles player events: posts the nonce and starts periodic updates for live streams,
     * tracks the volume and reports ad impressions and clicks.
     * @param event
     * @param data
     */
    @Override
    public boolean onPlayerEvent(PlayerEvent event, Bundle data) {

        if(closed) return false;

        switch (event) {
            case VIDEO_STARTED:
                // VOD streams get neither a nonce post nor refresh timer.
                if(isVod) {
                    break;
                }
                postNonce();
                // Cancels any earlier timer so only one refresh chain runs per start.
                if(beaconTimer != null) {
                    beaconTimer.cancel();
                    beaconTimer = null;
                }
                beaconGeneration++;
                Logger.debug(PalManager.logTag, "Initiating Nonce Beacons.");
                scheduleNonceUpdate();
                break;
            case VIDEO_ENDED:
                beaconGeneration++;
                if(beaconTimer != null) {
                    Logger.debug(PalManager.logTag, "Stopping periodic timer.");
                    beaconTimer.cancel();
                    beaconTimer = null;
                }
                break;
                
            case VIDEO_MUTED:
                // Example: at 0.6, mute saves 0.6 and sets 0; unmute restores 0.6.
                this.unmutedVolume = volume;
                this.volume = 0f;
                break;
            case VIDEO_UNMUTED:
                this.volume = this.unmutedVolume;
                break;
            case VIDEO_VOLUME_CHANGED:
                if(data != null) {
                    // A missing "volume" key keeps the current volume and copies it into
                    // unmutedVolume.
                    this.unmutedVolume = this.volume = data.getFloat("volume", this.volume);
                }
                break;

            case STREAMINFO_CONTENT_STARTED:
                adState = PlayerEvent.STREAMINFO_CONTENT_STARTED;
                break;

            case STREAMINFO_AD_STARTED:
                // Impressions need a NonceManager from a successful nonce task; without one
                // nothing is sent.
                if(nonceManager != null) {
                    nonceManager.sendAdImpression();
                    Logger.debug(PalManager.logTag, "Sent Ad Impression.");
                }
                adState = PlayerEvent.STREAMINFO_AD_STARTED;
                break;
            case VIDEOVIEW_TABBED:
                if(nonceManager != null) {
                    // A tap is reported as an ad click only while an ad is playing on a live
                    // stream.
                    if(adState == PlayerEvent.STREAMINFO_AD_STARTED && ! isVod) {
                        nonceManager.sendAdClick();
                        Logger.debug(PalManager.logTag, "Sent Ad Click Impression.");
                    }
                }
                break;
        }
        return super.onPlayerEvent(event, data);

    }

    @Override
    public void shutdown() {
        super.shutdown();
    }

    @Override
    public void onComplete(Task<NonceManager> task) {
        if(task != null && task.isSuccessful()) {
            // The manager is kept for the impression and click reports in onPlayerEvent.
            nonceManager = task.getResult();
            setNonce(nonceManager.getNonce());
        } else {
            onNonceFailed("Failed to complete Nonce task");
        }
    }

    /*
     * Keeps the session ID from stream metadata updates.
     */
    @Override
    public boolean onEnumEvent(DeviceDetector.AnalyticsEventType eventType, Bundle data) {

        if(closed) return false;

        switch (eventType) {
            case EVENT_JALVILIX_STREAM_METADATA_CHANGED:
                if(data != null) {
                    // An event without the key sets sessionId back to null, which stops postNonce
                    // until a new ID arrives.
                    sessionId = data.getString("jalvilixSessionID", null);
                }
                break;
        }
        return super.onEnumEvent(eventType, data);
    }

    public void selectUpdateUrl(JSONObject videoConfig, String playUrl) {
        if(playUrl == null || videoConfig == null) {
            return;
        }

        JSONArray urlList = videoConfig.optJSONArray("published_urls");

        if(urlList != null) {
            // Every entry is checked, so when several match, the last match decides; if none
            // matches, updateUrl keeps its previous value.
            for(int i = 0; i < urlList.length(); i++) {
                JSONObject publishedObj = urlList.optJSONObject(i);
                if(publishedObj != null) {
                    String embedUrl = publishedObj.optString("embed_url", null);
                    String backupUrl = publishedObj.optString("backup_url", null);
                    // An embed_url match takes update_url; otherwise a backup_url match takes
                    // backup_update_url. A missing key yields null.
                    if(playUrl.equalsIgnoreCase(embedUrl)) {
                        updateUrl = publishedObj.optString("update_url", null);
                    }
                    else if(playUrl.equalsIgnoreCase(backupUrl)) {
                        updateUrl = publishedObj.optString("backup_update_url", null);
                    }
                }
            }
        }
    }

    /**
     * Requests a fresh nonce and waits until it arrives or the timeout passes.
     * The function returns true, if Nonce was obtained successfully.
     */
    public boolean fetchNonceSynchronous() {

        boolean generated = generateNonce();
        // nonceTimeout is in seconds; for example 2.5 gives 2500 ms.
        final long timeoutMS = (long) (JalvilixConfig.getInstance().pal.nonceTimeout * 1000.0);

        Logger.debug(logTag, "fetchNonceForAdRequestSynchronous() : " + generated);
        if (generated) {
            // Polls until onComplete clears nonceRequested or the timeout ends; on timeout nonce
            // is usually still null, so the result is false.
            ScheduledTask.waitFor(new Callback() {
                @Override
                public Object call(Object args) {
                    return !nonceRequested;
                }
            }, timeoutMS);
        }
        return generated && nonce != null;
    }

    /**
     * Make a request for a fresh nonce.
     * The function returns true if the request was sent.
     * The actual nonce is obtained asynchronously through the task completion callback.
     */
    public boolean generateNonce() {
        Logger.debug(logTag, "generateNonceForAdRequest()");
        // Clearing both first means a request that fails before being sent leaves no old nonce
        // behind.
        this.nonceRequested = false;
        this.nonce = null;
        try {
            if (nonceLoader != null) {
                // A configured OMID API version takes priority over the library value.
                String omidVersion = sdkConfig.omidApiVersion != null ? sdkConfig.omidApiVersion
                        : c.g.a.a.a.Omid.b();
                NonceRequest.Builder signalBuilder = NonceRequest.builder()
                        .descriptionURL(playerConfig.descriptionUrl)
                        .omidVersion(omidVersion)
                        .omidPartnerName(sdkConfig.partnerName)
                        .omidPartnerVersion(sdkConfig.partnerAppVersion)
                        .playerType(VideoSdk.getSdkName())
                        .playerVersion(VideoSdk.getVersion());

                if(playerConfig.ppid != null) {
                    signalBuilder.ppid(playerConfig.ppid);
                }

                // Config sizes are the fallback; an attached player's positive width or height
                // replaces them, each on its own.
                int videoWidth = (int) playerConfig.expectedVideoPlayerWidth;
                int videoHeight = (int) playerConfig.expectedVideoPlayerHeight;

                if (this.attachedPlayer != null) {
                    PlayerUiView.VideoApi videoApi = attachedPlayer.videoApi;
                    if (videoApi.getWidth() > 0) {
                        videoWidth = videoApi.getWidth();
                    }
                    if (videoApi.getHeight() > 0) {
                        videoHeight = videoApi.getHeight();
                    }
                }

                signalBuilder.videoPlayerWidth(videoWidth)
                        .videoPlayerHeight(videoHeight)
                        .willAdAutoPlay(true)
                        .willAdPlayMuted(this.volume <= 0)
                        .iconsSupported(true);

                NonceRequest request = signalBuilder.build();
                // The request flag is set before the listener is attached, so a task that
                // completes at once still clears it.
                this.nonceRequested = true;
                this.nonce = null;
                nonceLoader.loadNonceManager(request).addOnCompleteListener(this);
                return true;
            }
        } catch (Exception ex) {
            // Any exception while building or sending the request ends here and gives false, with
            // no request pending.
            Logger.error(logTag, "NonceGenerator exception: " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    public String getNonce() {
        return this.nonce;
    }

    public boolean isOpen() {
        return !closed;
    }

    public void postNonce(){
        if(sessionId == null || updateUrl == null) {
            return;
        }
        // The replaced URL is stored back, so later posts reuse it with the placeholder already
        // filled.
        updateUrl = updateUrl.replace("{{DCS_SESSION_ID}}", sessionId);
        try {
            // Body has the form {"dfp":{"pal_nonce":...}}; a null nonce leaves the key out,
            // because JSONObject.put with a null value removes the key.
            JSONObject dfpBody = new JSONObject().put("dfp", new JSONObject().put("pal_nonce", nonce));
            HttpUtil.post(updateUrl, dfpBody.toString(), "application/json; charset=utf-8");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean scheduleNonceUpdate() {
        // noncePeriod is in seconds; for example 300 gives 300000 ms between refreshes.
        long noncePeriodMs = (long)(JalvilixConfig.getInstance().pal.noncePeriod * 1000.0);
        Logger.debug(logTag, String.format("Next update in %s ms", noncePeriodMs));
        // Captured so this callback can tell whether the stream was restarted or ended after it
        // was scheduled.
        final int generation = beaconGeneration;
        beaconTimer = ScheduledTask.schedule(noncePeriodMs, new Callback() {
            @Override
            public Object call(Object args) {
                if(closed || generation != beaconGeneration) {
                    return null;
                }
                String prevNonce = nonce;

                PalManager.this.fetchNonceSynchronous();
                // Checked again because the synchronous fetch can take up to the nonce timeout,
                // during which the stream may have ended.
                if(generation != beaconGeneration) {
                    return null;
                }
                // Posts only when both the old and new nonces exist and differ, ignoring letter
                // case.
                if(nonce != null && prevNonce != null) {
                    if(! prevNonce.equalsIgnoreCase(nonce)) {
                        PalManager.this.postNonce();
                    }
                }

                // schedule next update
                PalManager.this.scheduleNonceUpdate();
                return null;
            }
        });
        // True when a timer was created; the chain continues only through the callback
        // rescheduling itself.
        return (beaconTimer != null);
    }

    @Override
    public void attachPlayer(PlayerUiView player) {

        super.attachPlayer(player);
        if(closed) {
            return;
        }
        // Kept only while open; generateNonce reads its video size.
        attachedPlayer = player;
    }
}
