/* Stand-in (stubs/): comScore streaming content metadata, built with its Builder (ids, titles,
   dictionary classifications, length, media type, custom labels). It keeps the values in the order
   they were set; a later value of the same field replaces the earlier one. */
package com.comscore.streaming;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentMetadata {

    private final Map<String, Object> values;

    private ContentMetadata(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder set(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder uniqueId(String id) { return set("uniqueId", id); }

        public Builder publisherName(String name) { return set("publisherName", name); }

        public Builder stationTitle(String title) { return set("stationTitle", title); }

        public Builder programTitle(String title) { return set("programTitle", title); }

        public Builder episodeTitle(String title) { return set("episodeTitle", title); }

        public Builder dictionaryClassificationC3(String value) { return set("c3", value); }

        public Builder dictionaryClassificationC4(String value) { return set("c4", value); }

        public Builder dictionaryClassificationC6(String value) { return set("c6", value); }

        public Builder classifyAsCompleteEpisode(boolean complete) { return set("completeEpisode", complete); }

        public Builder length(long length) { return set("length", length); }

        public Builder mediaType(int type) { return set("mediaType", type); }

        public Builder customLabels(Map<String, String> labels) { return set("customLabels", new LinkedHashMap<>(labels)); }

        public ContentMetadata build() {
            return new ContentMetadata(new LinkedHashMap<>(values));
        }
    }
}
