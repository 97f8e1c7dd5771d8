/* Stand-in (stubs/): the desugared default method AdViewProvider.getAdOverlayInfos of ExoPlayer 2.12, under its obfuscated name c.f.b.b.f2.z0.g_2. */
package c.f.b.b.f2.z0;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class g_2 {

    private g_2() {
    }

    /**
     * The provider's overlay views, each as an OverlayInfo.
     */
    public static List<h_2.c_2> a(h_2.a_2 provider) {
        List<h_2.c_2> infos = new ArrayList<>();
        View[] views = provider.getAdOverlayViews();
        if (views != null) {
            for (View view : views) {
                infos.add(new h_2.c_2(view));
            }
        }
        return infos;
    }
}
