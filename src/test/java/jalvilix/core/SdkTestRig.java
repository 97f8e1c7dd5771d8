package jalvilix.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import app.analytics.DeviceDetector.AnalyticsEventListener;
import app.analytics.DeviceDetector.AnalyticsEventType;
import app.player.api.PlayerController;
import com.jalvilix.androidsdk.player.PlayerUiView;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import standin.server.StandInServer;

/**
 * The video SDK's start, as an app runs it, for tests and examples (under Robolectric).
 *
 * <pre>
 * &#64;Rule public final SdkTestRig rig = new SdkTestRig(); // stand-in server on stubs/server-data (or -Ddata)
 * rig.initConfig("basic", null);               // JalvilixConfig.init against the server
 * rig.initSdk();                               // Activity + PlayerUiView, VideoSdk.init, initPlayer
 * rig.start("basic", null);                    // both
 * rig.load("vod1");                            // MCP id; "http..." loads as VIDEO_TYPE_URL
 * rig.waitFor(PlayerEvent.VIDEO_ENDED, 60000); // drives the main looper (simulated ms)
 * rig.has(SdkEvent.VIDEO_LOAD_SUCCESS); rig.last(...).data; rig.requested("GET /time");
 * rig.close();                                 // after the test (as a rule): closes the SDK, stops the server
 * </pre>
 *
 * new SdkTestRig(SdkTestRig.dataWith("video/x.json", "{...}")) serves the shipped data plus a test's
 * own files.
 *
 * Every SDK and player event is kept in {@link #events} (and printed to {@link #echo} when set),
 * every library (analytics) event that the SDK's handlers passed on in {@link #library};
 * -Dlog=true prints the SDK's log (android.util.Log) too.
 * The main looper is paused under Robolectric: {@link #runUntil} idles it in 25 ms steps of the
 * simulated clock (which the stand-in player plays by) with a short real sleep between steps, so
 * background threads (requests, HTTP) move on too. Each rig inits the config with its own security
 * key, so a test never sees the config (or the server port) of an earlier test.
 *
 * Timing: System.currentTimeMillis() stays real time here (the SDK's timeouts and failover interval
 * use it); the player polls (playhead, stalls) every 200 ms of real time, about once a simulated
 * second. Wait for events rather than polling controller().getStatus() while a video plays: it takes
 * the player's lock, which the poll holds while it waits for the main looper (3 s stalls).
 */
public class SdkTestRig extends ExternalResource {
    public static final String ANVACK = "basic";

    /** Simulated time per looper step; each step also sleeps 10 ms of real time. */
    private static final long STEP_MS = 25;

    /**
     * Shared by all rigs in the JVM, so the first rig gets key standin-key-1, the next
     * standin-key-2, and no two rigs share a key.
     */
    private static final AtomicInteger runs = new AtomicInteger();

    /** One SDK or player event: its type (SdkEvent or PlayerEvent), message and data. */
    public static class Event {
        public final Enum<?> type;
        public final String message;
        public final Bundle data;

        Event(Enum<?> type, String message, Bundle data) {
            this.type = type;
            this.message = message;
            this.data = data;
        }

        @Override
        public String toString() {
            // A null message is dropped together with its quotes, so such an event prints as its
            // type followed by the Bundle's own text.
            return type + (message == null ? "" : " \"" + message + "\"") + " " + data;
        }
    }

    public final StandInServer server;
    /**
     * Copy-on-write because SDK and server threads append while the test thread scans. Each scan
     * works on a snapshot, and that is also what lets take remove entries in the middle of its
     * loop without a ConcurrentModificationException.
     */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final List<Event> library = new CopyOnWriteArrayList<>();
    public final String securityKey = "standin-key-" + runs.incrementAndGet();
    public PrintStream echo;
    /**
     * Filled lazily by activity(), so it stays null until initConfig or initSdk has run; code that
     * reads the field directly must come after one of them.
     */
    public Activity activity;
    public PlayerUiView view;
    public VideoSdk sdk;

    public SdkTestRig() {
        this(new File(System.getProperty("data", "stubs/server-data")));
    }

    public SdkTestRig(File dataDir) {
        // Set before the server starts, so the SDK's log from its very first call goes to standard
        // output.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        // Wrapped unchecked because tests build the rule in a field initializer, which cannot
        // throw a checked exception.
        try {
            server = StandInServer.start(dataDir, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // These properties are JVM-wide, so each new rig overwrites them with its own server's
        // address for everything that reads them afterwards.
        System.setProperty("jalvilix.config.url", server.baseUrl());
        System.setProperty("cva.host.url", server.baseUrl() + "/cva");
    }

    /**
     * A copy of stubs/server-data in a temporary folder (deleted on exit), with more files given as
     * path, text, path, text, ... (e.g. "video/err.json", "{...}"), for a test's own answers.
     */
    public static File dataWith(String... pathsAndTexts) {
        // Files.walk visits a folder before its contents, so each directory exists before files
        // are copied into it. The root relativizes to an empty path and resolves to the temp
        // folder itself, where createDirectories does nothing.
        try {
            Path from = Paths.get("stubs/server-data");
            Path to = Files.createTempDirectory("server-data");
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Path copy = to.resolve(from.relativize(f).toString());
                    if (Files.isDirectory(f)) Files.createDirectories(copy); else Files.copy(f, copy);
                }
            }
            // Arguments are taken in pairs, and a trailing path with no text is skipped, so
            // dataWith("a.json", "{}", "b.json") writes only a.json. Files.write with no options
            // replaces a shipped file of the same path.
            for (int i = 0; i + 1 < pathsAndTexts.length; i += 2) {
                Path file = to.resolve(pathsAndTexts[i]);
                Files.createDirectories(file.getParent());
                Files.write(file, pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            // deleteOnExit deletes in reverse order of registration, and the walk registers
            // folders before their contents, so files go before the folders that hold them.
            try (Stream<Path> files = Files.walk(to)) {
                files.forEach(f -> f.toFile().deleteOnExit());
            }
            return to.toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A URL on the stand-in server, e.g. url("/media/vod1.m3u8"). */
    public String url(String path) {
        return server.baseUrl() + path;
    }

    /** The stand-in server's requests so far that start with prefix (e.g. "GET /time"). */
    public List<String> requests(String prefix) {
        // Requests keep the server's order and are matched by plain prefix, so "GET /time" also
        // matches "GET /time?anvack=basic".
        List<String> found = new ArrayList<>();
        for (String r : server.requests()) {
            if (r.startsWith(prefix)) found.add(r);
        }
        return found;
    }

    public boolean requested(String prefix) {
        return !requests(prefix).isEmpty();
    }

    public void initConfig(String anvack, JSONObject userConfig) {
        // This goes through activity(), so when called first it is what creates the rig's
        // Activity.
        JalvilixConfig.init(activity(), anvack, securityKey, userConfig);
    }

    /**
     * Puts a PlayerUiView in an Activity, inits the SDK with recording listeners, and initPlayer;
     * a handler at the end of the SDK's list records the library events.
     */
    public VideoSdk initSdk() {
        // activity() here also sets the activity field that the next lines read directly.
        view = new PlayerUiView(activity());
        activity.setContentView(view);
        // Both callbacks feed the same events list. The first has no message argument, so its
        // events carry a null message.
        sdk = VideoSdk.init(activity, (event, args) -> record(event, null, args),
                (event, msg, args) -> record(event, msg, args));
        ((VideoSdkImpl) sdk).handlers.add(new AnalyticsEventListener() {
            @Override
            public boolean onEnumEvent(AnalyticsEventType type, Bundle data) {
                library.add(new Event(type, null, data));
                return false;
            }
        });
        sdk.controller.initPlayer(activity, view);
        return sdk;
    }

    public VideoSdk start(String anvack, JSONObject userConfig) {
        initConfig(anvack, userConfig);
        return initSdk();
    }

    public PlayerController controller() {
        return sdk.controller;
    }

    /**
     * Loads an MCP id, or a URL (an HLS VOD unless it is a .mp4/.mpd) as VIDEO_TYPE_URL; "{{HOST}}"
     * in it becomes the stand-in server's host:port.
     */
    public boolean load(String video) throws JSONException {
        // The placeholder is replaced for MCP ids too, before the http check.
        video = video.replace("{{HOST}}", server.host());
        if (!video.startsWith("http")) {
            return controller().load(video, VideoType.VIDEO_TYPE_MCP, EventPayload.create());
        }
        String format = video.contains(".mp4") ? "mp4" : video.contains(".mpd") ? "mpd" : "hls";
        // isVod is always true here, so a live URL has to go through controller().load directly
        // with isVod false.
        JSONObject info = new JSONObject().put("url", video).put("isVod", true).put("video_format", format);
        return controller().load(info.toString(), VideoType.VIDEO_TYPE_URL, EventPayload.create());
    }

    /** Drives the main looper until done, or until simMs of simulated time have passed. */
    public boolean runUntil(BooleanSupplier done, long simMs) {
        // The bound is inclusive: simMs 100 runs five steps at t = 0, 25, 50, 75 and 100, idling
        // 125 simulated ms in all, and simMs 0 still runs one step.
        for (long t = 0; t <= simMs; t += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // The real sleep gives request and HTTP threads time to finish work that the next
                // looper step then picks up.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false, whatever done would say.
                return false;
            }
        }
        // A last idle runs what is due at the current simulated time without moving the clock, and
        // then done decides the result.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    public boolean waitFor(Enum<?> type, long simMs) {
        // has looks at every event since the rig started, so one recorded earlier satisfies this
        // at once. To wait for a new one, clear events or compare count before and after.
        return runUntil(() -> has(type), simMs);
    }

    public boolean has(Enum<?> type) {
        return last(type) != null;
    }

    /** How many events of the type (SDK, player or library) came so far. */
    public int count(Enum<?> type) {
        int n = 0;
        // An AnalyticsEventType is searched in library and any other type in events; enum
        // constants compare by identity.
        for (Event e : type instanceof AnalyticsEventType ? library : events) {
            if (e.type == type) n++;
        }
        return n;
    }

    public Event last(Enum<?> type) {
        Event found = null;
        // Walks the whole list and keeps the latest match, giving null when none has come.
        for (Event e : type instanceof AnalyticsEventType ? library : events) {
            if (e.type == type) found = e;
        }
        return found;
    }

    /** The position of the last VIDEO_PLAYHEAD, -1 before any. */
    public long playhead() {
        Event e = last(PlayerEvent.VIDEO_PLAYHEAD);
        // Bundle.getLong gives 0 when the event has no position key.
        return e == null ? -1 : e.data.getLong("position");
    }

    /** Waits for the SDK to hand on what was posted, then takes out the library events of the type. */
    public List<Bundle> take(AnalyticsEventType type) {
        // done never holds, so this always idles the full 150 ms (seven steps plus the final idle)
        // before the list is read.
        runUntil(() -> false, 150);
        List<Bundle> found = new ArrayList<>();
        for (Event e : library) {
            if (e.type == type) {
                found.add(e.data);
                // Removed so that a later take does not return the same Bundle again; the loop
                // iterates a snapshot, so the removal does not disturb it.
                library.remove(e);
            }
        }
        return found;
    }

    /** Closes the SDK (once) and stops the server. */
    public void close() {
        if (sdk != null) {
            // Cleared so that a second close skips sdk.close; a test that closes the SDK itself
            // must clear the field too. The idle then runs what the close posted to the main
            // looper.
            sdk.close();
            sdk = null;
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server is stopped on every call, whether or not an SDK was up.
        server.stop();
    }

    @Override
    protected void after() {
        close();
    }

    private Activity activity() {
        if (activity == null) {
            // setup() takes the Activity through create, start and resume before any view is set
            // on it.
            activity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        return activity;
    }

    private boolean record(Enum<?> type, String msg, Bundle args) {
        Event e = new Event(type, msg, args);
        events.add(e);
        if (echo != null) {
            echo.println("[event] " + e);
        }
        return false;
    }
}
