/* Stand-in (stubs/): the IMA SDK's ContentProgressProvider, how the SDK asks the app where its content is. */
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
