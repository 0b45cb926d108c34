/*
 * An empty final class with no members or behavior.
 */
package com.bratelix.android.sensor;

public final class Placeholder {
}
