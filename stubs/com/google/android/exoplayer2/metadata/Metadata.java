/* Stand-in (stubs/): ExoPlayer 2.12's Metadata (a list of entries) and Metadata.Entry. */
package com.google.android.exoplayer2.metadata;

/**
 * Unlike ExoPlayer's, neither this class nor its Entry is Parcelable.
 */
public final class Metadata {

    /**
     * Entry: one metadata item (an ID3 frame, an event message).
     */
    public interface Entry {
    }

    private final Entry[] entries;

    public Metadata(Entry... entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }
}
