/* Stand-in (stubs/): ExoPlayer 2.12's ExoMediaDrm with its Provider and AppManagedProvider. */
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public interface ExoMediaDrm<T extends ExoMediaCrypto> {

    /**
     * setPropertyString.
     */
    void h(String name, String value);

    void release();

    /**
     * Provider.
     */
    interface Provider<T extends ExoMediaCrypto> {
        /**
         * acquireExoMediaDrm.
         */
        ExoMediaDrm<T> a(UUID uuid);
    }

    /**
     * AppManagedProvider: hands out the one drm the app made.
     */
    final class AppManagedProvider<T extends ExoMediaCrypto> implements Provider<T> {
        private final ExoMediaDrm<T> exoMediaDrm;

        public AppManagedProvider(ExoMediaDrm<T> exoMediaDrm) {
            this.exoMediaDrm = exoMediaDrm;
        }

        @Override
        public ExoMediaDrm<T> a(UUID uuid) {
            return exoMediaDrm;
        }
    }
}
