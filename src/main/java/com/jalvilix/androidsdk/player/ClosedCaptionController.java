/*
 * Plays timed stream data back against the playhead: metadata and broadcast ad markers from
 * onEnumEvent are queued in timedEvents, and 608 and TTML caption cues are queued in ccEvents.
 * Each VIDEO_PLAYHEAD passes the current time to dispatchDueMetadata and then to
 * dispatchDueCaptions, which post every due item as SDK player or library events. Each list is
 * locked on itself while it is read or changed. 608 and TTML captions exclude each other: with the
 * tracker state enabled, 608 cues are dropped, and with it disabled, TTML cues are refused once a
 * 608 cue has arrived.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import jalvilix.core.VideoSdk;
import jalvilix.core.PlayerEvent;
import jalvilix.core.PlayerEventListener;
import jalvilix.core.JalvilixConfig;

import app.analytics.DeviceDetector;

import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.TimedEvent;

import java.util.ArrayList;

public class ClosedCaptionController extends BasePlayer implements PlayerEventListener, DeviceDetector.AnalyticsEventListener {
    private static final String TAG = "n";

    /**
     * Set by the first 608 cue after a reset; that cue clears the caption queue and the textbox,
     * and TTML cues are then refused unless the tracker state is enabled.
     */
    private boolean hasFlushedCc = false;
    private String lastCaptionText = null;

    /**
     * Kept in arrival order; dispatch removes items only from the head, so an item queued behind a
     * later-stamped head waits for that head.
     */
    private final ArrayList<TimedEvent> timedEvents = new ArrayList<TimedEvent>();
    private final ArrayList<TimedEvent> ccEvents = new ArrayList<TimedEvent>();

    protected ClosedCaptionController() {

    }

    /**
     * Pops and posts each event whose time has been reached, stopping at the first later one or at
     * an empty list. Removal happens under the lock, and posting happens after the lock is
     * released.
     */
    private void dispatchDueMetadata(long time) {
        while (true) {
            TimedEvent event;
            synchronized (timedEvents) {
                TimedEvent next = timedEvents.size() <= 0 ? null : timedEvents.get(0);
                if (next == null || time < next.getTime()) {
                    return;
                }

                event = timedEvents.remove(0);
            }

            TimedEvent.TimedEventType eventType = event.getType();

            if (eventType == TimedEvent.TimedEventType.EVENT_METADATA) {
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_NEW_METADATA, event.getData());
            } else if (eventType == TimedEvent.TimedEventType.EVENT_AD) {
                Bundle midrollStart = new Bundle();
                midrollStart.putInt("podDur", event.getInt("podDur"));
                midrollStart.putInt("numAds", 1);
                midrollStart.putBoolean("isInStream", true);
                VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_ADPOD_STARTED, midrollStart);
                Bundle adStart = new Bundle();
                adStart.putInt("seq", 1);
                adStart.putDouble("duration", event.getInt("podDur"));
                adStart.putInt("podDur", event.getInt("podDur"));
                adStart.putInt("numAds", 1);
                adStart.putBoolean("isInStream", true);
                VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_AD_STARTED, adStart);
            } else if (eventType == TimedEvent.TimedEventType.EVENT_AD_FINISHED) {
                Bundle contentBundle = new Bundle();
                VideoSdk.postPlayerEvent(PlayerEvent.STREAMINFO_CONTENT_STARTED, contentBundle);
            }
        }
    }

    /**
     * Walks ccEvents from the head. A due 608 cue is posted and removed, so i stays put and the
     * next cue slides into place; a due TTML cue is only collected and stepped over. The walk
     * stops at the first cue later than time plus the tracker offset, at the end of the list, or
     * at a TTML cue while the stream is live or an ad is playing.
     */
    private void dispatchDueCaptions(long time, boolean isVod, boolean isAd) {
        String ttmlText = "";
        long offset = 0;
        int i = 0;
        while (true) {
            TimedEvent cue;
            long appliedTime;
            synchronized (ccEvents) {
                cue = ccEvents.size() <= i ? null : ccEvents.get(i);
                // Once set, the caption offset stays applied for the rest of this pass.
                if (JalvilixConfig.getInstance().trackerState.enabled) {
                    // An offsetSeconds of 2 gives 2000, so at time 10000 a cue stamped 11500 is
                    // already due.
                    offset = (long) (JalvilixConfig.getInstance().trackerState.offsetSeconds * 1000);
                }
                appliedTime = time + offset;
                if (cue == null || appliedTime < cue.getTime()) {
                    break;
                }
            }
            if (cue.getType() == TimedEvent.TimedEventType.EVENT_608) {
                Bundle caption = new Bundle();
                caption.putByteArray("caption", cue.getData().getByteArray("metadata"));
                caption.putLong("time", cue.getTime());
                caption.putBoolean("is608", true);
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.REQUEST_CC_PRINT_TO_TEXTBOX, caption);
                synchronized (ccEvents) {
                    if (ccEvents.size() > i) {
                        ccEvents.remove(i);
                    }
                }
            } else if (cue.getType() == TimedEvent.TimedEventType.EVENT_TTML) {
                if (!isVod || isAd) {
                    break;
                }
                // TTML cues stay queued after they end and add text only while endTime is later
                // than the applied time; for example, a cue from 5000 to 8000 shows for applied
                // times 5000 through 7999.
                if (cue.getData().getLong("endTime") > appliedTime) {
                    ttmlText += cue.getData().getString("text") + "\n";
                }
                ++i;
            }
        }

        if (ttmlText.length() > 0) {
            Bundle caption = new Bundle();
            // Drops the trailing newline: cues "A" and "B" give "A\nB\n", which is posted as
            // "A\nB".
            String text = ttmlText.substring(0, ttmlText.length() - 1);
            // An unchanged text, compared ignoring case, returns without posting, so a steady
            // caption is not resent on every playhead tick.
            if (lastCaptionText != null && lastCaptionText.equalsIgnoreCase(text)) {
                return;
            }
            lastCaptionText = text;
            caption.putString("caption", text);
            caption.putBoolean("is608", false);
            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.REQUEST_CC_PRINT_TO_TEXTBOX, caption);
        }
    }

    /**
     * The first cue after a reset clears all queued captions, TTML included, and the textbox. A
     * later cue stamped before the head of the queue clears it too, so cues from before a backward
     * time jump are dropped.
     */
    private void addCc608Data(TimedEvent event) {
        if (JalvilixConfig.getInstance().trackerState.enabled) {
            return;
        }

        if (!hasFlushedCc) {
            synchronized (ccEvents) {
                clearCcTextbox();
            }
        }
        hasFlushedCc = true;

        synchronized (ccEvents) {

            try {
                if (ccEvents.size() > 0 && ccEvents.get(0).getTime() > event.getTime()) {
                    clearCcTextbox();
                }
            } catch (NullPointerException e) {
                Logger.debug(TAG, "addCC608Data: buffer" + ccEvents.get(0) + " timedEvent" + event);
            }
            ccEvents.add(event);
        }
    }

    /**
     * A new event earlier than the head empties the queue first, so after a backward time jump
     * only the newer events remain.
     */
    private void addTimedMetadata(TimedEvent event) {
        synchronized (timedEvents) {
            if (timedEvents.size() > 0 && timedEvents.get(0).getTime() > event.getTime()) {
                clearTimedEvents();
            }
            timedEvents.add(event);
        }
    }

    private void addTtmlCue(TimedEvent event) {
        if (!JalvilixConfig.getInstance().trackerState.enabled && hasFlushedCc) {
            return;
        }
        synchronized (ccEvents) {
            // The SDK's two event threads may hand the cues over out of order; each goes in
            // before the first later one.
            int i = ccEvents.size();
            while (i > 0 && ccEvents.get(i - 1).getTime() > event.getTime()) {
                i--;
            }
            ccEvents.add(i, event);
        }
    }

    private void clearCcTextbox() {
        synchronized (ccEvents) {
            ccEvents.clear();
        }
        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
    }

    private void clearTimedEvents() {
        synchronized (timedEvents) {
            timedEvents.clear();
        }
    }

    @Override
    public boolean onPlayerEvent(PlayerEvent event, Bundle bundle) {
        if (isClosed()) {
            Logger.warn(TAG, ClosedCaptionController.class + " is called after being closed.");
            return false;
        }

        // Ending a video drops pending metadata and ad markers; queued captions stay until the
        // playlist completes or a reset.
        if (event == PlayerEvent.VIDEO_ENDED) {
            clearTimedEvents();
        }
        else if (event == PlayerEvent.VIDEO_PLAYLIST_COMPLETED) {
            clearCcTextbox();
        }
        else if (event == PlayerEvent.VIDEO_PLAYHEAD) {
            boolean isVod = bundle.getBoolean("curIsVod");
            boolean isAd = bundle.getBoolean("curIsAd");

            // VOD playback uses the "ots" time when present; live playback, and VOD without "ots",
            // use "ts".
            if (isVod && bundle.containsKey("ots")) {
                dispatchDueMetadata(bundle.getLong("ots"));
                dispatchDueCaptions(bundle.getLong("ots"), isVod, isAd);
            } else {
                dispatchDueMetadata(bundle.getLong("ts"));
                dispatchDueCaptions(bundle.getLong("ts"), isVod, isAd);
            }
        }

        return false;
    }

    @Override
    protected synchronized void close() {
        reset();

        super.close();
    }

    @Override
    public boolean onEnumEvent(DeviceDetector.AnalyticsEventType analyticsEvent, Bundle bundle) {
        if (isClosed()) {
            Logger.warn(TAG, ClosedCaptionController.class + " is called after being closed.");
            return false;
        }

        if (analyticsEvent == DeviceDetector.AnalyticsEventType.EVENT_NEW_TIMED_METADATA) {
            addTimedMetadata(new TimedEvent(bundle.getLong("timestamp"), TimedEvent.TimedEventType.EVENT_METADATA, bundle));
        } else if (analyticsEvent == DeviceDetector.AnalyticsEventType.EVENT_NEW_METADATA_608) {
            addCc608Data(new TimedEvent(bundle.getLong("timestamp"), TimedEvent.TimedEventType.EVENT_608, bundle));
        } else if (analyticsEvent == DeviceDetector.AnalyticsEventType.EVENT_NEW_BROADCAST_AD) {
            // Broadcast ads are stamped with "ts" rather than "timestamp": types "nad" and "lad"
            // queue an ad start, "ret" queues an ad end, and other types are dropped.
            if (bundle.getString("type").equalsIgnoreCase("nad") || bundle.getString("type").equalsIgnoreCase("lad")) {
                addTimedMetadata(new TimedEvent(bundle.getLong("ts"), TimedEvent.TimedEventType.EVENT_AD, bundle));
            } else if (bundle.getString("type").equalsIgnoreCase("ret")) {
                addTimedMetadata(new TimedEvent(bundle.getLong("ts"), TimedEvent.TimedEventType.EVENT_AD_FINISHED, bundle));
            }
        } else if (analyticsEvent == DeviceDetector.AnalyticsEventType.EVENT_NEW_METADATA_TTML) {
            addTtmlCue(new TimedEvent(bundle.getLong("beginTime"), TimedEvent.TimedEventType.EVENT_TTML, bundle));
        } else if (analyticsEvent == DeviceDetector.AnalyticsEventType.EVENT_INCOMING_CC_TEXT) {
            // ID3 caption text from MetadataManager, already due: its "caption" goes to the textbox.
            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.REQUEST_CC_PRINT_TO_TEXTBOX, bundle.getBundle("bundle"));
        }
        return false;
    }

    @Override
    protected void reset() {
        if (isClosed()) {
            Logger.warn(TAG, ClosedCaptionController.class + " is called after being closed.");
            return;
        }

        hasFlushedCc = false;
        clearTimedEvents();
        clearCcTextbox();
    }
}
