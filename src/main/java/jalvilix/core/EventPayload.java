package jalvilix.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventPayload holds the content and playback properties
 * passed along when loading a video.
 */
public class EventPayload {

    /**
     * Content information object.
     * */
    public final ContentInfo content = new ContentInfo();

    /**
     * Playback information object.
     * */
    public final PlaybackInfo playback = new PlaybackInfo();

    /**
     * JSON object with extra information.
     * */
    public JSONObject customData = new JSONObject();

    /**
     * JSON object with extra information for chromecast.
     * */
    public JSONObject chromecastUserData = new JSONObject();

    /**
     * Private so that instances come only from create().
     */
    private EventPayload() {}

    /**
     * Factory method to create an instance
     *
     * @return Instance of EventPayload.
     */
    public static EventPayload create() {
        return new EventPayload();
    }


    /**
     * Inner (non-static) class, so an instance always belongs to one EventPayload.
     */
    public class ContentInfo {

        /**
         * The description of the video content.
         *
         * default value: empty string ""
         */
        public String description = "";

        /**
         * The title of the video content.
         *
         * default value: empty string ""
         */
        public String title = "";
    }


    public class PlaybackInfo {

        /**
         * The initial time in seconds when playing the video.
         *
         * default value: 0
         */
        public long startFromSec = 0;

        /**
         * Muted playback of the video.
         *
         * default value: false
         */
        public boolean muted = false;

        /**
         * Automatic playback
         *
         * default value: true
         */
        public boolean autoPlay = true;

        /**
         * Starting eventId when playing the video
         *
         */
        public String startFromEventId = "";

        /**
         * Ad tag URL sent with the video request; empty for none.
         *
         * default value: empty string ""
         */
        public String adTag = "";
    }


    /**
     * Serializes for logging or transport; on a JSONException it returns an empty string rather
     * than throwing.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        JSONObject contentInfo = new JSONObject();
        JSONObject videoInfo = new JSONObject();
        String data = "";

        try {

            contentInfo.put("description", content.description);
            contentInfo.put("title", content.title);
            json.put("contentInfo", contentInfo);

            // Key names differ from the field names: startFromSec is written as "startFromInSec"
            // and muted as "isMute"; autoPlay is not written at all.
            videoInfo.put("startFromInSec", playback.startFromSec);
            videoInfo.put("startFromEventId", playback.startFromEventId);
            videoInfo.put("isMute", playback.muted);
            json.put("videoInfo", videoInfo);

            json.put("customData", customData);
            json.put("chromecastUserData", chromecastUserData);

            // Indents with one space per level.
            data = json.toString(1);

        } catch (JSONException e) {
            // Ignored
        }

        return data;
    }

}
