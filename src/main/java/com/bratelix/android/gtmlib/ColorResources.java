/*
 * Names 78 color resource ids as int constants, sorted by name and numbered one apart from
 * 2131558400 to 2131558477, so an entry's id is 2131558400 plus its zero-based position. Being
 * compile-time constants, the values are copied into every class that reads them and can serve as
 * switch case labels. Editing one here changes those callers only once they are recompiled.
 */
package com.bratelix.android.gtmlib;

/**
 * This class describes resource ids in the "color" group
 */
public final class ColorResources {
    /**
     * First entry; every later id is this value plus the entry's index, e.g. black at index 2 is
     * 2131558402.
     */
    public static final int ab_dark = 2131558400;
    public static final int androidRed = 2131558401;
    public static final int black = 2131558402;
    public static final int black_overlay = 2131558403;
    public static final int blue_highlight = 2131558404;
    public static final int dark_gray = 2131558405;
    public static final int deep_gray = 2131558406;
    public static final int drawer_background = 2131558407;
    public static final int experiment_bk = 2131558408;
    public static final int graph_activity_bk = 2131558409;
    public static final int graph_annotation_bk = 2131558410;
    public static final int graph_annotation_text = 2131558411;
    public static final int graph_axes_labels = 2131558412;
    /**
     * graph_bk sorts between graph_axes_labels and graph_flag_bk_color, which is why it takes
     * 2131558413 rather than an id next to graph_activity_bk.
     */
    public static final int graph_bk = 2131558413;
    public static final int graph_flag_bk_color = 2131558414;
    public static final int graph_flag_handle = 2131558415;
    public static final int graph_flag_line = 2131558416;
    public static final int graph_flag_line_selected = 2131558417;
    public static final int graph_flag_text_color = 2131558418;
    public static final int graph_helper_selection = 2131558419;
    public static final int graph_helper_selection_selected = 2131558420;
    public static final int graph_live_readout_bk = 2131558421;
    public static final int graph_live_readout_border = 2131558422;
    public static final int graph_origin_line = 2131558423;
    public static final int graph_overlay_rectangle_border = 2131558424;
    public static final int graph_prediction_bk = 2131558425;
    public static final int graph_prediction_trace = 2131558426;
    public static final int graph_statistics_dialog_separator = 2131558427;
    public static final int graph_thumb_mute = 2131558428;
    public static final int graph_tick_line = 2131558429;
    public static final int graph_translucent_overlay = 2131558430;
    public static final int graph_yaxis_drawer_bk = 2131558431;
    public static final int graph_yaxis_separator = 2131558432;
    public static final int gray = 2131558433;
    public static final int gray_highlight = 2131558434;
    public static final int gray_main = 2131558435;
    public static final int green = 2131558436;
    /**
     * ic_action_bar_text_d is placed by its full name, so it sits between green and keep_meter_bk
     * rather than near the other action bar entry, ab_dark.
     */
    public static final int ic_action_bar_text_d = 2131558437;
    public static final int keep_meter_bk = 2131558438;
    public static final int keep_text = 2131558439;
    public static final int keep_value_line = 2131558440;
    public static final int light_gray = 2131558441;
    public static final int light_gray_trans = 2131558442;
    public static final int meter_vertical_bar_bk = 2131558443;
    public static final int orange_highlight = 2131558444;
    /**
     * Each ph_ entry is followed by a _pressed entry one id higher, e.g. ph_0_45 at 2131558445 and
     * ph_0_45_pressed at 2131558446.
     */
    public static final int ph_0_45 = 2131558445;
    public static final int ph_0_45_pressed = 2131558446;
    public static final int ph_45_83 = 2131558447;
    public static final int ph_45_83_pressed = 2131558448;
    public static final int ph_default = 2131558449;
    public static final int ph_default_pressed = 2131558450;
    /**
     * primary_trace_red and its _trans variant are separate ids, 2131558451 and 2131558452;
     * nothing here ties one color value to the other.
     */
    public static final int primary_trace_red = 2131558451;
    public static final int primary_trace_red_trans = 2131558452;
    public static final int red = 2131558453;
    public static final int table_border_line = 2131558454;
    public static final int table_cell_bk = 2131558455;
    public static final int table_cell_text = 2131558456;
    public static final int table_header_bk = 2131558457;
    public static final int table_header_bk_trans = 2131558458;
    public static final int table_header_text = 2131558459;
    /**
     * table_selected_cell_bk and table_unused_bk follow table_header_text in name order, taking
     * 2131558460 and 2131558461.
     */
    public static final int table_selected_cell_bk = 2131558460;
    public static final int table_unused_bk = 2131558461;
    public static final int thermometer_bk = 2131558462;
    public static final int thermometer_fg = 2131558463;
    public static final int thermometer_oval_bk = 2131558464;
    public static final int thermometer_oval_line = 2131558465;
    public static final int thermometer_text = 2131558466;
    public static final int transparent = 2131558467;
    public static final int white = 2131558468;
    /**
     * The zxinglib_ group comes last by name order and takes the nine ids 2131558469 to
     * 2131558477.
     */
    public static final int zxinglib_possible_result_points = 2131558469;
    public static final int zxinglib_result_image_border = 2131558470;
    public static final int zxinglib_result_points = 2131558471;
    public static final int zxinglib_result_view = 2131558472;
    public static final int zxinglib_status_text = 2131558473;
    public static final int zxinglib_transparent = 2131558474;
    public static final int zxinglib_viewfinder_frame = 2131558475;
    public static final int zxinglib_viewfinder_laser = 2131558476;
    /**
     * Last entry at index 77, giving 2131558477 and the count of 78 ids.
     */
    public static final int zxinglib_viewfinder_mask = 2131558477;
}
