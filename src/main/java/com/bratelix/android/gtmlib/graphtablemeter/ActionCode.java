package com.bratelix.android.gtmlib.graphtablemeter;

/**
 * Codes passed to GtmBaseActivity.startTask, such as SENSOR_SET_CHANGED.
 */
public enum ActionCode {
	NONE,
	
	QUIT,
	CHANGE_UNITS,
	SENSOR_ID_CHANGED,
	SENSOR_SET_CHANGED,
	FILE_NEW,
	CHANGE_COLLECTION_MODE,
	BLE_RECONNECT,
	LQS_RECONNECT,
	DISCONNECT
}
