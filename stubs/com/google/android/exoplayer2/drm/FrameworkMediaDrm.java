/* Stand-in (stubs/): ExoPlayer 2.12's FrameworkMediaDrm and its DEFAULT_PROVIDER. The stand-in has no platform MediaDrm behind it: it keeps the properties set on it until released. */
package com.google.android.exoplayer2.drm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FrameworkMediaDrm implements ExoMediaDrm<ExoMediaCrypto> {

    public static final ExoMediaDrm.Provider<ExoMediaCrypto> d = new ExoMediaDrm.Provider<ExoMediaCrypto>() {
        @Override
        public ExoMediaDrm<ExoMediaCrypto> a(UUID uuid) {
            return new FrameworkMediaDrm();
        }
    };

    private final Map<String, String> properties = new HashMap<>();

    private FrameworkMediaDrm() {
    }

    @Override
    public synchronized void h(String name, String value) {
        properties.put(name, value);
    }

    @Override
    public synchronized void release() {
        properties.clear();
    }
}
