/*
 * Checks upgrade progress on each timer tick and calls fail() when the block counter stops moving.
 * It reads the upgrader's state, currentBlock, totalBlocks and lastBlockCount, and writes
 * lastBlockCount back so that consecutive ticks can be compared. The first tick is always skipped,
 * as is any tick while a reconnect is awaited. Reaching the last block while expecting a
 * disconnect earns exactly one extra tick of grace.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class OadStallCallback implements TickListener {

  final OadUpgrader upgrader;

  /**
   * Skips the very first tick, when no progress can yet be measured.
   */
  private boolean firstCycle;
  /**
   * Once set it is never cleared, so every later tick that reaches the final else branch fails the
   * upgrade.
   */
  private boolean disconnectPending;

  OadStallCallback(OadUpgrader upgrader) {
    this.upgrader = upgrader;
    firstCycle = true;
    disconnectPending = false;
  }

  @Override
  public void onTick() {
    upgrader.connection.logOad("stall timer popped current blocks: " + upgrader.getCurrentBlock() +
            " total blox " + upgrader.getTotalBlocks() +
            " last block count: " + upgrader.getLastBlockCount() +
            " state " + upgrader.state.toString());

    if (firstCycle) {
      firstCycle = false;
      upgrader.connection.logOad("ignoring oad stall timer because we are in the zeroth cycle");
    } else if (upgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
      upgrader.connection.logOad("ignoring oad stall timer because we " +
              "are waiting for the user to reconnect the device");
    } else if (!disconnectPending &&
            (upgrader.getCurrentBlock() == upgrader.getTotalBlocks() &&
                    upgrader.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT))) {
      disconnectPending = true;
      upgrader.connection.logOad("ignoring oad stall timer because " +
              "we are in the EXPECTING DISCO state for the first time");
    } else {
      if (disconnectPending) {
        upgrader.connection.logOad("ready to disconnect and still stalled, is the device on?");
        upgrader.fail();
      } else {
        // For example, a tick sees currentBlock 300 with lastBlockCount 120 and records 300; if
        // the next tick still sees 300, the upgrade fails.
        if (upgrader.getCurrentBlock() == upgrader.getLastBlockCount()) {
          upgrader.connection.logOad("general case stall");
          upgrader.fail();
        } else {
          upgrader.connection.logOad("general case progress");
          upgrader.setLastBlockCount(upgrader.getCurrentBlock());
        }
      }
    }
  }
}
