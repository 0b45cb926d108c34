/*
 * On every tick of the timer it is attached to, sends two LED packets through writeFirmwareChunk:
 * first 250/25/3, then 250/0/0.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class OadStartCallback implements TickListener {
  final OadUpgrader upgrader;

  OadStartCallback(OadUpgrader upgrader) {
    this.upgrader = upgrader;
  }

  @Override
  public void onTick() {
    // periodically write an LED pattern while the upgrade runs
    upgrader.connection.writeFirmwareChunk(new LedPacket(upgrader.connection, 250, 25, 3), true);
    upgrader.connection.writeFirmwareChunk(new LedPacket(upgrader.connection, 250, 0, 0), false);
  }
}
