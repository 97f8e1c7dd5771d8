/* Stand-in (stubs/): ExoPlayer 2.12's DefaultDrmSessionManager and its Builder, under their obfuscated names c.f.b.b.z1.r / r.b_2: a media source made with it requests its licence when prepared. */
package c.f.b.b.z1;

import android.os.Handler;

import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class r {
    private final UUID uuid;
    private final b0.d_2<?> exoMediaDrmProvider;
    private final e0 callback;
    private final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DefaultDrmSessionEventListener> listeners = new CopyOnWriteArrayList<>();

    private r(UUID uuid, b0.d_2<?> exoMediaDrmProvider, e0 callback) {
        this.uuid = uuid;
        this.exoMediaDrmProvider = exoMediaDrmProvider;
        this.callback = callback;
    }

    public void addListener(Handler handler, DefaultDrmSessionEventListener listener) {
        handlers.add(handler);
        listeners.add(listener);
    }

    /**
     * Opens the DRM and asks the callback for the licence; a failure is told to the listeners and
     * thrown.
     */
    public void requestLicence() throws Exception {
        exoMediaDrmProvider.a(uuid);
        try {
            callback.executeKeyRequest(uuid);
        } catch (final Exception e) {
            for (int i = 0; i < listeners.size(); i++) {
                final DefaultDrmSessionEventListener listener = listeners.get(i);
                handlers.get(i).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDrmSessionManagerError(e);
                    }
                });
            }
            throw e;
        }
    }

    public static final class b_2 {
        private UUID uuid = c.f.b.b.g0.d;
        private b0.d_2<?> exoMediaDrmProvider = d0.d;

        /**
         * setMultiSession: each source requests its own licence either way.
         */
        public b_2 b(boolean multiSession) {
            return this;
        }

        /**
         * setUuidAndExoMediaDrmProvider.
         */
        public b_2 e(UUID uuid, b0.d_2<?> exoMediaDrmProvider) {
            this.uuid = uuid;
            this.exoMediaDrmProvider = exoMediaDrmProvider;
            return this;
        }

        /**
         * build.
         */
        public r a(e0 mediaDrmCallback) {
            return new r(uuid, exoMediaDrmProvider, mediaDrmCallback);
        }
    }
}
