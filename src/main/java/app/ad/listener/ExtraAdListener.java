/*
 * Drives one measurement object per ad, kept in sessions, from the listener callbacks. onAdClick
 * is the path that creates an ad's entry, registers its view and records the ad in
 * trackedImpressions. onAdDataReady posts video event keys to the main looper, where
 * trackVideoEvents maps each key to a call on the ad's mediaEvents entry. Until activation has
 * succeeded and the script requested in the constructor has arrived, both paths park their input
 * in pendingViews and pendingTracking, and flushPending replays it when the script arrives. Video
 * events that arrive before an ad has an entry wait in pendingVideoEvents and are replayed by
 * onAdClick.
 */
package app.ad.listener;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ads.request.Ad2;
import app.imageloader.AppSettings;
import app.imageloader.ErrorReporter;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.video.manager.AdPlayer;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import c.g.a.a.b.d.b_2;
import c.g.a.a.b.d.c_2;
import c.g.a.a.b.d.d_2;
import c.g.a.a.b.d.f_2;
import c.g.a.a.b.d.g_2;
import c.g.a.a.b.d.h_2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraAdListener implements AdEventListener {
    private static final Logger logger = LoggerFactory.getLogger(ExtraAdListener.class.getName());
    /**
     * Stays null until the GET request from the constructor succeeds; while it is null, onAdClick
     * and trackVideoEvents park their input instead of tracking, and it is passed into every
     * object built by createSession.
     */
    private String omSdkScript;
    /**
     * Entries are added only by getOrCreateSession and never removed; keys rely on Ad2 equality,
     * so two equal Ad2 objects share one entry.
     */
    private Map<Ad2, b_2> sessions = new HashMap<>();
    /**
     * Event arrays received while tracking is not yet possible; put replaces, so only the last
     * array per ad is kept for flushPending to replay.
     */
    private Map<Ad2, JSONArray> pendingTracking = new HashMap<>();
    /**
     * Views reported to onAdClick before tracking was possible, with the last view per ad winning;
     * entries stay in place after flushPending replays them.
     */
    private Map<Ad2, View> pendingViews = new HashMap<>();
    /**
     * Filled only for the two in-feed video formats, and keyed by the session object rather than
     * by the ad.
     */
    private Map<b_2, c.g.a.a.b.d.j.b_2> mediaEvents = new HashMap<>();
    /**
     * An ad listed here makes every later onAdClick call for it return early.
     */
    private List<Ad2> trackedImpressions = new ArrayList<>();
    /**
     * Ads that have seen a videoEnd key; any later batch of events for them is dropped at the top
     * of trackVideoEvents.
     */
    private List<Ad2> completedVideos = new ArrayList<>();
    private String customData = "";
    /**
     * False when the activation call returns false or the constructor throws, which keeps all
     * tracking parked.
     */
    private boolean omActivated;
    /**
     * Holds the player's duration and volume captured when events arrived for an ad that had no
     * session yet; read again by onAdClick and by the videoStart case.
     */
    private Map<Ad2, PendingVideoEvent> pendingVideoEvents = new HashMap<>();


    public ExtraAdListener() {
        // Any exception from here through the request setup lands in the catch, which forces
        // omActivated to false.
        try {

            Context context = ErrorReporter.getInstance().getContext();

            this.omActivated = c.g.a.a.b.a_2.a(c.g.a.a.b.a_2.b(), context);

            // Download the OM SDK script; tracking waits until it is available
            StringRequest request = new StringRequest(Request.Method.GET, System.getProperty("adsdk.omsdk.url", "https://s3-us-west-2.amazonaws.com/adserver-sdk/omsdk-v1.js"), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Volley delivers responses on the main thread by default, so flushPending
                    // runs on the same thread as the posted trackVideoEvents calls.
                    omSdkScript = response;
                    flushPending();
                }
            }, new Response.ErrorListener() {
                // A failed download leaves omSdkScript null, so parked views and events are not
                // replayed.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // The request is asynchronous, so the constructor returns before the script is
            // available; each instance creates its own request queue.
            Volley.newRequestQueue(context).add(request);

        } catch (Exception e) {
            this.omActivated = false;
            logger.error(e.getMessage());
        }
    }

    /**
     * Returns null when a verification URL is malformed or a required JSON key is missing, and
     * callers treat null as no session. For each verification entry with a javascriptResourceUrl:
     * without verificationParameters, h_2.b is used when vendorKey is present and h_2.c otherwise;
     * with verificationParameters, h_2.a is used and vendorKey must be present, since getString
     * throws JSONException when it is absent. Entries without a URL are skipped.
     */
    private b_2 createSession(Ad2 ad) {
        try {

            g_2 partner = g_2.a("ExamplePartner", ErrorReporter.getInstance().getVersion());

            List<h_2> resources = new ArrayList<>();

            if (ad.getVerificationResources() != null) {
                for (int i = 0; i < ad.getVerificationResources().length(); i++) {
                    JSONObject jsonObject = ad.getVerificationResources().getJSONObject(i);

                    if (jsonObject.optString("javascriptResourceUrl", null) != null) {
                        if (jsonObject.optString("verificationParameters", null) == null) {
                            if (jsonObject.optString("vendorKey", null) != null) {
                                resources.add(h_2.b(jsonObject.getString("vendorKey"), new URL(jsonObject.getString("javascriptResourceUrl"))));
                            } else {
                                resources.add(h_2.c(new URL(jsonObject.getString("javascriptResourceUrl"))));
                            }
                        } else {
                            resources.add(h_2.a(jsonObject.getString("vendorKey"), new URL(jsonObject.getString("javascriptResourceUrl")), jsonObject.getString("verificationParameters")));
                        }
                    }
                }
            }

            // In test mode one more URL-only resource is appended after the ad's own resources.
            if (AppSettings.getInstance().isTestMode())
                resources.add(h_2.c(new URL("https" +
                        "://s3-us-west-2.amazonaws.com/adserver-sdk/omid-validation-verification-script-v1-jad.js")));

            d_2 adSessionContext = d_2.a(partner, this.omSdkScript, resources, customData);

            // The two in-feed video formats pass f_2.NATIVE as both the first and second argument;
            // every other format passes null as the second.
            c_2 adSessionConfiguration =
                    ad.getAdFormat() == Ad2.AdFormat.IN_FEED_AUTO_PLAY_VIDEO || ad.getAdFormat() == Ad2.AdFormat.IN_FEED_VIDEO ? c_2.a(f_2.NATIVE, f_2.NATIVE, false) : c_2.a(f_2.NATIVE, null, false);

            return b_2.b(adSessionConfiguration, adSessionContext);
        } catch (MalformedURLException | JSONException e) {
            return null;
        }

    }

    /**
     * Only the first call per ad does the setup, in this order: create, register the view, store
     * in sessions, add a mediaEvents entry for video formats, then call session.d(). Later calls
     * return the stored object without registering the view again, so later view changes reach it
     * only through onAdVisible. When createSession returns null nothing is stored, so the next
     * call tries again.
     */
    private b_2 getOrCreateSession(View v, Ad2 ad) {
        b_2 session;

        if ((session = sessions.get(ad)) == null) {
            session = createSession(ad);
            if (session == null) {
                return null;
            }
            registerAdView(v, ad, session);
            sessions.put(ad, session);

            if (ad.getAdFormat() == Ad2.AdFormat.IN_FEED_AUTO_PLAY_VIDEO || ad.getAdFormat() == Ad2.AdFormat.IN_FEED_VIDEO) {
                this.mediaEvents.put(session, c.g.a.a.b.d.j.b_2.d(session));
            }

            session.d();
        }


        return session;
    }

    /**
     * Returns only leaf views in depth-first child order; ViewGroups themselves never appear, and
     * an empty ViewGroup yields an empty list. For example, a FrameLayout holding a TextureView
     * and a LinearLayout with two TextViews gives [TextureView, TextView, TextView].
     */
    private List<View> collectViews(View rootView) {
        if (!(rootView instanceof ViewGroup)) {
            List<View> result = new ArrayList<>();
            result.add(rootView);
            return result;
        }

        List<View> viewList = new ArrayList<>();

        ViewGroup viewGroup = (ViewGroup) rootView;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            viewList.addAll(collectViews(viewGroup.getChildAt(i)));
        }

        return viewList;
    }

    private int getResourceId(Context context, String key, String type) {
        // Resources.getIdentifier returns 0 when no resource of that name and type exists in the
        // app package.
        return context.getResources().getIdentifier(key, type, context.getPackageName());
    }

    /**
     * Searches the leaves under the view's parent, which covers the view itself, its siblings and
     * their descendants, and returns the first TextureView in child order; a detached view or a
     * tree without one gives null.
     */
    private View findTextureView(View view) {

        if (view.getParent() == null) {
            return null;
        }

        List<View> tree = collectViews((View) view.getParent());

        for (int i = 0; i < tree.size(); i++) {
            if (tree.get(i) instanceof TextureView) {
                return tree.get(i);
            }
        }

        return null;

    }

    /**
     * Used only by the exitFullscreen case to pick the view to re-register; when the player is not
     * full screen, the root view of the inline ad view is used.
     */
    private View getTargetView(AdPlayer player) {

        if (player == null) return null;

        View targetView;

        if (player.isFullScreen()) {
            targetView = player.findFullScreenView();
        } else {
            targetView = player.getAdView().getRootView();
        }

        return targetView;
    }

    /**
     * findViewById checks the view itself and its descendants, so this is true when the container
     * id is found at or under the view; any exception gives false.
     */
    private boolean isFullScreenContainer(View view) {
        try {
            FrameLayout container = view.findViewById(getResourceId(view.getContext(), "nativo_fullscreen_video_container", "id"));

            if (container != null) return true;

            return false;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * getLocalVisibleRect is false when no part of the view is visible on screen, so a VISIBLE
     * view scrolled fully out of sight still counts as not visible.
     */
    private boolean isViewVisible(View view) {
        Rect rect = new Rect();

        return view != null && view.getVisibility() == View.VISIBLE && view.getLocalVisibleRect(rect);
    }

    // Registers the parent and every non-TextureView sibling as friendly obstructions
    private void registerSiblings(View view, b_2 session) {
        // Because collectViews returns leaves, every nested leaf under the parent is passed to
        // session.a, including the view itself when it is not a TextureView; ViewGroups between
        // the parent and the leaves are not passed.
        if (view.getParent() != null) {
            session.a((View) view.getParent());

            List<View> views = collectViews((View) view.getParent());

            for (int i = 0; i < views.size(); i++) {

                if (!(views.get(i) instanceof TextureView)) {
                    session.a(views.get(i));
                }
            }
        }

    }

    /**
     * Views are replayed before events, so entries created by onAdClick exist when the posted
     * event batches later run on the main thread. Event batches are replayed with a null player,
     * so videoStart falls back to stored pendingVideoEvents values, and a batch for an ad still
     * without a session is dropped, since nothing is stored without a player. Neither map is
     * cleared here.
     */
    private void flushPending() {

        for (Map.Entry<Ad2, View> entry : pendingViews.entrySet()) {
            onAdClick(entry.getValue(), entry.getKey());
        }

        for (Map.Entry<Ad2, JSONArray> entry : pendingTracking.entrySet()) {
            onAdDataReady(entry.getValue(), entry.getKey(), null, null);
        }
    }

    /**
     * In this class it is reached only through onAdDataReady's post, so it runs on the main
     * looper. Checks run in this order: null input or a completed video drops the batch, missing
     * activation or script parks it, and a missing session stores it with player data for
     * onAdClick. Any exception is reported to ErrorReporter instead of being thrown.
     */
    private void trackVideoEvents(JSONArray events, Ad2 ad, JSONObject map, AdPlayer player) {
        try {

            if (events == null || ad == null || completedVideos.contains(ad)) {
                logger.info("OM SDK tracking not called. All video events tracked");
                return;
            }

            if (!this.omActivated || omSdkScript == null) {
                pendingTracking.put(ad, events);
                logger.warn("OM SDK tracking not called. OM SDK not activated");
                return;
            }

            b_2 session = sessions.get(ad);

            if (session == null) {
                // Keep the events until the impression creates a session
                if (player != null) {
                    // Without a player nothing is stored and the batch is lost; with one, the
                    // duration and volume at this moment are saved for a videoStart that is later
                    // replayed without a player.
                    float volume = player.isVisible() ? 0.0f : 1.0f;
                    pendingVideoEvents.put(ad, new PendingVideoEvent(player.getDurationMs(), volume, events));
                }

                return;
            }

            c.g.a.a.b.d.j.b_2 mediaEvent = mediaEvents.get(session);

            // Keys are handled in array order and unknown keys are ignored; a videoEnd in the
            // middle of a batch still lets later keys in the same batch run, because
            // completedVideos is checked only on entry.
            for (int i = 0, len = events.length(); i < len; i++) {

                String eventKey = events.optString(i);

                logger.debug("Om Tracker called on ad " + ad.hashCode() + " for event " + eventKey);

                switch (eventKey) {
                    case "videoStart":
                        float volume;
                        float duration;

                        // A replayed batch has no player, so duration and volume come from the
                        // values captured when the batch was first stored; with neither source the
                        // start call is skipped.
                        if (player == null && pendingVideoEvents.get(ad) != null) {
                            duration = pendingVideoEvents.get(ad).getDuration();
                            volume = pendingVideoEvents.get(ad).getVolume();
                        } else if (player != null) {
                            duration = player.getDurationMs();
                            volume = player.isVisible() ? 0.0f : 1.0f;
                        } else {
                            break;
                        }

                        mediaEvent.k(duration, volume);
                        break;
                    case "25%":
                        mediaEvent.e();
                        break;
                    case "50%":
                        mediaEvent.f();
                        break;
                    case "75%":
                        mediaEvent.l();
                        break;
                    case "videoEnd":
                        mediaEvent.a();
                        markVideoEnded(ad);
                        break;
                    case "pause":
                        mediaEvent.g();
                        break;
                    case "resume":
                        mediaEvent.i();
                        break;
                    case "video_skipped":
                        mediaEvent.j();
                        break;
                    case "fullscreen":
                        mediaEvent.h(c.g.a.a.b.d.j.a_2.FULLSCREEN);
                        break;
                    case "exitFullscreen":

                        mediaEvent.h(c.g.a.a.b.d.j.a_2.NORMAL);
                        // Re-registers the current target view for this ad; with a null player
                        // getTargetView gives null and registerAdView returns at its null check.
                        this.onAdVisible(getTargetView(player), ad);
                        break;
                    case "mute":
                        mediaEvent.m(0.0f);
                        break;
                    case "unmute":
                        mediaEvent.m(1.0f);
                        break;
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().reportException(e);
        }

    }

    private void markVideoEnded(Ad2 ad) {
        completedVideos.add(ad);
    }

    /**
     * The return value of getGlobalVisibleRect is ignored, so rect may be empty for an off-screen
     * view; the area comes from ErrorReporter.getVisibleArea, and any exception there yields 0,
     * which registerAdView treats as not visible.
     */
    private long visibleArea(View view) {
        Rect rect = new Rect();

        view.getGlobalVisibleRect(rect);
        try {
            return ErrorReporter.getInstance().getVisibleArea(view, rect);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Left empty; in this class the session setup and impression tracking start from onAdClick
     * instead.
     */
    @Override
    public void onAdImpression(View adView, Ad2 ad) {

    }

    @Override
    public void onAdClick(View adView, Ad2 ad) {

        // Parking comes before every other check, so even a null ad or view is stored in
        // pendingViews while tracking is not yet possible.
        if (!this.omActivated || this.omSdkScript == null) {
            pendingViews.put(ad, adView);
            logger.warn("OM SDK tracking not called. OM SDK not activated");
            return;
        }

        if (trackedImpressions.contains(ad)) {
            logger.info(ad.hashCode() + " ad already tracked");
            return;
        }

        if (ad == null || !ad.isAvailable()) {
            logger.info("OM SDK tracking not called. No ad available");
            return;
        }

        if (adView == null) {
            logger.info("OM SDK tracking not called. View is not available");
            return;
        }

        b_2 session = getOrCreateSession(adView, ad);

        if (session == null) {
            logger.info("OM SDK tracking not called. Session not available");
            return;
        }

        c.g.a.a.b.d.a_2 adEvent = c.g.a.a.b.d.a_2.a(session);

        adEvent.b();

        // For video formats whose events arrived before the session existed, the stored batch is
        // replayed through onAdDataReady with a null player, so its videoStart uses the stored
        // duration and volume; the pendingVideoEvents entry is kept.
        if (((ad.getAdFormat() == Ad2.AdFormat.IN_FEED_AUTO_PLAY_VIDEO || ad.getAdFormat() == Ad2.AdFormat.IN_FEED_VIDEO) && pendingVideoEvents.get(ad) != null)) {
            this.onAdDataReady(pendingVideoEvents.get(ad).getEvents(), ad, null, null);
        }

        logger.debug("Om Tracker called on ad " + ad.hashCode() + " for native impression");

        // Added last, so an attempt that returned early above is not recorded and can be retried.
        trackedImpressions.add(ad);

    }

    @Override
    public void onAdLoaded(Ad2 ad) {

    }

    @Override
    public void onAdFailed(Ad2 ad) {

    }

    /**
     * Always posts, even when called on the main thread, so trackVideoEvents runs later on the
     * main looper rather than inline, and all its map access happens on that thread.
     */
    @Override
    public void onAdDataReady(JSONArray events, Ad2 ad, JSONObject map, AdPlayer player) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                trackVideoEvents(events, ad, map, player);
            }
        });
    }

    /**
     * Never creates a session; a view reported before onAdClick has created one is only logged and
     * dropped.
     */
    @Override
    public void onAdVisible(View adView, Ad2 ad) {
        b_2 session;

        if ((session = sessions.get(ad)) != null) {
            registerAdView(adView, ad, session);
        } else {
            logger.debug("registerAdView no called");
        }


    }

    /**
     * Returns without registering when the view is null, has no visible area or fails
     * isViewVisible. For in-feed video ads outside the full-screen container, the first
     * TextureView near the view replaces it, the surrounding views go to registerSiblings, and
     * session.c then receives the TextureView; other formats pass the view unchanged.
     */
    public void registerAdView(View v, Ad2 ad, b_2 session) {

        if (v == null || visibleArea(v) <= 0 || !isViewVisible(v)) {
            logger.debug("registerAdView called on ad " + ad.hashCode() + " but view not visible");
            return;
        }


        if ((ad.getAdFormat() == Ad2.AdFormat.IN_FEED_AUTO_PLAY_VIDEO || ad.getAdFormat() == Ad2.AdFormat.IN_FEED_VIDEO) && !isFullScreenContainer(v)) {


            View textureView;
            if ((textureView = findTextureView(v)) != null) {
                v = textureView;
            }

            this.registerSiblings(v, session);
        }

        session.c(v);

    }

    /**
     * Keeps the player's duration and volume from when events arrived before a session existed, so
     * a later videoStart without a player can still report them.
     */
    class PendingVideoEvent {
        float duration;
        float volume;
        JSONArray events;

        public PendingVideoEvent(float duration, float volume, JSONArray events) {
            this.duration = duration;
            this.volume = volume;
            this.events = events;
        }

        public float getDuration() {
            return duration;
        }

        public float getVolume() {
            return volume;
        }

        public JSONArray getEvents() {
            return events;
        }
    }
}
