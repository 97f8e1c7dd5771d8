/*
 * Declares what a seek bar view must provide: ad marker positions, progress, progress and thumb
 * drawables, and a listener for progress and seek callbacks; it also receives touches as a
 * View.OnTouchListener.
 */
package com.jalvilix.androidsdk.player;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Interface used to inject implementations for ad markers and SeekBar.
 */
public interface SeekBarUi extends View.OnTouchListener {

    void setAdMarkers(final double[] adMarkerPositions);
    void setProgress(final float drawableProgress);

    interface SeekBarUiListener {
        void onProgressChanged(float progress);
        void onSeekRequested(float seekPos);
        void onSeekCompleted();
    }

    void setProgressDrawable(Drawable drawable);
    void setThumbDrawable(Drawable thumb);
    void setJalvilixSeekBarUIListener(SeekBarUiListener listener);

}
