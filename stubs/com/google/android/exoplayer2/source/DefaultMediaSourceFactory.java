/* Stand-in (stubs/): ExoPlayer 2.12's DefaultMediaSourceFactory: an HLS (.m3u8), DASH (.mpd) or progressive source for a URI; a media item with an ad tag gets its content source wrapped in an AdsMediaSource with the ads loader that the provider gives for the tag. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultMediaSourceFactory implements MediaSourceFactory {

    /**
     * AdsLoaderProvider: the ads loader for an ad tag.
     */
    public interface AdsLoaderProvider {
        AdsLoader getAdsLoader(Uri adTagUri);
    }

    private final DataSource.Factory dataSourceFactory;
    private c.f.b.b.z1.r drmSessionManager;
    private AdsLoaderProvider adsLoaderProvider;
    private AdsLoader.AdViewProvider adViewProvider;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setAdsLoaderProvider(AdsLoaderProvider adsLoaderProvider) {
        this.adsLoaderProvider = adsLoaderProvider;
        return this;
    }

    public DefaultMediaSourceFactory setAdViewProvider(AdsLoader.AdViewProvider adViewProvider) {
        this.adViewProvider = adViewProvider;
        return this;
    }

    @Override
    public DefaultMediaSourceFactory d(c.f.b.b.z1.r drmSessionManager) {
        this.drmSessionManager = drmSessionManager;
        return this;
    }

    @Override
    public MediaSource createMediaSource(Uri uri) {
        // ExoPlayer also makes SmoothStreaming sources and honours a MIME type set on the media
        // item; only the path's ending counts here, so a URI ending in .ism gets a progressive
        // source.
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        MediaSourceFactory factory;
        if (path.endsWith(".m3u8")) {
            factory = new HlsMediaSource.Factory(dataSourceFactory);
        } else if (path.endsWith(".mpd")) {
            factory = new DashMediaSource.Factory(dataSourceFactory);
        } else {
            factory = new ProgressiveMediaSource.Factory(dataSourceFactory, new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory());
        }
        return factory.d(drmSessionManager).createMediaSource(uri);
    }

    /**
     * Without an ad tag, an ads loader provider or an ad view provider, the content source alone.
     */
    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        MediaSource content = createMediaSource(mediaItem.uri);
        if (mediaItem.adTagUri == null || adsLoaderProvider == null || adViewProvider == null) {
            return content;
        }
        AdsLoader adsLoader = adsLoaderProvider.getAdsLoader(mediaItem.adTagUri);
        if (adsLoader == null) {
            return content;
        }
        adsLoader.setAdTagUri(mediaItem.adTagUri);
        return new AdsMediaSource(content, dataSourceFactory, adsLoader, adViewProvider);
    }
}
