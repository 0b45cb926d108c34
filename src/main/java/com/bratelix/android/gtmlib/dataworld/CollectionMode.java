package com.bratelix.android.gtmlib.dataworld;

/**
 * How rows are collected: against time, or one row per user-triggered event. Stored by name in
 * the experiment file.
 */
public enum CollectionMode {
    MODE_TIME,
    MODE_EVENT;
}
