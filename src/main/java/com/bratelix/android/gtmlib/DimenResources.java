/*
 * Names 100 dimension resource ids as int constants, numbered one apart from 2131361792 to
 * 2131361891, so an entry's id is 2131361792 plus its zero-based position. The first fourteen
 * entries follow no name order, and from ab_drawer_width on the rest are sorted by name. Position,
 * not the name, fixes each id. The values are compile-time constants copied into the classes that
 * read them, so those classes see a new id only after recompiling.
 */
package com.bratelix.android.gtmlib;

/**
 * This class describes resource ids in the "dimen" group
 */
public final class DimenResources {
    /**
     * Index 0; activity_vertical_margin is not beside it but at index 18, 2131361810, because it
     * falls in the name-sorted run.
     */
    public static final int activity_horizontal_margin = 2131361792;
    public static final int gw_calibration_text_info_width = 2131361793;
    public static final int keep_dialog_font_size = 2131361794;
    public static final int collect_button_margin_start = 2131361795;
    /**
     * gw_details_dlg_edit_width, data_collection_dlg_edit_width and graph_options_dlg_edit_width
     * are three distinct ids; sharing a suffix does not share a value.
     */
    public static final int gw_details_dlg_edit_width = 2131361796;
    public static final int gw_help_button_height = 2131361797;
    public static final int gw_help_button_width = 2131361798;
    public static final int gw_help_logo_margin = 2131361799;
    public static final int gw_logo_height = 2131361800;
    public static final int help_text_width = 2131361801;
    public static final int margin_help_buttons = 2131361802;
    public static final int textsize_gw_help_docs = 2131361803;
    public static final int bratelix_logo_height = 2131361804;
    /**
     * vstsensorsetup_width closes the unsorted head at index 13, and the next entry,
     * ab_drawer_width, starts the sorted run at 2131361806.
     */
    public static final int vstsensorsetup_width = 2131361805;
    public static final int ab_drawer_width = 2131361806;
    public static final int ab_name_width = 2131361807;
    public static final int ab_prediction_name_width = 2131361808;
    public static final int ab_start_stop_icon_size = 2131361809;
    public static final int activity_vertical_margin = 2131361810;
    public static final int ble_device_name_edit_min_width = 2131361811;
    public static final int data_collection_dlg_edit_width = 2131361812;
    public static final int data_collection_rate_units = 2131361813;
    public static final int data_collections_line_title = 2131361814;
    public static final int experiment_gridview_button_height = 2131361815;
    public static final int experiment_gridview_button_width = 2131361816;
    public static final int experiment_thumbnail_trace_width = 2131361817;
    public static final int graph_between_separator_height = 2131361818;
    public static final int graph_bottom_padding = 2131361819;
    public static final int graph_edit_number_width = 2131361820;
    public static final int graph_examine_circle_width = 2131361821;
    public static final int graph_fit_line_width = 2131361822;
    public static final int graph_fit_weight = 2131361823;
    /**
     * graph_flag_hit_expansion is an id like its neighbours; whatever size it names is held in the
     * resource data, not in this class.
     */
    public static final int graph_flag_hit_expansion = 2131361824;
    public static final int graph_labels_min_height = 2131361825;
    public static final int graph_legend_line_width = 2131361826;
    public static final int graph_options_dlg_edit_width = 2131361827;
    public static final int graph_overlay_height = 2131361828;
    public static final int graph_overlay_width = 2131361829;
    public static final int graph_point_size = 2131361830;
    public static final int graph_prediction_line_width = 2131361831;
    public static final int graph_right_spacing = 2131361832;
    public static final int graph_select_line_width = 2131361833;
    public static final int graph_statistics_dialog_select_width = 2131361834;
    public static final int graph_statistics_dialog_table_width = 2131361835;
    public static final int graph_statistics_dialog_width = 2131361836;
    public static final int graph_tab_width = 2131361837;
    public static final int graph_text_display_max_height = 2131361838;
    public static final int graph_thumbnail_line_width = 2131361839;
    public static final int graph_tick_line_weight = 2131361840;
    public static final int graph_tick_line_width = 2131361841;
    /**
     * graph_trace_line_weight and graph_trace_line_width are neighbouring but distinct ids,
     * 2131361842 and 2131361843; both are plain ints, so swapping them in a lookup still compiles.
     */
    public static final int graph_trace_line_weight = 2131361842;
    public static final int graph_trace_line_width = 2131361843;
    public static final int graph_yaxis_drawer_name_width = 2131361844;
    public static final int graph_yaxis_drawer_thumbnail_height = 2131361845;
    public static final int graph_yaxis_drawer_thumbnail_width = 2131361846;
    public static final int gwta_splash_image_height = 2131361847;
    public static final int gwta_splash_image_width = 2131361848;
    public static final int help_row_height = 2131361849;
    public static final int help_row_padding = 2131361850;
    public static final int keep_and_play_button_size = 2131361851;
    public static final int keep_button_margin = 2131361852;
    public static final int keep_hit_min_size = 2131361853;
    public static final int keep_width = 2131361854;
    /**
     * The number in each margin_ name is part of the name only; the constant holds an id,
     * 2131361855 here, not a size.
     */
    public static final int margin_10dp = 2131361855;
    public static final int margin_12dp = 2131361856;
    public static final int margin_15dp = 2131361857;
    public static final int margin_18dp = 2131361858;
    /**
     * Names sort by character, so margin_1dp comes after margin_18dp because 'd' sorts after the
     * digit '8'; likewise margin_2dp follows margin_20dp.
     */
    public static final int margin_1dp = 2131361859;
    public static final int margin_20dp = 2131361860;
    public static final int margin_2dp = 2131361861;
    public static final int margin_35dp = 2131361862;
    public static final int margin_3dp = 2131361863;
    public static final int margin_40dp = 2131361864;
    public static final int margin_48dp = 2131361865;
    public static final int margin_4dp = 2131361866;
    public static final int margin_5dp = 2131361867;
    public static final int margin_6dp = 2131361868;
    public static final int margin_7dp = 2131361869;
    public static final int margin_80dp = 2131361870;
    /**
     * meter_bar_width is index 79, so its id is 2131361792 + 79 = 2131361871.
     */
    public static final int meter_bar_width = 2131361871;
    public static final int play_button_size = 2131361872;
    public static final int prediction_edit_min_width = 2131361873;
    public static final int progress_spinner_size = 2131361874;
    public static final int progress_spinner_size_dlg = 2131361875;
    public static final int samsung_edu_keep_font_size = 2131361876;
    public static final int source_list_row_height = 2131361877;
    public static final int table_hit_min_size = 2131361878;
    public static final int table_manual_add_column_button_height = 2131361879;
    public static final int table_min_cell_width = 2131361880;
    public static final int test_helper_button_size = 2131361881;
    /**
     * The textsize_ ids run from 2131361882 to 2131361888 for seven names; textsize_gw_help_docs,
     * in the unsorted head at 2131361803, is a separate id.
     */
    public static final int textsize_12sp = 2131361882;
    public static final int textsize_14sp = 2131361883;
    public static final int textsize_16sp = 2131361884;
    public static final int textsize_18sp = 2131361885;
    public static final int textsize_20sp = 2131361886;
    public static final int textsize_22sp = 2131361887;
    public static final int textsize_30sp = 2131361888;
    public static final int thermometer_width = 2131361889;
    public static final int y_axis_label_width = 2131361890;
    /**
     * Last entry, index 99, so there are 100 ids in all; this range does not overlap the color ids
     * starting at 2131558400 or the array ids ending at 2131230727.
     */
    public static final int y_axis_tick_minwidth = 2131361891;
}
