/*
 * Enumerates two discovery types; the constants carry no data or behavior.
 */
package com.bratelix.android.sensor;

public enum DiscoveryType {
    TYPE_NATIVE,
    TYPE_JMDNS;
}
