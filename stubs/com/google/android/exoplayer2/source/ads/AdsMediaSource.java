/* Stand-in (stubs/): ExoPlayer 2.12's AdsMediaSource: a content source whose preparation starts its ads loader (a preroll break). */
package com.google.android.exoplayer2.source.ads;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class AdsMediaSource extends MediaSource {

    private final MediaSource contentSource;
    private final AdsLoader adsLoader;
    private final AdsLoader.AdViewProvider adViewProvider;

    /**
     * @param dataSourceFactory for the ad media; the stand-in ads loader plays no ad media
     */
    public AdsMediaSource(MediaSource contentSource, DataSource.Factory dataSourceFactory, AdsLoader adsLoader, AdsLoader.AdViewProvider adViewProvider) {
        // dataSourceFactory is ignored in this stub, unlike ExoPlayer, which builds the ad media
        // sources with it.
        this.contentSource = contentSource;
        this.adsLoader = adsLoader;
        this.adViewProvider = adViewProvider;
    }

    /**
     * Starts the ads loader, then loads the content: the ads play even when there is no content
     * to load (an ads-only media item has an empty content URI).
     */
    @Override
    public Timeline load() throws ExoPlaybackException {
        adsLoader.start(adViewProvider);
        return contentSource.load();
    }
}
