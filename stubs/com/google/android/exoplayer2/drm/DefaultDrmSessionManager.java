/* Stand-in (stubs/): ExoPlayer 2.12's DefaultDrmSessionManager and its Builder: a media source made with it requests its licence when prepared. */
package com.google.android.exoplayer2.drm;

import android.os.Handler;


import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DefaultDrmSessionManager {
    private final UUID uuid;
    private final ExoMediaDrm.Provider<?> exoMediaDrmProvider;
    private final HttpMediaDrmCallback callback;
    private final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DefaultDrmSessionEventListener> listeners = new CopyOnWriteArrayList<>();

    private DefaultDrmSessionManager(UUID uuid, ExoMediaDrm.Provider<?> exoMediaDrmProvider, HttpMediaDrmCallback callback) {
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

    public static final class Builder {
        private UUID uuid = com.google.android.exoplayer2.C.d;
        private ExoMediaDrm.Provider<?> exoMediaDrmProvider = FrameworkMediaDrm.d;

        /**
         * setMultiSession: each source requests its own licence either way.
         */
        public Builder b(boolean multiSession) {
            return this;
        }

        /**
         * setUuidAndExoMediaDrmProvider.
         */
        public Builder e(UUID uuid, ExoMediaDrm.Provider<?> exoMediaDrmProvider) {
            this.uuid = uuid;
            this.exoMediaDrmProvider = exoMediaDrmProvider;
            return this;
        }

        /**
         * build.
         */
        public DefaultDrmSessionManager a(HttpMediaDrmCallback mediaDrmCallback) {
            return new DefaultDrmSessionManager(uuid, exoMediaDrmProvider, mediaDrmCallback);
        }
    }
}
