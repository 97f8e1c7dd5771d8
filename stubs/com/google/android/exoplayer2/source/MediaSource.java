/* Stand-in (stubs/): ExoPlayer 2.12's MediaSource. A source fetches what describes its media (playlist, manifest, file header) when a player prepares it. */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ExoPlayer's MediaSource is an interface whose sources are prepared through prepareSource and
 * hand out media periods; here a class returns the whole Timeline from one blocking load().
 */
public abstract class MediaSource {

    /**
     * Reads what a source needs from an opened stream.
     */
    protected interface StreamReader<T> {
        T read(InputStream in) throws IOException;
    }

    private final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<MediaSourceEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Set by the factory that made this source; a licence is requested when it is.
     */
    protected c.f.b.b.z1.r drmSessionManager;

    /**
     * addEventListener: listener is told of this source's loads on handler's thread.
     */
    public final void addEventListener(Handler handler, MediaSourceEventListener listener) {
        handlers.add(handler);
        listeners.add(listener);
    }

    /**
     * Loads the media's description. Called by the player on a worker thread, never on the main
     * one. A failed fetch is a source error, a refused DRM licence a renderer error.
     */
    public abstract Timeline load() throws ExoPlaybackException;

    /**
     * Opens uri through the data sources of factory and reads it, telling the listeners.
     */
    protected final <T> T loadUri(DataSource.Factory factory, final Uri uri, StreamReader<T> reader) throws ExoPlaybackException {
        notifyListeners(uri, null, false);
        InputStream in = null;
        try {
            in = factory.createDataSource().open(uri);
            T result = reader.read(in);
            notifyListeners(uri, null, true);
            return result;
        } catch (IOException e) {
            notifyListeners(uri, e, true);
            throw ExoPlaybackException.createForSource(e);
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
    protected final void requestLicence() throws ExoPlaybackException {
        if (drmSessionManager == null) {
            return;
        }
        try {
            drmSessionManager.requestLicence();
        } catch (Exception e) {
            throw ExoPlaybackException.createForRenderer(e);
        }
    }

    /**
     * A factory of one kind of source, whose sources request their licence through the DRM
     * session manager set on it.
     */
    public abstract static class SourceFactory<S extends MediaSource> implements MediaSourceFactory {
        protected final DataSource.Factory dataSourceFactory;
        private c.f.b.b.z1.r drmSessionManager;

        protected SourceFactory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        protected abstract S create(Uri uri);

        @Override
        public SourceFactory<S> d(c.f.b.b.z1.r drmSessionManager) {
            this.drmSessionManager = drmSessionManager;
            return this;
        }

        @Override
        public S createMediaSource(Uri uri) {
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
            final MediaSourceEventListener listener = listeners.get(i);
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
