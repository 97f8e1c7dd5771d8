/* Stand-in (stubs/): ExoPlayer 2.12's MediaSource, under its obfuscated name c.f.b.b.f2.d0. A source fetches what describes its media (playlist, manifest, file header) when a player prepares it. */
package c.f.b.b.f2;

import android.net.Uri;
import android.os.Handler;

import c.f.b.b.m0;
import c.f.b.b.s1;

import com.google.android.exoplayer2.upstream.m_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class d0 {

    /**
     * Reads what a source needs from an opened stream.
     */
    protected interface StreamReader<T> {
        T read(InputStream in) throws IOException;
    }

    private final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<g0> listeners = new CopyOnWriteArrayList<>();

    /**
     * Set by the factory that made this source; a licence is requested when it is.
     */
    protected c.f.b.b.z1.r drmSessionManager;

    /**
     * addEventListener: listener is told of this source's loads on handler's thread.
     */
    public final void e(Handler handler, g0 listener) {
        handlers.add(handler);
        listeners.add(listener);
    }

    /**
     * Loads the media's description. Called by the player on a worker thread, never on the main
     * one. A failed fetch is a source error, a refused DRM licence a renderer error.
     */
    public abstract s1 load() throws m0;

    /**
     * Opens uri through the data sources of factory and reads it, telling the listeners.
     */
    protected final <T> T loadUri(m_2.a_2 factory, final Uri uri, StreamReader<T> reader) throws m0 {
        notifyListeners(uri, null, false);
        InputStream in = null;
        try {
            in = factory.createDataSource().open(uri);
            T result = reader.read(in);
            notifyListeners(uri, null, true);
            return result;
        } catch (IOException e) {
            notifyListeners(uri, e, true);
            throw m0.createForSource(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Requests the DRM licence when this source has a DRM session manager.
     */
    protected final void requestLicence() throws m0 {
        if (drmSessionManager == null) {
            return;
        }
        try {
            drmSessionManager.requestLicence();
        } catch (Exception e) {
            throw m0.createForRenderer(e);
        }
    }

    /**
     * A factory of one kind of source, whose sources request their licence through the DRM
     * session manager set on it.
     */
    public abstract static class SourceFactory<S extends d0> implements i0 {
        protected final m_2.a_2 dataSourceFactory;
        private c.f.b.b.z1.r drmSessionManager;

        protected SourceFactory(m_2.a_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        protected abstract S create(Uri uri);

        @Override
        public SourceFactory<S> d(c.f.b.b.z1.r drmSessionManager) {
            this.drmSessionManager = drmSessionManager;
            return this;
        }

        @Override
        public S e(Uri uri) {
            S source = create(uri);
            source.drmSessionManager = drmSessionManager;
            return source;
        }
    }

    /**
     * A number attribute, -1 when it is missing or malformed.
     */
    protected static int parseInt(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    protected static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void notifyListeners(final Uri uri, final IOException error, final boolean finished) {
        for (int i = 0; i < listeners.size(); i++) {
            final g0 listener = listeners.get(i);
            handlers.get(i).post(new Runnable() {
                @Override
                public void run() {
                    if (!finished) {
                        listener.onLoadStarted(uri);
                    } else if (error == null) {
                        listener.onLoadCompleted(uri);
                    } else {
                        listener.onLoadError(uri, error);
                    }
                }
            });
        }
    }
}
