/*
 * Builds all fifteen rows once in the constructor and never adds or removes them, so row index i
 * always maps to layouts[i] and rows[i]. The rows share the window's height equally, and each
 * starts invisible until something makes it visible. Every setter below fans its value out to all
 * rows, so styling is always uniform across the window.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.util.EnhancedTextView;

/**
 * The CEA-608 caption window: a vertical stack of 15 rows, each a row layout holding one text
 * view. Cc608Decoder writes the rows; JalvilixCCUI's styler styles them. The row background is the
 * caption background and the text background is the highlight.
 */
public class JalvilixCC608UI extends RelativeLayout {

    /**
     * Fifteen rows, the CEA-608 screen height; both arrays and the constructor loop are sized by
     * this.
     */
    private static final int ROW_COUNT = 15;

    private final LinearLayout parentLayout;
    private final RelativeLayout[] layouts = new RelativeLayout[ROW_COUNT];
    /**
     * EnhancedTextView rather than a plain TextView so that shadow, outline and stroke can be set;
     * getRows exposes them only as TextView.
     */
    private final EnhancedTextView[] rows = new EnhancedTextView[ROW_COUNT];

    public JalvilixCC608UI(Context context, AttributeSet attrs) {
        super(context, attrs);
        parentLayout = new LinearLayout(context);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(parentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        for (int i = 0; i < ROW_COUNT; i++) {
            RelativeLayout row = new RelativeLayout(context);
            EnhancedTextView text = new EnhancedTextView(context);
            text.setTextColor(Color.WHITE);
            // Single line so a caption row never wraps into the space of the next row.
            text.setSingleLine(true);
            LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.addRule(ALIGN_PARENT_LEFT);
            textParams.addRule(CENTER_VERTICAL);
            row.addView(text, textParams);
            // Rows start hidden, so an empty window draws nothing until a row is made visible.
            row.setVisibility(View.INVISIBLE);
            // Zero height with the same weight on every row splits the parent's height into
            // fifteen equal parts; the value 2 matters only relative to the other rows.
            parentLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
            layouts[i] = row;
            rows[i] = text;
        }
    }

    public LinearLayout getParentLayout() {
        return parentLayout;
    }

    public RelativeLayout[] getLayouts() {
        // Returns the live arrays, not copies, so changes a caller makes act on the window
        // directly.
        return layouts;
    }

    public TextView[] getRows() {
        return rows;
    }

    public void setTextSize(int size) {
        for (TextView row : rows) {
            // Scaled pixels, so the size follows the user's font-size setting.
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    @SuppressWarnings("deprecation")
    public void setTextAppearance(int resId) {
        for (TextView row : rows) {
            // An appearance can reset colour, size and typeface set earlier, so the order of calls
            // decides the result.
            row.setTextAppearance(getContext(), resId);
        }
    }

    public void setTypeface(Typeface typeface) {
        for (TextView row : rows) {
            row.setTypeface(typeface);
        }
    }

    public void setTextColor(int color) {
        for (TextView row : rows) {
            row.setTextColor(color);
        }
    }

    /**
     * Colours the rows, not the whole window, so only rows with text show a background.
     */
    @Override
    public void setBackgroundColor(int color) {
        for (RelativeLayout layout : layouts) {
            layout.setBackgroundColor(color);
        }
    }

    public void setHighlightColor(int color) {
        for (TextView row : rows) {
            // The text view wraps its content, so its background covers only the characters and
            // reads as a highlight inside the wider row background.
            row.setBackgroundColor(color);
        }
    }

    public void setShadow(int radius, int dx, int dy, int color) {
        for (EnhancedTextView row : rows) {
            row.setShadow(radius, dx, dy, color);
        }
    }

    public void setOutline(int width, int color, Paint.Join join, int miter) {
        for (EnhancedTextView row : rows) {
            row.setOutline(width, color, join, miter);
        }
    }

    public void clearShadows() {
        for (EnhancedTextView row : rows) {
            row.clearShadows();
        }
    }

    public void setStroke(int width, int color) {
        for (EnhancedTextView row : rows) {
            row.setStroke(width, color);
        }
    }
}
