/*
 * Plays the Flutter side against FlutterHost. It creates one platform view from an app key and the
 * rig's security key, then replays a text file of channel calls line by line, echoing each call
 * before sending it. The data folder, app key and call file come from system properties with
 * defaults. close runs in a finally, so the host is released even when a call throws.
 */
package examples;

import com.elvivo.nxd_app.FlutterHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Flutter plug-in's start, with this class playing the host (the Flutter engine and Dart): the
 * stand-in server (data folder -Ddata, default stubs/server-data), JalvilixPlugin attached to an
 * engine binding and an Activity, the platform view "nxd/jalvilix_video" created with {appKey:
 * -Danvack (default basic), secKey}, then the calls of the file -Dcalls (default
 * stubs/server-data/flutter/calls.txt) sent one by one: "&lt;method&gt; [JSON arguments]", or the
 * host's steps "wait &lt;s&gt;", "until &lt;call&gt; [&lt;s&gt;]", "dispose". Every call that
 * comes back on channel "flanvato0" is printed. -Dlog=true prints the SDK's log too.
 *
 * mvn -B test -Dtest=FlutterHostExample -Dcalls=stubs/server-data/flutter/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {

    @Test
    public void run() throws Exception {
        // The data folder is resolved relative to the working directory the test runs in.
        FlutterHost host = new FlutterHost(new File(System.getProperty("data", "stubs/server-data")));
        host.echo = System.out;
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("appKey", System.getProperty("anvack", "basic"));
            params.put("secKey", host.rig.securityKey);
            host.createView(0, params);
            File calls = new File(System.getProperty("calls", "stubs/server-data/flutter/calls.txt"));
            // Lines that are blank, or start with # after trimming, are skipped; send receives the
            // original untrimmed line.
            for (String line : Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    System.out.println("[call] " + line.trim());
                    host.send(line);
                }
            }
        } finally {
            host.close();
        }
    }
}
