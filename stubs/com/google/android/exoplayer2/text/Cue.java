/* Stand-in (stubs/): ExoPlayer 2.12's Cue (one caption). */
package com.google.android.exoplayer2.text;

/**
 * ExoPlayer's Cue also carries layout and bitmap fields; this one holds text only.
 */
public final class Cue {
    /**
     * The cue's text.
     */
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
