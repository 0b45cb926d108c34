package com.bratelix.android.sensor;

/**
 * Callback invoked by {@link RepeatingTimer} on each tick.
 */
public interface TickListener {
    /**
     * Called by the timer on each tick.
     */
    public void onTick();
}
