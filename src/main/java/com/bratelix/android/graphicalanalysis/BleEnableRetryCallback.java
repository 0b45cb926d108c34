/*
 * Polls, on each tick of a RepeatingTimer, whether Bluetooth has come on for a
 * GwSourceSelectorActivity. Once it is on, the timer stops and a scan starts. After maxAttempts
 * ticks without it, the timer stops and the activity closes.
 */
package com.bratelix.android.graphicalanalysis;

import android.util.Log;

import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.TickListener;

/**
 * When there is a pending ble enable request
 * check up to 10 times whether
 * the radio is ready.
 *
 */
class BleEnableRetryCallback implements TickListener {
  final GwSourceSelectorActivity activity;
  final RepeatingTimer waiter;
  int maxAttempts;
  int attempts;

  BleEnableRetryCallback(GwSourceSelectorActivity activity, RepeatingTimer waiter) {
      this.activity = activity;
      this.waiter = waiter;
      this.maxAttempts = 10;
      this.attempts = 0;
  }

  @Override
  public void onTick() {
    // The count rises before the check, so with maxAttempts 10 the tenth failed tick is the last
    // one.
    attempts++;
    if (activity.isBluetoothEnabled()) {
      waiter.stop();
      activity.startScan(true);
    } else {
      if (attempts >= maxAttempts) {
        Log.w("BLE", "reenabling BLE has not happened after ten seconds" +
            ", bailing on the GW src selector activity");

        waiter.stop();
        activity.finish();
      }
    }
  }
}
