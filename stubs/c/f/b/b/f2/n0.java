/* Stand-in (stubs/): ExoPlayer 2.12's ProgressiveMediaSource and its Factory, under their obfuscated names c.f.b.b.f2.n0 / n0.b_2: a single media file (MP4), whose duration and video track its header states. */
package c.f.b.b.f2;

import android.net.Uri;

import c.f.b.b.m0;
import c.f.b.b.s1;

import com.google.android.exoplayer2.upstream.m_2;

import java.io.IOException;
import java.io.InputStream;

public final class n0 extends d0 {
    private final Uri uri;
    private final m_2.a_2 dataSourceFactory;
    private final c.f.b.b.b2.h_2 extractorsFactory;

    n0(Uri uri, m_2.a_2 dataSourceFactory, c.f.b.b.b2.h_2 extractorsFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public s1 load() throws m0 {
        c.f.b.b.b2.h_2.Mp4Info info = loadUri(dataSourceFactory, uri, new StreamReader<c.f.b.b.b2.h_2.Mp4Info>() {
            @Override
            public c.f.b.b.b2.h_2.Mp4Info read(InputStream in) throws IOException {
                return extractorsFactory.readMp4(in);
            }
        });
        requestLicence();
        // The video track, when the file has one; the stand-in maps no audio tracks.
        x0 tracks = info.width > 0
                ? new x0(new w0(new c.f.b.b.q0(info.videoMimeType, -1, info.width, info.height, null))) : new x0();
        return new s1(info.durationMs, null, tracks);
    }

    public static final class b_2 extends SourceFactory<n0> {
        private final c.f.b.b.b2.h_2 extractorsFactory;

        /**
         * With the default extractors factory.
         */
        public b_2(m_2.a_2 dataSourceFactory) {
            this(dataSourceFactory, new c.f.b.b.b2.h_2());
        }

        public b_2(m_2.a_2 dataSourceFactory, c.f.b.b.b2.h_2 extractorsFactory) {
            super(dataSourceFactory);
            this.extractorsFactory = extractorsFactory;
        }

        @Override
        public n0 b(c.f.b.b.u0 mediaItem) {
            return e(mediaItem.uri);
        }

        @Override
        protected n0 create(Uri uri) {
            return new n0(uri, dataSourceFactory, extractorsFactory);
        }
    }
}
