/* Stand-in (stubs/): ExoPlayer 2.12's AdsMediaSource, under its obfuscated name c.f.b.b.f2.z0.j_2: a content source whose preparation starts its ads loader (a preroll break). */
package c.f.b.b.f2.z0;

import c.f.b.b.f2.d0;
import c.f.b.b.m0;
import c.f.b.b.s1;

import com.google.android.exoplayer2.upstream.m_2;

public final class j_2 extends d0 {

    private final d0 contentSource;
    private final h_2 adsLoader;
    private final h_2.a_2 adViewProvider;

    /**
     * @param dataSourceFactory for the ad media; the stand-in ads loader plays no ad media
     */
    public j_2(d0 contentSource, m_2.a_2 dataSourceFactory, h_2 adsLoader, h_2.a_2 adViewProvider) {
        this.contentSource = contentSource;
        this.adsLoader = adsLoader;
        this.adViewProvider = adViewProvider;
    }

    /**
     * Starts the ads loader, then loads the content: the ads play even when there is no content
     * to load (an ads-only media item has an empty content URI).
     */
    @Override
    public s1 load() throws m0 {
        adsLoader.start(adViewProvider);
        return contentSource.load();
    }
}
