/*
 * Sends ad-server requests and renders ad HTML through a singleton that is created on first use.
 * init must run before any request: it starts one HandlerThread whose Handler runs every fetchUrl,
 * requestPlacements and requestData call in turn, and it reads from a WebView the User-Agent those
 * calls send. requestPlacements turns an AdConfig2 into query parameters with buildParams, fetches
 * the placement JSON and passes the first placement, parsed by parsePlacements, to a
 * PlacementCallback on the worker thread. Cookies are read and written under the server base URL,
 * whatever URL a request targets. HTML is rendered in new WebViews posted to the main thread.
 */
package ads.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.imageloader.AppSettings;
import app.imageloader.ErrorReporter;
import app.logging.Logger;
import app.logging.LoggerFactory;

public class AdServerClient {
    private static final Logger log = LoggerFactory.getLogger(AdServerClient.class.getName());

    /**
     * Appended to serverUrl() by requestPlacements: dfpPath in debug mode, placementPath
     * otherwise.
     */
    public static String placementPath = "/sdk/placement";
    public static String dfpPath = "/dfp";

    /**
     * The ad server's base URL; the system property adsdk.server.url points it elsewhere, e.g. at
     * a stand-in server on this machine.
     */
    static String serverUrl() {
        return System.getProperty("adsdk.server.url", "https://adserver.example");
    }

    @SuppressLint("StaticFieldLeak")
    private static AdServerClient instance;
    private WebView webView;
    private String userAgent;
    /**
     * Obtained once when the singleton is built; applyCookies only reads from it, while
     * storeCookies writes through ErrorReporter.setCookie.
     */
    private CookieManager cookieManager = ErrorReporter.getInstance().getCookieManager();
    /**
     * Created by init on the worker thread's looper. Until then it is null, so fetchUrl and
     * requestData throw NullPointerException, and requestPlacements logs the error without calling
     * back.
     */
    private Handler handler;

    /**
     * Creates the singleton on the first call; init must still run before any request.
     */
    public static AdServerClient getInstance() {
        if (instance == null) {
            instance = new AdServerClient();
        }
        return instance;
    }

    private AdServerClient() {

    }

    /**
     * Joins the entries as a query string in HashMap iteration order, with keys and values
     * appended as given, without encoding. Example: {a=1, b=2} gives ?a=1&b=2 or ?b=2&a=1. An
     * empty map gives an empty string, so the URL is used unchanged.
     */
    private String buildQuery(Map<String, String> params) {
        if (params.size() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The builder is empty only before the first entry, so that entry gets ? and each
            // later one gets &.
            sb.append(sb.length() == 0 ? "?" : "&");
            String key = entry.getKey();
            sb.append(key);
            sb.append("=");
            sb.append(params.get(key));
            log.debug("Param: " + entry.getKey() + " : " + entry.getValue());
        }
        return sb.toString();
    }

    private void applyCookies(HttpURLConnection conn) {
        // The header is set only when the store holds a cookie for the server base URL, not for
        // the URL being requested.
        if (cookieManager.getCookie(serverUrl()) != null) {
            conn.setRequestProperty("Cookie", cookieManager.getCookie(serverUrl()));
        }
    }

    private String readStream(InputStream in) {
        try {
            // The \A pattern matches only at the start of input, so next() returns the whole
            // stream as one token. An empty stream has no token and yields an empty string. The
            // stream is closed in finally even if reading throws.
            Scanner s = new Scanner(in).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void storeCookies(HttpURLConnection conn) {
        // Each Set-Cookie value is stored separately under the server base URL; a response without
        // that header stores nothing.
        List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
        if (cookies != null) {
            for (String cookie : cookies) {
                ErrorReporter.getInstance().setCookie(serverUrl(), cookie);
            }
        }
    }

    /**
     * Builds the WebView with the application context; it supplies the User-Agent every request
     * sends and serves loadHtmlInPlace. Failures are only logged, and if they happen before the
     * handler exists, no request can be posted.
     */
    public void init(Context context) {
        try {
            HandlerThread worker = new HandlerThread("net.adsdk.requests");
            worker.start();

            instance.handler = new Handler(worker.getLooper());

            instance.webView = new WebView(context.getApplicationContext());
            webView.getSettings().setJavaScriptEnabled(true);
            instance.userAgent = instance.webView.getSettings().getUserAgentString();
        } catch (Exception ex) {
            log.errorWithCause(ex.getMessage(), ex);
        }
    }

    /**
     * A WebView must be created and used on the main thread, so the work is posted to the main
     * looper from whatever thread calls this. Each call builds a new WebView that is never added
     * to a layout. Loading with baseUrl makes relative URLs in the page resolve against it.
     * Failures go to ErrorReporter, not to the caller.
     */
    private void postHtmlToWebView(final String baseUrl, final String html) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView trackerView = new WebView(ErrorReporter.getInstance().getContext());
                    trackerView.getSettings().setJavaScriptEnabled(true);
                    trackerView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
                } catch (Exception ex) {
                    ErrorReporter.getInstance().handleException(ex);
                }
            }
        });
    }

    /**
     * Later puts replace earlier keys. The order is: the test or section URL and the filter, then
     * addParams, then the SDK version, app version and bundle id, then the consent strings.
     * Example: an addParams entry for ntv_url replaces the section URL, but an entry for ntv_sdk
     * is overwritten by the SDK version. Any exception is logged and the map built so far is
     * returned.
     */
    private Map<String, String> buildParams(AdConfig2 config, Map<String, String> addParams) {
        Map<String, String> params = new HashMap<>();
        try {
            String urlString = null;

            // In test mode the section URL is ignored and ntv_url is a fixed test page chosen by
            // debug mode. Test-ad parameters are added only when autoplay is also on, picked by
            // the configured ad type; NO_FILL sends ntv_tp instead of an ad id.
            if (AppSettings.getInstance().isTestMode()) {
                if (AppSettings.getInstance().isAutoPlay()) {
                    switch (AppSettings.getInstance().getConfig()) {
                        case IN_FEED_AUTO_PLAY_VIDEO:
                            params.put("ntv_a", AdConfig.getInstance().testAutoPlayVideoAd);
                            break;
                        case STANDARD_DISPLAY:
                            params.put("ntv_tm", AdConfig.getInstance().testStandardDisplayTm);
                            params.put("ntv_pl", AdConfig.getInstance().testStandardDisplayPlacement);
                            break;
                        case STORY:
                            params.put("ntv_a", AdConfig.getInstance().testStoryAd);
                            params.put("ntv_pl", AdConfig.getInstance().testStoryPlacement);
                            break;
                        case NATIVE:
                            params.put("ntv_a", AdConfig.getInstance().testNativeAd);
                            break;
                        case CLICK_OUT:
                            params.put("ntv_a", AdConfig.getInstance().testClickOutAd);
                            break;
                        case IN_FEED_VIDEO:
                            params.put("ntv_a", AdConfig.getInstance().testInFeedVideoAd);
                            break;
                        case NO_FILL:
                            params.put("ntv_tp", "1");
                            break;
                        default:
                            break;
                    }
                }
                if (AppSettings.getInstance().isDebugMode()) {
                    urlString = "http://www.adnetwork.example/mobiledfptest";
                } else {
                    urlString = "http://www.adnetwork.example/test";
                }
            } else {
                urlString = config.getSectionUrl();
            }
            // A missing section URL is only logged; ntv_url is still put with a null value.
            if (urlString == null && !AppSettings.getInstance().isTestMode()) {
                log.error("The section URL cannot be null.");
            }
            params.put("ntv_url", urlString);

            // ADVERTISER sends advertiser ids as ntv_avtf, AD sends ad ids as ntv_atf, and any
            // other level sends campaign ids as ntv_ctf. Example: campaign ids {12, 7} give
            // ntv_ctf=12,7 in set iteration order.
            if (config != null && config.getFilteringLevel() != null) {
                String key = "ntv_ctf";
                Set<Integer> ids = null;
                switch (config.getFilteringLevel()) {
                    case ADVERTISER:
                        key = "ntv_avtf";
                        ids = config.getAdvertiserIds();
                        break;
                    case AD:
                        key = "ntv_atf";
                        ids = config.getAdIds();
                        break;
                    default:
                        ids = config.getCampaignIds();
                        break;
                }
                // An empty id set sends no filter parameter.
                if (ids.size() > 0) {
                    String value = "";
                    Integer[] array = ids.toArray(new Integer[0]);
                    for (int i = 0; i < ids.size(); i++) {
                        if (i == 0) {
                            value += array[i];
                        } else {
                            value += "," + array[i];
                        }
                    }
                    params.put(key, value);
                    log.debug(key + ":" + value);
                }
            }

            if (addParams != null && addParams.size() > 0) {
                params.putAll(addParams);
            }


            params.put("ntv_sdk", ErrorReporter.getInstance().getSdkVersion());
            params.put("ntv_appv", ErrorReporter.getInstance().getAppVersion());
            params.put("ntv_bundleid", ErrorReporter.getInstance().getBundleId());

            // The consent and US privacy strings are sent only when present and non-empty.
            if (ErrorReporter.getInstance().getGdprConsent() != null && !ErrorReporter.getInstance().getGdprConsent().isEmpty()) {
                params.put("ntv_gdpr_consent", ErrorReporter.getInstance().getGdprConsent());
            }

            if (ErrorReporter.getInstance().getUsPrivacy() != null && !ErrorReporter.getInstance().getUsPrivacy().isEmpty()) {
                params.put("us_privacy", ErrorReporter.getInstance().getUsPrivacy());
            }
        } catch (Exception ex) {
            log.errorWithCause(ex.getStackTrace()[0].getMethodName() + " " + ex.getStackTrace()[0].getLineNumber() + " " + ex.getMessage(), ex);
        }
        return params;
    }

    /**
     * Uses only the first placement. Its nested ad object is marked adAvailable true; when there
     * is none, a new object is marked false. Either object then receives every other key of the
     * placement, replacing keys of the same name. Example: {"ad":{"k":1},"k":2,"m":3} yields
     * {"k":2,"adAvailable":true,"m":3}. An empty array or any parse error returns null.
     */
    private Ad2 parsePlacements(JSONArray arr) {
        Ad2 ad = null;
        try {
            JSONObject adData;
            if (arr.length() > 0) {
                JSONObject placement = arr.getJSONObject(0);
                if (placement.has("ad")) {
                    adData = placement.getJSONObject("ad");
                    adData.put("adAvailable", true);
                } else {
                    adData = new JSONObject();
                    adData.put("adAvailable", false);
                }

                Iterator<String> keys = placement.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("ad")) {
                        continue;
                    }
                    adData.put(key, placement.get(key));
                }
                ad = Ad2.fromJson(adData);
            }
        } catch (Exception ex) {
            log.errorWithCause(ex.getMessage(), ex);
        }
        return ad;
    }

    /**
     * success runs only for HTTP 200, and failure runs for any other status or any exception. Both
     * run on the worker thread, not the main thread, and either may be null. The response body is
     * never read.
     */
    public void fetchUrl(final String url, final Runnable success, final Runnable failure) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();

                    conn.setRequestProperty("User-Agent", userAgent);
                    applyCookies(conn);

                    conn.connect();
                    // Cookies are stored before the status check, so a non-200 response still
                    // saves its cookies.
                    storeCookies(conn);

                    final int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new Exception(conn.getResponseMessage());
                    }
                    if (success != null) {
                        success.run();
                    }
                } catch (Exception ex) {
                    log.errorWithCause(ex.getStackTrace()[0].getMethodName() + " " + ex.getStackTrace()[0].getLineNumber() + " " + ex.getMessage(), ex);
                    if (failure != null) {
                        failure.run();
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * The callback runs on the worker thread. A non-200 status or an empty body gives an empty
     * Ad2, a null sysInfo and an error. A missing placements array gives an empty Ad2, any parsed
     * sysInfo and the JSONException. Placements that yield nothing give an empty Ad2 and no error.
     * IO or JSON failures before that point give an empty Ad2, a null sysInfo and the error. The
     * outer catch covers only the posting itself, as before init, and then the callback never
     * runs.
     */
    public void requestPlacements(final AdConfig2 config, final Map<String, String> addParams, final PlacementCallback callback) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    // This new empty Ad2 is passed on every failure or empty result, so the
                    // callback's ad is never null.
                    final Ad2 ad = new Ad2();
                    try {
                        String urlString = serverUrl();
                        if (AppSettings.getInstance().isDebugMode()) {
                            urlString = urlString + dfpPath;
                        } else {
                            urlString = urlString + placementPath;
                        }
                        // The whole base URL goes in as an already-encoded path, while Uri.Builder
                        // encodes each appended parameter value, unlike buildQuery.
                        Uri.Builder urlBuilder = new Uri.Builder().encodedPath(urlString);
                        Map<String, String> params = buildParams(config, addParams);
                        for (String key : params.keySet()) {
                            urlBuilder.appendQueryParameter(key, params.get(key));
                        }
                        String url = urlBuilder.build().toString();
                        log.debug("Requesting ad placement with URL - " + url);

                        conn = (HttpURLConnection) new URL(url).openConnection();

                        conn.setRequestProperty("User-Agent", userAgent);
                        applyCookies(conn);
                        // The timeouts come from AdConfig; fetchUrl and requestData set none.
                        conn.setConnectTimeout(AdConfig.getInstance().getConnectTimeout());
                        conn.setReadTimeout(AdConfig.getInstance().getReadTimeout());
                        int code = conn.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            callback.onPlacements(ad, null, new Exception("Error retrieving data. HTTP " + code));
                            return;
                        }
                        String data = readStream(conn.getInputStream());
                        if (TextUtils.isEmpty(data)) {
                            callback.onPlacements(ad, null, new Exception("No placements setup with publication section ntv_url"));
                            return;
                        }
                        // Cookies are stored only after a 200 response with a non-empty body,
                        // unlike in fetchUrl.
                        storeCookies(conn);
                        JSONObject json = new JSONObject(data);
                        JSONObject sys = null;
                        try {
                            // A missing sys value, or one that is not an object, is logged, and
                            // parsing continues with sysInfo null.
                            sys = json.getJSONObject("sys");
                        } catch (JSONException ex) {
                            log.errorWithCause("SysInfo returned from server improperly formatted.", ex);
                        }
                        try {
                            JSONArray arr = json.getJSONArray("placements");
                            try {
                                Ad2 parsed = parsePlacements(arr);
                                // parsePlacements returns null for an empty array or a parse
                                // error; both reach the callback as an empty Ad2 with no error.
                                if (parsed == null) {
                                    callback.onPlacements(ad, sys, null);
                                } else {
                                    callback.onPlacements(parsed, sys, null);
                                }
                            } catch (Exception ex) {
                                callback.onPlacements(ad, sys, ex);
                            }
                        } catch (JSONException ex) {
                            log.errorWithCause("ERROR - Response incorrectly formatted. Expected 'placements' property.", ex);
                            callback.onPlacements(ad, sys, ex);
                        }
                    } catch (IOException | JSONException ex) {
                        callback.onPlacements(ad, null, ex);
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            log.errorWithCause(ex.getStackTrace()[0].getMethodName() + " " + ex.getStackTrace()[0].getLineNumber() + " " + ex.getMessage(), ex);
        }
    }

    /**
     * Appends a hidden 1x1 image after the given markup, so rendering the page makes the WebView
     * request trackingUrl. trackingUrl is placed inside single quotes as given. The page loads in
     * a new WebView with the server base URL.
     */
    public void showPixelHtml(String html, String trackingUrl) {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><body>")
                .append(html)
                .append("<img src='")
                .append(trackingUrl)
                .append("' height='1' width='1' style='display:none'>")
                .append("</body></html>");
        final String baseUrl = serverUrl();
        postHtmlToWebView(baseUrl, sb.toString());
    }

    /**
     * Same as showHtmlWithBase, with the server base URL as the base.
     */
    public void showHtmlBody(String html) {
        final String baseUrl = serverUrl();
        showHtmlWithBase(baseUrl, html);
    }

    public void showHtmlWithBase(final String baseUrl, String html) {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><body>").append(html).append("</body></html>");
        postHtmlToWebView(baseUrl, sb.toString());
    }

    /**
     * Reuses the WebView from init instead of a new one, so it must be called on the thread that
     * ran init, as WebView requires. It does nothing if init did not create the WebView.
     */
    public void loadHtmlInPlace(String baseUrl, String html) {
        if (webView != null) {
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Appends buildQuery's string to url, so params are not encoded. The body must be a JSON
     * object. Each top-level value goes into the result through getString, which on Android turns
     * numbers and nested values into text, so the map holds strings. The callback runs on the
     * worker thread.
     */
    public void requestData(final String url, final Map<String, String> params, final ResponseCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String query = buildQuery(params);
                    log.debug("requestWithURL: " + url + query);
                    conn = (HttpURLConnection) new URL(url + query).openConnection();

                    conn.setRequestProperty("User-Agent", userAgent);
                    applyCookies(conn);
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        callback.onResponse(null, new Exception("Error retrieving data. HTTP " + code));
                        return;
                    }
                    String data = readStream(conn.getInputStream());
                    if (TextUtils.isEmpty(data)) {
                        callback.onResponse(null, new Exception("Error retrieving data. Empty response"));
                        return;
                    }
                    storeCookies(conn);
                    JSONObject json = new JSONObject(data);
                    HashMap<String, Object> result = new HashMap<>();
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        result.put(key, json.getString(key));
                    }
                    callback.onResponse(result, null);
                } catch (Exception ex) {
                    log.errorWithCause("response returned from server improperly formatted.", ex);
                    callback.onResponse(null, ex);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * ad is never null; e is non-null when the request or parsing failed.
     */
    public interface PlacementCallback {
        /**
         * sysInfo is null when the response had no usable sys object or the request failed before
         * sys was parsed.
         */
        void onPlacements(Ad2 ad, JSONObject sysInfo, Exception e);
    }

    public interface ResponseCallback {
        /**
         * requestData passes exactly one non-null argument: the result on success, the exception
         * otherwise.
         */
        void onResponse(HashMap<String, Object> result, Exception e);
    }

}
