/*
 * On each tick, advances a table fling by velocity times the time since the last tick. The
 * velocity then shrinks by a quarter, and the table's longPressTimer stops once both steps fall
 * under 10.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import com.bratelix.android.sensor.TickListener;

class FlingAnimationCallback implements TickListener {
    final TableView table;

    FlingAnimationCallback(final TableView table) {
        this.table = table;
    }

    /**
     * Scroll over several frames, and then stop.
     */
    @Override
    public void onTick() {
        long now = System.currentTimeMillis();
        // For example, a velocity of 2.0 with 16 ms elapsed gives a step of 32, and the next
        // velocity is 1.5.
        final int deltaX = (int) (this.table.flingVelocityX *(now - this.table.lastEventTime ));
        final int deltaY = (int) (this.table.flingVelocityY *(now - this.table.lastEventTime ));
        this.table.scrollByOffset(-deltaX,-deltaY, true);
        if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
            this.table.longPressTimer.stop();
        } else {
            this.table.flingVelocityX = 3.0f * this.table.flingVelocityX / 4.0f;
            this.table.flingVelocityY = 3.0f * this.table.flingVelocityY / 4.0f;
            // lastEventTime advances only while motion continues, so each step covers the time
            // since the previous tick.
            this.table.lastEventTime = now;
        }
    }
}
