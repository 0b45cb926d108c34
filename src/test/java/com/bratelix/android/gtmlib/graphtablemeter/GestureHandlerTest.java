/*
 * Subclasses GestureHandler so that each hook appends its name to calls, then feeds synthetic
 * MotionEvent sequences to onTouch. A drag is a down, two moves and an up within 50 ms, and is
 * checked for the order of hooks it fires. A tap is a down and an up 30 ms apart, checked only
 * after the main looper runs its pending messages.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Touches on a drawer or label become the press, tap and swipe hooks of the handler.
 */
@RunWith(AppTestRunner.class)
public class GestureHandlerTest {
    /**
     * Shared by every hook and cleared between the two drags, so each assertion sees one gesture's
     * calls only.
     */
    private final StringBuilder calls = new StringBuilder();

    private final GestureHandler handler = new GestureHandler(RuntimeEnvironment.getApplication()) {
        @Override
        public boolean onDown() {
            calls.append("down ");
            return true;
        }

        @Override
        public boolean onTap() {
            calls.append("tap ");
            return true;
        }

        @Override
        public boolean onBackPressed() {
            calls.append("back ");
            return true;
        }

        @Override
        public boolean onSwipe() {
            calls.append("swipe ");
            return true;
        }
    };

    /**
     * Each event uses y = 100 and meta state 0, and is recycled after onTouch returns.
     */
    private void touch(long downTime, int action, long time, float x) {
        View view = new View(RuntimeEnvironment.getApplication());
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, 100, 0);
        handler.onTouch(view, event);
        event.recycle();
    }

    private void drag(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, t, fromX);
        // Passes the midpoint, so a drag from 400 to 100 moves through 250.
        touch(t, MotionEvent.ACTION_MOVE, t + 20, (fromX + toX) / 2);
        touch(t, MotionEvent.ACTION_MOVE, t + 40, toX);
        touch(t, MotionEvent.ACTION_UP, t + 50, toX);
    }

    @Test
    public void aLeftFlingIsBackAndOtherFlingsAreSwipes() {
        // 300 px right-to-left in 50 ms fires back. The same drag left-to-right fires swipe, and
        // both start with down.
        drag(400, 100);
        assertEquals("down back ", calls.toString());
        calls.setLength(0);
        drag(100, 400);
        assertEquals("down swipe ", calls.toString());
    }

    @Test
    public void aShortPressIsATap() {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, t, 50);
        touch(t, MotionEvent.ACTION_UP, t + 30, 50);
        // Runs pending main-looper messages before checking, and only then is "tap" expected after
        // "down".
        ShadowLooper.idleMainLooper();
        assertEquals("down tap ", calls.toString());
    }
}
