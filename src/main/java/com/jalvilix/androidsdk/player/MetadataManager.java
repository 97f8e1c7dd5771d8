/*
 * Receives raw timed-metadata bytes through onEnumEvent and parses them as an '&'-separated list
 * of URL-encoded key=value pairs. Caption, cue and beacon entries become library events posted
 * through VideoSdk. Cue entries of type cid supply a upid and beacon entries supply an event id;
 * both go through updateEvent, a small state machine that posts a new-event notice when the ids
 * change. A upid change is posted at once, while an event-id change is posted only after it has
 * held for the configured delay without a upid change in between. The current ids and the last
 * timestamp persist between calls and are cleared by reset, which close runs before marking the
 * manager closed.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import app.analytics.DeviceDetector;
import jalvilix.core.VideoSdk;
import jalvilix.core.JalvilixConfig;

import com.jalvilix.androidsdk.util.Logger;
import com.jalvilix.androidsdk.util.PayloadParser;
import com.jalvilix.androidsdk.util.TimedEvent;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MetadataManager extends BasePlayer implements DeviceDetector.AnalyticsEventListener {

    private static String TAG = "MetadataManager";

    /**
     * Both are "" after construction and after reset; the beacon branch treats an empty
     * currentEventId as having no previous event.
     */
    private String currentEventId;
    private String currentUpid;

    private long timestamp;
    /**
     * Time of the last event-id change in epoch milliseconds, used to delay the mcpid notice.
     */
    private long eventChangeTime;


    /**
     * Records which id changed first and is waiting for the other: WAITING_BEACON_CHANGE after a
     * upid change, WAITING_UPID_CHANGE after an event-id change.
     */
    private MetadataChangeState changeState;

    public MetadataManager() {
        changeState = MetadataChangeState.NO_CHANGE;
        eventChangeTime = 0;
        currentEventId = "0";
        currentUpid = "0";

        // reset overwrites the "0" values just assigned, so a new manager starts with empty ids
        // and timestamp 0.
        reset();
    }


    private enum MetadataChangeState {
        WAITING_BEACON_CHANGE,
        WAITING_UPID_CHANGE,
        NO_CHANGE
    }

    /**
     * A differing upid is posted at once, while a differing event id only records the time. The
     * two kinds of change cancel each other: one that arrives while the other is awaited returns
     * the state to NO_CHANGE.
     */
    private synchronized void updateEvent(String id, boolean isMcpid) {
        boolean changed = false;

        long now = System.currentTimeMillis();
        // eventChangeDelay is in seconds; for example, 5 gives 5000.0 ms.
        double debounceTime = JalvilixConfig.getInstance().extras.eventChangeDelay * 1000.0;

        if (!isMcpid) {
            if (!id.equals(currentUpid)) {
                changed = true;
                if( changeState == MetadataChangeState.NO_CHANGE) {
                    changeState = MetadataChangeState.WAITING_BEACON_CHANGE;
                } else {
                    if( changeState == MetadataChangeState.WAITING_UPID_CHANGE) {
                        changeState = MetadataChangeState.NO_CHANGE;
                    } else {
                        changeState = MetadataChangeState.WAITING_BEACON_CHANGE;
                    }
                }
            }
            // Assigned even when unchanged, so the stored upid always matches the last one seen.
            currentUpid = id;
        } else {
            if (!id.equals(currentEventId)) {
                eventChangeTime = now;
                if (changeState == MetadataChangeState.NO_CHANGE) {
                    changeState = MetadataChangeState.WAITING_UPID_CHANGE;
                } else {
                    if( changeState == MetadataChangeState.WAITING_BEACON_CHANGE) {
                        changeState = MetadataChangeState.NO_CHANGE;
                    } else {
                        changeState = MetadataChangeState.WAITING_UPID_CHANGE;
                    }
                }
            } else if ((now - eventChangeTime > debounceTime) && changeState == MetadataChangeState.WAITING_UPID_CHANGE) {
                // Only a repeat of the same event id, arriving after the delay while still
                // awaiting a upid change, posts the mcpid notice. With a 5 s delay: beacon A at 0
                // ms sets WAITING_UPID_CHANGE, and beacon A again at 6000 ms passes 6000 > 5000
                // and posts A. Had a new upid arrived at 2000 ms, the state would already be
                // NO_CHANGE and A would not be posted.
                changed = true;
                changeState = MetadataChangeState.NO_CHANGE;
            }
            currentEventId = id;
        }

        if( changed ) {
            // The bundle carries the new id and its kind: "mcpid" for beacon event ids, "upid" for
            // cid ids.
            Bundle b = new Bundle();
            b.putString("id", id);
            if (isMcpid) {
                b.putString("type", "mcpid");
            } else {
                b.putString("type", "upid");
            }
            Logger.warn(TAG, " <<<  <<< <<< NEW EVENT >>> >>> >>>  " + b.getString("type") + " " + id);

            VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_NEW_EVENT, b);
        }
    }

    private void parseMetadata(final byte[] metadata, final long ts) {
        if (isClosed()) {
            Logger.warn(TAG, MetadataManager.class + " is called after being closed.");
            return;
        }
        // Bytes are decoded with the platform default charset.
        String raw = new String(metadata);

        try {
            Map<String, String> params = new HashMap<>();
            String[] entries = raw.split("&");
            // split drops trailing empty strings, so this holds only when the text consists of '&'
            // characters alone; an empty input yields one empty entry instead.
            if(entries.length == 0) {
                Logger.warn(TAG, "Unable to parse metadata " + raw);
                return;
            }

            for (String entry : entries) {
                String[] pair = entry.split("=");
                // An entry is kept only if it has exactly one '='. Keys are not decoded, values
                // are URL-decoded as UTF-8, and a repeated key keeps its last value.
                if (pair.length == 2) {
                    params.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
                }
            }

            String type = params.get("type");
            String payload = params.get("payload");
            String instream = params.get("instream");
            // ts_abs is kept as text and used only by the beacon branch; this local shadows the
            // timestamp field.
            String timestamp = params.get("ts_abs");
            if (type != null && payload != null && type.equalsIgnoreCase("caption")) {
                String text = PayloadParser.parse(payload).get("text");
                // Uses the timestamp field set by onEnumEvent, which holds the same value as ts.
                TimedEvent captionEvent = new TimedEvent(this.timestamp, TimedEvent.TimedEventType.EVENT_CC);
                captionEvent.put("caption", text);
                Bundle cc = new Bundle();
                cc.putLong("ts", captionEvent.getTimestamp());
                cc.putBundle("bundle", captionEvent.toBundle());
                VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_INCOMING_CC_TEXT, cc);
            } else if (type != null && payload != null && type.equalsIgnoreCase("cue")) {
                Map<String, String> cueParams = PayloadParser.parse(payload);
                if(cueParams.get("type") == null)
                {
                    Logger.warn(TAG,"Metadata type is not set??? " + payload + " ts:" + ts);
                }
                else
                {
                    // cid is matched ignoring case and is checked before instream, so a cid cue
                    // updates the upid even when instream is 1.
                    if(cueParams.get("type").equalsIgnoreCase("cid"))
                    {
                        Logger.info(TAG,"CID tag: " + cueParams.toString());
                        boolean hasId = false;
                        String value = "";
                        // upip wins when both upip and dtmf are present; with neither, no id is
                        // updated.
                        if(cueParams.containsKey("upip"))
                        {
                            value = cueParams.get("upip");
                            hasId = true;
                        }
                        else if(cueParams.containsKey("dtmf"))
                        {
                            value = cueParams.get("dtmf");
                            hasId = true;
                        }
                        else
                        {
                            Logger.warn(TAG,"Unknown CID tag: " + cueParams.toString());
                        }
                        if(hasId)
                        {
                            updateEvent(value, false);
                        }
                    }
                    else if (instream != null && instream.equalsIgnoreCase("1"))
                    {
                        /* Instream CUE metadata */
                        return;
                    }
                    else if ("ret".equals(cueParams.get("type")))
                    {
                        Bundle ret = new Bundle();
                        ret.putString("type", "ret");
                        ret.putLong("ts", ts);

                        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_NEW_BROADCAST_AD, ret);
                    }
                    else if ("lad".equals(cueParams.get("type")))
                    {
                        // dur must be an integer; a missing or non-numeric value throws
                        // NumberFormatException, which the outer catch logs, so no ad event is
                        // posted.
                        int duration = Integer.parseInt(cueParams.get("dur"));

                        Bundle l = new Bundle();
                        l.putString("type", "lad");
                        // A lad cue is reported as a single-ad pod whose ad duration and pod
                        // duration both equal dur.
                        l.putInt("seq", 1);
                        l.putDouble("duration", duration);
                        l.putInt("podDur", duration);
                        l.putInt("numAds", 1);
                        l.putLong("ts", ts);

                        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_NEW_BROADCAST_AD, l);
                    }
                    else if ("nad".equals(cueParams.get("type"))) {
                        // Same bundle shape as lad, differing only in type.
                        int duration = Integer.parseInt(cueParams.get("dur"));

                        Bundle n = new Bundle();
                        n.putString("type", "nad");
                        n.putInt("seq", 1);
                        n.putDouble("duration", duration);
                        n.putInt("podDur", duration);
                        n.putInt("numAds", 1);
                        n.putLong("ts", ts);
                        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_NEW_BROADCAST_AD, n);
                    }
                }
            } else if ((type != null && payload != null && type.equalsIgnoreCase("scte"))
                        || (type != null && type.equalsIgnoreCase("cue_end"))) {
                // SCTE and cue end markers are not handled here
            } else if (type != null && type.equalsIgnoreCase("beacon")) {
                Logger.info(TAG, "Beacon payload: " + payload);

                // Built outside the inner try, so a payload that is not valid JSON is caught by
                // the outer handler and nothing is posted.
                JSONObject json = new JSONObject(payload);
                try {
                    Bundle b = new Bundle();
                    b.putString("json", payload);
                    if (json.has("event_id")) {
                        String eventid = json.getString("event_id");
                        // Compared before updateEvent, which overwrites currentEventId. newEvent
                        // is true for a change from a non-empty id, false for a repeat, and left
                        // unset for the first beacon after a reset.
                        if (!eventid.equals(currentEventId)) {
                            if (!currentEventId.equals("")) {
                                b.putBoolean("newEvent", true);
                                Logger.info(TAG, "EVENT HAS CHANGED!!!");
                            }
                        } else {
                            b.putBoolean("newEvent", false);
                        }
                        updateEvent(eventid, true);
                        b.putString("event_id", eventid);
                    } else {
                        // A beacon without event_id posts an empty id and does not call
                        // updateEvent.
                        b.putString("event_id", "");
                    }

                    if (json.has("external_id")) {
                        b.putString("external_id", json.getString("external_id"));
                    }

                    if (json.has("title")) {
                        b.putString("title", json.getString("title"));
                    }

                    VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_STREAM_BEACON, b);
                    // Stream time is posted only alongside a beacon, and only when ts_abs was
                    // present.
                    if (timestamp != null) {
                        Bundle timeBundle = new Bundle();
                        timeBundle.putString("timestamp", timestamp);
                        VideoSdk.postLibraryEvent(DeviceDetector.AnalyticsEventType.EVENT_STREAM_TIME, timeBundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.warn(TAG,"Exception while parsing metadata");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("Exception","Metadataexception: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        // reset runs first because it does nothing once the manager is closed.
        reset();
        super.close();
    }


    @Override
    public boolean onEnumEvent(final DeviceDetector.AnalyticsEventType eventType, final Bundle bundle) {
        if (isClosed()) {
            Logger.warn(TAG, MetadataManager.class + " is called after being closed.");
            return false;
        }
        // Only new-metadata events are handled, and false is returned for every event type.
        if (eventType == DeviceDetector.AnalyticsEventType.EVENT_NEW_METADATA) {

            byte[] metadata = bundle.getByteArray("metadata");

            if (metadata == null) {
                Logger.warn(TAG,"Null received in metadata");
                return false;
            }

            if (!bundle.containsKey("timestamp")) {
                Logger.warn(TAG,"No timestamp in the metadata.");
                return false;
            }

            // Stored before parsing so that the caption branch can read it from the field.
            this.timestamp = bundle.getLong("timestamp");

            this.parseMetadata(metadata, timestamp);
        }
        return false;
    }

    @Override
    public void reset() {
        if (isClosed()) {
            Logger.warn(TAG, MetadataManager.class + " is called after being closed.");
            return;
        }
        // changeState and eventChangeTime are left as they are.
        this.currentEventId = "";
        this.currentUpid = "";
        this.timestamp = 0;
    }
}
