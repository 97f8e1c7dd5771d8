/*
 * Inflates video_ui into itself and keeps references to its parts. It then wires one shared click
 * listener, a swipe touch handler and an enter-key listener that turn input into CcEvents. All
 * events go through notifyListener, which drops them until setListener supplies a tracker. Callers
 * drive the rest: showing and hiding overlays, the debug message queue, two dialog kinds that
 * report their answer on dismissal, and setVideoSize, which with onSizeChanged keeps the surface
 * at the video's aspect ratio inside the view.
 */
package com.jalvilix.androidsdk.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.vr.sdk.widgets.video.VrVideoView;
import com.jalvilix.androidsdk.player.PlayerUiView.ButtonState;
import com.jalvilix.androidsdk.util.CcEventTracker;
import com.jalvilix.androidsdk.util.CcEventTracker.CcEvent;
import com.media.sdk.R;

import java.util.ArrayDeque;

/**
 * The video area of the player: the render surface (or, for 360 video, a VR view), the black
 * screen, the buffering spinner, the centre PLAY/PAUSE/ERROR buttons, the ad full-screen and
 * "why this ad" buttons, the debug message overlay and the player's dialogs. Taps, the enter key,
 * swipes, button clicks and dialog answers go to the CcEventTracker.
 */
public class JalvilixVideoUI extends RelativeLayout {

    public enum SwipeDirection {
        SWIPE_UP,
        SWIPE_DOWN,
        SWIPE_LEFT,
        SWIPE_RIGHT
    }

    private final JalvilixSurfaceView surfaceView;
    private VrVideoView vrView;
    private final View blackScreen;
    private final View spinningWheel;
    /**
     * Indexed by ButtonState ordinal, so its length follows the enum; every ButtonState needs a
     * button assigned in the constructor, since the click loop and the button methods index it
     * without null checks.
     */
    private final ImageButton[] buttons = new ImageButton[ButtonState.values().length];
    private final View adFullScreenButton;
    private final View whyThisAdLayout;
    private final TextView debugText;

    private CcEventTracker listener;
    /**
     * The dialog now shown, or null; show replaces it and its dismiss listener clears it.
     */
    private Dialog dialog;
    /**
     * Oldest message first; trimDebugMessages keeps it no longer than maxNumDebugMessages.
     */
    private final ArrayDeque<String> debugMessages = new ArrayDeque<>();
    /**
     * Thirty lines by default; a value of zero or less empties the queue and hides the overlay.
     */
    private int maxNumDebugMessages = 30;
    /**
     * Last size from setVideoSize; zero until then, which makes fitSurface do nothing.
     */
    private int videoWidth;
    private int videoHeight;

    public JalvilixVideoUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.video_ui, this, true);

        surfaceView = findViewById(R.id.videoSurface);
        blackScreen = findViewById(R.id.blackScreen);
        spinningWheel = findViewById(R.id.spinningWheel);
        buttons[ButtonState.PLAY.ordinal()] = findViewById(R.id.playButton);
        buttons[ButtonState.PAUSE.ordinal()] = findViewById(R.id.pauseButton);
        buttons[ButtonState.ERROR.ordinal()] = findViewById(R.id.errorButton);
        adFullScreenButton = findViewById(R.id.adFullScreenButton);
        whyThisAdLayout = findViewById(R.id.iconOverlayLayout);
        debugText = findViewById(R.id.debugText);

        OnClickListener clicks = new OnClickListener() {
            // One listener for all clickable parts, told apart by identity or id; anything else,
            // which here means the centre buttons, counts as an overlay button click.
            @Override
            public void onClick(View v) {
                if (v == adFullScreenButton) {
                    notifyListener(CcEvent.FULLSCREEN_BUTTON_CLICK, null);
                } else if (v.getId() == R.id.icon_view) {
                    notifyListener(CcEvent.WHY_THIS_AD_CLICK, null);
                } else if (v == JalvilixVideoUI.this) {
                    notifyListener(CcEvent.VIDEO_VIEW_CLICK, null);
                } else {
                    notifyListener(CcEvent.OVERLAY_BUTTON_CLICK, null);
                }
            }
        };
        for (ImageButton b : buttons) {
            b.setOnClickListener(clicks);
        }
        adFullScreenButton.setOnClickListener(clicks);
        findViewById(R.id.icon_view).setOnClickListener(clicks);
        setOnClickListener(clicks);
        // The swipe handler sees touches first; returning true on the up of a swipe consumes it,
        // so the view's own click is not fired for that gesture.
        setOnTouchListener(new SwipeHandler(context));

        OnKeyListener keys = new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter and the D-pad centre are consumed on both down and up, but the event fires
                // once, on up.
                if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    notifyListener(CcEvent.VIDEO_VIEW_ENTER_KEY_PRESS, null);
                }
                return true;
            }
        };
        // Set on both the surface and this view so the key works whichever of them has focus.
        surfaceView.setOnKeyListener(keys);
        setOnKeyListener(keys);
    }

    private void notifyListener(CcEvent event, Bundle data) {
        if (listener != null) {
            listener.onUiEvent(event, data);
        }
    }

    /**
     * Reports swipes as SWIPE (bundle key "direction"); a gesture that was a swipe is not also a
     * click.
     */
    private class SwipeHandler extends SwipeGestureHandler {
        private boolean swiped;

        SwipeHandler(Context context) {
            super(context);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A new gesture resets the flag, so a swipe in an earlier gesture cannot suppress
                // this one's click.
                swiped = false;
            }
            super.onTouch(v, event);
            // swiped is read right after the base call, so only a swipe reported during this call
            // decides whether the up is consumed.
            return swiped && event.getActionMasked() == MotionEvent.ACTION_UP;
        }

        @Override
        public void onSwipe(SwipeDirection direction) {
            swiped = true;
            Bundle data = new Bundle();
            // The direction goes as its enum name, for example SWIPE_LEFT.
            data.putString("direction", direction.name());
            notifyListener(CcEvent.SWIPE, data);
        }
    }

    protected void setListener(CcEventTracker listener) {
        this.listener = listener;
    }

    public void setMaxNumDebugMessages(int max) {
        // A smaller limit drops the oldest lines at once.
        maxNumDebugMessages = max;
        trimDebugMessages();
    }

    /**
     * Shows the message at the bottom of the debug overlay, which keeps the newest
     * maxNumDebugMessages lines.
     */
    public void addDebugMessage(String message) {
        debugMessages.addLast(message);
        trimDebugMessages();
    }

    private void trimDebugMessages() {
        // A negative limit counts as zero, which removes every line and hides the overlay.
        while (debugMessages.size() > Math.max(0, maxNumDebugMessages)) {
            debugMessages.removeFirst();
        }
        if (debugMessages.isEmpty()) {
            debugText.setVisibility(GONE);
            return;
        }
        debugText.setText(TextUtils.join("\n", debugMessages));
        debugText.setVisibility(VISIBLE);
    }

    public JalvilixSurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * The 360-degree view, made (behind the overlays) on first use.
     */
    public VrVideoView getVrView() {
        if (vrView == null) {
            // Later calls return the same view; it is never removed here.
            vrView = new VrVideoView(getContext());
            addView(vrView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return vrView;
    }

    public void setButtonIcon(ButtonState buttonState, Drawable icon) {
        buttons[buttonState.ordinal()].setImageDrawable(icon);
    }

    public void setButtonVisibility(ButtonState buttonState, int visibility) {
        buttons[buttonState.ordinal()].setVisibility(visibility);
    }

    public boolean isButtonVisible(ButtonState buttonState) {
        return buttons[buttonState.ordinal()].getVisibility() == VISIBLE;
    }

    public void setAdFullScreenButtonEnabled(boolean enabled) {
        adFullScreenButton.setEnabled(enabled);
    }

    public void setAdFullScreenButtonVisibility(int visibility) {
        adFullScreenButton.setVisibility(visibility);
    }

    public void setWhyThisAdButtonVisibility(int visibility) {
        whyThisAdLayout.setVisibility(visibility);
    }

    public void showBlackScreen() {
        blackScreen.setVisibility(VISIBLE);
    }

    public void hideBlackScreen() {
        blackScreen.setVisibility(GONE);
    }

    public void showSpinningWheel() {
        spinningWheel.setVisibility(VISIBLE);
    }

    public void hideSpinningWheel() {
        spinningWheel.setVisibility(GONE);
    }

    /**
     * A message with one button. Dismissing it sends DIALOG_DISMISSED with the given bundle plus
     * id "OK" and isPositive (true when the button was pressed).
     */
    public void showDialog(String message, String buttonText, Bundle bundle) {
        // Works on a copy, so the caller's bundle is never changed. isPositive starts false, so
        // closing the dialog any other way, such as with the back key or a tap outside, reports
        // false.
        final Bundle data = bundle != null ? new Bundle(bundle) : new Bundle();
        data.putString("id", "OK");
        data.putBoolean("isPositive", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // AlertDialog runs the button's listener before dismissing, so the dismiss
                        // event already sees true.
                        data.putBoolean("isPositive", true);
                    }
                });
        show(builder, data);
    }

    /**
     * A Yes/No question. Dismissing it sends DIALOG_DISMISSED with the given bundle (type, url)
     * plus id "YesNo" and isPositive (true only for Yes).
     */
    public void showYesNoDialog(String message, Bundle bundle) {
        final Bundle data = bundle != null ? new Bundle(bundle) : new Bundle();
        data.putString("id", "YesNo");
        data.putBoolean("isPositive", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        data.putBoolean("isPositive", true);
                    }
                })
                .setNegativeButton("No", null);
        show(builder, data);
    }

    private void show(AlertDialog.Builder builder, final Bundle data) {
        // Only one dialog at a time: an older one is dismissed first, and it still sends its own
        // DIALOG_DISMISSED.
        if (dialog != null) {
            dialog.dismiss();
        }
        final Dialog shown = builder.create();
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Clears the field only if it still points at this dialog, so a late dismissal of
                // a replaced dialog cannot clear its successor.
                if (dialog == shown) {
                    dialog = null;
                }
                notifyListener(CcEvent.DIALOG_DISMISSED, data);
            }
        });
        dialog = shown;
        shown.show();
    }

    /**
     * Back to the state of a new item: no centre buttons, ad buttons, spinner or dialog.
     */
    public void resetState() {
        for (ImageButton b : buttons) {
            b.setVisibility(GONE);
        }
        adFullScreenButton.setVisibility(GONE);
        whyThisAdLayout.setVisibility(GONE);
        spinningWheel.setVisibility(GONE);
        if (dialog != null) {
            // The dismissal still sends DIALOG_DISMISSED, with isPositive false unless a button
            // was pressed; the black screen and the debug overlay are left as they are.
            dialog.dismiss();
        }
    }

    /**
     * Full screen hides the status and navigation bars while this view is shown.
     */
    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            // Sticky immersive mode lets an edge swipe show the bars briefly before they hide
            // again.
            setSystemUiVisibility(SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // This flag is zero, so all three flags above are cleared.
            setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Sizes the surface to the largest box of the video's aspect that fits this view, centred.
     */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // Uses the view's current size, which is 0 before the first layout; onSizeChanged fits the
        // surface once a real size arrives.
        fitSurface(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final int width = w;
        final int height = h;
        // Posted so the change to the layout params runs after the current layout pass rather than
        // inside it.
        post(new Runnable() {
            @Override
            public void run() {
                fitSurface(width, height);
            }
        });
    }

    private void fitSurface(int viewWidth, int viewHeight) {
        // Any zero or negative size leaves the surface as it is, which also avoids dividing by
        // zero.
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // The smaller ratio makes the whole video fit. For example, a 1920x1080 video in a
        // 1080x1920 view gives min(0.5625, 1.778) = 0.5625 and a 1080x608 surface.
        float scale = Math.min((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
        LayoutParams params = (LayoutParams) surfaceView.getLayoutParams();
        params.width = Math.round(videoWidth * scale);
        params.height = Math.round(videoHeight * scale);
        surfaceView.setLayoutParams(params);
    }
}
