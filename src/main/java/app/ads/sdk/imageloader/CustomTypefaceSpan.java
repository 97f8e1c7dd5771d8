/*
 * Puts one fixed Typeface on the paint for both drawing and measuring, so text width is computed
 * in the same font the text is drawn in.
 */
package app.ads.sdk.imageloader;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws the spanned text in the given Typeface, e.g. one loaded from assets, which the framework's
 * TypefaceSpan cannot take before API 28.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    /**
     * family only reaches the superclass; the font that is drawn and measured always comes from
     * typeface.
     */
    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
