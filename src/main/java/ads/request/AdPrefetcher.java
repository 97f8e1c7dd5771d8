/*
 * Sends placement requests one section at a time. prefetchSection either starts a request and
 * marks the section in flight, or queues the parameters as a PendingPlacement on the section. Each
 * answer is handled on the main thread; after it, the next queued placement for that section is
 * sent, or the section leaves the in-flight set. inFlight and the queues are changed under the
 * instance lock, which prefetchSection holds and onResponse takes for its queue step.
 */
package ads.request;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * Requests placements for a section, one request per section at a time. Answers are applied on the
 * main thread: the "sys" object becomes the section's extras, the ad's ids are recorded as filters,
 * and the ad (a no-fill one too) joins the section's queue.
 */
public class AdPrefetcher {
    private static final Logger log = LoggerFactory.getLogger(AdPrefetcher.class.getName());
    private static AdPrefetcher instance;
    /**
     * Section ids with a request under way; an id leaves the set only when its queue is empty
     * after an answer.
     */
    private final Set<String> inFlight = new HashSet<>();
    /**
     * Every answer is posted here, so sections and listeners are updated only on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdPrefetcher() {
    }

    public static synchronized AdPrefetcher getInstance() {
        if (instance == null) {
            instance = new AdPrefetcher();
        }
        return instance;
    }

    /**
     * With notifyListener set, the section's listener hears onAdLoaded for an ad with content and
     * onError for a failure or a no-fill.
     */
    public synchronized void prefetchSection(String sectionId, AdEventListener listener, Map<String, String> params, boolean notifyListener) {
        AdConfig2 section = AdRepository.getInstance().getSection(sectionId);
        // A null listener keeps the one set earlier, so a later call without a listener still
        // reaches it.
        if (listener != null) {
            section.setListener(listener);
        }
        if (inFlight.contains(sectionId)) {
            // The queued request keeps its own notifyListener flag, but the listener it notifies
            // is whichever one the section holds when the answer comes.
            section.getPendingQueue().add(new PendingPlacement(params, notifyListener));
            return;
        }
        inFlight.add(sectionId);
        request(sectionId, section, params, notifyListener);
    }

    private void request(final String sectionId, final AdConfig2 section, Map<String, String> params, final boolean notifyListener) {
        log.debug("Prefetching ad for section " + section.getSectionUrl());
        AdServerClient.getInstance().requestPlacements(section, params, new AdServerClient.PlacementCallback() {
            @Override
            public void onPlacements(final Ad2 ad, final JSONObject sysInfo, final Exception e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(sectionId, section, ad, sysInfo, e, notifyListener);
                    }
                });
            }
        });
    }

    private void onResponse(String sectionId, AdConfig2 section, Ad2 ad, JSONObject sysInfo, Exception e, boolean notifyListener) {
        // Extras are updated even when the request failed, as long as system info came back.
        if (sysInfo != null) {
            section.setExtras(sysInfo);
        }
        AdEventListener listener = notifyListener ? section.getListener() : null;
        if (e != null) {
            log.errorWithCause("Placement request failed for section " + section.getSectionUrl() + ": " + e.getMessage(), e);
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        } else {
            // On success the ad is recorded and queued even when it has no content, so a no-fill
            // takes a place in the section's queue.
            section.recordIds(ad);
            section.addAd(ad);
            if (listener != null) {
                if (ad.hasContent()) {
                    listener.onAdLoaded(section.getSectionUrl(), ad);
                } else {
                    listener.onError("No ad available for section " + section.getSectionUrl());
                }
            }
        }
        // Holds the same lock as prefetchSection, so a call arriving now either lands in the queue
        // before the poll or finds the id gone and starts its own request.
        synchronized (this) {
            PendingPlacement next = section.getPendingQueue().poll();
            if (next == null) {
                inFlight.remove(sectionId);
            } else {
                request(sectionId, section, next.getParams(), next.isNotifyListener());
            }
        }
    }
}
