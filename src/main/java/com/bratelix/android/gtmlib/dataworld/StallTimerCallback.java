/*
 * Checks upgrade progress on each stall-timer tick and fails the upgrade when the current block
 * has not moved since the last tick.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class StallTimerCallback implements TickListener {

    final FirmwareUpgrader upgrader;
    private boolean firstCycle;
    private boolean disconnectNoted;

    StallTimerCallback(FirmwareUpgrader owner_){
        upgrader = owner_;
        firstCycle = true;
        disconnectNoted = false;
    }
    @Override
    public void onTick() {
        upgrader.device.logLink("stall timer popped current blocks: " + upgrader.getCurrentBlock() + " total blox " + upgrader.getTotalBlocks() + " last block count: " + upgrader.getLastBlockCount() + " state " + upgrader.state.toString());
        // The first tick after construction is always skipped, as is any tick while a reconnect is
        // awaited.
        if (firstCycle){
            firstCycle = false;
            upgrader.device.logLink("ignoring oad stall timer because we are in the zeroth cycle");
        }
        else if (upgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)){
            upgrader.device.logLink("ignoring oad stall timer because we are waiting for the user to reconnect the device");
        }
        else if (!disconnectNoted && upgrader.getCurrentBlock() == upgrader.getTotalBlocks() && upgrader.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT)){
            disconnectNoted = true;
            upgrader.device.logLink("ignoring oad stall timer because we are in the EXPECTING DISCO state for the first time");
        }
        else if (disconnectNoted){
            upgrader.device.logLink("ready to disconnect and still stalled, is the device on?");
            upgrader.fail();
        }
        else if (upgrader.getCurrentBlock() == upgrader.getLastBlockCount()){
            upgrader.device.logLink("general case stall");
            upgrader.fail();
        }
        else{
            upgrader.device.logLink("general case progress");
            upgrader.setLastBlockCount(upgrader.getCurrentBlock());
        }
    }
}
