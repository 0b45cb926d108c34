/*
 * On each tick of the upgrader's start timer, sends two LED settings through writeFirmware: three
 * flashes lit for 25 ms within a 250 ms period, then a zero-duty setting.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class OadStartCallback2 implements TickListener {
    final OadUpgrader2 upgrader;
    OadStartCallback2(OadUpgrader2 parent) {
        upgrader = parent;
    }
    @Override
    public void onTick() {
        // flash the LED
        LedConfig ledOn = new LedConfig(upgrader.connection, 250, 25, 3);
        upgrader.connection.writeFirmware(ledOn, true);
        LedConfig ledOff = new LedConfig(upgrader.connection, 250, 0, 0);
        upgrader.connection.writeFirmware(ledOff, false);
    }
}
