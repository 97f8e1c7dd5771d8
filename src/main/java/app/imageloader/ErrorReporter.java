/*
 * Holds the SDK's contexts in a lazily created, process-wide singleton and offers helpers used
 * across the ad code. init must run first: it stores the application context, creates the
 * ImageLoader that loadImage needs and reads the app version. attach or registerActivity then
 * supply the UI context, which getContext prefers over the application context. Tags set with
 * setTag are added to every error report and to the device log line. The remaining methods are
 * plain calculations or thin wrappers over Android APIs.
 */
package app.imageloader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;

import ads.request.Ad2;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.video.manager.AdPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's shared context and helpers: the host context, cookies, image loading, app and consent
 * values for requests, view measurement, time and progress formatting, and error reports (logged
 * with the tags set so far).
 */
public class ErrorReporter {
    private static final Logger log = LoggerFactory.getLogger(ErrorReporter.class.getName());
    private static final String SDK_VERSION = "6.0.6";

    private static ErrorReporter instance;

    private Context appContext;
    private Context context;
    private ImageLoader imageLoader;
    private String appVersion;
    private boolean lifecycleRegistered;
    /**
     * ConcurrentHashMap lets these maps be read and written from different threads, but it rejects
     * null keys and values, so setTag with a null value throws.
     */
    private final Map<String, String> tags = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> slideNumbers = new ConcurrentHashMap<>();

    private ErrorReporter() {
    }

    /**
     * synchronized ensures that only one instance is created, even when several threads make the
     * first call at once.
     */
    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    /** The same instance as getInstance. */
    public static ErrorReporter getReporter() {
        return getInstance();
    }

    /**
     * Keeps the application context, starts the image loader (on this thread's looper) and reads
     * the app version.
     */
    public void init(Context context) {
        // Only the application context is kept, so the caller's activity is not held here; a
        // second init keeps the existing ImageLoader.
        appContext = context.getApplicationContext();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(appContext);
        }
        getCookieManager().setAcceptCookie(true);
        try {
            // If the package info cannot be read, the error is reported and appVersion stays null.
            appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            report(e);
        }
    }

    /** The context that views, WebViews and started activities use. */
    public void attach(Context context) {
        this.context = context;
    }

    /** From now on the context follows the host's resumed activity. */
    public void registerActivity(Activity activity) {
        // The activity becomes the context right away; the lifecycle callbacks are registered only
        // once, however many activities call this.
        context = activity;
        if (lifecycleRegistered) {
            return;
        }
        lifecycleRegistered = true;
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                // Each resumed activity replaces the context, so getContext follows the foreground
                // activity.
                context = a;
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // The context falls back to the application context only when the destroyed
                // activity is the current one, so a destroyed activity is not kept.
                if (context == a) {
                    context = appContext;
                }
            }
        });
    }

    public Context getContext() {
        // Returns null before both init and attach.
        return context != null ? context : appContext;
    }

    public CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    public void setCookie(String url, String cookie) {
        getCookieManager().setCookie(url, cookie);
    }

    public void setTag(String key, String value) {
        tags.put(key, value);
    }

    public void report(Throwable e) {
        // Tags are added only when some are set; for example, with the tag placement=feed the
        // message ends in {placement=feed}.
        log.errorWithCause("SDK error " + e + (tags.isEmpty() ? "" : " " + tags), e);
    }

    public void reportError(Throwable e) {
        report(e);
    }

    public void reportException(Exception e) {
        report(e);
    }

    public void handleException(Exception e) {
        report(e);
    }

    public void logDeviceInfo(String appId, String siteId, String appKey, String countryCode) {
        // Before init, the bundle id prints as null; the app version also prints as null until
        // init has read it.
        log.debug("Device " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + ", app " + getBundleId() + " " + appVersion + ", SDK " + SDK_VERSION
                + ", appId " + appId + ", siteId " + siteId + ", appKey " + appKey + ", country " + countryCode
                + ", tags " + tags);
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /** The SDK version, as the partner version for OM sessions. */
    public String getVersion() {
        return SDK_VERSION;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getBundleId() {
        return appContext == null ? null : appContext.getPackageName();
    }

    /** The IAB TCF consent string the host's consent platform stored, if any. */
    public String getGdprConsent() {
        return preference("IABTCF_TCString");
    }

    /** The IAB US privacy (CCPA) string the host's consent platform stored, if any. */
    public String getUsPrivacy() {
        return preference("IABUSPrivacy_String");
    }

    /**
     * Reads the default SharedPreferences; returns null before init or when the key is absent, and
     * a non-string value under the key throws ClassCastException.
     */
    private String preference(String key) {
        if (appContext == null) {
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getString(key, null);
    }

    public Point getDisplaySize() {
        // Uses the current context's resources; before init or attach, getContext returns null and
        // this call throws.
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Fill crops the image to the view, fit shows it whole; cropToPadding keeps it inside the
     * padding.
     */
    public void loadImage(String url, ImageView view, Ad2.ImageScaling scaling, boolean cropToPadding) {
        // ASPECT_FILL maps to CENTER_CROP; any other scaling, null included, maps to FIT_CENTER.
        // The scale type is set even when url is null.
        view.setScaleType(scaling == Ad2.ImageScaling.ASPECT_FILL ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        view.setCropToPadding(cropToPadding);
        if (url != null) {
            // imageLoader exists only after init, so loading a url must come after init.
            imageLoader.displayImage(url, view);
        }
    }

    /**
     * The visible share of the view, in percent of its area, for the given visible rect. A view
     * with no area throws ArithmeticException, which callers count as 0.
     */
    public long measureArea(View view, Rect rect) {
        // Long arithmetic avoids int overflow; for example, a 200x100 visible rect in a 400x100
        // view gives 100*20000/40000 = 50. The division truncates, so 49.9 gives 49.
        return 100L * rect.width() * rect.height() / ((long) view.getWidth() * view.getHeight());
    }

    public long getVisibleArea(View view, Rect rect) {
        return measureArea(view, rect);
    }

    /** Percent of the view on screen; 0 when it is hidden, off screen or has no area. */
    public int getVisiblePercent(View view) {
        Rect rect = new Rect();
        // The zero-size checks keep measureArea from dividing by zero, and getGlobalVisibleRect
        // fills rect with the part of the view on screen.
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(rect) || view.getWidth() == 0 || view.getHeight() == 0) {
            return 0;
        }
        return (int) measureArea(view, rect);
    }

    /** Sets whether the view group clips its children to its bounds and padding. */
    public void markView(ViewGroup view, boolean clip) {
        // One flag sets both child clipping and padding clipping.
        view.setClipChildren(clip);
        view.setClipToPadding(clip);
    }

    /** The smallest position, -1 for none. */
    public int minPosition(int[] positions) {
        // -1 marks no value yet, so an empty array returns -1, and a -1 in the array is passed
        // over; for example, {-1, 5} returns 5.
        int min = -1;
        for (int position : positions) {
            if (min == -1 || position < min) {
                min = position;
            }
        }
        return min;
    }

    /** The largest position, -1 for none. */
    public int maxPosition(int[] positions) {
        // Starting from -1 means an empty array, or one with only values below -1, returns -1; for
        // example, {3, 7, 2} gives 7.
        int max = -1;
        for (int position : positions) {
            max = Math.max(max, position);
        }
        return max;
    }

    /** Milliseconds as m:ss, e.g. 75000 gives 1:15. */
    public String formatTime(int ms) {
        // Integer division drops the leftover milliseconds, so 75999 also gives 1:15; hours are
        // not split out, so 3600000 gives 60:00.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Position as a percent of the duration (a SeekBar's default 0..100); 0 without a duration. */
    public int toProgress(long position, long duration) {
        // The multiplication is done in long; for example, 30000 of 120000 gives 25, and a
        // position past the duration gives more than 100.
        return duration <= 0 ? 0 : (int) (position * 100 / duration);
    }

    /** The inverse of toProgress: a percent of the duration back to milliseconds. */
    public int toPosition(int progress, int duration) {
        // progress is widened to long before multiplying; for example, 25 of 120000 gives 30000.
        return (int) ((long) progress * duration / 100);
    }

    /** "&k=v..." with encoded values, to append to a URL that already has a query. */
    public String toQueryString(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // HashMap iteration order is unspecified, so the pairs can come out in any order; an empty
        // map gives an empty string.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append('&').append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return sb.toString();
    }

    /** Shows the mute icon (drawable "mute" of the app) over the player. */
    public void showMuteIndicator(ViewGroup container, ImageView indicator, AdPlayer player) {
        if (indicator == null) {
            return;
        }
        Context playerContext = player.getContext2();
        // The drawable is found by name in the player context's package; if no drawable named mute
        // exists, getIdentifier returns 0.
        indicator.setImageResource(playerContext.getResources().getIdentifier("mute", "drawable", playerContext.getPackageName()));
        indicator.setVisibility(View.VISIBLE);
        // bringToFront raises the indicator above its siblings, and invalidating the container
        // redraws it.
        indicator.bringToFront();
        if (container != null) {
            container.invalidate();
        }
    }

    /** The last slide of the story that was tracked, 0 when none. */
    public int getSlideNumberTracked(Integer storyKey) {
        // An unknown story reads as slide 0; a null storyKey throws, because ConcurrentHashMap
        // takes no null keys.
        Integer slide = slideNumbers.get(storyKey);
        return slide == null ? 0 : slide;
    }

    public void setSlideNumberTracked(Integer storyKey, int slideNumber) {
        slideNumbers.put(storyKey, slideNumber);
    }
}
