/*
 * Stores sections in a map keyed by section id and reserves ads per position. getCachedAd looks up
 * the position's list of (container, ad) pairs and returns a matching reservation. Failing that,
 * it takes the next queued ad and records it under that position and container; fetchAd adds the
 * displayed mark. All public methods share the instance lock, so two lookups never take the same
 * queued ad.
 */
package ads.request;

import android.view.ViewGroup;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one AdConfig2 per section and hands out the ads received for it. An ad taken from the
 * section's queue is reserved for the position (and container) that first asks, so the same
 * position keeps showing the same ad.
 */
public class AdRepository {
    private static AdRepository instance;
    private final Map<String, AdConfig2> sections = new ConcurrentHashMap<>();

    private AdRepository() {
    }

    public static synchronized AdRepository getInstance() {
        if (instance == null) {
            instance = new AdRepository();
        }
        return instance;
    }

    /**
     * Created on first use. The section id is the section URL the server gets as ntv_url.
     */
    public synchronized AdConfig2 getSection(String sectionId) {
        AdConfig2 section = sections.get(sectionId);
        if (section == null) {
            section = new AdConfig2();
            section.setSectionUrl(sectionId);
            sections.put(sectionId, section);
        }
        return section;
    }

    /**
     * The ad reserved for the position in this container, else the next queued ad, which is then
     * reserved for it (not yet displayed). Null when the section has none; never requests one.
     */
    public synchronized Ad2 getCachedAd(AdConfig2 section, ViewGroup parent, int position) {
        // A null parent maps to container 0, and any other parent to its hashCode, so two
        // containers with equal hash codes share reservations.
        Integer containerId = parent == null ? 0 : parent.hashCode();
        List<Pair<Integer, Ad2>> list = section.getAdsByKey().get(position);
        if (list != null) {
            for (Pair<Integer, Ad2> pair : list) {
                if (containerId.equals(pair.first)) {
                    return pair.second;
                }
            }
        }
        Ad2 ad = section.getAdQueue().poll();
        if (ad == null) {
            return null;
        }
        ad.setDisplayed(false);
        // A position can hold several reservations, one per container; for example, the same
        // position in two lists gets two ads.
        if (list == null) {
            list = new ArrayList<>();
            section.getAdsByKey().put(position, list);
        }
        list.add(new Pair<>(containerId, ad));
        // orderList records positions in the order they were reserved, with repeats when several
        // containers reserve the same position.
        section.getOrderList().add(position);
        return ad;
    }

    /**
     * Like getCachedAd; with display set, the ad is marked as displayed.
     */
    public synchronized Ad2 fetchAd(AdConfig2 section, ViewGroup parent, int position, boolean display) {
        // With display set, an ad already reserved and returned again is marked displayed too;
        // with display false its flag is left as it was.
        Ad2 ad = getCachedAd(section, parent, position);
        if (ad != null && display) {
            ad.setDisplayed(true);
        }
        return ad;
    }
}
