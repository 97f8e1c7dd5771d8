/* Stand-in (stubs/): ExoPlayer 2.12's MediaSourceEventListener: told of a media source's loads, on the handler it was added with. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;

public interface MediaSourceEventListener {
    /**
     * ExoPlayer's callbacks also pass windowIndex, mediaPeriodId and load event data.
     */
    default void onLoadStarted(Uri uri) {
    }

    default void onLoadCompleted(Uri uri) {
    }

    default void onLoadError(Uri uri, IOException error) {
    }
}
