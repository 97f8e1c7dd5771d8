/* Stand-in (stubs/): ExoPlayer 2.12's FrameworkMediaDrm and its DEFAULT_PROVIDER, under their obfuscated names c.f.b.b.z1.d0 / d0.d. The stand-in has no platform MediaDrm behind it: it keeps the properties set on it until released. */
package c.f.b.b.z1;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class d0 implements b0<c0> {

    public static final b0.d_2<c0> d = new b0.d_2<c0>() {
        @Override
        public b0<c0> a(UUID uuid) {
            return new d0();
        }
    };

    private final Map<String, String> properties = new HashMap<>();

    private d0() {
    }

    @Override
    public synchronized void h(String name, String value) {
        // Only kept in a map; FrameworkMediaDrm sets it on the platform MediaDrm.
        properties.put(name, value);
    }

    @Override
    public synchronized void release() {
        properties.clear();
    }
}
