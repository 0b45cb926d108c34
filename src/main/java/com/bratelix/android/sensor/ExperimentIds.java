/*
 * Holds fixed integer identifiers as public static constants, one per experiment name, for other
 * code to look up by name.
 */
package com.bratelix.android.sensor;

public final class ExperimentIds {
    public static final int boyleslaw = 2131166162;
    public static final int coulombslaw = 2131166163;
    public static final int balltoss = 2131166161;
    public static final int cvkinetics = 2131166164;
    public static final int the_word_experiment = 2131166093;

    public static final int periodic_table = 2131165507;
    public static final int plant_transpiration = 2131165512;
}
