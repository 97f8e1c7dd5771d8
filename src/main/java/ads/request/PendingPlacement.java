/*
 * Final pair of request parameters and a notify flag; only code in this package can create one,
 * and AdPrefetcher reads both back when it sends the request.
 */
package ads.request;

import java.util.Map;

/**
 * A placement request that waits in its section's queue while another request for the section is
 * under way. AdPrefetcher sends it once that one has been answered.
 */
public class PendingPlacement {
    /**
     * The map is kept as passed, so later changes the caller makes to it still reach the request.
     */
    private final Map<String, String> params;
    private final boolean notifyListener;

    PendingPlacement(Map<String, String> params, boolean notifyListener) {
        this.params = params;
        this.notifyListener = notifyListener;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public boolean isNotifyListener() {
        return notifyListener;
    }
}
