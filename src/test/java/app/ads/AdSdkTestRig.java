/*
 * Starts the native ad SDK the way a host app would, under Robolectric, and gives tests a handle
 * on everything it touches. The constructor clears the SDK singletons, starts a StandInServer on a
 * data directory and points the SDK's system properties at it. It then builds an Activity holding
 * a RecyclerView. init, prefetch and show call AdManager in a host's order. Host, Adapter and the
 * Host* templates all write into the shared events list and the position maps; the static current
 * field lets the static template classes reach the live rig. runUntil is the only clock: every
 * wait advances the paused main looper through it.
 */
package app.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ad.core.AdManager;
import ad.display.AdTemplate;
import ad.display.feed.LandingPageAd;
import ad.display.nativead.NativeAd;
import ad.display.web.StandardDisplayAd;
import ads.request.Ad2;
import ads.request.AdConfig;
import ads.request.AdEventListener;
import app.types.AdType;
import app.video.manager.AdEventCallback;
import app.video.manager.VideoErrorType;

import com.wghp.localtv.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/**
 * The native ad SDK's start, as a host app runs it, for tests and examples (under Robolectric).
 *
 * <pre>
 * AdSdkTestRig rig = new AdSdkTestRig(1, 3, 5); // stand-in ad server (stubs/server-data or -Ddata),
 *                                               // an Activity with a RecyclerView of 20 items
 * rig.init();                                   // AdManager.init, waits for the SDK config
 * rig.prefetch(3);                              // AdManager.trackEvent x3, waits for the answers
 * rig.show();                                   // sets the adapter: createAdView + bindAd per ad position
 * rig.scrollTo(5); rig.view(5); rig.types / rig.placed / rig.events / rig.server.requests()
 * rig.close();
 * </pre>
 *
 * The host's templates are the nested Host* classes; its item views are built in code, and the
 * template getters find their children by tag. The host listener records every callback in
 * {@link #events}; a native click opens {@link HostLandingActivity}, a redirect a browser Intent.
 * The main looper is paused under Robolectric: {@link #runUntil} idles it in 50 ms steps of the
 * simulated clock, sleeping a little between steps so the SDK's threads (HTTP) move on, and gives
 * each TextureView shown a surface, as the hardware renderer would. A new rig forgets the SDK's
 * singletons, so every test starts from a fresh SDK.
 */
public class AdSdkTestRig {
    /**
     * The section every request and bind uses. The placement request carries it URL-encoded as
     * ntv_url.
     */
    public static final String SECTION = "http://publisher.example/news";
    public static final int ITEMS = 20;
    /**
     * Item height in pixels; every template's getAdHeight returns the same value.
     */
    public static final int ITEM_HEIGHT = 150;

    /** The rig the host classes below belong to. */
    static AdSdkTestRig current;

    /**
     * Started on a free port, so its base URL is only known after start.
     */
    public final StandInServer server;
    /**
     * Ad positions given to the constructor. Host.shouldOverride and the Adapter both consult
     * them, so a position left out stays an article and the SDK is never asked about it.
     */
    public final Set<Integer> adPositions = new TreeSet<>();
    /**
     * Copy-on-write so has and answers can iterate while callbacks keep adding entries.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** What createAdView told and bindAd returned for each ad position bound so far. */
    public final Map<Integer, AdType> types = new TreeMap<>();
    /**
     * Updated on every bind, so a position first bound false and re-bound after onAdLoaded ends up
     * true.
     */
    public final Map<Integer, Boolean> placed = new TreeMap<>();
    /** Position of each rendered ad, by ad id, as the host learns it from onAdRendered. */
    public final Map<Integer, Integer> adPositionsById = new ConcurrentHashMap<>();
    /** The position the adapter binds at the moment. */
    int binding = -1;
    public final Activity activity;
    public final RecyclerView list;
    public final Host host = new Host();
    /**
     * Null unless a test sets it; passed unchanged to trackEvent and bindAd.
     */
    public Map<String, String> targeting;
    /**
     * When set, each recorded event is also printed with a "[host]" prefix; null keeps the rig
     * quiet.
     */
    public PrintStream echo;

    public AdSdkTestRig(Integer... positions) throws IOException {
        // The "data" system property picks the server data directory; without it,
        // stubs/server-data is used.
        this(new File(System.getProperty("data", "stubs/server-data")), positions);
    }

    public AdSdkTestRig(File dataDir, Integer... positions) throws IOException {
        // Each class keeps its singleton in a static field named instance. Setting these to null
        // makes the next getInstance build a fresh one, so no state carries over from an earlier
        // test.
        for (Class<?> singleton : new Class<?>[]{AdManager.class, AdSdkManager.class, AdCoordinator.class,
                ads.request.AdRepository.class, ads.request.AdPrefetcher.class, ads.request.AdServerClient.class,
                AdConfig.class, app.imageloader.ErrorReporter.class, app.imageloader.AppSettings.class,
                app.inject.InjectorService.class, app.ad.listener.AdListenerRegistry.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        ReflectionHelpers.setStaticField(app.video.manager.VideoManager.class, "controlsFactory", null);
        // Set before anything else can call into a Host* template, so callbacks reach this rig and
        // not an earlier one.
        current = this;
        // Port 0 lets the system choose a free port.
        server = StandInServer.start(dataDir, 0);
        String adServer = server.baseUrl() + "/adserver";
        // Set before init so the SDK reads this server's URLs for ads, assets and the OM script.
        System.setProperty("adsdk.server.url", adServer);
        System.setProperty("adsdk.assets.url", adServer + "/assets");
        System.setProperty("adsdk.omsdk.url", adServer + "/omsdk/omsdk-v1.js");
        adPositions.addAll(java.util.Arrays.asList(positions));
        // setup takes the Activity through create, start and resume, so it can show views straight
        // away.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
    }

    /** AdManager.init with the host Activity and its landing-page template; waits for the config. */
    public void init() {
        AdManager.getInstance().init(activity);
        // The landing-page template for ads that open a landing page.
        AdManager.getInstance().setBannerAd(new HostLandingPage());
        if (Boolean.getBoolean("log")) {
            AdManager.getInstance().release();
        }
        // Waits up to 5 s of simulated time; the result is ignored, and tests check isLoaded
        // themselves.
        runUntil(() -> AdConfig.getInstance().isLoaded(), 5000);
    }

    /** AdManager.trackEvent n times for the section; waits until each has been answered. */
    public void prefetch(int n) {
        // Counting from the current number of answers means callbacks from earlier prefetches or
        // binds do not count. For example, with 0 before and n = 7, it waits for seven onAdLoaded
        // or onError entries.
        int before = answers();
        for (int i = 0; i < n; i++) {
            AdManager.getInstance().trackEvent(SECTION, host, targeting);
        }
        runUntil(() -> answers() >= before + n, 10000);
    }

    public int answers() {
        int n = 0;
        for (String e : events) {
            // Only load and error callbacks count as answers; render, redirect and tracking
            // entries do not.
            if (e.startsWith("onAdLoaded") || e.startsWith("onError")) n++;
        }
        return n;
    }

    /** Shows the list: the adapter asks createAdView and calls bindAd for each ad position it binds. */
    public void show() {
        // Setting the adapter starts layout, which calls getItemViewType (createAdView) and
        // onBindViewHolder (bindAd) for each visible position.
        list.setAdapter(new Adapter());
        idle();
    }

    /**
     * Scrolls the list by dy pixels and tells the scroll listeners, as the window's next draw would
     * (Robolectric's window never draws).
     */
    public void scrollBy(int dy) {
        list.scrollBy(0, dy);
        idle();
        // dispatchOnScrollChanged is not public, hence the reflective call. The idle steps around
        // it let the scroll settle first and the listeners act afterwards.
        ReflectionHelpers.callInstanceMethod(list.getViewTreeObserver(), "dispatchOnScrollChanged");
        idle();
    }

    public void scrollTo(int position) {
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // Offset 0 puts the position at the top of the list, and idle lets the layout bring it on
        // screen.
        idle();
    }

    /** The item view of a position that is laid out, else null. */
    public View view(int position) {
        return list.getLayoutManager().findViewByPosition(position);
    }

    public <T extends View> T child(int position, String tag) {
        View v = view(position);
        // Null when the position is not laid out; otherwise the first descendant carrying that
        // tag.
        return v == null ? null : v.findViewWithTag(tag);
    }

    public Ad2 ad(int position) {
        // The first ad stored under the position's key. Its second field is the Ad2 itself.
        return ads.request.AdRepository.getInstance().getSection(SECTION).getAdsByKey().get(position).get(0).second;
    }

    public boolean has(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Requests the stand-in server got whose path and query contain all the parts. */
    public List<String> requests(String... parts) {
        List<String> found = new java.util.ArrayList<>();
        // The labeled continue drops a request as soon as one part is missing. With no parts at
        // all, every request matches.
        outer:
        for (String r : server.requests()) {
            for (String p : parts) {
                if (!r.contains(p)) continue outer;
            }
            found.add(r);
        }
        return found;
    }

    public void idle() {
        // The loop runs at t = 0, 50 and 100, so idle advances 150 ms of simulated time and sleeps
        // about 30 ms of real time.
        runUntil(() -> false, 100);
    }

    /** Drives the main looper until done, or until simMs of simulated time have passed. */
    public boolean runUntil(BooleanSupplier done, long simMs) {
        // Each step advances 50 ms, so simMs of 2000 makes 41 steps, or 2050 ms of simulated time.
        for (long t = 0; t <= simMs; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Surfaces are given after each step, so TextureViews attached during that step can
            // start playback at the next one.
            giveSurfaces(activity.getWindow().getDecorView());
            // A showing dialog has its own window; the fullscreen video's TextureView is there and
            // not under the Activity's decor view.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                giveSurfaces(dialog.getWindow().getDecorView());
            }
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // A short real sleep lets the SDK's HTTP threads progress, since the simulated
                // clock does not move them.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait ends with false rather than passing the interruption on.
                return false;
            }
        }
        // A last check also catches work that finished during the final sleep.
        return done.getAsBoolean();
    }

    /** A shown TextureView gets its SurfaceTexture once drawn: here, at once. */
    static void giveSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            // Only shown, not yet available views with a listener get a surface, so each
            // TextureView gets one once and views nobody listens to are left alone.
            if (texture.isShown() && !texture.isAvailable() && texture.getSurfaceTextureListener() != null) {
                SurfaceTexture surface = new SurfaceTexture(0);
                // Setting the private mSurface field makes isAvailable true, so later steps skip
                // this view.
                ReflectionHelpers.setField(texture, "mSurface", surface);
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Adds a listener next to the SDK's own tracking listeners (after init, when the config has
     * picked them) that records each call as "onAdLoaded 101" etc.
     */
    public List<String> recordTracking() {
        List<String> calls = new CopyOnWriteArrayList<>();
        // Added to the registry's own list, so the SDK calls it along with its tracking listeners.
        app.ad.listener.AdListenerRegistry.getInstance().getListeners().add(new app.ad.listener.AdEventListener() {
            public void onAdImpression(View view, Ad2 ad) { calls.add("onAdImpression " + ad.adId); }
            public void onAdClick(View view, Ad2 ad) { calls.add("onAdClick " + ad.adId); }
            public void onAdLoaded(Ad2 ad) { calls.add("onAdLoaded " + ad.adId); }
            public void onAdFailed(Ad2 ad) { calls.add("onAdFailed " + ad.adId); }
            public void onAdVisible(View view, Ad2 ad) { calls.add("onAdVisible " + ad.adId); }
            public void onAdDataReady(org.json.JSONArray events, Ad2 ad, org.json.JSONObject map,
                                      app.video.manager.AdPlayer player) {
                // events is a JSONArray, so it appears in its JSON text form.
                calls.add("onAdDataReady " + ad.adId + " " + events);
            }
        });
        return calls;
    }

    public void close() {
        // Stops only the server; the SDK singletons stay until the next rig's constructor resets
        // them.
        server.stop();
    }

    void record(String event) {
        events.add(event);
        if (echo != null) {
            echo.println("[host] " + event);
        }
    }

    /** The host's section listener (ads.request.AdEventListener). */
    public class Host implements AdEventListener {
        @Override
        public boolean shouldOverride(String sectionUrl, int htmlId) {
            // The SDK asks with an HTML id; the rig answers true exactly for its ad positions.
            return adPositions.contains(htmlId);
        }

        @Override
        public Class<?> getViewClass(int index, Ad2.AdType adType) {
            // Any other format, story included, gets the native template.
            switch (adType) {
                case VIDEO:
                    return HostVideoAd.class;
                case STANDARD_DISPLAY:
                    return HostDisplayAd.class;
                case LANDING_PAGE:
                    return HostLandingPage.class;
                default:
                    return HostNativeAd.class;
            }
        }

        @Override
        public void onRedirect(String url, String redirectUrl) {
            record("onRedirect " + url + " -> " + redirectUrl);
            // The browser Intent stays queued in the shadow Activity, where tests read it back.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)));
        }

        @Override
        public void onError(String message) {
            record("onError " + message);
        }

        @Override
        public void onAdRendered(View view, AdTemplate adTemplate, Ad2 ad) {
            // Stores the position the adapter was binding when the SDK reported the render.
            // onTrackEvent uses it later to tell the landing page where the ad sits.
            adPositionsById.put(ad.adId, binding);
            record("onAdRendered " + ad.adId + " " + adTemplate.getClass().getSimpleName());
        }

        @Override
        public void onAdLoaded(String sectionUrl, Ad2 ad) {
            record("onAdLoaded " + ad.adId + " " + ad.getAdFormat() + " \"" + ad.getTitle() + "\"");
            // A rebind makes the adapter ask createAdView and bindAd again, now with the ad
            // cached. Before show there is no adapter.
            if (list.getAdapter() != null) {
                list.getAdapter().notifyDataSetChanged();
            }
        }

        /** A native ad's click: the host opens its landing page, which asks the SDK to fill it. */
        @Override
        public void onTrackEvent(String clickUrl, int adId) {
            record("onTrackEvent " + clickUrl + " " + adId);
            // -1 when the ad was never rendered, so no position is known.
            Integer position = adPositionsById.get(adId);
            activity.startActivity(new Intent(activity, HostLandingActivity.class)
                    .putExtra("adId", adId).putExtra("position", position == null ? -1 : position));
        }
    }

    /** The host's feed: articles, with an ad template at the ad positions that have an ad. */
    class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return ITEMS;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions without an ad are articles, and the SDK is not asked about them.
            if (!adPositions.contains(position)) {
                return 0;
            }
            // createAdView runs each time the type is asked for, and types keeps the latest
            // answer.
            AdType type = AdManager.getInstance().createAdView(SECTION, list, position);
            types.put(position, type);
            // Native and story share layout 1, display is 2 and video is 3. NONE, NOFILL and any
            // other type fall back to the article layout.
            switch (type) {
                case AD_TYPE_NATIVE:
                case AD_TYPE_STORY:
                    return 1;
                case AD_TYPE_STANDARD_DISPLAY:
                    return 2;
                case AD_TYPE_VIDEO:
                    return 3;
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            ViewGroup root;
            if (viewType == 2) {
                root = new FrameLayout(c);
                WebView web = new WebView(c);
                web.setTag("web");
                // The WebView starts at 1 by 1; the SDK sizes it for the ad.
                root.addView(web, new FrameLayout.LayoutParams(1, 1));
            } else if (viewType == 3) {
                root = new FrameLayout(c);
                View video = new TextureView(c);
                video.setTag("video");
                root.addView(video, new FrameLayout.LayoutParams(-1, -1));
                // The Host* template getters find these children by the same tags.
                for (String tag : new String[]{"thumb", "image", "play", "videoIcon", "mute", "adchoices"}) {
                    add(root, new ImageView(c), tag);
                }
                add(root, new ProgressBar(c), "progress");
                for (String tag : new String[]{"title", "body", "sponsor", "date"}) {
                    add(root, new TextView(c), tag);
                }
            } else {
                // Layouts 0 and 1 are vertical lists; only native (1) adds the image, icon,
                // choices, body, cta and sponsor views.
                root = new LinearLayout(c);
                ((LinearLayout) root).setOrientation(LinearLayout.VERTICAL);
                add(root, new TextView(c), "title");
                if (viewType == 1) {
                    for (String tag : new String[]{"image", "icon", "adchoices"}) {
                        add(root, new ImageView(c), tag);
                    }
                    for (String tag : new String[]{"body", "cta", "sponsor"}) {
                        add(root, new TextView(c), tag);
                    }
                }
            }
            // Every item is ITEM_HEIGHT tall, matching each template's getAdHeight.
            root.setLayoutParams(new RecyclerView.LayoutParams(-1, ITEM_HEIGHT));
            return new RecyclerView.ViewHolder(root) {
            };
        }

        private void add(ViewGroup root, View child, String tag) {
            child.setTag(tag);
            // Each child is 50 by 50 pixels (150 / 3), so laid-out views have a non-zero size.
            root.addView(child, new ViewGroup.LayoutParams(ITEM_HEIGHT / 3, ITEM_HEIGHT / 3));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Set before bindAd, so an onAdRendered during the bind stores this position.
            binding = position;
            if (adPositions.contains(position)) {
                boolean shown = AdManager.getInstance().bindAd(holder.itemView, list, SECTION, position, host, targeting);
                placed.put(position, shown);
                // When the SDK filled the view, the article text is skipped.
                if (shown) {
                    return;
                }
            }
            TextView title = holder.itemView.findViewWithTag("title");
            // Only the article layout gets an article title; an ad layout whose bindAd returned
            // false keeps its title empty.
            if (title != null && holder.getItemViewType() == 0) {
                title.setText("Article " + position);
            }
        }
    }

    private static <T extends View> T find(View root, String tag) {
        // Null-safe because a template getter can run before setView has given it a view.
        return root == null ? null : root.findViewWithTag(tag);
    }

    /** The host's native ad template. */
    public static class HostNativeAd implements NativeAd {
        View view;
        /**
         * Records what setReady was last told; nothing in the rig reads it.
         */
        public boolean ready;

        public View getView() { return view; }
        public void setView(View view) { this.view = view; }
        public int getAdHeight(Context context) { return ITEM_HEIGHT; }
        public TextView getBodyView() { return find(view, "body"); }
        public TextView getCtaView() { return find(view, "cta"); }
        /**
         * Null from formatDate in each template; the SDK decides what to show for the date.
         */
        public String formatDate(Date date) { return null; }
        public ImageView getIconView() { return find(view, "icon"); }
        public ImageView getMainImageView() { return find(view, "image"); }
        public void setReady(boolean ready) { this.ready = ready; }
        public ImageView getAdChoicesView() { return find(view, "adchoices"); }
        public TextView getSponsorView() { return find(view, "sponsor"); }
        public TextView getTitleView() { return find(view, "title"); }
    }

    /** The host's standard display (HTML) template. */
    public static class HostDisplayAd implements StandardDisplayAd {
        View view;

        public View getView() { return view; }
        public void setView(View view) { this.view = view; }
        public int getAdHeight(Context context) { return ITEM_HEIGHT; }
        public WebView getWebView() { return find(view, "web"); }
        public void onPageLoaded() { current.record("display page loaded"); }
        public void showError(String message) { current.record("display error " + message); }
    }

    /** The host's video ad template. */
    public static class HostVideoAd implements AdEventCallback {
        View view;

        public View getView() { return view; }
        public void setView(View view) { this.view = view; }
        public int getAdHeight(Context context) { return ITEM_HEIGHT; }
        public ImageView getAdChoicesView() { return find(view, "adchoices"); }
        /**
         * No cover or overlay views exist in the video layout, so these return null.
         */
        public ImageView getCoverView() { return null; }
        public TextView getBodyView() { return find(view, "body"); }
        public TextView getDateView() { return find(view, "date"); }
        public String formatDate(Date date) { return null; }
        /**
         * Shows and hides the whole item view; both need setView to have run first.
         */
        public void hide() { view.setVisibility(View.GONE); }
        public ImageView getImageView() { return find(view, "image"); }
        public ImageView getOverlayView() { return null; }
        public ProgressBar getProgressBar() { return find(view, "progress"); }
        public View getRootView() { return view; }
        public ImageView getPlayButton() { return find(view, "play"); }
        public void setLoaded(boolean loaded) { }
        public void release() { }
        public void reset() { }
        public void show() { view.setVisibility(View.VISIBLE); }
        public void showError(VideoErrorType errorType) { current.record("video error " + errorType); }
        public TextView getSponsorView() { return find(view, "sponsor"); }
        public ImageView getThumbnailView() { return find(view, "thumb"); }
        public TextureView getVideoView() { return find(view, "video"); }
        public void pause() { }
        public TextView getTitleView() { return find(view, "title"); }
        public ImageView getVideoIcon() { return find(view, "videoIcon"); }
        public ImageView getMuteIndicator() { return find(view, "mute"); }
        public void onVideoStarted() { current.record("video started"); }
        public void onVideoPaused() { current.record("video paused"); }
        public void onVideoCompleted() { current.record("video completed"); }
        public void onFullScreenOpened() { current.record("fullscreen opened"); }
        public void onExitFullScreen() { current.record("fullscreen closed"); }
    }

    /** The host's landing page template: a WebView filling the page (the SDK's story layout has one). */
    public static class HostLandingPage implements LandingPageAd {
        View view;

        public View getView() { return view; }
        public void setView(View view) { this.view = view; }
        public int getAdHeight(Context context) { return ITEM_HEIGHT; }
        public TextView getBodyView() { return null; }
        public TextView getCtaView() { return null; }
        public String formatDate(Date date) { return null; }
        public ImageView getIconView() { return null; }
        public ImageView getImageView() { return null; }
        /**
         * Attached once the SDK has given it a view through setView.
         */
        public boolean isAttached() { return view != null; }
        public void onPageLoaded() { current.record("landing page loaded"); }
        public TextView getSponsorView() { return null; }
        public TextView getTitleView() { return null; }
        public void showError(String message) { current.record("landing page error " + message); }
        public void showLabel(String label, String value) { }
        /**
         * The WebView is found by id, inside the layout that getLayout returns.
         */
        public WebView getWebView() { return view.findViewById(R.id.default_stories_webView); }
        public int getLayout(Activity activity) { return R.layout.ntv_stories_ad_layout; }
        public boolean isScrollEnabled() { return true; }
        public TextView getDateLabel() { return null; }
        public void attachTracking(String trackingUrls, String trackingScript) {
            current.record("landing tracking " + trackingUrls);
        }
    }

    /** The host's landing-page Activity: AdManager.launchAd fills it with the clicked ad. */
    public static class HostLandingActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Default extras are 0 for the ad id and -1 for the position, matching what
            // onTrackEvent sends when the position is unknown.
            AdManager.getInstance().launchAd(this, SECTION, getIntent().getIntExtra("adId", 0),
                    getIntent().getIntExtra("position", -1), HostLandingPage.class);
        }
    }
}
