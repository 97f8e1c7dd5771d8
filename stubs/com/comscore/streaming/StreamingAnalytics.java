/* Stand-in (stubs/): comScore's streaming tag (com.comscore.streaming.StreamingAnalytics). The served
   AAR (6.5.0) builds its configuration in its native library, which loads only on Android. This one
   keeps its ids, the playback session, the metadata it is given (content or advertisement) and the
   play state, and logs each call with them, instead of sending comScore's streaming events. */
package com.comscore.streaming;

import android.util.Log;

public class StreamingAnalytics {

    private static final String TAG = "comScore";

    private String implementationId;
    private String projectId;
    private int session;
    private Object metadata;
    private String state = "idle";

    public void setImplementationId(String id) {
        implementationId = id;
        Log.i(TAG, "implementationId " + id);
    }

    public void setProjectId(String id) {
        projectId = id;
        Log.i(TAG, "projectId " + id);
    }

    public void createPlaybackSession() {
        session++;
        state = "idle";
        metadata = null;
        Log.i(TAG, "createPlaybackSession " + session + " implementationId=" + implementationId + " projectId=" + projectId);
    }

    public void setMetadata(ContentMetadata content) {
        metadata = content;
        Log.i(TAG, "setMetadata content " + content);
    }

    public void setMetadata(AdvertisementMetadata ad) {
        metadata = ad;
        Log.i(TAG, "setMetadata advertisement " + ad);
    }

    public void notifyPlay() {
        state = "playing";
        report("notifyPlay");
    }

    public void notifyEnd() {
        state = "ended";
        report("notifyEnd");
    }

    private void report(String call) {
        String kind = metadata instanceof AdvertisementMetadata ? "advertisement " : metadata != null ? "content " : "";
        Log.i(TAG, call + " session " + session + " state=" + state + " " + kind + metadata);
    }
}
