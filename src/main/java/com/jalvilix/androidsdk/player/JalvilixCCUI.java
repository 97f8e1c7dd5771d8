/*
 * A caption overlay that shows captions in one of two views: a text box for plain caption strings
 * passed to showText, and a 608 view filled by a decoder from the byte data passed to pushData.
 * Whichever of these was called last sets captionsActive. The first call that changes the source
 * schedules onCCTypeChanged on the UI thread, which swaps the visible view. A nested styler merges
 * values from the public setters with the system captioning style and paints both views alike.
 * Taps and visibility changes call the listener directly, so setListener must run before either
 * can happen.
 */
package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.RelativeLayout;

import com.media.sdk.R;

import com.jalvilix.androidsdk.player.captions.Cc608Decoder;
import com.jalvilix.androidsdk.util.CcEventTracker;
import com.jalvilix.androidsdk.util.EnhancedTextView;
import com.jalvilix.androidsdk.util.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class JalvilixCCUI extends RelativeLayout {
    private static final String TAG = JalvilixCCUI.class.getSimpleName();
    /**
     * Held weakly; invokeMethodOnUiThread returns early once the context has been collected.
     */
    private WeakReference<Context> contextRef;
    private RelativeLayout textContainer;
    private EnhancedTextView rawTextView;
    private JalvilixCC608UI cc608View;
    private Cc608Decoder decoder;
    private CaptionStyler styler;
    /**
     * True while byte data is the current source and false while plain text is; it picks which of
     * the two views is shown.
     */
    private boolean captionsActive = false;
    private CcEventTracker listener;
    private JalvilixCCSettingsUI settingsUi;
    /**
     * Moves the touched view so the touch point stays under the finger. ACTION_UP while dragging
     * counts as a click. Returns true so it receives the whole gesture.
     */
    private OnTouchListener dragListener = new OnTouchListener() {
        private boolean dragging = false;
        // Touch-down point in the view's own coordinates; the view moves with the finger, so the
        // finger stays at this local point.
        private float downX, downY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    dragging = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        // Example: the view is at x=100, the finger went down at local x=20 and
                        // now reads local x=35; the view moves to 115, so the finger is again at
                        // local x=20.
                        v.setX(v.getX() + event.getX() - downX);
                        v.setY(v.getY() + event.getY() - downY);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    break;

                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        // Dragging is set by every ACTION_DOWN, so a box that was moved also
                        // receives a click on release, which opens the settings.
                        v.performClick();
                    }
                    dragging = false;
                    break;
            }

            return true;
        }
    };

    public JalvilixCCUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Stores each style value next to a flag recording whether a setter supplied it. Each setter
     * stores its value, raises the flag and calls applyStyles, which repaints every attribute on
     * both caption views.
     */
    protected class CaptionStyler {
        private Context context;
        private Typeface typeface = Typeface.DEFAULT;
        private int textSize = 20;
        private int backgroundColor = Color.BLACK;
        private int shadowColor = Color.TRANSPARENT;
        private int outlineColor = Color.TRANSPARENT;
        private int textColor = Color.WHITE;
        private int highlightColor = Color.TRANSPARENT;
        private boolean typefaceOverridden = false;
        private boolean textSizeOverridden = false;
        private boolean textColorOverridden = false;
        private boolean backgroundOverridden = false;
        private boolean shadowEnabled = false;
        private boolean outlineEnabled = false;
        private boolean highlightOverridden = false;
        private boolean noEdge = false;

        private CaptioningManager captionManager;
        private CaptioningManager.CaptionStyle captionStyle;

        private RelativeLayout container;
        private EnhancedTextView textView;
        private JalvilixCC608UI cc608View;

        public CaptionStyler(Context c, RelativeLayout textContainer, JalvilixCC608UI view) {
            this.context = c;

            // CaptioningManager exists from KitKat on; on older versions the manager and style
            // stay null, and isCaptioningEnabled checks the version first, so the system branches
            // never run there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                initCaptionStyle();
            }

            this.container = textContainer;
            // The text view must be the first child of the container; applyStyles relies on the
            // same index when it invalidates.
            this.textView = (EnhancedTextView) textContainer.getChildAt(0);
            cc608View = view;
            // Applied at once so the defaults (20sp white text on black) show before any setter is
            // called.
            applyStyles();
        }

        private boolean isCaptioningEnabled() {
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && captionManager.isEnabled());
        }

        // Values set through the setters win over the system captioning style
        private void applyStyles() {
            if (textSizeOverridden || !isCaptioningEnabled()) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                cc608View.setTextSize(textSize);
            } else {
                // Only the system font scale is used, bucketed into three appearances: 0.8 gives
                // Small, 1.25 gives Medium, and 1.5 or more gives Large.
                double scale = captionManager.getFontScale();

                if (scale >= 1.5) {
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Large);
                    cc608View.setTextAppearance(android.R.style.TextAppearance_Large);
                } else if (scale >= 1.0) {
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    cc608View.setTextAppearance(android.R.style.TextAppearance_Medium);
                } else {
                    textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                    cc608View.setTextAppearance(android.R.style.TextAppearance_Small);
                }
            }

            if (typefaceOverridden || !isCaptioningEnabled()) {
                textView.setTypeface(typeface);
                cc608View.setTypeface(typeface);
            } else {
                textView.setTypeface(captionStyle.getTypeface());
                cc608View.setTypeface(captionStyle.getTypeface());
            }

            if (textColorOverridden || !isCaptioningEnabled()) {
                textView.setTextColor(textColor);
                cc608View.setTextColor(textColor);
            } else {
                textView.setTextColor(captionStyle.foregroundColor);
                cc608View.setTextColor(captionStyle.foregroundColor);
            }

            if (backgroundOverridden || !isCaptioningEnabled()) {
                container.setBackgroundColor(backgroundColor);
                cc608View.setBackgroundColor(backgroundColor);
            } else {
                container.setBackgroundColor(captionStyle.backgroundColor);
                cc608View.setBackgroundColor(captionStyle.backgroundColor);
            }

            // Highlight has no system-style branch; while system captioning is on and no highlight
            // was set, the views keep their current highlight.
            if (highlightOverridden || !isCaptioningEnabled()) {
                textView.setBackgroundColor(highlightColor);
                cc608View.setHighlightColor(highlightColor);
            }

            // Edge precedence: an explicit shadow, then an outline, then no edge, then the system
            // edge type, and otherwise edges are cleared. A system edge type other than none, drop
            // shadow or outline leaves the edges unchanged.
            if (shadowEnabled) {
                textView.setShadow(1.0f, 2.0f, -2.0f, shadowColor);
                cc608View.setShadow(1, 2, -2, shadowColor);
            } else if (outlineEnabled) {
                textView.setOutline(1.0f, outlineColor, Paint.Join.BEVEL, 0.0f);
                cc608View.setOutline(1, outlineColor, Paint.Join.BEVEL, 0);
            } else if (noEdge) {
                textView.clearShadows();
                // A zero-width stroke in the text colour removes any earlier outline.
                textView.setStroke(0.0f, getTextColor());
                cc608View.clearShadows();
                cc608View.setStroke(0, getTextColor());
            } else if (isCaptioningEnabled()) {
                if (captionStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_NONE) {
                    textView.clearShadows();
                    textView.setStroke(0.0f, getTextColor());
                    cc608View.clearShadows();
                    cc608View.setStroke(0, getTextColor());
                } else if (captionStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_DROP_SHADOW) {
                    textView.setShadow(1.0f, 2.0f, -2.0f, captionStyle.edgeColor);
                    cc608View.setShadow(1, 2, -2, captionStyle.edgeColor);
                } else if (captionStyle.edgeType == CaptioningManager.CaptionStyle.EDGE_TYPE_OUTLINE) {
                    textView.setOutline(1.0f, captionStyle.edgeColor, Paint.Join.BEVEL, 0.0f);
                    cc608View.setOutline(1, captionStyle.edgeColor, Paint.Join.BEVEL, 0);
                }
            } else {
                textView.clearShadows();
                textView.setStroke(0.0f, getTextColor());
                cc608View.clearShadows();
                cc608View.setStroke(0, getTextColor());
            }

            container.invalidate();
            container.getChildAt(0).invalidate();
            cc608View.invalidate();
        }

        protected void setBackgroundColor(int c) {
            backgroundColor = c;
            backgroundOverridden = true;
            applyStyles();
        }

        protected void setTypeface(Typeface t) {
            typeface = t;
            typefaceOverridden = true;
            applyStyles();
        }

        protected int getBackgroundColor() {
            return backgroundColor;
        }

        protected void setTextColor(int color) {
            textColor = color;
            textColorOverridden = true;
            applyStyles();
        }

        protected int getTextColor() {
            return textColor;
        }

        protected void setTextSize(int s) {
            textSize = s;
            textSizeOverridden = true;
            applyStyles();
        }

        protected int getTextSize() {
            return textSize;
        }

        protected void setHighlightColor(int c) {
            highlightColor = c;
            highlightOverridden = true;
            applyStyles();
        }

        protected int getHighlightColor() {
            return highlightColor;
        }

        protected Typeface getTypeface() {
            return typeface;
        }

        /**
         * Called only on KitKat and later; captionStyle is a snapshot of the user style at
         * construction.
         */
        protected void initCaptionStyle() {
            captionManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            captionStyle = captionManager.getUserStyle();
        }
    }

    private void init(Context c) {
        contextRef = new WeakReference<>(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        // Inflated without a parent and attached by the addView at the end of init.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.cc_ui, null);
        textContainer = (RelativeLayout) view.findViewById(R.id.ccText);
        rawTextView = (EnhancedTextView) view.findViewById(R.id.ccRawText);
        // Touches go to the drag listener, which calls performClick on release and so reaches the
        // click listener below.
        textContainer.setOnTouchListener(dragListener);
        // A tap on the caption box (the drag listener's click) opens the caption settings.
        textContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUiEvent(CcEventTracker.CcEvent.CC_SETTINGS_OPEN, null);
            }
        });
        cc608View = (JalvilixCC608UI) view.findViewById(R.id.cc608Holder);
        // The decoder draws into cc608View, so that view must be found before the decoder is
        // built.
        decoder = new Cc608Decoder(cc608View);
        // The styler needs textContainer's first child and cc608View to exist, so it is created
        // after both lookups.
        styler = new CaptionStyler(c, textContainer, cc608View);
        settingsUi = (JalvilixCCSettingsUI) view.findViewById(R.id.cc_settings_ui);
        addView(view);
    }

    /**
     * Finds a no-argument method declared on this class by name and runs it on the UI thread. It
     * does nothing if the context is gone or no such method exists. Any exception from the call is
     * caught and ignored.
     */
    private void invokeMethodOnUiThread(String method) {
        Context c = contextRef.get();
        if (c == null) { // context is gone, abort
            return;
        }

        final Method m;
        try {
            m = JalvilixCCUI.class.getDeclaredMethod(method);
        } catch (NoSuchMethodException e) {
            return;
        }

        ((Activity) c).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    m.invoke(JalvilixCCUI.this);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Empties the raw text, makes both caption backgrounds transparent and resets the decoder's
     * state.
     */
    protected void clearText() {
        rawTextView.setText("");
        rawTextView.setBackgroundColor(Color.TRANSPARENT);
        textContainer.setBackgroundColor(Color.TRANSPARENT);
        decoder.clear();
    }

    protected void showText(String text) {
        if (text == null) {
            return;
        }

        // Switching from byte data to text flips the flag and schedules the view swap on the UI
        // thread.
        if (captionsActive) {
            captionsActive = false;
            invokeMethodOnUiThread("onCCTypeChanged");
        }

        // Strings of length 0 or 1 get a transparent box, so a blank or one-character line shows
        // no background; longer text reapplies the styles, which restores the background.
        if (text.length() > 1) {
            styler.applyStyles();
        } else {
            textContainer.setBackgroundColor(Color.TRANSPARENT);
        }

        rawTextView.setText(text);
    }

    protected void pushData(byte[] data) {
        if (data == null) {
            return;
        }

        if (!captionsActive) {
            captionsActive = true;
            invokeMethodOnUiThread("onCCTypeChanged");
        }

        // Decoding runs on the caller's thread, while the visibility swap scheduled above runs
        // later on the UI thread.
        decoder.decode(data);
    }

    /**
     * Run by invokeMethodOnUiThread when the caption type switches: while captions are shown, the
     * view of the active type takes over.
     */
    protected void onCCTypeChanged() {
        // While captions are hidden nothing is swapped; the next show reads captionsActive and
        // picks the right view then.
        if (isCaptionVisible()) {
            textContainer.setVisibility(captionsActive ? INVISIBLE : VISIBLE);
            cc608View.setVisibility(captionsActive ? VISIBLE : INVISIBLE);
        }
    }

    protected boolean isCaptionVisible() {
        // Shown means at least one of the two views is visible; the hide paths make both
        // invisible.
        return ((textContainer.getVisibility() == View.VISIBLE) || (cc608View.getVisibility() == View.VISIBLE));
    }

    /**
     * Lays out and redraws the caption views, so a change made from outside shows at once.
     */
    protected void refresh() {
        textContainer.invalidate();
        cc608View.invalidate();
        requestLayout();
        invalidate();
    }

    /**
     * Clears all caption text first, then flips the shown state. It returns true if the captions
     * are now shown and false if they are now hidden.
     */
    protected boolean toggleVisibility() {
        clearText();

        if (!isCaptionVisible()) {
            textContainer.setVisibility(captionsActive ? INVISIBLE : VISIBLE);
            cc608View.setVisibility(captionsActive ? VISIBLE : INVISIBLE);
            return true;
        } else {
            textContainer.setVisibility(INVISIBLE);
            cc608View.setVisibility(INVISIBLE);
            return false;
        }
    }

    public float getClosedCaptionX() {
        return textContainer.getX();
    }

    public float getClosedCaptionY() {
        return textContainer.getY();
    }

    /**
     * Gives the settings view the same styler, so its changes reach both caption views.
     */
    protected void applySettings() {
        settingsUi.attachStyler(styler);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Insets the 608 view by 10% of this layout's size; for 1920x1080 the left margin is 192
        // and the top and bottom margins are 108.
        LayoutParams p = (LayoutParams) cc608View.getLayoutParams();
        p.leftMargin = (int) (w * 0.1);
        p.topMargin = p.bottomMargin = (int) (h * 0.1);
        cc608View.setLayoutParams(p);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setClosedCaptionBackgroundColor(String colorhex) {
        Logger.log(TAG, "JalvilixCCGeneralUI::setClosedCaptionBackgroundColor: " + colorhex);
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a colour name, and throws
        // IllegalArgumentException for other strings.
        styler.setBackgroundColor(Color.parseColor(colorhex));
    }

    public void setClosedCaptionBackgroundOpacity(int opacity) {
        Logger.log(TAG, "JalvilixCCGeneralUI::setClosedCaptionBackgroundOpacity: " + opacity);

        // The percentage is clamped to 0..100 before scaling.
        if (opacity > 100) {
            opacity = 100;
        } else if (opacity < 0) {
            opacity = 0;
        }

        // Integer scaling to 0..255: 100 gives 255 (FF) and 50 gives 127 (7F).
        opacity = 255 * opacity / 100;
        // Keeps the current RGB and drops its alpha; with a black background, 50% builds
        // #7F000000.
        String colorhex = String.format("%06X", 0xFFFFFF & styler.getBackgroundColor());
        String alphahex = String.format("#%02X", opacity);
        styler.setBackgroundColor(android.graphics.Color.parseColor(alphahex + colorhex));
    }

    public void setClosedCaptionHighlightColor(String colorhex) {
        Logger.log(TAG, "JalvilixCCGeneralUI::setClosedCaptionHighlightColor: " + colorhex);
        styler.setHighlightColor(Color.parseColor(colorhex));
    }

    public void setClosedCaptionHighlightOpacity(int opacity) {
        Logger.log(TAG, "JalvilixCCGeneralUI::highlightOpacity: " + opacity);

        if (opacity > 100) {
            opacity = 100;
        } else if (opacity < 0) {
            opacity = 0;
        }

        opacity = 255 * opacity / 100;
        // Same alpha replacement as for the background, applied to the stored highlight colour.
        String colorhex = String.format("%06X", 0xFFFFFF & styler.getHighlightColor());
        String alphahex = String.format("#%02X", opacity);
        styler.setHighlightColor(android.graphics.Color.parseColor(alphahex + colorhex));
    }

    public void setClosedCaptionTextColor(String colorhex) {
        Logger.log(TAG, "JalvilixCCGeneralUI::setClosedCaptionTextColor: " + colorhex);
        styler.setTextColor(Color.parseColor(colorhex));
    }

    public void setClosedCaptionTextOpacity(int opacity) {
        Logger.log(TAG, "JalvilixCCGeneralUI::setClosedCaptionTextOpacity: " + opacity);

        if (opacity > 100) {
            opacity = 100;
        } else if (opacity < 0) {
            opacity = 0;
        }

        opacity = 255 * opacity / 100;
        // Same alpha replacement, applied to the stored text colour. Its RGB stays even when
        // system captioning supplied the colour on screen.
        String colorhex = String.format("%06X", 0xFFFFFF & styler.getTextColor());
        String alphahex = String.format("#%02X", opacity);
        styler.setTextColor(android.graphics.Color.parseColor(alphahex + colorhex));
    }

    public void setClosedCaptionTextSize(int value) {
        Logger.log(TAG, "JalvilixCCGeneralUI::setClosedCaptionTextSize: " + value);
        // The size is in sp, and setting it overrides the font scale from system captioning.
        styler.setTextSize(value);
    }

    public void setClosedCaptionTypeFace(Typeface value) {
        Logger.log(TAG, "JalvilixCCGeneralUI::setClosedCaptionTypeFace: ");
        styler.setTypeface(value);
    }

    public void setClosedCaptionVisibitility(int visibility) {
        Logger.log(TAG, "JalvilixCCGeneralUI::setClosedCaptionVisibitility: " + visibility);

        // Acts only on a real change; if captions are already in the requested state, it returns
        // without notifying the listener.
        if (visibility != View.VISIBLE) { // to INVISIBLE or GONE
            if (isCaptionVisible()) {
                textContainer.setVisibility(INVISIBLE);
                cc608View.setVisibility(INVISIBLE);
            } else {
                return;
            }
        } else { // to VISIBLE
            if (isCaptionVisible()) {
                return;
            } else {
                // Showing picks the view that matches the current source, as toggleVisibility and
                // onCCTypeChanged do.
                textContainer.setVisibility(captionsActive ? INVISIBLE : VISIBLE);
                cc608View.setVisibility(captionsActive ? VISIBLE : INVISIBLE);
            }
        }

        Bundle extra = new Bundle();
        // fromUser is false here because the change came through this API and not from a tap.
        extra.putBoolean("fromUser", false);
        listener.onUiEvent(CcEventTracker.CcEvent.CC_BUTTON_CLICK, extra);
    }

    public void setClosedCaptionX(float value) {
        // Moves the same view the drag listener moves; getClosedCaptionX reads it back.
        textContainer.setX(value);
    }

    public void setClosedCaptionY(float value) {
        textContainer.setY(value);
    }

    protected void setListener(CcEventTracker listener) {
        // Must be set before a tap or a visibility change, since both call onUiEvent on it without
        // checking.
        this.listener = listener;
    }
}
