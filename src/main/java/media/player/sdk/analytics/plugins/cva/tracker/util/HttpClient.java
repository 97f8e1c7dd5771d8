/*
 * Blocking HTTP helpers built on HttpURLConnection. request GETs a URL and returns the body only
 * for a 2xx answer. buildUrl appends a map as an encoded query string for such GETs, and putJson
 * sends a JSON body with PUT. Both network calls get their method and timeouts from open, log
 * failures through Log2 instead of throwing, and disconnect in finally.
 */
package media.player.sdk.analytics.plugins.cva.tracker.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * The CVA tracker's HTTP: the config GET, the event pings (GET with the payload as query) and the
 * metadata PUT. Calls block until the server answers.
 */
public class HttpClient {

    private static final String TAG = "CVAHttpClient";
    /**
     * Used for both connecting and each read, so a stalled server blocks a call for at most 10 s
     * per wait instead of indefinitely.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * GETs url and returns the response body, or null when the request fails.
     */
    public static String request(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "GET");
            int code = conn.getResponseCode();
            // A status outside 200 to 299, such as 404, is logged as a warning and gives the same
            // null as a network failure, so callers cannot tell the two apart.
            if (code < 200 || code >= 300) {
                Log2.warn(TAG, "GET " + url + " answered " + code);
                return null;
            }
            return read(conn.getInputStream());
        } catch (IOException e) {
            Log2.error(TAG, "GET " + url + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early null returns, so the connection is released
            // even when the status check fails.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * host followed by the payload as query string: host?k1=v1&k2=v2. Returns null without a host.
     */
    public static String buildUrl(String host, Map<String, String> payload) {
        if (host == null || host.length() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder(host);
        // If host already carries a query, such as "h?a=1", the first pair is joined with '&'
        // instead of a second '?'.
        char sep = host.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, String> entry : payload.entrySet()) {
                // A null value drops the whole pair, key included; payload itself must be
                // non-null, since only host is checked.
                if (entry.getValue() == null) continue;
                sb.append(sep).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                // After the first written pair, every later one is joined with '&'. For example,
                // {a=1, b=null, c="x y"} on host "h" gives h?a=1&c=x+y, because URLEncoder turns a
                // space into '+'; pair order follows the map's iteration order.
                sep = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch only keeps the checked exception from
            // escaping; the caller gets the same null as for a missing host.
            return null;
        }
        return sb.toString();
    }

    /**
     * PUTs json to url; the answer is only logged.
     */
    public static void putJson(String url, JSONObject json) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "PUT");
            // Must be set before getOutputStream so the connection accepts a request body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            // The body is fully written and the stream closed before getResponseCode, which
            // completes the request and waits for the answer.
            out.close();
            // The status is only logged at debug level; a non-2xx answer is not treated as an
            // error, and the caller learns nothing either way.
            int code = conn.getResponseCode();
            Log2.debug(TAG, "PUT " + url + " answered " + code);
        } catch (IOException e) {
            Log2.error(TAG, "PUT " + url + " failed: " + e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Only creates and configures the connection; nothing goes out until a stream or the response
     * code is requested. A malformed url throws MalformedURLException, which is an IOException, so
     * both callers log it as a failed request.
     */
    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // Copies in 4 KB chunks until read returns -1 at end of stream, so bodies of any length
        // are collected.
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        // Decodes the whole buffer at once, so a multi-byte UTF-8 character split across two
        // chunks still decodes correctly.
        in.close();
        return buf.toString("UTF-8");
    }
}
