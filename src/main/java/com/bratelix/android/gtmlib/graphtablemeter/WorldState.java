package com.bratelix.android.gtmlib.graphtablemeter;

/**
 * Declares five constants that have no fields or behaviour of their own.
 */
public enum WorldState {
	CLEAN_ORIG_SENSOR,

	CLEAN_HEADLESS,

	DIRTY_ORIG_SENSOR,

	DIRTY_HEADLESS,

	TRANSITIONING
}
