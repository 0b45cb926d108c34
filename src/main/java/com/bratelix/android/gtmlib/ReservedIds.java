package com.bratelix.android.gtmlib;

/**
 * Resource id class without entries
 */
public final class ReservedIds {
}
