/*
 * Draws caption text with an optional drop shadow and an optional outline. The shadow uses
 * TextView's own shadow layer. The outline is made in onDraw by drawing the text twice: first with
 * the paint in stroke mode and in the stroke colour, then normally. The text colour is swapped for
 * the first pass, and drawingStroke makes invalidate ignore the redraw requests those swaps cause.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can draw its glyphs with a drop shadow and with an outline (a stroke drawn
 * under the filled text), as caption edge styles need.
 */
public class EnhancedTextView extends TextView {

    /**
     * Stroke settings kept between draws; the defaults are no outline, mitred corners and a miter
     * limit of 4.
     */
    private float strokeWidth = 0;
    private int strokeColor = Color.TRANSPARENT;
    private Paint.Join strokeJoin = Paint.Join.MITER;
    private float strokeMiter = 4;
    private boolean drawingStroke = false;

    public EnhancedTextView(Context context) {
        super(context);
    }

    public EnhancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShadow(float radius, float dx, float dy, int color) {
        setShadowLayer(radius, dx, dy, color);
    }

    /**
     * A zero radius removes the shadow layer.
     */
    public void clearShadows() {
        setShadowLayer(0, 0, 0, Color.TRANSPARENT);
    }

    /**
     * Join and miter are stored before setStroke, so the redraw that setStroke schedules uses all
     * four values.
     */
    public void setOutline(float width, int color, Paint.Join join, float miter) {
        strokeJoin = join;
        strokeMiter = miter;
        setStroke(width, color);
    }

    /**
     * A width of 0 draws no outline.
     */
    public void setStroke(float width, int color) {
        strokeWidth = width;
        strokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth > 0) {
            // First pass: the outline in the stroke colour, then the normal fill on top.
            ColorStateList textColors = getTextColors();
            TextPaint paint = getPaint();
            drawingStroke = true;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(strokeJoin);
            paint.setStrokeMiter(strokeMiter);
            setTextColor(strokeColor);
            super.onDraw(canvas);
            // The style goes back to FILL before the second pass so the normal text is filled; the
            // width, join and miter stay set but have no effect on FILL.
            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColors);
            drawingStroke = false;
        }
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        // The colour swaps inside onDraw would otherwise schedule another draw each frame.
        if (!drawingStroke) {
            super.invalidate();
        }
    }
}
