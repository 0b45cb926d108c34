/*
 * Calls a TickListener on the Handler's thread, either once after the interval or repeatedly.
 * start posts this object as a Runnable. run ticks, then either reposts itself with the interval
 * or, for a one-shot timer, clears running. stop clears running and removes any pending post. A
 * repeating timer's first tick comes at once rather than after one interval.
 */
package com.bratelix.android.sensor;

import android.os.Handler;

public class RepeatingTimer extends Handler implements Runnable {
    private long intervalMs;
    private final boolean oneShot;
    private boolean running = false;
    private TickListener listener;

    public RepeatingTimer(long intervalMs, boolean oneShot) {
        this.intervalMs = intervalMs;
        this.oneShot = oneShot;
    }

    public final void start() {
        if (!running) {
            running = true;
            if (oneShot) {
                postDelayed(this, intervalMs);
            } else {
                post(this);
            }
        }
    }

    /**
     * Takes effect from the next repost; a post already queued keeps its old delay.
     */
    public final void setIntervalMs(long theNewInterval) {
        intervalMs = theNewInterval;
    }

    public final void setListener(TickListener theListener) {
        listener = theListener;
    }

    public final void stop() {
        running = false;
        removeCallbacks(this);
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        if (running) {
            if (listener != null) {
                listener.onTick();
            }
            if (!oneShot) {
                postDelayed(this, intervalMs);
            } else {
                running = false;
            }
        }
    }
}
