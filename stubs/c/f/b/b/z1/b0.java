/* Stand-in (stubs/): ExoPlayer 2.12's ExoMediaDrm with its Provider and AppManagedProvider, under their obfuscated names c.f.b.b.z1.b0 / b0.d_2 / b0.a_2. */
package c.f.b.b.z1;

import java.util.UUID;

/**
 * Declares two methods here; ExoPlayer's ExoMediaDrm also declares key and provisioning requests.
 */
public interface b0<T extends c0> {

    /**
     * setPropertyString.
     */
    void h(String name, String value);

    void release();

    /**
     * Provider.
     */
    interface d_2<T extends c0> {
        /**
         * acquireExoMediaDrm.
         */
        b0<T> a(UUID uuid);
    }

    /**
     * AppManagedProvider: hands out the one drm the app made.
     */
    final class a_2<T extends c0> implements d_2<T> {
        private final b0<T> exoMediaDrm;

        public a_2(b0<T> exoMediaDrm) {
            this.exoMediaDrm = exoMediaDrm;
        }

        @Override
        public b0<T> a(UUID uuid) {
            return exoMediaDrm;
        }
    }
}
