/*
 * Feeds each touch it receives to a GestureDetector and turns qualifying flings into one of four
 * directions, which it passes to the abstract onSwipe. A fling is classified by whichever axis
 * moved further. It then needs more than 120 px of travel and more than 200 px/s of velocity along
 * that axis.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Handles swipe gestures and reports their direction.
 */
abstract class SwipeGestureHandler implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SwipeGestureHandler(Context context) {
        this.gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Handles swipe events discovered by this gesture helper.
     *
     * @param direction A simple direction indicating the type of swipe event.
     */
    public abstract void onSwipe(JalvilixVideoUI.SwipeDirection direction);

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {

                // Example: a fling from y 500 to y 300 with x moving 50 is vertical; 200 > 120, so
                // with an absolute velocityY above 200 it reports SWIPE_UP. Ties go to the
                // horizontal branch.
                if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
                    if (e1.getY() - e2.getY() > 120.0F && Math.abs(velocityY) > 200.0F) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_UP);
                    } else if (e2.getY() - e1.getY() > 120.0F && Math.abs(velocityY) > 200.0F) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_DOWN);
                    }
                } else {
                    if (e1.getX() - e2.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_LEFT);
                    } else if (e2.getX() - e1.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
                        onSwipe(JalvilixVideoUI.SwipeDirection.SWIPE_RIGHT);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception while classifying is printed and the fling is dropped; false leaves
            // the fling unconsumed.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event lets the detector follow the gesture and later report the
            // fling.
            return true;
        }
    }
}
