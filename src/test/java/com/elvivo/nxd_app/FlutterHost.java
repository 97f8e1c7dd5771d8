/*
 * Plays the Flutter engine and the Dart side for the plug-in under Robolectric. The constructor
 * attaches the plug-in to a messenger and an Activity and collects the view factories it
 * registers, and createView builds the platform view through the registered factory and opens the
 * Dart end of its method channel. send turns one script line into a host step or a method call,
 * call runs the main looper until the reply arrives, and every call the view sends back is
 * appended to calls, which names, count, inOrder and last then query. dispose and close tear the
 * view and the server down.
 */
package com.elvivo.nxd_app;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import jalvilix.core.SdkTestRig;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;

/**
 * The host's (Flutter engine's and Dart's) part for the plug-in, under Robolectric, for tests and
 * the example:
 *
 * <pre>
 * FlutterHost host = new FlutterHost(dataDir);  // stand-in server (SdkTestRig), Activity, plug-in attached
 * host.createView(0, null);                     // view "nxd/jalvilix_video" with {appKey: basic, secKey}
 * host.send("load {\"videoId\":\"vod1\", ...}"); // one line of a calls file; the reply is returned
 * host.waitFor("onEnd", 60000);                  // runs the main looper until the view sends onEnd
 * host.calls, host.names(), host.last("adPodStarted"), host.inOrder(...), host.rig.requested("GET /x");
 * host.close();                                  // in @After: disposes of the view, stops the server
 * </pre>
 *
 * Every call that comes back on "flanvato&lt;id&gt;" is kept in {@link #calls} (printed to
 * {@link #echo} when set) and answered with success(null).
 */
public class FlutterHost {
    public static final String VIEW_TYPE = "nxd/jalvilix_video";
    /** What send returns for a call the view answers with notImplemented. */
    public static final String NOT_IMPLEMENTED = "<notImplemented>";

    public final SdkTestRig rig;
    public final Activity activity;
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final Map<String, PlatformViewFactory> factories = new HashMap<>();
    public final JalvilixPlugin plugin = new JalvilixPlugin();
    /**
     * Copy-on-write, so iterating in names, count and last never fails when the view appends a
     * call during the scan.
     */
    public final List<MethodCall> calls = new CopyOnWriteArrayList<>();
    public PrintStream echo;
    public PlatformView view;
    private MethodChannel dart;

    public FlutterHost(File dataDir) {
        rig = new SdkTestRig(dataDir);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger,
                (type, factory) -> factories.putIfAbsent(type, factory) == null));
        // The Activity binding is a lambda that returns the same Activity on every call.
        plugin.onAttachedToActivity(() -> activity);
    }

    /**
     * Creates the platform view as Flutter does (creation params through the factory's codec),
     * puts it in the Activity and listens on its channel; params null means {appKey: basic,
     * secKey: this rig's key}.
     */
    public PlatformView createView(int id, Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>();
            params.put("appKey", SdkTestRig.ANVACK);
            params.put("secKey", rig.securityKey);
        }
        PlatformViewFactory factory = factories.get(VIEW_TYPE);
        // Round-tripping params through the factory's own codec hands the factory values of the
        // types Flutter would decode, not the Java map as built here.
        Object args = factory.getCreateArgsCodec().decodeMessage(factory.getCreateArgsCodec().encodeMessage(params));
        view = factory.create(activity, id, args);
        activity.setContentView(view.getView());
        // The channel name carries the view id, for example "flanvato3" for id 3; a later
        // createView replaces dart, so call always uses the newest view's channel.
        dart = new MethodChannel(messenger.getPeer(), "flanvato" + id);
        dart.setMethodCallHandler((call, result) -> {
            calls.add(call);
            if (echo != null) {
                echo.println("[flanvato" + id + "] " + call.method + (call.arguments == null ? "" : " " + call.arguments));
            }
            // Every call from the view is answered with success(null), whatever its method.
            result.success(null);
        });
        return view;
    }

    /**
     * Runs one line of a calls file: "&lt;method&gt; [JSON arguments]" is sent on the channel and its
     * reply returned; "wait &lt;s&gt;", "until &lt;call&gt; [&lt;s&gt;]" and "dispose" are host steps.
     */
    public Object send(String line) throws JSONException {
        // The line is split at the first run of whitespace only, so "pause {\"skipAds\":true}"
        // gives the method "pause" and the whole JSON as rest; "{{HOST}}" in the rest becomes the
        // server's host.
        String[] parts = line.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].replace("{{HOST}}", rig.server.host()) : null;
        switch (parts[0]) {
            case "wait":
                // Seconds become simulated milliseconds: "wait 2" runs the looper for 2000 ms with
                // a condition that never holds.
                rig.runUntil(() -> false, (long) (Double.parseDouble(rest) * 1000));
                return null;
            case "until": {
                String[] until = rest.split("\\s+");
                // With no second field the wait defaults to 60000 ms; "until onEnd 5" waits 5000
                // ms.
                return waitFor(until[0], until.length > 1 ? (long) (Double.parseDouble(until[1]) * 1000) : 60000);
            }
            case "dispose":
                dispose();
                return null;
            default:
                // A bare method sends null arguments; otherwise the rest is parsed as one JSON
                // value, so "seek 5000.0" passes a Double.
                return call(parts[0], rest == null ? null : toValue(new JSONTokener(rest).nextValue()));
        }
    }

    /** Sends a method call as Dart does and runs the main looper until its reply comes. */
    public Object call(String method, Object arguments) {
        // The one-slot array lets the anonymous result write a reply that the condition below can
        // poll.
        Object[] reply = new Object[1];
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // A null success is stored as the string "null" so that it differs from no reply
                // yet.
                reply[0] = result == null ? "null" : result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // If no reply comes within 10000 simulated ms, the method returns null.
        rig.runUntil(() -> reply[0] != null, 10000);
        if (echo != null) {
            echo.println("[reply] " + method + " -> " + reply[0]);
        }
        return reply[0];
    }

    /**
     * Returns true once any call named method has arrived and false if simMs elapse first; a call
     * recorded earlier satisfies it at once.
     */
    public boolean waitFor(String method, long simMs) {
        return rig.runUntil(() -> last(method) != null, simMs);
    }

    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (MethodCall c : calls) {
            names.add(c.method);
        }
        return names;
    }

    public int count(String method) {
        int n = 0;
        for (MethodCall c : calls) {
            if (c.method.equals(method)) n++;
        }
        return n;
    }

    /** Whether the first call of each method came back, in this order. */
    public boolean inOrder(String... methods) {
        List<String> names = names();
        int at = -1;
        for (String m : methods) {
            // Only first occurrences count, and an absent method gives -1, which fails at once;
            // for names [a, b, a], inOrder(b, a) fails because the first index of a, 0, is not
            // after that of b, 1.
            int i = names.indexOf(m);
            if (i <= at) {
                return false;
            }
            at = i;
        }
        return true;
    }

    /**
     * Returns the latest call with this method, or null when none came back.
     */
    public MethodCall last(String method) {
        MethodCall found = null;
        for (MethodCall c : calls) {
            if (c.method.equals(method)) found = c;
        }
        return found;
    }

    /** Dart drops the view: the host disposes of it (once). */
    public void dispose() {
        // Clearing view turns repeat calls into no-ops, so close can follow an explicit dispose.
        if (view != null) {
            view.dispose();
            view = null;
        }
    }

    public void close() {
        dispose();
        // A short run after disposing lets pending main-looper work finish before the server
        // stops.
        rig.runUntil(() -> false, 100);
        rig.close();
    }

    /** JSON as the standard codec carries Dart's values: objects as HashMap, arrays as ArrayList. */
    static Object toValue(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toValue(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; numbers and strings pass through as the tokener
        // parsed them.
        return json == JSONObject.NULL ? null : json;
    }
}
