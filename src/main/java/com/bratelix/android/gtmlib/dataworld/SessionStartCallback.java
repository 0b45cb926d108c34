/*
 * On each tick of the upgrader's poll timer, writes two LED commands through writeFirmware: three
 * flashes at period 250 and duty 25, then one with zero duty and zero count.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class SessionStartCallback implements TickListener {

    final FirmwareUpgrader upgrader;

    SessionStartCallback(FirmwareUpgrader owner_){
        upgrader = owner_;
    }
    @Override
    public void onTick() {
        upgrader.device.writeFirmware(new LedCommand(upgrader.device, 250, 25, 3), true);
        upgrader.device.writeFirmware(new LedCommand(upgrader.device, 250,0,0), false);
    }
}
