/*
 * Runs one video load end to end and prints the controller's final status. The rig starts the SDK
 * with the app key and loads the given video. It then drives the main looper until the playlist
 * completes, the load fails, authorization fails, or the time limit runs out.
 */
package examples;

import jalvilix.core.PlayerEvent;
import jalvilix.core.SdkEvent;
import jalvilix.core.SdkTestRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The video SDK's start: the stand-in server (data folder -Ddata, default stubs/server-data),
 * JalvilixConfig.init (-Danvack, default basic), a PlayerUiView in an Activity, VideoSdk.init with
 * listeners that print every SDK and player event, controller.initPlayer, controller.load(-Dvideo:
 * an MCP id, default vod1, or a URL, which loads as VIDEO_TYPE_URL), then the main looper runs
 * until the playlist ends, the load fails, or -Dseconds (default 120) of playback time pass.
 * -Dlog=true prints the SDK's log too.
 *
 * mvn -B test -Dtest=VideoSdkExample -Dvideo=vod1
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSdkExample {

    @Test
    public void run() throws Exception {
        SdkTestRig rig = new SdkTestRig();
        rig.echo = System.out;
        try {
            rig.start(System.getProperty("anvack", SdkTestRig.ANVACK), null);
            rig.load(System.getProperty("video", "vod1"));
            // Long.getLong reads -Dseconds as seconds, so the default 120 becomes a 120000 ms
            // limit. runUntil's result is not checked, so a timeout still prints the status.
            rig.runUntil(() -> rig.has(PlayerEvent.VIDEO_PLAYLIST_COMPLETED) || rig.has(SdkEvent.VIDEO_LOAD_FAILURE)
                    || rig.has(SdkEvent.AUTHZ_ERROR), Long.getLong("seconds", 120) * 1000);
            System.out.println("[status] " + rig.controller().getStatus());
        } finally {
            rig.close();
        }
    }
}
