/*
 * Watches a container view and decides when tracked ads count as viewable, then dispatches
 * impression callbacks to the listeners in AdListenerRegistry. Items enter through
 * startTrackingInAdView or startTrackingOnPixel: each one is first passed through registerAd, then
 * pixel ads are keyed by ad hash code in trackedAds and other ads by position in
 * trackedPlacements. Layout and focus changes on the container, and touch releases once scrolling
 * settles, all run the same sequence: register pending ads, pause timers, check placements, check
 * ads. A visible item starts a timer of viewableDelay milliseconds whose finish fires the primary
 * impression once, guarded by id sets. Visibility checks and timers do nothing until setConfig
 * supplies a config.
 */
package app.ad.listener;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import ads.request.Ad2;
import app.imageloader.AppSettings;
import app.imageloader.ErrorReporter;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.json.JSONObject;

/**
 * Tracking object for viewable placements/ads.
 *
 * Sample use inside an activity:
 *
 * <pre>
 *     tracker = new ViewabilityTracker(container);
 *     tracker.startTrackingInAdView(view, ad, position);
 * </pre>
 *
 * Inside a home/index/demo page, you can also add ads one by one.
 * <pre>
 *     tracker = new ViewabilityTracker(container);
 *     tracker.startTrackingOnPixel(markerView, ad);
 * </pre>
 */
public class ViewabilityTracker {
    private static final Logger LOG = LoggerFactory.getLogger(ViewabilityTracker.class.getName());

    private ViewGroup container;
    private Handler handler;
    /**
     * Two keys are read from it: viewableRatio, compared with the measured visible area, and
     * viewableDelay in milliseconds. It is null until setConfig is called.
     */
    private JSONObject config;

    /**
     * Pixel ads keyed by Ad2 hash code; an entry is removed when its primary impression fires.
     */
    private ConcurrentHashMap<Integer, TrackedItem> trackedAds = new ConcurrentHashMap<>();
    /**
     * Non-pixel ads keyed by position, so a later ad put at the same position replaces the earlier
     * entry.
     */
    private ConcurrentHashMap<Integer, TrackedItem> trackedPlacements = new ConcurrentHashMap<>();

    /**
     * List of registered {@link Ad2}
     */
    private ConcurrentSkipListSet<Integer> registeredAdIds = new ConcurrentSkipListSet<>();

    /**
     * List of {@link Ad2} that have already been tracked with {@link #firePrimaryImpression(TrackedItem)}
     **/
    private ConcurrentSkipListSet<Integer> impressionAdIds = new ConcurrentSkipListSet<>();
    /**
     * List of {@link Ad2} that have already been tracked with {@link #firePixelViewability(TrackedItem)}
     **/
    private ConcurrentSkipListSet<Integer> pixelFiredAdIds = new ConcurrentSkipListSet<>();
    /**
     * Positions of placements whose primary impression has already been fired.
     **/
    private ConcurrentSkipListSet<Integer> firedPlacementIds = new ConcurrentSkipListSet<>();

    /**
     * Ads that get registered through {@link #registerAd(Ad2)} on every visibility check.
     */
    private ConcurrentHashMap<Integer, Ad2> pendingAds = new ConcurrentHashMap<>();

    /**
     * Last recorded {@link View#getScrollY()} of {@link #container}
     */
    private int lastScrollY = 0;
    /**
     * Delay in between scrolling checks.
     */
    private int scrollDelay = 100;

    /**
     * Field initializers run before this body, so the four listener fields already exist when they
     * are attached. setOnTouchListener and setOnFocusChangeListener replace any listener the
     * container already had, and the container must be non-null because its class name is logged
     * first.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public ViewabilityTracker(ViewGroup container) {
        LOG.debug("Tracker using container " + container.getClass().getName() + "with hash " + container.hashCode());
        this.container = container;
        this.handler = new Handler(Looper.getMainLooper());
        container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        container.getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusListener);
        container.setOnFocusChangeListener(focusChangeListener);
        container.setOnTouchListener(touchListener);
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_UP starts scroll polling. Returning false leaves the event unconsumed,
            // so the container still scrolls and handles touches as usual.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (isViewShown(container)) scheduleScrollCheck();
                    break;
            }
            return false;
        }
    };

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The order matters: pending ads are registered, every timer is paused, and then the
            // checks start timers again only for items that are still visible, so items that
            // scrolled away stay paused.
            if (isViewShown(container)) {
                refreshAds();
                pauseTimers();
                checkPlacementViews();
                checkAdViews();
            }
        }
    };
    ViewTreeObserver.OnGlobalFocusChangeListener globalFocusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (isViewShown(container)) {
                refreshAds();
                pauseTimers();
                checkPlacementViews();
                checkAdViews();
            }
        }
    };
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (isViewShown(container)) {
                refreshAds();
                pauseTimers();
                checkPlacementViews();
                checkAdViews();
            }
        }
    };

    /**
     * Polls every scrollDelay ms and treats an unchanged scrollY as the end of scrolling. For
     * example, a start at 0 followed by readings of 40, 80 and 80 reposts twice and then rechecks
     * visibility.
     */
    Runnable scrollCheckTask = new Runnable() {
        @Override
        public void run() {
            int scrollY = container.getScrollY();
            if (lastScrollY - scrollY == 0) {
                recheckVisibility();
            } else {
                lastScrollY = container.getScrollY();
                handler.postDelayed(scrollCheckTask, scrollDelay);
            }
        }
    };


    /*
     * Runs all visibility checks again: refresh ads, pause timers, check placements and ads.
     */
    private void recheckVisibility() {
        // Exceptions from any step are dropped so that the posted callback does not throw on the
        // main thread.
        try {
            refreshAds();
            pauseTimers();
            checkPlacementViews();
            checkAdViews();
        } catch (Exception ex) {
        }
    }


    /*
     * Records the current scroll position of the {@link #container} and polls it until
     * scrolling has stopped, then rechecks visibility.
     */
    private void scheduleScrollCheck() {
        lastScrollY = container.getScrollY();
        handler.postDelayed(scrollCheckTask, scrollDelay);
    }

    private void checkAdViews() {
        // Only pixel ads in trackedAds are measured here; placements go through
        // checkPlacementViews.
        for (TrackedItem trackedAd : trackedAds.values()) {
            calculateVisibleRect(trackedAd);
        }
    }

    private void checkPlacementViews() {
        if (config == null) {
            return;
        }
        // For AdapterView and RecyclerView containers, visibility means only that the key is
        // inside the visible position range, and ratio is not used. For other containers the
        // measured area must be strictly greater than ratio, while calculateVisibleRect accepts an
        // equal value.
        int ratio = config.optInt("viewableRatio");
        if (container instanceof AdapterView) {
            //Listview and Gridview
            int firstVisibleIndex = ((AdapterView) container).getFirstVisiblePosition();
            for (Integer key : trackedPlacements.keySet()) {
                // skip the ads that are not visible to viewer
                if (key >= firstVisibleIndex && key <= ((AdapterView) container).getLastVisiblePosition())
                    startViewableTimer(trackedPlacements.get(key));
            }
        } else if (container instanceof RecyclerView) {
            // Both indexes are -1 when the layout manager is missing or unsupported, so only a key
            // of -1 would match the range.
            int firstVisibleIndex = getFirstVisibleIndex((RecyclerView) container);
            int lastVisibleIndex = getLastVisibleIndex((RecyclerView) container);
            for (Integer key : trackedPlacements.keySet()) {
                // skip the ads that are not visible to viewer
                if (key >= firstVisibleIndex && key <= lastVisibleIndex)
                    startViewableTimer(trackedPlacements.get(key));
            }
        } else {
            for (TrackedItem trackedAd : trackedPlacements.values()) {
                View view = trackedAd.getView();
                if (view != null) {
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);
                    if (view.isShown() && isViewShown(trackedAd.getView()) && getVisibleArea(view, rect) > ratio) {
                        startViewableTimer(trackedAd);
                    }
                }
            }
        }
    }

    /**
     * Fires the primary impression right away when no viewable delay is configured,
     * otherwise starts the item's timer.
     */
    private void startViewableTimer(TrackedItem item) {
        if (config == null) {
            return;
        }
        // An absent key yields 0, which fires the impression at once. Otherwise the timer is
        // created if the item has none, and start() is called on every check that finds the item
        // visible.
        int viewableDelay = config.optInt("viewableDelay");
        if (viewableDelay == 0) {
            //If the delay is zero, we fire the primary impression immediately.
            firePrimaryImpression(item);
        } else {
            startTimer(item, viewableDelay);
            item.getTimer().start();
        }
    }


    /**
     * Common view of a tracked entry. The position is used to find the view in list containers,
     * and the stored view is used for other containers.
     */
    private interface TrackedItem {
        void setTimer(ProgressTimer timer);

        Integer getPosition();

        ProgressTimer getTimer();

        Ad2 getAd();

        View getView();
    }

    /**
     * A tracked ad view with its position and impression timer.
     */
    private class TrackedAd implements TrackedItem {
        View view;
        Ad2 ad;
        ProgressTimer timer;

        int position;

        @Override
        public void setTimer(ProgressTimer timer) {
            this.timer = timer;
        }

        /**
         * This form leaves position at 0 and is used for pixel ads tracked outside lists.
         */
        TrackedAd(View view, Ad2 ad) {
            this.view = view;
            this.ad = ad;
            scheduleTimer();
        }

        /**
         * Here viewableDelay defaults to 1000 ms, whereas startViewableTimer and
         * startPlacementTimer default to 0. With a null config no timer is made now, and a later
         * startTimer call creates it.
         */
        private void scheduleTimer() {
            if (config == null) {
                return;
            }
            int delay = config.optInt("viewableDelay", 1000);
            startTimer(this, delay);
        }

        public TrackedAd(View view, Ad2 ad, int position) {
            this.view = view;
            this.ad = ad;
            this.position = position;
            scheduleTimer();
        }

        @Override
        public Integer getPosition() {
            return position;
        }

        @Override
        public ProgressTimer getTimer() {
            return timer;
        }

        @Override
        public Ad2 getAd() {
            return ad;
        }

        @Override
        public View getView() {
            return view;
        }

    }

    /**
     * Calls onAdImpression on each listener. An exception from one listener ends the loop for the
     * remaining listeners and is reported.
     */
    private void firePixelViewability(TrackedItem trackedAd) {
        try {
            for (AdEventListener listener : AdListenerRegistry.getInstance().getListeners()) {
                listener.onAdImpression(getViewForItem(trackedAd), trackedAd.getAd());
            }
        } catch (Exception ex) {
            ErrorReporter.getReporter().report(ex);
            LOG.errorWithCause(trackedAd.getAd().hashCode() + " failed to trackPixelViewability: " + ex.getMessage(), ex);
        }
    }

    /**
     * Viewable impressions are dispatched through onAdClick; an exception from one listener skips
     * the rest, as in firePixelViewability.
     */
    private void fireViewability(TrackedItem trackedAd) {
        try {
            for (AdEventListener listener : AdListenerRegistry.getInstance().getListeners()) {
                listener.onAdClick(getViewForItem(trackedAd), trackedAd.getAd());
            }
        } catch (Exception ex) {
            ErrorReporter.getReporter().report(ex);
            LOG.errorWithCause(trackedAd.getAd().hashCode() + " failed to trackViewability: " + ex.getMessage(), ex);
        }
    }

    /**
     * Pixel ads fire at most once because their hash goes into pixelFiredAdIds before dispatch.
     * Non-pixel ads are not recorded and fire on every call.
     */
    private void verifyPixelViewability(TrackedItem item) {
        try {
            Ad2 ad = item.getAd();
            if (ad == null || ad.getContent() == null) {
                logAd(ad, "Could not fire Pixel Viewablility. Ad is null.");
                return;
            }
            if (ad.isPixelAd()) {
                if (pixelFiredAdIds.contains(ad.hashCode())) {
                    return;
                }
                pixelFiredAdIds.add(ad.hashCode());
            }
            firePixelViewability(item);
        } catch (Exception ex) {
            ErrorReporter.getReporter().report(ex);
            LOG.errorWithCause(item.getAd().hashCode() + " verifyAndFirePixelInViewTracking: " + ex.getMessage(), ex);
        }
    }

    /**
     * Finds the item's current view by container type, then, if that view is shown, starts the
     * viewable timer when its area reaches viewableRatio. The pixel impression is attempted
     * separately, whatever the ratio. For example, position 7 with first visible position 5 reads
     * child 2.
     */
    private void calculateVisibleRect(TrackedItem trackedItem) {
        if (trackedItem != null) {
            // The null-item test comes before the config test because startTrackingOnPixel passes
            // null when the container is null.
            if (impressionAdIds.contains(trackedItem.getAd().hashCode())) {
                // primary impression is fired through timer, if this is fired,
                // it means that the timer has been finished;
                logAd(trackedItem.getAd(), "calculateVisibleRect: Impression Tracking for Ad has already been tracked. Aborting.");
                return;
            }
        }

        if (config == null || trackedItem == null)
            return;

        int viewableRatio = config.optInt("viewableRatio");
        if (container instanceof AdapterView) {
            //Listview and Gridview
            int firstVisibleIndex = ((AdapterView) container).getFirstVisiblePosition();
            int relativePosition = trackedItem.getPosition() - firstVisibleIndex;
            // getChildAt returns null for an index outside the attached children, so items that
            // are off screen are skipped.
            View view = container.getChildAt(relativePosition);
            if (view != null) {
                Rect rect = new Rect();
                view.getLocalVisibleRect(rect);
                if (isViewShown(view)) {
                    if (getVisibleArea(view, rect) >= viewableRatio) {
                        startViewableTimer(trackedItem);
                    }
                    verifyPixelViewability(trackedItem);
                }
            }
        } else if (container instanceof RecyclerView) {
            // findViewByPosition returns null for positions that are not laid out, which skips the
            // item.
            View view = ((RecyclerView) container).getLayoutManager().findViewByPosition(trackedItem.getPosition());
            if (view != null) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                if (isViewShown(view)) {
                    if (getVisibleArea(view, rect) >= viewableRatio) {
                        startViewableTimer(trackedItem);
                    }
                    verifyPixelViewability(trackedItem);
                }
            }
        } else {
            View view = trackedItem.getView();
            if (view != null) {
                Rect rect = new Rect();
                view.getLocalVisibleRect(rect);
                if (isViewShown(view)) {
                    if (getVisibleArea(view, rect) >= viewableRatio) {
                        startViewableTimer(trackedItem);
                    }
                    verifyPixelViewability(trackedItem);
                }
            }
        }
    }

    private void startPlacementTimer(TrackedItem trackedItem) {
        if (config == null) {
            return;
        }
        // Creates the timer with viewableDelay (0 if absent) without starting it. The full
        // placement check that follows starts it if the placement is already visible.
        int viewablePlacementDelay = config.optInt("viewableDelay");
        startTimer(trackedItem, viewablePlacementDelay);
        checkPlacementViews();
    }

    private long getVisibleArea(View view, Rect rect) {
        long result = 0;
        try {
            // Any exception from measureArea is reported and counted as area 0, which fails any
            // positive ratio.
            result = ErrorReporter.getReporter().measureArea(view, rect);
        } catch (Exception ex) {
            ErrorReporter.getReporter().report(ex);
        }
        return result;
    }

    private void startTimer(final TrackedItem item, int delay) {
        // A timer is created only once per item. Both ProgressTimer arguments are the delay and
        // onTick is empty, so only onFinish has an effect. The log rounds down to whole seconds:
        // 1500 ms logs as 1.
        if (item.getTimer() == null) {
            logAd(item.getAd(), "Timer created with delay: " + (delay / 1000) + " seconds.");
            item.setTimer(new ProgressTimer(delay, delay) {
                @Override
                public void onFinish() {
                    firePrimaryImpression(item);
                }

                @Override
                public void onTick(long l) {
                }
            });
        }
    }

    private void firePrimaryImpression(TrackedItem trackedItem) {
        try {
            // Runs only while the item holds a timer that is not cancelled; cancelling it first
            // keeps a later onFinish or an immediate-fire path from repeating the work. An item
            // with no timer does nothing here.
            if (trackedItem.getTimer() != null && !trackedItem.getTimer().isCancelled()) {
                trackedItem.getTimer().cancel();
                Ad2 ad = trackedItem.getAd();
                if (ad == null || ad.getContent() == null) {
                    logAd(ad, "Could not fire primary impression. Ad is null.");
                    return;
                }
                // Pixel ads are deduplicated by hash in impressionAdIds and leave trackedAds;
                // other ads are deduplicated by position in firedPlacementIds and leave
                // trackedPlacements.
                if (ad.isPixelAd()) {
                    if (impressionAdIds.contains(ad.hashCode())) {
                        return;
                    }
                    impressionAdIds.add(ad.hashCode());
                    trackedAds.remove(ad.hashCode());
                } else {
                    if (firedPlacementIds.contains(trackedItem.getPosition())) {
                        return;
                    }
                    firedPlacementIds.add(trackedItem.getPosition());
                    trackedPlacements.remove(trackedItem.getPosition());
                }
                fireViewability(trackedItem);
                // The tracked view is cast to ViewGroup after the listeners have run. A view of
                // another type throws ClassCastException here, which is reported below.
                ErrorReporter.getReporter().markView((ViewGroup) trackedItem.getView(), false);
            }
        } catch (Exception ex) {
            ErrorReporter.getReporter().report(ex);
            LOG.errorWithCause(trackedItem.getAd().hashCode() + " firePrimaryImpressionTracking: " + ex.getMessage(), ex);
        }
    }


    /**
     * First visible position of the {@link RecyclerView}, or -1 if it cannot be determined.
     */
    private int getFirstVisibleIndex(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() == null)
            return -1;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            // StaggeredGridLayoutManager reports one position per span, and minPosition reduces
            // them to a single index.
            int[] indexes = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPositions(null);
            return ErrorReporter.getReporter().minPosition(indexes);
        } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        } else {
            ErrorReporter.getReporter().report(new IllegalArgumentException("Unsupported RecyclerView LayoutManager"));
            return -1;
        }
    }

    /**
     * Last visible position of the {@link RecyclerView}, or -1 if it cannot be determined.
     */
    private int getLastVisibleIndex(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() == null)
            return -1;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            // Per-span last positions are reduced to one index with maxPosition.
            int[] indexes = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPositions(null);
            return ErrorReporter.getReporter().maxPosition(indexes);
        } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        } else {
            ErrorReporter.getReporter().report(new IllegalArgumentException("Unsupported RecyclerView LayoutManager"));
            return -1;
        }
    }

    /**
     * In list containers the view currently bound at the position is returned, which can be null
     * after the item scrolls off, and listeners then receive a null view.
     */
    private View getViewForItem(TrackedItem trackedAd) {
        View view;
        if (container instanceof AdapterView) {
            //Listview and Gridview
            int firstVisibleIndex = ((AdapterView) container).getFirstVisiblePosition();
            int relativePosition = trackedAd.getPosition() - firstVisibleIndex;
            view = container.getChildAt(relativePosition);
        } else if (container instanceof RecyclerView) {
            view = ((RecyclerView) container).getLayoutManager().findViewByPosition(trackedAd.getPosition());
        } else {
            view = trackedAd.getView();
        }
        return view;
    }

    /*
      Registers every ad in {@link #pendingAds}.
     */
    private void refreshAds() {
        // registerAd ignores hashes already in registeredAdIds, so repeated refreshes send the
        // load callbacks only once per ad.
        for (Map.Entry<Integer, Ad2> entry : pendingAds.entrySet()) {
            registerAd(entry.getValue());
        }
    }

    private void registerAd(Ad2 ad) {
        // In non-debug mode each listener first gets onAdLoaded, which in DefaultAdListener sends
        // inventory tracking. Every listener then gets onAdFailed in either mode. The hash is
        // recorded last, so an exception from a listener leaves the ad unregistered and it is
        // tried again on the next call.
        if (!registeredAdIds.contains(ad.hashCode())) {
            if (!AppSettings.getInstance().isDebugMode()) {
                for (AdEventListener listener : AdListenerRegistry.getInstance().getListeners()) {
                    listener.onAdLoaded(ad);
                }
            }
            for (AdEventListener listener : AdListenerRegistry.getInstance().getListeners()) {
                listener.onAdFailed(ad);
            }
            registeredAdIds.add(ad.hashCode());
        }
    }

    private boolean isViewShown(View view) {
        Rect rect = new Rect();
        // The view must itself be VISIBLE, getLocalVisibleRect must report some visible part, and
        // isShown requires every ancestor to be visible too.
        return view != null && view.getVisibility() == View.VISIBLE && view.getLocalVisibleRect(rect) && view.isShown();
    }

    private void logAd(Ad2 ad, String msg) {
        LOG.debug(ad.hashCode() + ": " + msg);
    }

    private void pauseTimers() {
        // Pauses every timer in both maps; the check that follows starts again only those items
        // that are still visible.
        for (TrackedItem trackedAd : trackedAds.values()) {
            if (trackedAd.getTimer() != null) {
                trackedAd.getTimer().pause();
            }
        }
        for (Integer key : trackedPlacements.keySet()) {
            if (trackedPlacements.get(key).getTimer() != null) {
                trackedPlacements.get(key).getTimer().pause();
            }
        }
    }

    /**
     * Starts the viewability tracking for {@link Ad2}s in a {@link android.widget.GridView}, {@link android.widget.ListView}, or {@link RecyclerView}.
     *
     * @param view     the {@code view} of the item
     * @param ad       the ad shown in the item
     * @param position the position of the {@code view}, {@code ad} combo in the list starting from 0
     */
    public void startTrackingInAdView(View view, Ad2 ad, int position) {
        if (ad != null) {
            try {
                // Duplicates are rejected by hash if the ad has already fired or is already in
                // trackedAds. Non-pixel ads never enter trackedAds, so calling again for one
                // replaces its placement entry; firedPlacementIds still stops that position from
                // firing twice.
                if (impressionAdIds.contains(ad.hashCode()) || trackedAds.containsKey(ad.hashCode())) {
                    logAd(ad, "Ad has already been tracked. Aborting start.");
                    return;
                }
                logAd(ad, "Started tracking new ad title: " + ad.getTitle());
                registerAd(ad);
                TrackedAd trackedAd = new TrackedAd(view, ad, position);
                // Pixel ads are measured at once; placements get a timer and a full placement
                // check.
                if (ad.isPixelAd()) {
                    trackedAds.put(ad.hashCode(), trackedAd);
                    calculateVisibleRect(trackedAd);
                } else {
                    trackedPlacements.put(position, trackedAd);
                    startPlacementTimer(trackedAd);
                }
            } catch (Exception ex) {
                ErrorReporter.getReporter().report(ex);
                LOG.errorWithCause("startAdPlacementTrackingOnMultiAdView: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Tracks a pixel ad
     */
    public void startTrackingOnPixel(View view, Ad2 ad) {
        if (ad != null) {
            try {
                if (impressionAdIds.contains(ad.hashCode()) || trackedAds.containsKey(ad.hashCode())) {
                    logAd(ad, "Ad has already been tracked. Aborting start.");
                    return;
                }
                logAd(ad, "Started tracking new ad. " + ad.getTitle());
                registerAd(ad);
                // A 1x1 RelativeLayout built from the container's context. Only the non-pixel
                // branch inserts it into the ad view's parent at the ad view's index, which moves
                // the ad view one slot later.
                RelativeLayout clearView = null;

                if (container != null) {
                    clearView = new RelativeLayout(container.getContext());
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1, 1);
                    clearView.setLayoutParams(layoutParams);
                }

                // Position stays 0 when view is null; otherwise it is the view's index in its
                // parent, read before clearView is inserted there.
                int position = 0;

                if (ad.isPixelAd()) {
                    TrackedAd trackedAd = null;
                    if (container != null) {
                        trackedAd = new TrackedAd(view, ad);
                        trackedAds.put(ad.hashCode(), trackedAd);
                        // The pixel view is cast to ViewGroup, so a view of another type throws
                        // here and is reported below.
                        ErrorReporter.getReporter().markView((ViewGroup) view, false);
                        logAd(ad, "Pixel tracking created for new ad. " + ad.hashCode());
                    }
                    // trackedAd is still null when the container is null, and calculateVisibleRect
                    // returns early for a null item.
                    calculateVisibleRect(trackedAd);
                } else {
                    if (view != null) {
                        ViewGroup parent = (ViewGroup) view.getParent();
                        position = parent.indexOfChild(view);
                        parent.addView(clearView, position);
                    }
                    TrackedAd trackedAd = new TrackedAd(view, ad, position);
                    trackedPlacements.put(position, trackedAd);
                    startPlacementTimer(trackedAd);
                }
            } catch (Exception ex) {
                ErrorReporter.getReporter().report(ex);
                LOG.errorWithCause("startAdPlacementTrackingOnPixel: " + ex.getMessage(), ex);
            }
        }
    }

    public void setConfig(JSONObject config) {
        // Takes effect on the next check. Items created while config was null have no timer until
        // startViewableTimer or startPlacementTimer creates one.
        this.config = config;
    }

    public ViewGroup getContainer() {
        return container;
    }
}
