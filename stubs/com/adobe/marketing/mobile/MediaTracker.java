/* Stand-in (stubs/): the MediaTracker of Adobe's Experience Platform Mobile SDK (Media 2.x), which
   is not served on Maven Central. It keeps the session it is told about (media info and context,
   play state, playhead, open ad break, ad and chapter, last QoE and error) and logs every call
   with that state, instead of sending Adobe's media heartbeats. Calls outside a session are
   logged and ignored. */
package com.adobe.marketing.mobile;

import android.util.Log;

import java.util.Map;

public class MediaTracker {

    private static final String TAG = "AdobeMediaTracker";

    private Map<String, Object> media;
    private Map<String, String> context;
    private String state = "idle";
    private double playhead;
    private Map<String, Object> adBreak;
    private Map<String, Object> ad;
    private Map<String, Object> chapter;
    private Map<String, Object> qoe;
    private String lastError;

    MediaTracker() {
    }

    public void trackSessionStart(Map<String, Object> mediaInfo, Map<String, String> contextData) {
        if (media != null) {
            report("sessionStart: previous session dropped");
        }
        media = mediaInfo;
        context = contextData;
        state = "started";
        playhead = 0;
        adBreak = null;
        ad = null;
        chapter = null;
        lastError = null;
        report("sessionStart");
    }

    public void trackPlay() {
        if (inSession("play")) {
            state = "playing";
            report("play");
        }
    }

    public void trackPause() {
        if (inSession("pause")) {
            state = "paused";
            report("pause");
        }
    }

    public void trackComplete() {
        if (inSession("complete")) {
            state = "complete";
            report("complete");
        }
    }

    public void trackSessionEnd() {
        if (inSession("sessionEnd")) {
            report("sessionEnd");
            media = null;
            context = null;
            adBreak = null;
            ad = null;
            chapter = null;
            state = "idle";
        }
    }

    public void trackError(String errorId) {
        if (inSession("error")) {
            lastError = errorId;
            report("error " + errorId);
        }
    }

    /**
     * BitrateChange keeps the info map passed here as the QoE; Adobe's tracker takes the QoE from
     * updateQoEObject, which this stub lacks, and expects no info with that event.
     */
    public void trackEvent(Media.Event event, Map<String, Object> info, Map<String, String> data) {
        if (!inSession(String.valueOf(event))) {
            return;
        }
        switch (event) {
            case AdBreakStart:
                adBreak = info;
                break;
            case AdBreakComplete:
                adBreak = null;
                ad = null;
                break;
            case AdStart:
                ad = info;
                break;
            case AdComplete:
                ad = null;
                break;
            case ChapterStart:
                chapter = info;
                break;
            case ChapterComplete:
                chapter = null;
                break;
            case SeekStart:
                state = "seeking";
                break;
            case BufferStart:
                state = "buffering";
                break;
            case SeekComplete:
            case BufferComplete:
                state = "playing";
                break;
            case BitrateChange:
                qoe = info;
                break;
        }
        report(event + (info != null ? " " + info : "") + (data != null ? " context=" + data : ""));
    }

    /**
     * Only stored for the log lines; Adobe's tracker puts the playhead into the pings it sends
     * during a session.
     */
    public void updateCurrentPlayhead(double time) {
        if (media != null) {
            playhead = time;
            Log.d(TAG, "playhead " + time);
        }
    }

    private boolean inSession(String call) {
        if (media == null) {
            Log.w(TAG, call + " ignored: no session");
            return false;
        }
        return true;
    }

    private void report(String event) {
        Log.i(TAG, event + " [media=" + media + " state=" + state + " playhead=" + playhead
                + " adBreak=" + adBreak + " ad=" + ad + " chapter=" + chapter + " qoe=" + qoe
                + " error=" + lastError + " context=" + context + "]");
    }
}
