/* Stand-in (stubs/): PAL's NonceRequest, the player and ad signals a nonce is made from. */
package com.google.ads.interactivemedia.pal;

import java.util.LinkedHashMap;
import java.util.Map;

public class NonceRequest {

    /** The signals by name, in the order they were set. */
    final Map<String, String> signals;

    private NonceRequest(Map<String, String> signals) {
        this.signals = signals;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * PAL's Builder has further setters, such as continuousPlayback, that this stub leaves out;
     * here a null value, or false for iconsSupported, adds no signal at all.
     */
    public static class Builder {
        private final Map<String, String> signals = new LinkedHashMap<>();

        private Builder put(String name, Object value) {
            if (value != null) {
                signals.put(name, String.valueOf(value));
            }
            return this;
        }

        public Builder descriptionURL(String descriptionUrl) {
            return put("url", descriptionUrl);
        }

        public Builder omidVersion(String omidVersion) {
            return put("omid_v", omidVersion);
        }

        public Builder omidPartnerName(String omidPartnerName) {
            return put("omid_p", omidPartnerName);
        }

        public Builder omidPartnerVersion(String omidPartnerVersion) {
            return put("omid_pv", omidPartnerVersion);
        }

        public Builder playerType(String playerType) {
            return put("mpt", playerType);
        }

        public Builder playerVersion(String playerVersion) {
            return put("mpv", playerVersion);
        }

        public Builder ppid(String ppid) {
            return put("ppid", ppid);
        }

        public Builder videoPlayerWidth(int width) {
            return put("vpw", width);
        }

        public Builder videoPlayerHeight(int height) {
            return put("vph", height);
        }

        public Builder willAdAutoPlay(boolean autoPlay) {
            return put("vpa", autoPlay ? "auto" : "click");
        }

        public Builder willAdPlayMuted(boolean muted) {
            return put("vpmute", muted ? 1 : 0);
        }

        public Builder iconsSupported(boolean supported) {
            return put("sdk_apis", supported ? "icons" : null);
        }

        public NonceRequest build() {
            return new NonceRequest(new LinkedHashMap<>(signals));
        }
    }
}
