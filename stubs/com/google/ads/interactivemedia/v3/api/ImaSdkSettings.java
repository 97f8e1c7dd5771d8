/* Stand-in (stubs/): the IMA SDK's ImaSdkSettings, the options the stand-in ad service reads (break auto-play, player name for its requests, debug logging). */
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {

    boolean autoPlayAdBreaks = true;
    String playerType;
    String playerVersion;
    boolean debugMode;

    /**
     * When false, a loaded break is announced with AD_BREAK_READY and waits for
     * AdsManager.start() from the player.
     */
    public void setAutoPlayAdBreaks(boolean autoPlayAdBreaks) {
        this.autoPlayAdBreaks = autoPlayAdBreaks;
    }

    /**
     * Named, with the version, in the User-Agent of the ad requests.
     */
    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }

    /**
     * When true, every ad event is logged.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
