/*
 * Runs on each tick of the upgrader's 60-second stall timer. It checks whether any block progress
 * happened since the previous tick, and abandons the upgrade through handleStall when none did.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class OadStallCallback2 implements TickListener {
    final OadUpgrader2 upgrader;
    private boolean firstCycle;
    private boolean disconnectStallSeen;
    OadStallCallback2(OadUpgrader2 parent) {
        upgrader = parent;
        firstCycle = true;
        disconnectStallSeen = false;
    }
    @Override
    public void onTick() {
        upgrader.connection.logOad(
                "stall timer popped current blocks: "
                        + upgrader.getCurrentBlock()
                        + " total blox "
                        + upgrader.getTotalBlocks()
                        + " last block count: "
                        + upgrader.getLastBlockCount()
                        + " state "
                        + upgrader.state.toString());
        // The first tick only arms the check, and ticks while waiting for reconnection never count
        // as a stall.
        if (firstCycle) {
            firstCycle = false;
            upgrader.connection.logOad("ignoring oad stall timer because we are in the zeroth cycle");
        } else if (upgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
            upgrader.connection.logOad("ignoring oad stall timer because we are waiting for the user to reconnect the device");
        } else if (!disconnectStallSeen && upgrader.getCurrentBlock() == upgrader.getTotalBlocks() && upgrader.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT)) {
            disconnectStallSeen = true;
            upgrader.connection.logOad("ignoring oad stall timer because we are in the EXPECTING DISCO state for the first time");
        } else if (disconnectStallSeen) {
            upgrader.connection.logOad("ready to disconnect and still stalled, is the device on?");
            upgrader.handleStall();
        } else if (upgrader.getCurrentBlock() == upgrader.getLastBlockCount()) {
            upgrader.connection.logOad("general case stall");
            upgrader.handleStall();
        } else {
            upgrader.connection.logOad("general case progress");
            upgrader.setLastBlockCount(upgrader.getCurrentBlock());
        }
    }
}
