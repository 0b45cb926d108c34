package com.bratelix.android.gtmlib.dataworld;

/**
 * The event-collection variant: not chosen yet, events with entries (MODE_EWE) or selected
 * events (MODE_SE). Stored by name in the experiment file.
 */
public enum ProbeMode {
    MODE_UNDEF,
    MODE_EWE,
    MODE_SE;
}
