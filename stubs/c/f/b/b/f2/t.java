/* Stand-in (stubs/): ExoPlayer 2.12's DefaultMediaSourceFactory, under its obfuscated name c.f.b.b.f2.t: an HLS (.m3u8), DASH (.mpd) or progressive source for a URI; a media item with an ad tag gets its content source wrapped in an AdsMediaSource (z0.j_2) with the ads loader that the provider gives for the tag. */
package c.f.b.b.f2;

import android.net.Uri;

import c.f.b.b.f2.z0.h_2;
import c.f.b.b.f2.z0.j_2;
import c.f.b.b.u0;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.m_2;

public final class t implements i0 {

    /**
     * AdsLoaderProvider: the ads loader for an ad tag.
     */
    public interface AdsLoaderProvider {
        h_2 getAdsLoader(Uri adTagUri);
    }

    private final m_2.a_2 dataSourceFactory;
    private c.f.b.b.z1.r drmSessionManager;
    private AdsLoaderProvider adsLoaderProvider;
    private h_2.a_2 adViewProvider;

    public t(m_2.a_2 dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * setAdsLoaderProvider.
     */
    public t k(AdsLoaderProvider adsLoaderProvider) {
        this.adsLoaderProvider = adsLoaderProvider;
        return this;
    }

    /**
     * setAdViewProvider.
     */
    public t j(h_2.a_2 adViewProvider) {
        this.adViewProvider = adViewProvider;
        return this;
    }

    @Override
    public t d(c.f.b.b.z1.r drmSessionManager) {
        this.drmSessionManager = drmSessionManager;
        return this;
    }

    @Override
    public d0 e(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        i0 factory;
        if (path.endsWith(".m3u8")) {
            factory = new HlsMediaSource.Factory(dataSourceFactory);
        } else if (path.endsWith(".mpd")) {
            factory = new DashMediaSource.Factory(dataSourceFactory);
        } else {
            factory = new n0.b_2(dataSourceFactory, new c.f.b.b.b2.h_2());
        }
        return factory.d(drmSessionManager).e(uri);
    }

    /**
     * Without an ad tag, an ads loader provider or an ad view provider, the content source alone.
     */
    @Override
    public d0 b(u0 mediaItem) {
        d0 content = e(mediaItem.uri);
        if (mediaItem.adTagUri == null || adsLoaderProvider == null || adViewProvider == null) {
            return content;
        }
        h_2 adsLoader = adsLoaderProvider.getAdsLoader(mediaItem.adTagUri);
        if (adsLoader == null) {
            return content;
        }
        adsLoader.setAdTagUri(mediaItem.adTagUri);
        return new j_2(content, dataSourceFactory, adsLoader, adViewProvider);
    }
}
