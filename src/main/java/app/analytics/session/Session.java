/*
 * Tracks one playback session and turns player callbacks into analytics events. The constructor
 * resolves the config host, builds device params into a PayloadBuilder and, outside debug mode,
 * fetches the remote tracker config that sets the shared TrackerConfig networkHost, may replace
 * trackerId and may disable the session. Each event method asks the PayloadBuilder for a payload
 * and hands it to the EventDispatcher. Metadata methods feed the PayloadBuilder first, so their
 * params appear in later payloads, and may also PUT customer JSON. A null payloadBuilder marks a
 * session that is invalid or disabled, and every event method checks it first.
 */
package app.analytics.session;

import media.player.sdk.analytics.plugins.cva.tracker.util.Defaults;
import media.player.sdk.analytics.plugins.cva.tracker.util.HttpClient;
import media.player.sdk.analytics.plugins.cva.tracker.util.Log2;
import media.player.sdk.analytics.plugins.cva.tracker.util.PlaybackTracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    private String host;
    private String trackerId;
    private String accessKey;
    private EventDispatcher eventDispatcher;
    private PayloadBuilder payloadBuilder;
    private PlaybackTracker playbackTracker;
    /**
     * Wall-clock milliseconds set by markStartTime, or -1 when no start is pending.
     */
    private long startTime;
    /**
     * Last bitrate given to setBitrate; null until the first non-empty value arrives.
     */
    private String bitrate;
    /**
     * Time of the last playing report in seconds, not milliseconds, or -1 before the first one.
     */
    private long lastReportTime;


    public Session(String trackerId_, String host_, String accessKey_) {

        if (trackerId_ == null || trackerId_.length() == 0) {
            Log2.error("CVASession", "trackerId is empty.");
            // Returning early here leaves payloadBuilder, eventDispatcher and playbackTracker
            // null, so the event methods return without sending.
            return;
        }
        trackerId = trackerId_;
        if (host_ != null && host_.length() != 0) {
            host = host_;
        } else {
            host = "https://config.analytics.example";
        }
        // The setting "cva.host.url" points the tracker at another config host, e.g. on this machine.
        host = System.getProperty("cva.host.url", host);

        if (accessKey_ == null || accessKey_.length() == 0) {
            accessKey = Defaults.generateId();
        } else {
            accessKey = accessKey_;
        }

        payloadBuilder = new PayloadBuilder();
        // This uses the trackerId passed in; if the config server later returns another id, only
        // reset() rebuilds device params with it.
        payloadBuilder.buildDeviceParams(trackerId, accessKey);

        eventDispatcher = new EventDispatcher();
        eventDispatcher.setDebugMode(TrackerConfig.getInstance().debugMode);

        playbackTracker = new PlaybackTracker();

        startTime = -1;
        bitrate = null;
        lastReportTime = -1;


        // In debug mode the config server is never asked, so networkHost stays as it is and the
        // dispatcher only queues events unless something else sets it.
        if(TrackerConfig.getInstance().debugMode == true){
            Log2.trace("CVASession","networkIsOnDebugMode = YES");
            return;
        } else {
            Log2.trace("CVASession","networkIsOnDebugMode = NO");

            /**
             * Get the network host, tracker id and enabled flag from the configuration host
             */
            if(host.length() > 0 && host.substring(host.length() - 1).equals("/")){
                host = host.substring(0, host.length()-1);
            }

            String configResponse = HttpClient.request(host + "/v1/trackers/" + trackerId);
            String configHost = null;
            String configTrackerId = null;
            Boolean configIsEnabled = null;

            if (configResponse != null && configResponse.length() > 0) {
                Log2.debug("CVASession", "Config response: "+ configResponse);
                try{
                    // The keys are read in order, so a missing or mistyped "pingUrl" throws before
                    // "trackerId" and "isEnabled" are read, and all three stay null.
                    JSONObject obj = new JSONObject(configResponse);
                    configHost = obj.getString("pingUrl");
                    configTrackerId = obj.getString("trackerId");
                    configIsEnabled = obj.getBoolean("isEnabled");
                }catch(JSONException e){
                    e.printStackTrace();
                }
            } else {
                Log2.warn("CVASession", "No config response.");
            }

            if(configHost != null && configHost.length() > 0){
                // pingUrl is scheme-relative ("//host/path"): it takes the config host's scheme.
                TrackerConfig.getInstance().networkHost = host.substring(0, host.indexOf(':') + 1) + configHost ;
                Log2.info("CVASession", "networkHost (" + TrackerConfig.getInstance().networkHost + ") is set from config server.");
            }else{
                Log2.warn("CVASession", "Can not get pingUrl from config server.");
            }

            if(configTrackerId != null && configTrackerId.length() > 0){
                // The replaced id is used by later customer payload URLs and by reset().
                trackerId = configTrackerId;
                Log2.info("CVASession", "configTrackerId (" + configTrackerId + ") is set from config server.");
            }else {
                Log2.warn("CVASession", "Can not get trackerId from config server.");
            }

            // A missing or unreadable flag leaves the session enabled; only an explicit false
            // disables it.
            if(configIsEnabled != null){
                Log2.info("CVASession", "configIsEnabled (" + configIsEnabled + ") is set from config server.");
                if(configIsEnabled == false){
                    Log2.info("CVASession", "Cloud Video Analytics SDK is disabled from config server.");
                    // Turning the SDK off clears the dispatcher and payloadBuilder, so later
                    // event methods return at their null checks.
                    eventDispatcher = null;
                    payloadBuilder = null;
                }
            } else {
                Log2.warn("CVASession", "Can not get isEnabled from config server.");
            }
        }
    }


    /**
     * Send playing.
     * This is to reflect video duration too.
     */
    private void
    sendPlayingReport(Boolean sendPlaying, Boolean sendDuration){

        if (payloadBuilder == null) {
            return;
        }
        // The interval is measured in whole seconds to compare against heartbeatSeconds.
        long now = System.currentTimeMillis() / 1000;
        long seconds = now - lastReportTime;
        if (lastReportTime < 0) seconds = 0;

        // A report goes out on the first call, once a heartbeat has passed, or always when
        // sendPlaying is false. With heartbeatSeconds 10 and lastReportTime 100, a call at 105
        // sends nothing and a call at 110 sends "sec" = 10.
        if ((lastReportTime < 0) || seconds >= TrackerConfig.getInstance().heartbeatSeconds || !sendPlaying) {
            playbackTracker.update();

            HashMap<String, String> qos = new HashMap<String, String>();
            qos.put("sec", String.valueOf(seconds));
            // Hot spots are sent only when the caller says a duration is known; otherwise the key
            // carries an empty string.
            qos.put("hot_spots", sendDuration ? playbackTracker.getHotSpots() : "");
            qos.put("bitrate", bitrate);

            // Debug print.
            Log2.info("CVASession", playbackTracker.getHotSpots());
            Log2.info("CVASession", playbackTracker.getSummary());

            HashMap<String, String> qp = payloadBuilder.buildQosParams(qos);

            ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
            arrayList.add(qp);
            HashMap<String, String> payload = payloadBuilder.buildPayload(arrayList, true, true, false, true, false);
            eventDispatcher.send("playing", payload);


            // The clock restarts only when a report was actually sent, so skipped calls do not
            // push the next heartbeat back.
            lastReportTime = now;
        }
    }


    public void adComplete()
    {
        if (payloadBuilder == null) {
            return;
        }
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, true, false, false);
        eventDispatcher.send("ad_complete", payload);
        // reset the previous content_type to back to main..
        HashMap<String, String> event = new HashMap<String, String>();
        event.put("content_type","main");
        // Only content_type is reset here; other ad params already given to the builder are not
        // cleared.
        payloadBuilder.buildMediaParams(event );
    }


    public void updatePlayhead(long sec, long duration)
    {
        if (payloadBuilder == null) {
            return;
        }
        playbackTracker.record(sec, duration);
        // The report is rate-limited inside sendPlayingReport, so calling this on every playhead
        // tick does not send an event each time.
        sendPlayingReport(true, duration > 0);
    }

    public void setBitrate(String _bitrate)
    {
        if (payloadBuilder == null || _bitrate == null || _bitrate .length() == 0) {
            return;
        }
        // The first non-empty bitrate is only stored. Each later non-empty value sends
        // bitrate_changed carrying both the previous and the new value before it replaces the
        // stored one.
        if (bitrate != null && bitrate.length() > 0) {
            HashMap<String, String> arg = new HashMap<String, String>();
            arg.put("q:p_bitrate", bitrate);
            arg.put("q:bitrate", _bitrate);
            Log2.debug("CVASession", "Bitrate Changed: "+bitrate+" => "+_bitrate);
            ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
            arrayList.add(arg);
            HashMap<String, String> payload = payloadBuilder.buildPayload(arrayList, true, true, false, false, false);
            eventDispatcher.send("bitrate_changed", payload);
        }
        bitrate = _bitrate;
    }

    public void setLocation(String latitude, String longitude)
    {
        if (payloadBuilder == null) {
            return;
        }
        /* location params in request */
        payloadBuilder.buildLocationParams(latitude, longitude);
    }

    public void adStart(HashMap<String, String> params)
    {
        /* ad params to be associated with later calls */
        this.addAdMetadata(params);

        HashMap<String, String> args = new HashMap<String, String>();
        // Marking the content as an ad lasts until adComplete sets content_type back to "main".
        args.put("content_type", "ad");
        // This returns without building params when payloadBuilder is null.
        this.sendContentMetadata(args);

        if (payloadBuilder == null) {
            return;
        }

        // The ad events all pass true as the third buildPayload flag, where the content and
        // interaction events pass false.
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, true, false, false);
        eventDispatcher.send("ad_start", payload);
    }

    public void adFirstQuarter()
    {
        if (payloadBuilder == null){
            return;
        }

        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, true, false, false);
        eventDispatcher.send("ad_first_quarter", payload);
    }

    public void contentStart(HashMap<String, String> args)
    {
        // get parameters of content and video from content meta data
        this.sendContentMetadata(args);

        if (payloadBuilder == null) {
            return;
        }

        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, false, false, false);
        eventDispatcher.send("content_start", payload);
    }

    public void adSecondQuarter()
    {
        if (payloadBuilder == null) {
            return;
        }
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, true, false, false);
        eventDispatcher.send("ad_second_quarter", payload);
    }


    public void programChanged(HashMap<String, String> args)
    {
        // get parameters from linear program meta data
        this.sendLinearMetadata(args);

        if (payloadBuilder == null) {
            return;
        }

        // Like program_changed, only playerLoaded and sendPlayingReport pass true as the fifth
        // flag.
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, false, true, true);
        eventDispatcher.send("program_changed", payload);
    }

    public void adThirdQuarter()
    {
        if (payloadBuilder == null) {
            return;
        }

        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, true, false, false);
        eventDispatcher.send("ad_third_quarter", payload);
    }

    public void addAdMetadata(HashMap<String, String> params)
    {
        if (payloadBuilder == null) {
            return;
        }
        // The params go only into the builder and are included in later payloads that ask for ad
        // params.
        payloadBuilder.buildAdParams(params);
    }


    public void sendContentMetadata(HashMap<String, String> args)
    {
        if (payloadBuilder == null) {
            return;
        }
        HashMap<String, String> defaultArgs = new HashMap<String, String>();
        // The default "main" is applied before args, so a content_type in args, such as "ad" from
        // adStart, is applied last.
        defaultArgs.put("content_type", "main");
        payloadBuilder.buildMediaParams(defaultArgs );
        payloadBuilder.buildMediaParams(args );
        payloadBuilder.buildVodParams(args);
        JSONObject vodMetadata = payloadBuilder.buildVodMetadataJson();
        String mediaId = args.get("media_id");
        if(mediaId == null){
            Log2.debug("CVASession", "No video id. Escape sending customer content metadata.");
            return;
        }

        String title = null;

        try {
            // getString throws when "title" is absent, leaving title null so the PUT is skipped.
            title = vodMetadata.getString("title");
        }catch (JSONException e){
            e.printStackTrace();
        }

        if(title == null){
            Log2.debug("CVASession", "No video title. Escape sending customer content metadata.");
            return;
        }
        // The PUT goes to the content path built from trackerId and media_id. It is skipped,
        // returning empty, when networkHost is still unset.
        eventDispatcher.sendCustomerPayload("put_content_start_metadata", vodMetadata, trackerId, mediaId);
    }

    public void reset()
    {
        if (payloadBuilder == null) {
            return;
        }
        // A disabled or invalid session returns above, so reset never brings it back to life.
        payloadBuilder = null;

        // A fresh builder drops media, ad, live and location params and keeps only device params,
        // now built with the config trackerId if one was given.
        payloadBuilder = new PayloadBuilder();
        payloadBuilder.buildDeviceParams(trackerId, accessKey);


        startTime = -1;
        bitrate = null;
        // The event dispatcher is kept, so events still queued for a missing network host survive
        // the reset.
        playbackTracker = new PlaybackTracker();
        lastReportTime = -1;
    }

    public void sendLinearMetadata(HashMap<String, String> args )
    {
        if (payloadBuilder == null) {
            return;
        }
        payloadBuilder.buildLiveParams(args );
        //customer specific meta data..
        payloadBuilder.buildLiveMetadataParams(args);
        JSONObject liveMetadata = payloadBuilder.buildLiveMetadataJson();
        String eventId = args.get("event_id");
        // The program id comes from "event_id" and becomes the last path segment of the PUT URL.
        if(eventId == null){
            Log2.debug("CVASession", "No video id. Escape sending customer linear metadata.");
            return;
        }

        String title = null;

        try {
            title = liveMetadata.getString("title");
        }catch (JSONException e){
            e.printStackTrace();
        }

        if(title == null){
            Log2.debug("CVASession", "No video title. Escape sending customer linear metadata.");
            return;
        }
        // This goes to the events path rather than the videos path used for content metadata.
        eventDispatcher.sendCustomerPayload("put_program_changed_metadata", liveMetadata, trackerId, eventId);
    }

    public void videoPause()
    {
        if (payloadBuilder == null) {
            return;
        }
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, false, false, false);
        eventDispatcher.send("interaction_video_pause", payload);
    }

    public void videoPlay()
    {
        if (payloadBuilder == null) {
            return;
        }
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, false, false, false);
        eventDispatcher.send("interaction_video_play", payload);
    }

    public void videoSeek()
    {
        if (payloadBuilder == null) return;
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, false, false, false);
        eventDispatcher.send("interaction_video_seek", payload);
    }

    public void videoStop()
    {
        if (payloadBuilder == null) {
            return;
        }
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, false, false, false);
        eventDispatcher.send("interaction_video_stop", payload);
    }

    public void playFail()
    {
        if (payloadBuilder == null) {
            return;
        }
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, false, false, false);
        eventDispatcher.send("play_fail", payload);
    }

    public void playerLoaded()
    {
        if (payloadBuilder == null) {
            return;
        }
        // player_loaded is the only event that passes true for all five buildPayload flags.
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, true, true, true);
        eventDispatcher.send("player_loaded", payload);
    }

    public void rebuffer()
    {
        if (payloadBuilder == null) {
            return;
        }
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, false, false, false);
        eventDispatcher.send("rebuffer", payload);
    }

    public void videoComplete()
    {
        // Passing sendPlaying false forces a final playing report with hot spots, whatever the
        // heartbeat, before video_complete is queued.
        sendPlayingReport(false, true);
        if (payloadBuilder == null) {
            return;
        }
        HashMap<String, String> payload = payloadBuilder.buildPayload(null, true, true, false, false, false);
        eventDispatcher.send("video_complete", payload);
    }

    public void videoStart()
    {
        HashMap<String, String> qos = new HashMap<String, String>();

        if (startTime != -1) {
            // The value is the gap in milliseconds since markStartTime: marking at 1000 and
            // starting at 3500 sends "2500". Clearing startTime means only the first videoStart
            // after a mark reports it.
            qos.put("q:start_time", String.valueOf(System.currentTimeMillis() - startTime));
            startTime = -1;
        }

        ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
        // When no start was marked the list still holds an empty map, and the payload is built
        // without a start time.
        arrayList.add(qos);

        if (payloadBuilder == null) {
            return;
        }
        HashMap<String, String> payload = payloadBuilder.buildPayload(arrayList, true, true, false, false, false);
        eventDispatcher.send("video_start", payload);
    }

    public void markStartTime()
    {
        // This has no payloadBuilder check, so marking works even on a disabled session, though
        // videoStart then sends nothing.
        startTime = System.currentTimeMillis();
    }

}
