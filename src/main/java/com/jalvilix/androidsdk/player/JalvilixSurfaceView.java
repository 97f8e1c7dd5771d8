/*
 * Registers itself as its own holder's callback in both constructors and passes each surface event
 * to whichever listener is current, dropping format and size from surfaceChanged. The listener
 * field is volatile and each callback reads it once into a local. A listener swapped or cleared
 * from another thread is therefore seen promptly and cannot turn null between the check and the
 * call.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the local engine renders into. Its holder callbacks go to one
 * SurfaceChangeListener (the engine), which can be swapped or cleared at any time.
 */
public class JalvilixSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface SurfaceChangeListener {
        void surfaceCreated(SurfaceHolder holder);
        void surfaceChanged(SurfaceHolder holder);
        void surfaceDestroyed(SurfaceHolder holder);
    }

    private volatile SurfaceChangeListener surfaceChangeListener;

    public JalvilixSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public JalvilixSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * A null listener stops the forwarding.
     */
    public void setSurfaceChangeListener(SurfaceChangeListener listener) {
        surfaceChangeListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        SurfaceChangeListener l = surfaceChangeListener;
        if (l != null) {
            l.surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Format, width and height are not forwarded, so a listener that needs the size has to
        // take it from the holder.
        SurfaceChangeListener l = surfaceChangeListener;
        if (l != null) {
            l.surfaceChanged(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        SurfaceChangeListener l = surfaceChangeListener;
        if (l != null) {
            l.surfaceDestroyed(holder);
        }
    }
}
