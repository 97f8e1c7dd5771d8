/*
 * Turns ad lifecycle callbacks from the IMA ads SDK into the player's own events. Each callback
 * first reads the ad and its pod info into locals, with defaults when either is absent. It then
 * classifies the pod as preroll, midroll or postroll from the pod's time offset. Next it posts a
 * Bundle for that event type through VideoSdk: most types go out as player events, and ad and pod
 * completion go out as analytics library events. The last non-null ad is kept in a field, so the
 * content-resume case can report the pod that just played.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import app.analytics.DeviceDetector.AnalyticsEventType;
import jalvilix.core.VideoSdk;
import jalvilix.core.PlayerEvent;

import com.jalvilix.androidsdk.util.Logger;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public class ImaAdEventListener implements AdEvent.AdEventListener {
    /**
     * Last non-null ad seen. It is updated only at the end of onAdEvent, so while the switch runs
     * it still holds the ad from an earlier callback. It stays null until the first event that
     * carries an ad.
     */
    private Ad currentAd;

    /**
     * Builds the payload shared by the generically forwarded events: the ad id, the pod
     * classification, the fixed client-side and stitcher markers, and the ad's own duration rather
     * than the pod's.
     */
    private Bundle buildAdBundle(String adId, String adType, double duration){
        Bundle adBundle = new Bundle();
        adBundle.putString("adId",adId);
        adBundle.putString("type",adType);
        adBundle.putString("adStitcherType", "ima");
        adBundle.putBoolean("clientside", true);
        adBundle.putBoolean("curIsAd", true);
        adBundle.putDouble("duration",duration);
        return adBundle;
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // AD_PROGRESS is the one type left out of the debug log, since the IMA SDK sends it
        // repeatedly while an ad plays.
        if(adEvent.getType() != AdEvent.AdEventType.AD_PROGRESS)
            Logger.debug("AdEventListenerImpl", "onAdEvent: " + adEvent.getType() + " " + adEvent.getAd());

        // Fallback values used when the event has no ad or no pod info, or when reading them
        // throws. Because of them, every bundle below still gets a value in those cases.
        Ad curAd = null;
        String adTitle = "";
        String adId = "";
        double duration = 0.0;

        int totalAdInPod = 0;
        double podDuration = 0.0;
        int adPodIndex = 0;
        String adType = "";

        int currentAdIndex = 0;

        // Each value is read only when its source is non-null. If an SDK getter throws, the values
        // after it stay at their defaults and the exception is caught below.
        try {
            curAd = adEvent.getAd();
            adId = "";
            if(curAd != null)
                adId = curAd.getAdId();

            adTitle = "";
            if(curAd != null)
                adTitle = curAd.getTitle();

            AdPodInfo podInfo = null;
            if(curAd != null)
                podInfo = curAd.getAdPodInfo();

            adPodIndex = 0;
            if(podInfo != null)
                adPodIndex = podInfo.getPodIndex();
            currentAdIndex = 0;
            if(podInfo != null)
                currentAdIndex = podInfo.getAdPosition();

            totalAdInPod = 0;
            if(podInfo != null)
                totalAdInPod = podInfo.getTotalAds();

            podDuration = 0.0;
            if(podInfo != null)
                podDuration = podInfo.getMaxDuration();

            duration = 0.0;
            if(curAd != null)
                duration = curAd.getDuration();

            // The pod's time offset decides the type: -1 means postroll, 0 means preroll, and
            // anything else means midroll. A postroll's index is replaced by its ad count, a
            // preroll's is forced to 0, and a midroll keeps the SDK's index. Example: offset 30.0
            // with pod index 2 gives midroll, index 2. Without pod info the type stays empty.
            if(podInfo != null) {
                if(podInfo.getTimeOffset() == -1.0) {
                    adType = "postroll";
                    adPodIndex = totalAdInPod;
                } else if(podInfo.getTimeOffset() == 0.0) {
                    adType = "preroll";
                    adPodIndex = 0;
                } else
                    adType = "midroll";
            }

        } catch (Exception e) {
            Logger.debug("AdEventListenerImpl", "@onAdEvent ERROR while getting detail from adEvent/currentAd : " + e);
            // A failure partway leaves the type empty and the pod index at 0, while values read
            // before the failure keep what they got. The switch below still runs.
            adPodIndex = 0;
        }

        // Event types not listed here post nothing, but the ad is still recorded after the switch.
        switch(adEvent.getType()){
            case STARTED: {
                // IMA ad positions are 1-based within a pod, so position 1 marks the pod's first
                // ad. The pod-start event is therefore posted once per pod, before that ad's own
                // start event. Without pod info the position stays 0 and no pod-start is posted.
                if(currentAdIndex == 1){
                    Bundle adPodStartedBundle = new Bundle();
                    adPodStartedBundle.putString("type", adType); //String: preroll/postroll/midroll
                    adPodStartedBundle.putString("adTitle",adTitle); // String : AdTitle of the first Ad in the pod
                    adPodStartedBundle.putInt("numOfAds", totalAdInPod); //int  : total number Ads inthis Ad Pod
                    adPodStartedBundle.putDouble("duration",podDuration ); // Double : the max Duration would run for this pod
                    adPodStartedBundle.putBoolean("clientside", true); //boolen : if this Ad Pod is client side stitched or not
                    adPodStartedBundle.putString("adStitcherType", "ima"); //String: which Ad Stitcher stitched this Ad Pod
                    adPodStartedBundle.putInt("adPodIndex", adPodIndex); // int: Index of this Ad pod
                    adPodStartedBundle.putBoolean("curIsAd",true);

                    VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_ADPOD_STARTED, adPodStartedBundle);
                }

                // Posted for every started ad, including the first ad of a pod, after any
                // pod-start event.
                Bundle adStartedBundle = new Bundle();
                adStartedBundle.putString("adId",adId);
                adStartedBundle.putString("adTitle",adTitle);
                adStartedBundle.putString("type",adType);
                adStartedBundle.putBoolean("curIsAd", true);
                adStartedBundle.putBoolean("clientside", true);
                // Unlike the other payloads, this duration is read straight from the ad instead of
                // from the local.
                adStartedBundle.putDouble("duration",curAd.getDuration());

                VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_AD_STARTED, adStartedBundle);
            }
            break;
            case TAPPED: {
                // TAPPED through SKIPPED all forward the same common payload, each under its
                // matching IMA player event.
                Bundle adBundle = buildAdBundle(adId, adType, duration);
                VideoSdk.postPlayerEvent(PlayerEvent.IMA_AD_TAPPED, adBundle);
            }
            break;
            case AD_BREAK_READY: {
                Bundle adBundle = buildAdBundle(adId, adType, duration);
                VideoSdk.postPlayerEvent(PlayerEvent.IMA_AD_BREAK_READY, adBundle);
            }
            break;
            case AD_PROGRESS: {
                Bundle adBundle = buildAdBundle(adId, adType, duration);
                VideoSdk.postPlayerEvent(PlayerEvent.IMA_AD_PROGRESS, adBundle);
            }
            break;
            case AD_BUFFERING: {
                Bundle adBundle = buildAdBundle(adId, adType, duration);
                VideoSdk.postPlayerEvent(PlayerEvent.IMA_AD_BUFFERING, adBundle);
            }
            break;
            case AD_BREAK_STARTED: {
                Bundle adBundle = buildAdBundle(adId, adType, duration);
                VideoSdk.postPlayerEvent(PlayerEvent.IMA_AD_BREAK_STARTED, adBundle);
            }
            break;
            case AD_BREAK_ENDED: {
                Bundle adBundle = buildAdBundle(adId, adType, duration);
                VideoSdk.postPlayerEvent(PlayerEvent.IMA_AD_BREAK_ENDED, adBundle);
            }
            break;
            case AD_PERIOD_STARTED: {
                Bundle adBundle = buildAdBundle(adId, adType, duration);
                VideoSdk.postPlayerEvent(PlayerEvent.IMA_AD_PERIOD_STARTED, adBundle);
            }
            break;
            case AD_PERIOD_ENDED: {
                Bundle adBundle = buildAdBundle(adId, adType, duration);
                VideoSdk.postPlayerEvent(PlayerEvent.IMA_AD_PERIOD_ENDED, adBundle);
            }
            break;
            case SKIPPED: {
                Bundle adBundle = buildAdBundle(adId, adType, duration);
                VideoSdk.postPlayerEvent(PlayerEvent.IMA_AD_SKIPPED, adBundle);
            }
            break;
            // Ad completion and all-ads completion go out as analytics library events with empty
            // bundles, not as player events.
            case COMPLETED: {
                Bundle adCompleteBundle = new Bundle();
                VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_COMPLETE, adCompleteBundle);
            }
            break;
            case ALL_ADS_COMPLETED: {
                Bundle adPodEndedBundle = new Bundle();
                VideoSdk.postLibraryEvent(AnalyticsEventType.EVENT_AD_POD_END, adPodEndedBundle);
            }
            break;
            case CONTENT_RESUME_REQUESTED: {
                // Only pods with a positive time offset qualify, which means midrolls: a preroll's
                // offset is 0 and a postroll's is -1. The pod read here belongs to the ad of an
                // earlier event, because currentAd has not yet been updated.
                if(currentAd != null && currentAd.getAdPodInfo().getTimeOffset() > 0) {
                        Bundle contentStarted = new Bundle();
                        int storedPodIndex = currentAd.getAdPodInfo().getPodIndex();
                        contentStarted.putInt("block", storedPodIndex);
                        // blockStartTime, the offset truncated to an int, is added only when the
                        // stored pod index is below that pod's ad count. Example: index 1, 3 ads
                        // and offset 30.5 give block 1 with blockStartTime 30.
                        if (storedPodIndex < currentAd.getAdPodInfo().getTotalAds())
                            contentStarted.putInt("blockStartTime", (int) currentAd.getAdPodInfo().getTimeOffset());
                        VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_CONTENT_STARTED, contentStarted);
                }
            }
            break;

        }
        // Updated only after the switch, so events without an ad keep the previous one;
        // CONTENT_RESUME_REQUESTED depends on this.
        if(curAd != null)
            currentAd = curAd;
    }
}
