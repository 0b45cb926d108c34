/*
 * Holds named int constants so other code can refer to each id by name rather than by its raw
 * number. The class is final and has only static fields, so there is no instance state and no call
 * order to respect. Each field is a compile-time constant, which Java copies into every class that
 * reads it. Changing a number here therefore reaches other classes only after they are recompiled
 * as well. Values span 2131623936 (zxinglib_auto_focus) to 2131624273 (action_specify_source), and
 * declaration order does not follow numeric order.
 */
package com.bratelix.android.gtmlib;

/**
 * static list of id's for various fragments and views.
 */
public final class ViewIds {
    /**
     * collect_button_layout is 2131623947 and collect_button_group is one more at 2131623948, but
     * that adjacency does not hold across the class, so one id should never be computed from
     * another.
     */
    public static final int collect_button_layout = 2131623947;
    public static final int collect_button_group = 2131623948;
    public static final int control_layout = 2131623953;
    public static final int header_text = 2131623955;
    /**
     * ble_details_verify through device_details_battery_level run 2131623958 to 2131623960 in
     * step, while ble_device_name just below holds 2131623957, one under the run.
     */
    public static final int ble_details_verify = 2131623958;
    public static final int ble_details_battery_level_text = 2131623959;
    public static final int device_details_battery_level = 2131623960;
    public static final int ble_device_name = 2131623957;
    public static final int ble_bta_sensor_name_title = 2131623961;
    public static final int ble_bta_sensor_name_sep = 2131623962;
    public static final int ble_bta_sensor_name = 2131623963;
    public static final int device_firmware_version = 2131623965;
    public static final int device_hardware_version = 2131623966;
    public static final int device_model_number = 2131623967;
    public static final int device_serial_number_row = 2131623968;
    public static final int device_serial_number = 2131623969;
    /**
     * ble_details_units_radio (2131624209) is one above ble_details_units_text (2131624208) even
     * though it is declared first. Both are plain ints, so swapping the two values would compile
     * cleanly and quietly retarget every lookup.
     */
    public static final int ble_details_units_radio = 2131624209;
    public static final int ble_details_units_text = 2131624208;
    /**
     * These four fill 2131623949 to 2131623952 in reverse of their textual order:
     * stop_collection_button_group has the lowest value and prediction_name_edit the highest.
     */
    public static final int prediction_name_edit = 2131623952;
    public static final int keep_button_group_disabled = 2131623950;
    public static final int keep_button_group = 2131623951;
    public static final int stop_collection_button_group = 2131623949;
    public static final int by_pressing_stop_btn = 2131624037;
    /**
     * keep_column_headers (2131624219) belongs to a run with keep_edits (2131624217),
     * keep_data_set_header (2131624218) and keep_value_cells (2131624220), which are declared far
     * apart.
     */
    public static final int keep_column_headers = 2131624219;

    /**
     * Sorted, device_change_name (2131623989) to ble_details_units_radio_divider_bottom
     * (2131623996) is contiguous. ble_device_name_sep at the end of the group drops back to
     * 2131623964, between ble_bta_sensor_name (2131623963) and device_firmware_version
     * (2131623965).
     */
    public static final int device_firmware_version_button = 2131623992;
    public static final int ble_details_units_radio_list = 2131623995;
    public static final int ble_details_units_radio_divider_top = 2131623994;
    public static final int device_firmware_version_button_container = 2131623991;
    public static final int ble_details_units_radio_divider_bottom = 2131623996;
    public static final int ble_details_progress = 2131623990;
    public static final int ble_change_device_units_title = 2131623993;
    public static final int device_change_name = 2131623989;
    public static final int ble_bta_sensor_description = 2131623986;
    public static final int ble_device_name_title = 2131623987;
    public static final int ble_device_name_sep = 2131623964;

    /**
     * popover_done_button (2131623984) and popover_connect_button (2131623985) are adjacent,
     * whereas popover_cancel_button sits far off at 2131624038, so fields sharing a prefix need
     * not share a range.
     */
    public static final int popover_connect_button = 2131623985;
    public static final int popover_done_button = 2131623984;
    public static final int popover_cancel_button = 2131624038;
    public static final int popover_button_panel = 2131623983;
    public static final int rounded_box = 2131623954;
    /**
     * The values descend from 2131623944 to 2131623942 as declared. The field named none is a
     * nonzero number like every other field here, and nothing in the class reserves a value
     * meaning no id.
     */
    public static final int none = 2131623944;
    public static final int header = 2131623943;
    public static final int footer = 2131623942;
    public static final int collect_button_margin_start_view = 2131623946;
    public static final int source_view = 2131623945;
    /**
     * dummy (2131623988) fills the slot directly below device_change_name (2131623989).
     */
    public static final int dummy = 2131623988;
    /**
     * title (2131624061) and thumbnail (2131624060) sit in the run that runs from nag_layout
     * (2131624059) through quick_tips (2131624074). That run also takes in bratelix_logo, the text
     * fields, the three upgrade_text fields and help_about_play_button.
     */
    public static final int title = 2131624061;
    public static final int thumbnail = 2131624060;
    public static final int body_text = 2131624067;
    public static final int debuggable_text = 2131624066;
    public static final int version_text = 2131624065;
    public static final int zxing_text = 2131624068;
    /**
     * ididi holds 2131623956, which closes the gap between header_text (2131623955) and
     * ble_device_name (2131623957).
     */
    public static final int ididi = 2131623956;
    public static final int tip_screenshot = 2131624216;
    public static final int bratelix_logo = 2131624064;
    public static final int nag_layout = 2131624059;
    public static final int progress_layout = 2131624011;
    public static final int quick_tips = 2131624074;
    public static final int google_attrib = 2131624073;

    /**
     * The axis fields interleave as y_axis_label 2131624075, y_axis 2131624076, x_axis_label
     * 2131624077, x_axis 2131624078 and graph 2131624079, so each label id sits one below its
     * axis.
     */
    public static final int y_axis = 2131624076;
    public static final int x_axis = 2131624078;
    public static final int x_axis_label = 2131624077;
    public static final int graph = 2131624079;
    public static final int y_axis_label = 2131624075;
    public static final int y_axis_drawer_tabhost = 2131624085;
    /**
     * tab1 to tab3 are 2131624086 to 2131624088, and the layout and separator fields after them
     * continue by one up to graph3_top_layout at 2131624094. Here declaration order and value
     * order agree.
     */
    public static final int tab1 = 2131624086;
    public static final int tab2 = 2131624087;
    public static final int tab3 = 2131624088;
    public static final int all_graphs_layout = 2131624089;
    public static final int graph1_top_layout = 2131624090;
    public static final int graph1_2_separator = 2131624091;
    public static final int graph2_top_layout = 2131624092;
    public static final int graph2_3_separator = 2131624093;
    public static final int graph3_top_layout = 2131624094;
    public static final int tab_prediction_button = 2131624161;
    public static final int tab_options_button = 2131624160;
    public static final int graph_prediction_layout = 2131624095;
    /**
     * graph_x1_edit and graph_x2_edit are 2131624098 and 2131624099. The coefficient_name and
     * coefficient_value fields, declared further down, hold 2131624096 and 2131624097, just below
     * them.
     */
    public static final int graph_x1_edit = 2131624098;
    public static final int graph_x2_edit = 2131624099;
    /**
     * The hint (2131624083) is numbered after the three helper buttons (2131624080 to 2131624082),
     * even though it is declared before them.
     */
    public static final int graph_automated_test_hint = 2131624083;
    public static final int graph_automated_test_create_helper_button = 2131624080;
    public static final int graph_automated_test_select_helper_button = 2131624081;
    public static final int graph_automated_test_display_helper_info_button = 2131624082;
    public static final int selection_layout = 2131624101;

    /**
     * annotation_text (2131624100) falls between graph_x2_edit (2131624099) and selection_layout
     * (2131624101).
     */
    public static final int annotation_text = 2131624100;
    public static final int coefficients_layout = 2131624122;
    public static final int graph_title_edit = 2131624124;
    public static final int dialog_title = 2131624123;
    public static final int coefficient_name = 2131624096;
    public static final int coefficient_value = 2131624097;
    public static final int show_stats_title = 2131624102;
    public static final int stats_switch = 2131624103;
    public static final int coefficients_main_layout = 2131624121;
    public static final int graph_caption_edit = 2131624125;
    public static final int graph_left_edit = 2131624126;
    /**
     * points_btn is 2131624127, below lines_btn at 2131624128, and both_btn follows at 2131624129.
     * A check for which of the three is selected has to compare against these names, not an
     * assumed order.
     */
    public static final int lines_btn = 2131624128;
    public static final int points_btn = 2131624127;
    public static final int both_btn = 2131624129;
    /**
     * graph_right_edit (2131624130) is numbered before graph_bottom_edit (2131624131), and
     * graph_top_edit (2131624132) comes last, unlike the textual order.
     */
    public static final int graph_bottom_edit = 2131624131;
    public static final int graph_right_edit = 2131624130;
    public static final int graph_top_edit = 2131624132;
    public static final int parent = 2131624133;

    /**
     * main_executive_layout through top_layout rise in step from 2131624171 to 2131624178, but
     * main_layout at the end of the group is far lower at 2131624084.
     */
    public static final int main_executive_layout = 2131624171;
    public static final int main_meter_layout = 2131624172;
    public static final int main_table_layout = 2131624173;
    public static final int main_graph_layout = 2131624174;
    public static final int data_collection_options_layout = 2131624175;
    public static final int splash_layout = 2131624176;
    public static final int top_horizontal_layout = 2131624177;
    public static final int top_layout = 2131624178;
    public static final int main_layout = 2131624084;

    /**
     * value and units (2131624179, 2131624180) continue straight after top_layout.
     * table_graph_frame and table_graph, declared later, fill 2131624182 and 2131624183 between
     * column_id and table.
     */
    public static final int value = 2131624179;
    public static final int units = 2131624180;
    public static final int column_id = 2131624181;
    public static final int table = 2131624184;
    public static final int table_cell_editview = 2131624185;
    public static final int column_name = 2131624186;
    public static final int column_units = 2131624187;
    public static final int header_layout = 2131624151;
    public static final int item_layout = 2131624152;
    public static final int table_graph_frame = 2131624182;
    public static final int table_graph = 2131624183;
    /**
     * popover_title (2131624015) lies inside the data collection range, between
     * data_collection_events_mode_radio (2131624014) and action_choose_data_collection_mode
     * (2131624016).
     */
    public static final int popover_title = 2131624015;

    public static final int tip_caption = 2131624215;
    public static final int keep_edits = 2131624217;
    /**
     * source_item (2131624002) is one below ble_src_type_icon, and the ble_src_ and ble_name_
     * fields continue in step to 2131624006.
     */
    public static final int ble_src_type_icon = 2131624003;
    public static final int source_item = 2131624002;
    public static final int ble_name_layout = 2131624004;
    public static final int ble_src_title = 2131624005;
    public static final int ble_src_row_detail = 2131624006;
    /**
     * drawer_list, separator and button_layout take 2131624157 to 2131624159. The run then
     * continues with tab_options_button (2131624160) and tab_prediction_button (2131624161), which
     * are declared with the graph fields.
     */
    public static final int drawer_list = 2131624157;
    public static final int separator = 2131624158;
    public static final int button_layout = 2131624159;
    public static final int progress_message = 2131624228;
    public static final int http = 2131624234;
    public static final int uri_input = 2131624235;
    public static final int connect_btn = 2131624236;
    public static final int start_up_dialog = 2131624243;
    public static final int launch_settings_button = 2131624197;
    public static final int permissions_button_panel = 2131624196;
    public static final int source_list_scrollview = 2131624009;
    public static final int searching_for_wireless_sources = 2131624194;
    public static final int gw_calibration_action = 2131623973;
    public static final int fw_header = 2131623997;
    public static final int hw_header = 2131623998;
    public static final int model_header = 2131623999;
    public static final int serial_header = 2131624000;
    public static final int gw_calibration_points_warning = 2131624170;
    public static final int keep_value_cells = 2131624220;
    /**
     * action_ble_battery (2131624260) to action_reconnect (2131624267) form one contiguous run
     * declared in scrambled order. action_choose_end_collection at 2131624036 lies among the
     * data_collection_ values instead, so the prefix alone does not locate a value.
     */
    public static final int action_change_units = 2131624265;
    public static final int action_disconnect = 2131624266;
    public static final int action_reconnect = 2131624267;
    public static final int action_zero_sensor_readings = 2131624264;
    public static final int action_choose_data_collection_options_view = 2131624263;
    public static final int action_details = 2131624262;
    public static final int action_verify_ble = 2131624261;
    public static final int action_ble_battery = 2131624260;
    public static final int action_views = 2131624257;
    public static final int action_add_manual_column = 2131624256;
    public static final int action_save_experiment = 2131624268;
    public static final int action_choose_end_collection = 2131624036;
    public static final int action_choose_data_collection_mode = 2131624016;
    public static final int action_choose_sampling_rate_units = 2131624021;
    /**
     * action_ and data_collection_ names interleave from 2131624016 to 2131624036. For example,
     * data_collection_editable_samples (2131624020) lies between the freq line (2131624019) and
     * the sampling rate units action (2131624021).
     */
    public static final int data_collection_time_based_sampling_title = 2131624017;
    public static final int data_collection_time_based_sampling_sep= 2131624018;
    public static final int data_collection_time_based_freq_line = 2131624019;
    public static final int data_collection_editable_samples = 2131624020;
    public static final int data_collection_time_based_period_line = 2131624022;
    public static final int action_choose_sampling_interval_units = 2131624024;
    public static final int data_collection_editable_sampling_interval = 2131624023;
    public static final int data_collection_events_mode_text = 2131624013;
    public static final int data_collection_events_mode_radio = 2131624014;
    public static final int data_collection_event_based_column_details = 2131624025;
    public static final int action_choose_event_based_sub_mode = 2131624026;
    public static final int data_collection_event_based_column_details_sep = 2131624028;
    public static final int data_collection_events_with_entry_column_details = 2131624029;
    public static final int data_collection_editable_event_column_name = 2131624030;
    public static final int data_collection_editable_event_column_units = 2131624032;
    public static final int action_choose_event_column_units = 2131624031;
    public static final int data_collection_event_based_column_details_title = 2131624027;
    public static final int data_collection_duration_title = 2131624033;
    public static final int data_collection_duration_sep = 2131624034;
    public static final int data_collection_end_collection_title = 2131624035;
    /**
     * The statistic fields occupy 2131624134 to 2131624147, with mean and std_dev lowest. Each
     * y_at_ field sits one below its side, as with y_at_left 2131624141 before left 2131624142,
     * and delta_y (2131624145) precedes delta_x (2131624146).
     */
    public static final int samples = 2131624136;
    public static final int delta_x = 2131624146;
    public static final int delta_y = 2131624145;
    public static final int left = 2131624142;
    public static final int thermometer = 2131624147;
    public static final int right = 2131624144;
    public static final int max = 2131624139;
    public static final int max_at = 2131624140;
    public static final int y_at_left = 2131624141;
    public static final int min = 2131624137;
    public static final int min_at = 2131624138;
    public static final int y_at_right = 2131624143;
    public static final int mean = 2131624134;
    public static final int std_dev = 2131624135;
    /**
     * fit_list through fit_custom_parameter_degrees count up by one, in declaration order, from
     * 2131624104 to 2131624120 with no gaps.
     */
    public static final int fit_list = 2131624104;
    public static final int fit_parameter_layout = 2131624105;
    public static final int fit_parameter_power_layout = 2131624106;
    public static final int fit_parameter_edit = 2131624107;
    public static final int fit_parameter_minus_one = 2131624108;
    public static final int fit_parameter_minus_point_one = 2131624109;
    public static final int fit_parameter_plus_point_one = 2131624110;
    public static final int fit_parameter_plus_one = 2131624111;
    public static final int fit_parameter_radians_layout = 2131624112;
    public static final int fit_parameter_radians = 2131624113;
    public static final int fit_parameter_degrees = 2131624114;
    public static final int fit_parameter_custom_layout = 2131624115;
    public static final int fit_custom_edit = 2131624116;
    public static final int fit_custom_error = 2131624117;
    public static final int fit_custom_parameter_radians_layout = 2131624118;
    public static final int fit_custom_parameter_radians = 2131624119;
    public static final int fit_custom_parameter_degrees = 2131624120;

    /**
     * The status_, column_, sensor_data_ and view_list_ fields count up from 2131624039 to
     * 2131624057 with no gaps, directly after popover_cancel_button (2131624038).
     */
    public static final int status_session_desc = 2131624039;
    public static final int status_session_id = 2131624040;
    public static final int status_latest_changed_timestamp = 2131624041;
    public static final int status_latest_changed = 2131624042;
    public static final int status_timestamp = 2131624043;
    public static final int status_is_collecting = 2131624044;
    public static final int status_can_control = 2131624045;
    public static final int column_graph_column_id = 2131624046;
    public static final int column_view_id = 2131624047;
    public static final int sensor_data_id = 2131624048;
    public static final int sensor_data_timestamp = 2131624049;
    public static final int sensor_data_value = 2131624050;
    public static final int view_list_view_id = 2131624051;
    public static final int view_list_base_col_id = 2131624052;
    public static final int view_list_connect_lines = 2131624053;
    public static final int view_list_left_trace_max = 2131624054;
    public static final int view_list_left_trace_min = 2131624055;
    public static final int view_list_title = 2131624056;
    public static final int view_list_view_type = 2131624057;
    public static final int nav_drawer_row_detail = 2131624192;
    /**
     * The six zxinglib_ fields from auto_focus to return_scan_result hold the six lowest values in
     * the class, 2131623936 to 2131623941.
     */
    public static final int zxinglib_auto_focus = 2131623936;
    public static final int zxinglib_decode = 2131623937;

    public static final int zxinglib_decode_failed = 2131623938;
    public static final int zxinglib_decode_succeeded = 2131623939;
    public static final int zxinglib_quit = 2131623940;
    public static final int zxinglib_return_scan_result = 2131623941;
    /**
     * These three view fields jump from the low zxinglib_ values to 2131624244 through 2131624246.
     */
    public static final int zxinglib_preview_view = 2131624244;
    public static final int zxinglib_viewfinder_view = 2131624245;
    public static final int zxinglib_status_view = 2131624246;
    /**
     * qr_title through specify_title_spacer hold 2131624229 to 2131624233, directly below http
     * (2131624234), which is declared earlier.
     */
    public static final int qr_title = 2131624229;
    public static final int qr_title_spacer = 2131624230;
    public static final int qr_scan_btn = 2131624231;
    public static final int specify_title = 2131624232;
    public static final int specify_title_spacer = 2131624233;
    public static final int help_about_play_button = 2131624072;

    /**
     * google_attrib_footer (2131624227) is one above popover_play_button (2131624226), and
     * nag_message1 to nag_message3 take 2131624223 to 2131624225 just before them.
     */
    public static final int google_attrib_footer = 2131624227;
    public static final int nag_message1 = 2131624223;
    public static final int nag_message2 = 2131624224;
    public static final int nag_message3 = 2131624225;
    public static final int popover_play_button = 2131624226;
    public static final int keep_data_set_header = 2131624218;
    public static final int gw_mv_row = 2131624012;
    public static final int thumbnail_graph_layout = 2131624153;
    public static final int thumbnail_graph_mute = 2131624154;
    public static final int name = 2131624155;
    public static final int checkbox = 2131624156;
    public static final int graph_overlay = 2131624150;
    public static final int graph_overlay_layout = 2131624148;
    public static final int graph_layout = 2131624149;

    public static final int upgrade_text1 = 2131624069;
    public static final int upgrade_text2 = 2131624070;
    public static final int upgrade_text3 = 2131624071;
    /**
     * menu_cut through menu_delete count up from 2131624247 to 2131624252, while menu_clear sits
     * at 2131624272, one below the highest value in the class.
     */
    public static final int menu_cut = 2131624247;
    public static final int menu_copy = 2131624248;
    public static final int menu_paste = 2131624249;
    public static final int menu_insert_row = 2131624250;
    public static final int menu_insert_column = 2131624251;
    public static final int menu_delete = 2131624252;
    public static final int menu_clear = 2131624272;
    /**
     * action_bluetooth_help (2131624269) and action_about (2131624270) sit near the top of the
     * range, while action_help at 2131624254 is two above menu_delete (2131624252).
     */
    public static final int action_about = 2131624270;
    public static final int action_bluetooth_help = 2131624269;
    public static final int action_help = 2131624254;
    public static final int action_test = 2131624258;
    public static final int action_share = 2131624259;
    public static final int action_specify_source = 2131624273;
    public static final int ble_nav_drawer_item = 2131624190;
    public static final int nav_drawer_row_title = 2131624191;

    /**
     * gw_cannot_upgrade_line_1 and its companion are 2131624188 and 2131624189, just below
     * ble_nav_drawer_item (2131624190).
     */
    public static final int gw_cannot_upgrade_line_1 = 2131624188;

    public static final int gw_cannot_upgrade_line_2 = 2131624189;
    /**
     * From gw_help_about_version (2131624198) to gw_source_list_layout (2131624212), values rise
     * by one per field. The exceptions are 2131624208 and 2131624209, which belong to the
     * ble_details_units_ fields near the top.
     */
    public static final int location_perm_rationale = 2131624195;
    public static final int gw_getting_started_layout = 2131624193;
    public static final int gw_help_about_version = 2131624198;
    public static final int gw_help_about_usage = 2131624199;
    public static final int gw_help_ble_bugs = 2131624200;
    public static final int gw_help_ble_bugs1 = 2131624201;

    public static final int gw_help_ble_bugs_suggestion1 = 2131624202;
    public static final int gw_help_ble_bugs_suggestion2 = 2131624203;
    public static final int gw_help_ble_bugs_suggestion3 = 2131624204;
    public static final int gw_cycle_ble = 2131624205;
    public static final int gw_turn_off_wifi = 2131624206;
    public static final int contact_us = 2131624207;
    public static final int gw_update_spinner = 2131624210;
    public static final int gw_update_progress = 2131624211;
    public static final int gw_source_list_layout = 2131624212;

    /**
     * These two take 2131624213 and 2131624214, and tip_caption (2131624215) picks up directly
     * after them.
     */
    public static final int current_source_info = 2131624213;
    public static final int network_info = 2131624214;

    /**
     * Counting gw_calibration_action (2131623973), declared earlier, gw_calibration_details
     * (2131623970) through restore_defaults (2131623982) has no gaps. Each _row id is one below
     * its value id, as with slope_row 2131623978 and slope 2131623979.
     */
    public static final int gw_calibration_row = 2131623972;
    public static final int gw_calibration_title = 2131623971;
    public static final int gw_calibration_details = 2131623970;
    public static final int gw_calibration_date_row = 2131623974;
    public static final int gw_calibration_date = 2131623975;
    public static final int gw_calibration_equation_row = 2131623976;
    public static final int gw_calibration_equation = 2131623977;
    public static final int gw_calibration_slope_row = 2131623978;
    public static final int gw_calibration_slope = 2131623979;
    public static final int gw_calibration_intercept_row = 2131623980;
    public static final int gw_calibration_intercept = 2131623981;
    public static final int gw_calibration_restore_defaults = 2131623982;
    /**
     * In each ph_ pair the y field is one below the x field, as with ph_4_y_val 2131624164 and
     * ph_4_x_val 2131624165, so by value each pair reads y then x.
     */
    public static final int gw_calibration_ph_4_x_val = 2131624165;
    public static final int gw_calibration_ph_4_y_val = 2131624164;
    public static final int gw_calibration_ph_7_x_val = 2131624167;
    public static final int gw_calibration_ph_7_y_val = 2131624166;
    public static final int gw_calibration_ph_10_x_val = 2131624169;
    public static final int gw_calibration_ph_10_y_val = 2131624168;
    /**
     * The live voltage pair (2131624162, 2131624163) sits just below the ph_ fields.
     * gw_calibration_points_warning at 2131624170 comes right before main_executive_layout
     * (2131624171).
     */
    public static final int gw_calibration_live_voltage = 2131624162;
    public static final int gw_calibration_live_voltage_value = 2131624163;

}
