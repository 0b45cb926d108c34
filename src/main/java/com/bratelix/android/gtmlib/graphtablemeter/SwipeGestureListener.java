/*
 * Turns gestures into calls on a GestureHandler. A fling becomes a swipe in one of four
 * directions, while a long press or single tap passes straight through. The handler's boolean
 * results report whether a fling or tap was consumed.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        final GestureHandler handler;

         SwipeGestureListener(final GestureHandler handler) {
            this.handler = handler;
        }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onDown(android.view.MotionEvent)
         */
        @Override
        public boolean onDown(final MotionEvent event) {
            // Returning true here lets the detector go on to report flings, taps and long presses
            // for this touch.
            return true;
        }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
         */
        @Override
        public boolean onFling(final MotionEvent event1, final MotionEvent event2, 
                final float xVelocity, final float yVelocity) {
            boolean result = false;
            try {
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();
                // The larger movement axis decides the direction: horizontal when |dx| exceeds
                // |dy|, vertical otherwise, including ties.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Both distance and velocity along the chosen axis must exceed 100. For
                    // example, dx 150, dy 40 and xVelocity 300 give swipeRight, while dx 80 gives
                    // no swipe and false.
                    if (Math.abs(diffX) > 100.0F && Math.abs(xVelocity) > 100.0F) {
                        if (diffX > 0) {
                            result = handler.swipeRight();
                        } else {
                            result = handler.swipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 100.0F && Math.abs(yVelocity) > 100.0F) {
                        // Screen y grows downward, so a positive dy is a downward swipe.
                        if (diffY > 0) {
                            result = handler.swipeDown();
                        } else {
                            result = handler.swipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                // Any exception from the events or the handler is printed, and the fling then
                // reports false.
                exception.printStackTrace();
            }
            return result;
        }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onLongPress(android.view.MotionEvent)
         */
         @Override
         public void onLongPress(MotionEvent e) {
             handler.longPress();
         }

        /* (non-Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onSingleTapUp(android.view.MotionEvent)
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return handler.singleTap();
        }

        
    }
