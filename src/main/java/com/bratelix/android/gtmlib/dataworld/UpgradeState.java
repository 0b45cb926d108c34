/*
 * Lists upgrade progress states; DataSource.getUpgradeState reports STATE_NOT_UPGRADING by
 * default.
 */
package com.bratelix.android.gtmlib.dataworld;

public enum UpgradeState {
    STATE_STARTING,
    STATE_REQUESTING_FAST_OAD,
    STATE_SETTING_FAST_OAD_VALUES,
    STATE_READY_TO_UPGRADE,
    STATE_UPGRADING,
    STATE_EXPECTING_DISCONNECT,
    STATE_EXPECTING_RECONNECT,
    STATE_NOT_UPGRADING
}
