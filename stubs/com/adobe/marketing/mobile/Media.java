/* Stand-in (stubs/): the Media (Media Analytics) extension of Adobe's Experience Platform Mobile
   SDK (Media 2.x), which is not served on Maven Central. It builds the media, ad break, ad, chapter
   and QoE info maps the tracker hands to MediaTracker, and creates MediaTrackers that keep and
   log what they are told. */
package com.adobe.marketing.mobile;

import java.util.HashMap;

public class Media {

    /**
     * Only Video; Adobe's MediaType also has Audio.
     */
    public enum MediaType {
        Video
    }

    /**
     * Adobe's Event also has AdSkip and ChapterSkip, which this stub lacks.
     */
    public enum Event {
        AdBreakStart,
        AdBreakComplete,
        AdStart,
        AdComplete,
        ChapterStart,
        ChapterComplete,
        SeekStart,
        SeekComplete,
        BufferStart,
        BufferComplete,
        BitrateChange
    }

    private Media() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension("Media");
    }

    public static MediaTracker createTracker() {
        return new MediaTracker();
    }

    /**
     * The content of a session: name, id, length in seconds ("vod" or "live" stream).
     */
    public static HashMap<String, Object> createMediaObject(String name, String id, double length,
            String streamType, MediaType mediaType) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("media.name", name);
        info.put("media.id", id);
        info.put("media.length", length);
        info.put("media.streamType", streamType);
        info.put("media.type", mediaType);
        return info;
    }

    /**
     * An ad break: its name, its position (1 for the first break) and its start time in seconds.
     */
    public static HashMap<String, Object> createAdBreakObject(String name, long position, double startTime) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("adBreak.name", name);
        info.put("adBreak.position", position);
        info.put("adBreak.startTime", startTime);
        return info;
    }

    /**
     * An ad: name, id, position in its break (from 1) and length in seconds.
     */
    public static HashMap<String, Object> createAdObject(String name, String id, long position, double length) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("ad.name", name);
        info.put("ad.id", id);
        info.put("ad.position", position);
        info.put("ad.length", length);
        return info;
    }

    /**
     * A chapter: name, position (from 1), length and start time in seconds.
     */
    public static HashMap<String, Object> createChapterObject(String name, long position, double length,
            double startTime) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("chapter.name", name);
        info.put("chapter.position", position);
        info.put("chapter.length", length);
        info.put("chapter.startTime", startTime);
        return info;
    }

    /**
     * Quality of experience: bitrate, startup time in seconds, frame rate and dropped frames.
     */
    public static HashMap<String, Object> createQoEObject(long bitrate, double startupTime, double fps,
            long droppedFrames) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("qoe.bitrate", bitrate);
        info.put("qoe.startupTime", startupTime);
        info.put("qoe.fps", fps);
        info.put("qoe.droppedFrames", droppedFrames);
        return info;
    }
}
