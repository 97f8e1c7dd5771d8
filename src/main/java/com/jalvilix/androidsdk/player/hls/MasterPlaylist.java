/*
 * Parses the text of an HLS master playlist into bandwidth and URL variants, then picks one URL
 * from them. parseMaster reads the text line by line. It pairs each "#EXT-X-STREAM-" tag with the
 * line after it and hands both to parseVariant, which reads BANDWIDTH and resolves the URI against
 * baseUrl. getBestUrl sorts the collected variants by their distance from 1240000 and returns the
 * first one, so it returns null until parseMaster has added a variant.
 */
package com.jalvilix.androidsdk.player.hls;

import com.google.android.exoplayer2.util.UriUtil;

import com.jalvilix.androidsdk.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

public class MasterPlaylist {
    /**
     * Variants accumulate across parseMaster calls on the same instance and are never cleared.
     */
    private ArrayList<Variant> variants;

    public MasterPlaylist() {
        this.variants = new ArrayList<>();
    }

    private Variant parseVariant(String baseUrl, String key, String sub) {
        try {
            // Keeps the text between the first and second colon. A tag with no colon throws here,
            // and the catch below turns that into a null result.
            key = key.split(":")[1];
            String[] props = key.split(",");
            if (props.length > 0) {
                int bandwidthKey = -1;
                for (int idx = 0; idx < props.length; ++idx) {
                    // Example: "BANDWIDTH=800000, RESOLUTION=640x360" gives a bandwidth of 800000.
                    // "AVERAGE-BANDWIDTH" does not match the prefix, and the first match wins.
                    props[idx] = props[idx].trim();
                    if (props[idx].startsWith("BANDWIDTH")) {
                        bandwidthKey = idx;
                        break;
                    }
                }
                if (bandwidthKey >= 0) {
                    int bandwidth = Integer.parseInt(props[bandwidthKey].split("=")[1]);
                    String url;
                    // Absolute http or https URIs are used as they are. Anything else is passed to
                    // UriUtil.resolveToUri together with baseUrl.
                    if (sub.startsWith("http://") || sub.startsWith("https://")) {
                        url = sub;
                    } else {
                        url = UriUtil.resolveToUri(baseUrl, sub).toString();
                    }
                    return new Variant(bandwidth, url);
                }
            }
        } catch (Exception e) {
            Logger.error("MasterM3U8", "Unable to parse master m3u8 line: " + key +
                    " | " + e.getLocalizedMessage());
        }
        // Reached when the tag has no BANDWIDTH attribute or any step above threw.
        return null;
    }

    public String getBestUrl() {
        if (variants.size() == 0) {
            return null;
        }

        // Sorting reorders the stored list in place. Collections.sort is stable, so variants at
        // equal distance keep their parse order.
        Collections.sort(variants);

        return variants.get(0).getUrl();
    }

    public boolean parseMaster(String baseUrl, String hls) {
        if (hls == null) {
            return false;
        }

        Scanner scanner = new Scanner(hls);

        while (scanner.hasNext()) {
            String line = scanner.nextLine();

            if (line.startsWith("#EXT-X-STREAM-")) {
                // The line after the tag is taken as the URI without any check. A tag at the end
                // of the text is dropped.
                if (scanner.hasNext()) {
                    String sub = scanner.nextLine();
                    Variant v = parseVariant(baseUrl, line, sub);
                    if (v != null) {
                        variants.add(v);
                    }
                }
            } else if (line.startsWith("#JALVILIX-PREREQ:URI=\"")) {
                // 22 is the length of the prefix including the opening quote. The last character,
                // the closing quote, is dropped too.
                line = line.substring(22, line.length() - 1);// JALVILIX-PREREQ:URI=" ... "
                Logger.debug("MasterM3U8", line);
            } else if (line.startsWith("#JALVILIX-DEBUG ")) {
                // 16 is the length of "#JALVILIX-DEBUG ", trailing space included.
                line = line.substring(16).trim();
                if (line.startsWith("vmap-url:")) {
                    Logger.info("MasterM3U8", line);
                }
            }
        }

        scanner.close();

        // True if any variant is stored, including ones from earlier calls.
        return variants.size() > 0;
    }

    public class Variant implements Comparable<Variant> {
        private int bandwidth;
        private String url;

        Variant(int bandwidth, String url) {
            this.bandwidth = bandwidth;
            this.url = url;
        }

        // Variants closest to the target bitrate sort first
        @Override
        public int compareTo(Variant other) {
            // Example: 800000 scores 440000 and 1500000 scores 260000, so 1500000 sorts first.
            return (Math.abs(1240000 - this.bandwidth) -
                    Math.abs(1240000 - other.bandwidth));
        }

        public String getUrl() {
            return url;
        }
    }
}
