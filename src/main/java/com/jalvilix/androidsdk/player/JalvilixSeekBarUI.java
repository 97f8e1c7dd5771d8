/*
 * Draws everything itself in onDraw from the progress, the ad markers and the optional drawables;
 * each setter stores its value and calls invalidate. The view is its own touch listener. A touch
 * sets progress directly and raises the dragging flag, which makes setProgress ignore the playhead
 * until the finger lifts or the gesture is cancelled. The thumb radius is half the view height,
 * and the track is inset by that radius at both ends so the thumb stays inside the view.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The control bar's seek bar: a track with the played part, ad-break markers and a thumb. Progress
 * and markers are in percent (0-100). Dragging reports the chosen percent to the listener.
 */
public class JalvilixSeekBarUI extends View implements SeekBarUi {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Percent of the track that is played, kept within 0 to 100 by clamp on every write.
     */
    private float progress = 0;
    /**
     * Never null, because setAdMarkers swaps null for an empty array, so onDraw can loop without a
     * check.
     */
    private double[] adMarkers = new double[0];
    private Drawable progressDrawable;
    private Drawable thumbDrawable;
    private SeekBarUiListener listener;
    /**
     * True from the first down or move of a touch until its up or cancel.
     */
    private boolean dragging = false;

    public JalvilixSeekBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));
        progressPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        markerPaint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
        thumbPaint.setColor(Color.WHITE);
        setOnTouchListener(this);
    }

    @Override
    public void setAdMarkers(final double[] adMarkerPositions) {
        adMarkers = adMarkerPositions != null ? adMarkerPositions : new double[0];
        invalidate();
    }

    @Override
    public void setProgress(final float drawableProgress) {
        // The playhead does not move the bar while the user drags it.
        if (dragging) {
            return;
        }
        progress = clamp(drawableProgress);
        invalidate();
    }

    @Override
    public void setProgressDrawable(Drawable drawable) {
        progressDrawable = drawable;
        invalidate();
    }

    @Override
    public void setThumbDrawable(Drawable thumb) {
        thumbDrawable = thumb;
        invalidate();
    }

    @Override
    public void setJalvilixSeekBarUIListener(SeekBarUiListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Maps the touch x to a percent of the inset track. Math.max(1, ...) avoids a zero or
        // negative divisor when the view is no wider than it is high. For example, on a 200x20
        // view the radius is 10 and the track is 180, so a touch at x = 100 gives (100 - 10) * 100
        // / 180 = 50 percent.
        float percent = clamp((event.getX() - getThumbRadius()) * 100f / Math.max(1, getTrackWidth()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                progress = percent;
                invalidate();
                if (listener != null) {
                    // During a drag only onProgressChanged fires; no seek is requested yet.
                    listener.onProgressChanged(percent);
                }
                return true;
            case MotionEvent.ACTION_UP:
                progress = percent;
                dragging = false;
                invalidate();
                if (listener != null) {
                    // Release requests the seek at the final percent, then reports completion, in
                    // that order.
                    listener.onSeekRequested(percent);
                    listener.onSeekCompleted();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel hands progress back to the playhead but leaves the last dragged percent
                // drawn until the next setProgress; no seek is requested.
                dragging = false;
                if (listener != null) {
                    listener.onSeekCompleted();
                }
                return true;
        }
        // Other actions, such as a second pointer going down, are not consumed.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getThumbRadius();
        float left = radius;
        float width = getTrackWidth();
        float centerY = getHeight() / 2f;
        // Half the track thickness is an eighth of the view height, but at least 2 pixels.
        float trackHalf = Math.max(2, getHeight() / 8f);
        float played = left + width * progress / 100f;

        canvas.drawRect(left, centerY - trackHalf, left + width, centerY + trackHalf, trackPaint);
        if (progressDrawable != null) {
            // The drawable is stretched over the played part only; at 0 percent its right edge
            // equals its left, so nothing shows.
            progressDrawable.setBounds((int) left, (int) (centerY - trackHalf), (int) played, (int) (centerY + trackHalf));
            progressDrawable.draw(canvas);
        } else {
            canvas.drawRect(left, centerY - trackHalf, played, centerY + trackHalf, progressPaint);
        }

        for (double marker : adMarkers) {
            // Markers outside 0 to 100 are skipped rather than clamped, so none is drawn pinned at
            // an end.
            if (marker < 0 || marker > 100) {
                continue;
            }
            float x = left + width * (float) marker / 100f;
            // Each marker is as wide as the track is thick and twice as tall.
            canvas.drawRect(x - trackHalf, centerY - trackHalf * 2, x + trackHalf, centerY + trackHalf * 2, markerPaint);
        }

        if (thumbDrawable != null) {
            // Centred on the played point as a square whose side is twice the radius, which equals
            // the view height.
            thumbDrawable.setBounds((int) (played - radius), (int) (centerY - radius), (int) (played + radius), (int) (centerY + radius));
            thumbDrawable.draw(canvas);
        } else {
            canvas.drawCircle(played, centerY, radius, thumbPaint);
        }
    }

    private float getThumbRadius() {
        return getHeight() / 2f;
    }

    /** The track runs between the thumb's half-widths at both ends. */
    private float getTrackWidth() {
        return getWidth() - 2 * getThumbRadius();
    }

    private static float clamp(float percent) {
        return Math.max(0, Math.min(100, percent));
    }
}
