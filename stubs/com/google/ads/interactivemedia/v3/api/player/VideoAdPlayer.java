/* Stand-in (stubs/): the IMA SDK's VideoAdPlayer, the app's own video player that an AdsManager plays its ads on, and VideoAdPlayerCallback, how that player reports back. */
package com.google.ads.interactivemedia.v3.api.player;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public interface VideoAdPlayer {

    /**
     * The player reports to the callbacks the SDK adds; any thread.
     */
    interface VideoAdPlayerCallback {
        /**
         * IMA's callback also has onLoaded, onResume, onBuffering, onVolumeChanged and
         * onContentComplete; this stub offers only these five.
         */
        void onPlay(AdMediaInfo adMediaInfo);

        void onPause(AdMediaInfo adMediaInfo);

        void onEnded(AdMediaInfo adMediaInfo);

        void onError(AdMediaInfo adMediaInfo);

        void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate videoProgressUpdate);
    }

    void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo);

    void playAd(AdMediaInfo adMediaInfo);

    void pauseAd(AdMediaInfo adMediaInfo);

    void stopAd(AdMediaInfo adMediaInfo);

    void release();

    void addCallback(VideoAdPlayerCallback videoAdPlayerCallback);

    void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback);

    VideoProgressUpdate getAdProgress();

    /**
     * 0 to 100.
     */
    int getVolume();
}
