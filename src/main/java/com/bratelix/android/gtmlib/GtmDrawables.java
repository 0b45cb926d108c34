/*
 * Holds a fixed table of drawable resource IDs as public static final int fields so other code can
 * refer to images and backgrounds by name. Every value is a literal, so each field is a
 * compile-time constant: Java copies the number into calling code when that code compiles, and
 * callers see a changed value only after they are recompiled. Being constants, the fields can also
 * serve as switch case labels. No two fields here share a value.
 */
package com.bratelix.android.gtmlib;

/**
 * Drawable resource IDs used by the GTM library.
 */

final public class GtmDrawables {
	/**
	 * The order and grouping of fields carry no meaning, because lookups depend only on the
	 * literal values. Fields can be moved between groups freely, but editing a literal changes
	 * which drawable that name resolves to.
	 */
	public final static int lq_stream_logo = 2130837614;
	public final static int lq_stream_svg = 2130837615;

	/**
	 * ic_open_locator (2130837600) and ic_close_locator (2130837544) are separate drawables with
	 * unrelated IDs, so code cannot switch between them by adding or subtracting an offset.
	 */
	public static final int ic_close_locator = 2130837544;
	public static final int ic_gpb = 2130837550;
	public static final int ic_open_locator = 2130837600;
	public static final int ic_panel_2 = 2130837602;
	public static final int ic_panel_2_blue = 2130837603;
	public static final int ic_transparent = 2130837604;
	public static final int im_ga_logo = 2130837606;
	public static final int keep_shutter_white_fg = 2130837610;
	public static final int locator_bg = 2130837612;
	public static final int share_icon = 2130837651;
	public static final int spinner_ab_default_holo_dark_am = 2130837652;
	public static final int spinner_ab_default_holo_light_am = 2130837653;
	public static final int vst_tab_science_journal = 2130837681;

	/**
	 * The qt_ group and the qt_snap_ group below hold nine names each and match topic for topic.
	 * The exception is qt_manual_data, whose partner is qt_snap_manual_entry, so deriving one name
	 * from the other by inserting snap_ fails for that pair.
	 */
	public static final int qt_new_experiment = 2130837634;
	public static final int qt_graph_setup = 2130837631;
	public static final int qt_connect_source = 2130837628;
	public static final int qt_manual_data = 2130837633;
	public static final int qt_select_range = 2130837635;
	public static final int qt_examine_graph = 2130837629;
	public static final int qt_annotations_fits = 2130837627;
	public static final int qt_export_data = 2130837630;
	public static final int qt_make_prediction = 2130837632;

	public static final int qt_snap_new_experiment = 2130837643;
	public static final int qt_snap_graph_setup = 2130837640;
	public static final int qt_snap_connect_source = 2130837637;
	public static final int qt_snap_manual_entry = 2130837642;
	public static final int qt_snap_select_range = 2130837644;
	public static final int qt_snap_examine_graph = 2130837638;
	public static final int qt_snap_annotations_fits = 2130837636;
	public static final int qt_snap_export_data = 2130837639;
	public static final int qt_snap_make_prediction = 2130837641;

	public static final int celsiusglyph = 2130837513;

	public static final int black_bar = 2130837507;

	public static final int phglyph = 2130837626;
	public static final int gwlglyph = 2130837526;
	public static final int mvglyph = 2130837617;
	public static final int bratelix_logo_black = 2130837680;

	public static final int hrmglyph = 2130837528;

	/**
	 * Most ic_menu_ icons come as _l_ and _d_ pairs with distinct IDs, for example
	 * ic_menu_l_identify 2130837590 and ic_menu_d_identify 2130837577. ic_menu_l_qrcode has no _d_
	 * partner, while play, stop_play, keep and keep_disabled exist only in the _d_ form, so the
	 * two forms cannot be swapped for every icon.
	 */
	public static final int ic_menu_l_identify = 2130837590;
	public static final int ic_menu_d_identify = 2130837577;
	public static final int ic_menu_l_qrcode = 2130837593;

	/**
	 * Each ic_action_ icon has a single form, unlike the ic_menu_ pairs. ic_highlight_default,
	 * ic_menu_share and the edit and panel icons are mixed into this run, so it is not one prefix
	 * group.
	 */
	public static final int ic_action_copy = 2130837531;
	public static final int ic_action_cut = 2130837532;
	public static final int ic_action_paste = 2130837541;
	public static final int ic_action_new_column = 2130837540;
	public static final int ic_action_new = 2130837539;
	public static final int ic_action_insert_col = 2130837538;
	public static final int ic_action_delete = 2130837533;
	public static final int ic_action_share = 2130837543;
	public static final int ic_highlight_default = 2130837552;
	public static final int ic_action_ping = 2130837542;
	public static final int ic_action_discard = 2130837534;
	public static final int ic_action_camera = 2130837530;
	public static final int ic_action_error = 2130837536;
	public static final int ic_action_insert = 2130837537;
	public static final int ic_menu_share = 2130837599;
	public static final int ic_menu_l_new_experiment = 2130837591;
	public static final int ic_menu_d_new_experiment = 2130837580;
	public static final int ic_menu_l_views = 2130837598;
	public static final int ic_menu_d_views = 2130837588;
	public static final int ic_edit_fields_2_blue = 2130837549;
	public static final int ic_panel = 2130837601;
	public static final int ic_edit_fields = 2130837547;
	public static final int ic_edit_fields_2 = 2130837548;
	public static final int ic_menu_l_history = 2130837589;
	public static final int ic_menu_d_history = 2130837576;
	public static final int ic_menu_l_up_carat = 2130837597;
	public static final int ic_menu_d_up_carat = 2130837587;

	public static final int ic_menu_l_record = 2130837594;

	public static final int ic_menu_d_record = 2130837583;

	public final static int ic_menu_l_stop = 2130837596;

	public final static int ic_menu_d_stop = 2130837585;

	/**
	 * ic_menu_d_stop_play has its own ID, 2130837586, distinct from ic_menu_d_stop at 2130837585
	 * and ic_menu_d_play at 2130837582.
	 */
	public final static int ic_menu_d_stop_play = 2130837586;

	public final static int ic_menu_d_play = 2130837582;
	public static final int ic_menu_l_overflow = 2130837592;
	public static final int ic_menu_d_overflow = 2130837581;
	public static final int ic_menu_l_snapshot = 2130837595;
	public static final int ic_menu_d_snapshot = 2130837584;
	public static final int ic_menu_d_keep = 2130837578;
	public static final int ic_menu_d_keep_disabled = 2130837579;

	/**
	 * The stat_sys_battery_ suffixes run 0, 10, 15, 20, 28, 40, 43, 57, 60, 71, 80, 85 and 100,
	 * plus unknown, with uneven steps. No arithmetic turns a percentage into a field, and a level
	 * such as 50 has no field of its own.
	 */
	public final static int stat_sys_battery_0 = 2130837656;
	public final static int stat_sys_battery_10 = 2130837657;
	public final static int stat_sys_battery_15 = 2130837659;
	public final static int stat_sys_battery_20 = 2130837660;
	public final static int stat_sys_battery_28 = 2130837661;
	public final static int stat_sys_battery_40 = 2130837662;
	public final static int stat_sys_battery_43 = 2130837663;
	public final static int stat_sys_battery_57 = 2130837664;
	public final static int stat_sys_battery_60 = 2130837665;
	public final static int stat_sys_battery_71 = 2130837666;
	public final static int stat_sys_battery_80 = 2130837667;
	public final static int stat_sys_battery_85 = 2130837668;
	/**
	 * IDs follow the text order of the suffix rather than its number: _10 is 2130837657, _100 is
	 * 2130837658 and _15 is 2130837659. Comparing the values therefore does not rank battery
	 * levels.
	 */
	public final static int stat_sys_battery_100 = 2130837658;
	public final static int stat_sys_battery_unknown = 2130837669;

	/**
	 * gpb (2130837521) and ic_gpb (2130837550) are two separate drawables despite the shared part
	 * of their names.
	 */
	public static final int gpb = 2130837521;
	public static final int checkbox_on_background = 2130837514;
	public static final int ic_create_experiment = 2130837545;
	public static final int ic_bratelix_sensor_white24dp = 2130837605;
	public static final int ic_highlight = 2130837551;

	public final static int text_block_thumb = 2130837679;

	/**
	 * The collecting background has three separate fields, plain at 2130837672, default at
	 * 2130837673 and pressed at 2130837674, and each must be referenced by its own name.
	 */
	public final static int table_keep_background_collecting_pressed = 2130837674;

	public final static int table_keep_background_collecting_default = 2130837673;

	public final static int table_keep_background_collecting = 2130837672;

	public final static int table_manual_cell_border = 2130837677;

	public final static int table_keep_cell_border = 2130837676;

	public final static int table_keep_background_default = 2130837675;

	public final static int stream = 2130837671;

	public final static int ic_launcher_ga = 2130837554;

	public final static int ic_launcher_gw = 2130837555;

	public final static int im_gw_logo = 2130837607;

	/**
	 * ic_menu_battery_l_ and ic_menu_battery_d_ each cover 10 to 100 in steps of ten, ten fields
	 * per form. Unlike stat_sys_battery_, they have no 0 step and no unknown entry.
	 */
	public final static int ic_menu_battery_l_80 = 2130837574;

	public final static int ic_menu_battery_l_90 = 2130837575;

	public final static int ic_menu_battery_l_100 = 2130837567;

	public final static int ic_menu_battery_l_70 = 2130837573;

	public final static int ic_menu_battery_l_60 = 2130837572;

	public final static int ic_menu_battery_l_50 = 2130837571;

	public final static int ic_menu_battery_l_40 = 2130837570;

	public final static int ic_menu_battery_l_30 = 2130837569;

	public final static int ic_menu_battery_l_20 = 2130837568;

	public final static int ic_menu_battery_l_10 = 2130837566;

	/**
	 * Here too, 100 sorts between 10 and 20 by value: d_10 is 2130837556, d_100 is 2130837557 and
	 * d_20 is 2130837558.
	 */
	public final static int ic_menu_battery_d_100 = 2130837557;

	public final static int ic_menu_battery_d_90 = 2130837565;

	public final static int ic_menu_battery_d_80 = 2130837564;

	public final static int ic_menu_battery_d_70 = 2130837563;

	public final static int ic_menu_battery_d_60 = 2130837562;

	public final static int ic_menu_battery_d_50 = 2130837561;

	public final static int ic_menu_battery_d_40 = 2130837560;

	public final static int ic_menu_battery_d_30 = 2130837559;

	public final static int ic_menu_battery_d_20 = 2130837558;

	public final static int ic_menu_battery_d_10 = 2130837556;

	public final static int gwt_device = 2130837527;

	public final static int gtm_graph_livereadout_bk = 2130837524;

	public final static int experiment_grid_item = 2130837520;

	public final static int drawer_shadow = 2130837519;

	public final static int collect_internal_bg = 2130837518;

	public final static int collect_button = 2130837517;

	public final static int arrow_down_float = 2130837506;

	/**
	 * ab_collection_button at 2130837504, just below ab_grey, holds the lowest value in the class.
	 */
	public final static int ab_grey = 2130837505;

	public final static int ab_collection_button = 2130837504;

	public final static int ble_battery = 2130837508;

	public final static int ble_battery_dark = 2130837509;

	public final static int ble_devices = 2130837510;

	public final static int button_bg_custom = 2130837511;

	public final static int caretrtl = 2130837512;

	public final static int circle = 2130837515;

	public final static int clickable_layout_selector = 2130837516;

	public final static int graph_buttons_bg = 2130837522;

	public final static int gtm_edit_light_bk = 2130837523;

	public final static int gtm_table_edit_bk = 2130837525;

	public final static int ic_drawer = 2130837546;

	public final static int keep_button = 2130837608;

	public final static int keep_icon = 2130837609;

	public final static int list_divider_holo_dark = 2130837611;

	public final static int menu_dropdown_panel_holo_dark = 2130837616;

	public final static int np_1px_gray_2px_bottom_ccc = 2130837618;

	public final static int np_2px_bottom_ccc = 2130837619;

	public final static int np_gray_bg_bdr = 2130837620;

	public final static int np_list_pressed_blue = 2130837621;

	public final static int np_list_pressed_custom = 2130837622;

	public final static int np_spinner_white_blue = 2130837623;

	public final static int np_spinner_white_custom = 2130837624;

	public final static int np_spinner_white_transparent = 2130837625;

	public final static int rectangle = 2130837645;

	public final static int rounded_corner = 2130837646;

	public final static int rounded_corner_green = 2130837647;

	public final static int rounded_corner_outlined = 2130837648;

	public final static int rounded_corner_pressable = 2130837649;

	public final static int spinner_bg_gray = 2130837654;

	public final static int spinner_bg_white = 2130837655;

	public final static int stats_row_separator_bg = 2130837670;

	public final static int tap_highlight_blue = 2130837678;

	public final static int y_axis_drawer_graph_bk = 2130837682;

	/**
	 * zxinglib_icon holds the highest value, 2130837683. Together with the lowest, 2130837504, all
	 * IDs fall within a span of 180 consecutive integers, and a few integers inside it, such as
	 * 2130837529, are assigned to no field.
	 */
	public final static int zxinglib_icon = 2130837683;
}
