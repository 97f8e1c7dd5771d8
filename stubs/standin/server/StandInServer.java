/*
 * Stand-in (stubs/): the servers that the SDKs talk to - the anvack base config, the video, time,
 * TVE and event-metadata APIs, the media, VAST and TTML files, the ad placements, and the analytics
 * and tracking endpoints - as one small HTTP server on 127.0.0.1 that serves a data folder.
 *
 * A request for /a/b is answered with the file <data>/a/b, else <data>/a/b.json; "{{HOST}}" in a
 * text file becomes this server's host:port, so the data can link to the server itself, and
 * "{{XURL}}" the stream address that the request posted (a direct-URL plan request). /time
 * answers the server time. An ad placement answer leaves out the ads that the request's ntv_atf /
 * ntv_ctf / ntv_avtf say the SDK already has, so each request gets the next ad. Everything else
 * (analytics beacons, tracking pixels) gets 204. Every request is logged, with its body, to
 * standard output and kept in requests().
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private final HttpServer server;
    private final File dataDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 that serves dataDir; port 0 takes a free port. */
    public static StandInServer start(File dataDir, int port) throws IOException {
        return new StandInServer(dataDir, port);
    }

    /** http://127.0.0.1:port */
    public String baseUrl() {
        return "http://" + host();
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request so far, as "METHOD /path?query" followed by " <body>" when it had one. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        String line = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (body.length == 0 ? "" : " " + new String(body, StandardCharsets.UTF_8));
        requests.add(line);
        System.out.println("[stand-in server] " + line);

        if (path.equals("/time")) {
            send(exchange, 200, "application/json",
                    ("{\"server_time\":\"" + System.currentTimeMillis() / 1000 + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = resolve(path);
        if (file == null) {
            send(exchange, 204, null, new byte[0]);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        String type = contentType(file.getName());
        if (type.startsWith("text/") || (type.startsWith("application/") && !type.endsWith("octet-stream"))) {
            content = new String(content, StandardCharsets.UTF_8).replace("{{HOST}}", host())
                    .replace("{{XURL}}", postedXurl(body)).getBytes(StandardCharsets.UTF_8);
            if (query != null && query.contains("ntv_")) {
                content = filterPlacements(new String(content, StandardCharsets.UTF_8), query)
                        .getBytes(StandardCharsets.UTF_8);
            }
        }
        send(exchange, 200, type, content);
    }

    /**
     * The ad server's placement answer leaves out the placements whose ad the SDK says it already
     * has: ntv_atf (ad ids), ntv_ctf (campaign ids) and ntv_avtf (advertiser ids), comma-separated.
     */
    private static String filterPlacements(String text, String query) {
        String[][] filters = {{"ntv_atf", "adId"}, {"ntv_ctf", "campaignId"}, {"ntv_avtf", "advertiserId"}};
        try {
            JSONObject json = new JSONObject(text);
            JSONArray placements = json.optJSONArray("placements");
            if (placements == null) {
                return text;
            }
            JSONArray kept = new JSONArray();
            for (int i = 0; i < placements.length(); i++) {
                JSONObject ad = placements.getJSONObject(i).optJSONObject("ad");
                boolean had = false;
                for (String param : query.split("&")) {
                    String[] kv = param.split("=", 2);
                    for (String[] filter : filters) {
                        if (ad != null && kv.length == 2 && kv[0].equals(filter[0]) && Arrays.asList(
                                URLDecoder.decode(kv[1], "UTF-8").split(",")).contains(ad.optString(filter[1]))) {
                            had = true;
                        }
                    }
                }
                if (!had) {
                    kept.put(placements.get(i));
                }
            }
            return json.put("placements", kept).toString();
        } catch (JSONException | IOException e) {
            return text;
        }
    }

    /** The stream address that a plan request posts as content.xurl, escaped for a JSON string. */
    private static String postedXurl(byte[] body) {
        try {
            String quoted = JSONObject.quote(new JSONObject(new String(body, StandardCharsets.UTF_8))
                    .getJSONObject("content").getString("xurl"));
            return quoted.substring(1, quoted.length() - 1);
        } catch (JSONException e) {
            return "";
        }
    }

    private File resolve(String path) throws IOException {
        if (path.contains("..")) {
            return null;
        }
        File file = new File(dataDir, path);
        if (!file.isFile()) {
            file = new File(dataDir, path + ".json");
        }
        return file.isFile() ? file : null;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (n.endsWith(".mpd")) return "application/dash+xml";
        if (n.endsWith(".xml") || n.endsWith(".vast") || n.endsWith(".ttml")) return "application/xml";
        if (n.endsWith(".html")) return "text/html";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".vtt") || n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".ts")) return "video/mp2t";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] content) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server alone: args [data folder] [port]. */
    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/server-data");
        StandInServer s = start(data, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving " + data.getAbsolutePath() + " at " + s.baseUrl());
        Thread.currentThread().join();
    }
}
