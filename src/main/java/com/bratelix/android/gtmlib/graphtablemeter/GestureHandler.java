package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns raw touches into the gestures its subclasses handle: a press
 * (onDown), a tap, a long press and swipes. A left swipe counts as "back" before it counts as a
 * plain swipe. Each hook returns false (or does nothing) unless a subclass overrides it.
 */
abstract class GestureHandler implements View.OnTouchListener {
    private final GestureDetector detector;

    GestureHandler(Context context) {
        detector = new GestureDetector(context, new SwipeGestureListener(this));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            handled = onDown();
        }
        // The detector sees every event, so flings, taps and long presses are still found after
        // a handled press.
        return detector.onTouchEvent(event) || handled;
    }

    boolean swipeLeft() {
        return onSwipeLeft() || onBackPressed() || onSwipe();
    }

    boolean swipeRight() {
        return onSwipeRight() || onSwipe();
    }

    boolean swipeUp() {
        return onSwipe();
    }

    boolean swipeDown() {
        return onSwipe();
    }

    boolean singleTap() {
        return onTap();
    }

    void longPress() {
        onLongPress();
    }

    public boolean onDown() {
        return false;
    }

    public boolean onTap() {
        return false;
    }

    public boolean onSwipe() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeRight() {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onLongPress() {
    }
}
