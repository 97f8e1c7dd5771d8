/*
 * Performs HTTP GET and POST with HttpURLConnection and returns bodies as UTF-8 text or writes
 * them to a file. Every public request funnels into request, which sets timeouts and the user
 * agent, sends an optional body, throws IOException for a non-2xx status and reads the whole
 * response into memory. The text methods catch that exception, log it and return null; download
 * rethrows it after its last attempt. userAgent is a mutable static shared by every request that
 * does not pass its own.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP helpers of the video SDK. A failed request (no connection, timeout, or a status
 * outside 2xx) gives null.
 */
public class HttpUtil {

    private static final String TAG = "HttpUtil";

    /**
     * Connect and read timeout for getWithRetry, post and download, which take no timeout of their
     * own.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * User agent sent with every request; VideoSdkImpl sets the SDK's own.
     */
    public static String userAgent = System.getProperty("http.agent");

    public static String getUserAgent() {
        return userAgent;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Trims the url and gives a scheme-relative one ("//host/...") the https scheme.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim().replace(" ", "%20");
        if (url.startsWith("//")) {
            url = "https:" + url;
        }
        return url;
    }

    /**
     * GET with up to the given number of attempts; the body, or null when every attempt failed.
     */
    public static String getWithRetry(String url, int attempts) {
        // Attempts follow each other with no delay, and a non-2xx status is retried like a network
        // error. An attempts value of 0 or less returns null without making a request.
        for (int i = 0; i < attempts; i++) {
            try {
                return toString(request("GET", url, null, null, TIMEOUT_MS, userAgent));
            } catch (IOException e) {
                Logger.warn(TAG, "GET " + url + " failed (attempt " + (i + 1) + "): " + e);
            }
        }
        return null;
    }

    public static String get(String url, int attempts) {
        return getWithRetry(url, attempts);
    }

    /**
     * One GET that waits at most timeoutMs to connect and as long again for data.
     */
    public static String getString(String url, int timeoutMs) {
        return getString(url, timeoutMs, userAgent);
    }

    /**
     * Package-private so HttpFetcher can pass its own user agent; a null agent means this code
     * sets no User-Agent header.
     */
    static String getString(String url, int timeoutMs, String agent) {
        try {
            return toString(request("GET", url, null, null, timeoutMs, agent));
        } catch (IOException e) {
            Logger.warn(TAG, "GET " + url + " failed: " + e);
            return null;
        }
    }

    /**
     * One attempt with the default timeout. A null body sends no body, and a null contentType
     * leaves that header unset.
     */
    public static String post(String url, String body, String contentType) {
        try {
            return toString(request("POST", url, body, contentType, TIMEOUT_MS, userAgent));
        } catch (IOException e) {
            Logger.warn(TAG, "POST " + url + " failed: " + e);
            return null;
        }
    }

    /**
     * Writes the body of url into file, with up to the given number of attempts; throws the last
     * failure.
     */
    public static void download(String url, int attempts, File file) throws IOException {
        // Starts with a ready-made exception so that attempts of 0 or less still throw, with a
        // message naming the url.
        IOException last = new IOException("No attempt made: " + url);
        for (int i = 0; i < attempts; i++) {
            try {
                // The whole body is read into memory before the file is opened, so a failed
                // request never truncates an existing file.
                byte[] data = request("GET", url, null, null, TIMEOUT_MS, userAgent);
                // FileOutputStream replaces any earlier contents of the file.
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    private static String toString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * One attempt. The connection is disconnected in the finally block even when writing, the
     * status check or a read throws.
     */
    private static byte[] request(String method, String url, String body, String contentType,
                                  int timeoutMs, String agent) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod(method);
            if (agent != null) {
                conn.setRequestProperty("User-Agent", agent);
            }
            // The body is written as UTF-8 before getResponseCode, which is what sends the request
            // and waits for the reply.
            if (body != null) {
                conn.setDoOutput(true);
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                }
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            // Statuses 200 to 299 pass; 304 or 404, for example, throw an IOException naming the
            // code, which callers log or retry.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Reads in 8 KB chunks until the end of the stream; the body's total size has no
                // limit.
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buf.write(chunk, 0, n);
                }
                return buf.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
