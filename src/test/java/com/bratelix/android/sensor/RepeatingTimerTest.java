/*
 * Counts ticks of a RepeatingTimer while Robolectric's main looper is advanced in virtual time, so
 * no real waiting happens.
 */
package com.bratelix.android.sensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class RepeatingTimerTest {

    /** The selectors poll with a timer that ticks at once, then every interval until stopped. */
    @Test
    public void ticksAtOnceThenEveryIntervalUntilStopped() {
        final int[] ticks = {0};
        RepeatingTimer timer = new RepeatingTimer(1000L, false);
        timer.setListener(new TickListener() {
            @Override
            public void onTick() {
                ticks[0]++;
            }
        });
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // With a 1000 ms interval, 2500 ms covers ticks at 0, 1000 and 2000 ms: three.
        assertEquals(3, ticks[0]);

        timer.stop();
        // Five more seconds after stop must add no tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(3, ticks[0]);
    }
}
