/*
 * Names eight array resource ids as compile-time int constants, numbered consecutively from
 * 2131230720 to 2131230727. Callers compile these values in, so a changed id reaches them only
 * after they are rebuilt.
 */
package com.bratelix.android.gtmlib;

/**
 * This class describes resource ids in the "array" group
 */
public final class ArrayResources {
    public static final int data_source_types = 2131230720;
    public static final int data_source_types_with_ble = 2131230721;
    public static final int graph_fit_coefficient_names = 2131230722;
    public static final int graph_fit_names = 2131230723;
    public static final int graph_fit_polynomial_coefficients = 2131230724;
    public static final int graph_fit_subtitles = 2131230725;
    public static final int column_colors_primary = 2131230726;
    public static final int column_colors_secondary = 2131230727;
}
