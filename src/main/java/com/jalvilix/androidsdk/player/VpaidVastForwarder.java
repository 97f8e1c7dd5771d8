/*
 * Hands VAST ads on to a VPAID view as they are, and has no state of its own to reset.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.VastAd;

public class VpaidVastForwarder extends BasePlayer {
    private JalvilixVpaidView vpaidView;

    public VpaidVastForwarder(JalvilixVpaidView vpaidView) {
        this.vpaidView = vpaidView;
    }

    @Override
    protected void reset() {}

    public void forwardVast(VastAd vast) {
        vpaidView.setVast(vast);
    }
}
