/*
 * Holds the state of one ad request: the ids of ads already received, the queue of fetched ads,
 * the pending placements and the ads grouped by key. recordIds collects the filtering level and
 * the campaign, ad and advertiser ids from each received ad. AdServerClient.buildParams reads them
 * back to build the filter parameter of the next placement request. isAllowed decides whether an
 * html id may take an ad, and getPendingCount counts ads not yet shown. The getters return the
 * live collections, so callers change this state directly.
 */
package ads.request;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONObject;

import app.ad.listener.ViewabilityTracker;
import app.imageloader.AppSettings;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.video.manager.VideoManager;
import androidx.core.util.Pair;

public class AdConfig2 {
    private static final Logger log = LoggerFactory.getLogger(AdConfig2.class.getName());
    private List<Integer> orderList;
    private Set<Integer> campaignIds;
    private Set<Integer> adIds;
    private Set<Integer> advertiserIds;
    private String sectionUrl;
    private JSONObject extras;
    private AdEventListener listener;


    private VideoManager videoManager;
    /**
     * Keyed by html id; isAllowed checks only the keys, and only outside debug mode.
     */
    private Map<Integer, Integer> allowedIds = new HashMap<>();
    /**
     * Filled by addAd; getPendingCount counts every queued ad as pending, displayed or not.
     */
    private Deque<Ad2> adQueue = new LinkedList<>();
    private Queue<PendingPlacement> pendingQueue = new LinkedList<>();
    /**
     * The last non-null level seen by recordIds. buildParams uses it to pick which id set is sent
     * as the filter, and sends no filter while it is null.
     */
    private Ad2.FilteringLevel filteringLevel;
    /**
     * In debug mode this is the only html id isAllowed accepts; while it is null, debug mode
     * accepts none.
     */
    private Integer testAdId;
    private ViewabilityTracker viewabilityTracker;

    /**
     * Each key maps to pairs whose second element is the ad; findAd and getPendingCount read only
     * that element and skip null ads.
     */
    private Map<Integer, List<Pair<Integer, Ad2>>> adsByKey;

    @SuppressLint("UseSparseArrays")
    AdConfig2() {
        this.adsByKey = new HashMap<>();
        this.allowedIds = new HashMap<>();
        this.campaignIds = new HashSet<>();
        this.adIds = new HashSet<>();
        this.advertiserIds = new HashSet<>();
        this.adsByKey = new HashMap<>();
        this.orderList = new ArrayList<>();
    }

    /**
     * Scans the list stored under key in order and returns the first non-null ad with a matching
     * adId. Returns null when the key has no list or nothing matches.
     */
    public Ad2 findAd(int adId, Integer key) {
        List<Pair<Integer, Ad2>> list = adsByKey.get(key);
        if (list != null) {
            for (Pair<Integer, Ad2> pair : list) {
                if (pair.second != null && pair.second.adId.intValue() == adId) {
                    return pair.second;
                }
            }
        }
        return null;
    }

    public Set<Integer> getAdIds() {
        return adIds;
    }

    /**
     * The sets drop repeated ids, so recording the same ad twice changes nothing, while
     * filteringLevel is overwritten by each ad that carries one. Errors are logged with the top
     * stack frame's method and line and are not rethrown, so ids recorded before the failure stay.
     */
    public void recordIds(Ad2 ad) {
        try {
            if (ad.filteringLevel != null) {
                filteringLevel = ad.filteringLevel;
                log.debug("filteringLevel: " + ad.filteringLevel);
            }
            if (ad.campaignId != null) {
                campaignIds.add(ad.campaignId);
                log.debug("campaignIdsReceived: " + ad.campaignId);
            }
            if (ad.adId != null) {
                adIds.add(ad.adId);
                log.debug("adIdsReceived: " + ad.adId);
            }
            if (ad.advertiserId != null) {
                advertiserIds.add(ad.advertiserId);
                log.debug("advertiserIdsReceived: " + ad.advertiserId);
            }
        } catch (Exception ex) {
            log.errorWithCause(ex.getStackTrace()[0].getMethodName() + " " + ex.getStackTrace()[0].getLineNumber() + " " + ex.getMessage(), ex);
        }
    }

    public AdEventListener getListener() {
        return listener;
    }

    public Deque<Ad2> getAdQueue() {
        return adQueue;
    }

    public Set<Integer> getAdvertiserIds() {
        return advertiserIds;
    }

    public Set<Integer> getCampaignIds() {
        return campaignIds;
    }

    public List<Integer> getOrderList() {
        return orderList;
    }

    public Map<Integer, List<Pair<Integer, Ad2>>> getAdsByKey() {
        return adsByKey;
    }

    public Ad2.FilteringLevel getFilteringLevel() {
        return filteringLevel;
    }

    public Queue<PendingPlacement> getPendingQueue() {
        return pendingQueue;
    }

    public String getSectionUrl() {
        return sectionUrl;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public ViewabilityTracker getViewabilityTracker() {
        return viewabilityTracker;
    }

    /**
     * Only ads whose isDisplayed() is exactly FALSE count, so a null result is not pending.
     * Example: two keyed ads not displayed, one displayed and three queued ads give 2 + 3 = 5.
     */
    public int getPendingCount() {
        int count = 0;
        for (Integer htmlId : adsByKey.keySet()) {
            List<Pair<Integer, Ad2>> list = adsByKey.get(htmlId);
            if (list != null) {
                for (Pair<Integer, Ad2> pair : list) {
                    if (pair.second != null && Boolean.FALSE.equals(pair.second.isDisplayed())) {
                        count++;
                    }
                }
            }
        }
        return count + adQueue.size();
    }

    public VideoManager getVideoManager() {
        return videoManager;
    }

    public void addAd(Ad2 ad) {
        adQueue.add(ad);
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void setSectionUrl(String sectionUrl) {
        this.sectionUrl = sectionUrl;
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public void setViewabilityTracker(ViewabilityTracker viewabilityTracker) {
        this.viewabilityTracker = viewabilityTracker;
    }

    public void setVideoManager(VideoManager videoManager) {
        this.videoManager = videoManager;
    }

    /**
     * Debug mode ignores allowedIds and the listener. Otherwise an allowedIds key wins, then the
     * listener decides, but only when both the listener and sectionUrl are set; in every other
     * case the result is false. Example: outside debug mode, html id 4 missing from allowedIds,
     * with a listener but a null sectionUrl, returns false.
     */
    public boolean isAllowed(int htmlId) {
        // check html id
        if (AppSettings.getInstance().isDebugMode()) {
            if (testAdId != null && testAdId.intValue() == htmlId) {
                return true;
            }
        } else {
            if (allowedIds != null && allowedIds.containsKey(htmlId)) {
                return true;
            }
            if (listener != null && sectionUrl != null) {
                return listener.shouldOverride(sectionUrl, htmlId);
            }
        }
        return false;
    }
}
