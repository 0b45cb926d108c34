package com.bratelix.android.gtmlib;

/**
 * This class describes resource ids in the "bool" group
 */
public final class BoolResources {
    /**
     * Ids to pass to getResources().getBoolean(); the int is not the boolean value.
     */
    public static final int tablet = 2131427328;
    public static final int atLeastKitKat = 2131427329;
    public static final int atMostJellyBeanMR2 = 2131427330;
    public static final int derivativeTestDriver = 2131427331;
}
