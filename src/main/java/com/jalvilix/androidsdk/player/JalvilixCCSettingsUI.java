/*
 * Builds a fixed column of a title and six buttons in the constructor, all routed to onClick.
 * Until attachStyler stores a styler, only Close does anything. Size steps by 2 within 8 to 48,
 * and colour, background and font each cycle through a short fixed list. Every press reads the
 * styler's current value before writing the next one back.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The caption settings panel. attachStyler shows it over the captions; its buttons change text
 * size, text colour, background and font through the caption styler, and Close hides it.
 */
public class JalvilixCCSettingsUI extends LinearLayout implements View.OnClickListener {

    /**
     * Bounds for the size buttons; a size already outside them is pulled to the nearer bound on
     * the next press, for example 50 becomes 48 with either button.
     */
    private static final int MIN_TEXT_SIZE = 8;
    private static final int MAX_TEXT_SIZE = 48;
    private static final int[] TEXT_COLORS = {Color.WHITE, Color.YELLOW, Color.GREEN, Color.CYAN};
    /**
     * Opaque black, half-transparent black and none; the background button cycles in this order.
     */
    private static final int[] BACKGROUND_COLORS = {Color.BLACK, Color.argb(0x80, 0, 0, 0), Color.TRANSPARENT};
    private static final Typeface[] TYPEFACES = {Typeface.DEFAULT, Typeface.SERIF, Typeface.MONOSPACE};

    private JalvilixCCUI.CaptionStyler styler;
    private final Button smallerButton;
    private final Button largerButton;
    private final Button textColorButton;
    private final Button backgroundButton;
    private final Button fontButton;
    private final Button closeButton;

    public JalvilixCCSettingsUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.argb(0xE0, 0x20, 0x20, 0x20));

        TextView title = new TextView(context);
        title.setText("Captions");
        title.setTextColor(Color.WHITE);
        addView(title);

        smallerButton = addButton(context, "Smaller text");
        largerButton = addButton(context, "Larger text");
        textColorButton = addButton(context, "Text colour");
        backgroundButton = addButton(context, "Background");
        fontButton = addButton(context, "Font");
        closeButton = addButton(context, "Close");
    }

    private Button addButton(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(this);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Binds the panel to the given styler and shows it.
     */
    public void attachStyler(JalvilixCCUI.CaptionStyler styler) {
        this.styler = styler;
        setVisibility(VISIBLE);
        bringToFront();
    }

    @Override
    public void onClick(View v) {
        // Close is checked before the styler so the panel can be hidden even when no styler is
        // attached.
        if (v == closeButton) {
            setVisibility(GONE);
            return;
        }
        if (styler == null) {
            return;
        }
        if (v == smallerButton) {
            // For example, 9 becomes 8, not 7, because of the lower bound.
            styler.setTextSize(Math.max(MIN_TEXT_SIZE, styler.getTextSize() - 2));
        } else if (v == largerButton) {
            styler.setTextSize(Math.min(MAX_TEXT_SIZE, styler.getTextSize() + 2));
        } else if (v == textColorButton) {
            styler.setTextColor(TEXT_COLORS[next(TEXT_COLORS, styler.getTextColor())]);
        } else if (v == backgroundButton) {
            styler.setBackgroundColor(BACKGROUND_COLORS[next(BACKGROUND_COLORS, styler.getBackgroundColor())]);
        } else if (v == fontButton) {
            int i = 0;
            // Typefaces are compared by reference. One that is not in the list leaves i at 3, so
            // (3 + 1) % 3 = 1 picks SERIF, unlike next, which falls back to index 0.
            while (i < TYPEFACES.length && TYPEFACES[i] != styler.getTypeface()) {
                i++;
            }
            styler.setTypeface(TYPEFACES[(i + 1) % TYPEFACES.length]);
        }
    }

    /** The index after the current value's, or 0 when the current value is not in the list. */
    private static int next(int[] values, int current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                // Wraps at the end: CYAN at index 3 gives (3 + 1) % 4 = 0, back to WHITE.
                return (i + 1) % values.length;
            }
        }
        return 0;
    }
}
