package app.analytics.session;

import media.player.sdk.analytics.plugins.cva.tracker.util.HttpClient;
import media.player.sdk.analytics.plugins.cva.tracker.util.Log2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Holds payloads until a stream host is known from TrackerConfig, then sends them one per request.
 */
public class EventDispatcher {

    private Queue pendingEvents;
    private Boolean debugMode = Boolean.FALSE;

    public
    EventDispatcher(){
        pendingEvents = new LinkedList<HashMap<String,String>>();
    }

    public
    void setDebugMode(Boolean debugMode_)
    {
        // Debug mode is not applied here; events are always sent.
    }

    /**
     * Queue the payload and send all queued payloads. If the network host is not available yet, they stay queued.
     */
    public String
    send(String eventName, Map<String,String> payload)
    {
        return dispatchEvent(eventName,payload,Boolean.FALSE);
    }

    public String
    dispatchEvent(String eventName, Map<String,String> payload,Boolean systemEvent)
    {
        // Add event id.
        HashMap<String,String> payloadWithEventId = new HashMap<String,String>(payload);
        // The event name goes into a copy under "e:id", so the caller's map is not changed.
        payloadWithEventId.put("e:id",eventName);

        // Add payload to queue.
        pendingEvents.add(payloadWithEventId);

        // Queuing comes before this check, so a payload given while networkHost is null is kept and
        // flushed by the first later call that sees a host.
        String networkHost = TrackerConfig.getInstance().networkHost;
        if( networkHost == null){
            Log2.warn("CVAEventDispatcher", "networkHost is not available. Event PayLoad is queued.");
            return "";
        }

        String response = "";
        // Send all queued payloads.
        while (pendingEvents.isEmpty() != true) {
            // Events leave in arrival order, and every queued payload is polled even when it
            // cannot be sent, so one call empties the whole backlog.
            HashMap<String, String> event = (HashMap<String, String>) pendingEvents.poll();
            response = HttpClient.buildUrl((TrackerConfig.getInstance().networkHost), event);
            if(response == null || response.length() == 0) {
                Log2.warn("CVAEventDispatcher", "Unable to send report.");
            } else if (!debugMode ){
                response += "&ct=" + String.valueOf(System.currentTimeMillis());
                HttpClient.request(response);
            }
        }

        // Only the URL of the last event in the queue is returned, or "" when the queue was empty
        // or the host was missing.
        return response;
    }


    /**
     * Dispatch customer payload data to the network host.
     */
    public String
    sendCustomerPayload(String eventName, JSONObject payload, String trackerId, String customerId){
        String networkHost = TrackerConfig.getInstance().networkHost;
        if( networkHost == null){
            Log2.warn("CVAEventDispatcher","networkHost is not available yet. Dispatching customer payload JsonObject failed.");
            return "";
        }

        String url = null;
        if(eventName.equals("put_content_start_metadata")){
            url = networkHost + "/v1alpha/trackers/" + trackerId + "/videos/" + customerId;
        }else if(eventName.equals("put_program_changed_metadata")){
            url = networkHost + "/v1alpha/trackers/" + trackerId + "/events/" + customerId;
        }else{
            // Any other event name sends nothing and returns null, unlike the "" returned when
            // there is no host.
            return null;
        }
        url += "?ct=" + String.valueOf(System.currentTimeMillis());
        HttpClient.putJson(url, payload);
        return url;
    }

}
