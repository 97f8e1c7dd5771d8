/*
 * Replaces Robolectric's SurfaceView shadow in every test so that a SurfaceView's holder returns a
 * real Surface, built once per holder over a SurfaceTexture.
 */
package jalvilix.core;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView holder has no Surface (getSurface() is null), so a player would never
 * get past "prepared". This one hands out a Surface over a SurfaceTexture, as a window would.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
@Implements(SurfaceView.class)
public class SurfaceViewShadow extends ShadowSurfaceView {
    /**
     * One holder per view is returned both by getHolder and by getFakeSurfaceHolder, so a test
     * that drives the fake holder acts on the same object the player was handed.
     */
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    public static class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
