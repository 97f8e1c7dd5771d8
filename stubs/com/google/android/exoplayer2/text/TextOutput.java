/* Stand-in (stubs/): ExoPlayer 2.12's TextOutput. */
package com.google.android.exoplayer2.text;

import java.util.List;

public interface TextOutput {
    /**
     * onCues: the captions now shown (empty to clear them).
     */
    void onCues(List<Cue> cues);
}
