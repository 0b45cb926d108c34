/*
 * Holds compile-time integer constants, one per named layout, roughly in alphabetical order of
 * name. Because they are static final ints, users copy the values at compile time, so a change
 * here only reaches classes that are recompiled. No two names share a value, which keeps each
 * layout distinguishable by its number alone.
 */
package com.bratelix.android.gtmlib;

public final class LayoutResources {
	/**
	 * Values rise by one from here but are not contiguous. Gaps show up later in the list, and any
	 * new entry needs a value that no other name uses.
	 */
	public final static int ab_left_layout = 2130968576;
	public final static int ab_prediction_edit = 2130968577;
	public final static int activity_vstsensor_setup = 2130968578;
	public final static int ble_details_dialog = 2130968579;
	public final static int ble_details_dialog_phone = 2130968580;
	/**
	 * A gap comes before this entry: the previous value ends in 580 and this one ends in 582, so
	 * 581 belongs to no name here.
	 */
	public final static int ble_source_row = 2130968582;
	public final static int ble_source_row_no_circle = 2130968583;
	/**
	 * Three values are skipped between ble_source_row_no_circle (ending 583) and this entry
	 * (ending 587).
	 */
	public final static int data_collection_events_mode_list_item = 2130968587;
	public final static int data_collection_options_view = 2130968588;
	public final static int diag_css_data_row = 2130968589;
	public final static int diag_graph_col_row = 2130968590;
	public final static int diag_sensor_data_row = 2130968591;
	public final static int diag_view_list_row = 2130968592;
	/**
	 * The jump from diag_view_list_row (ending 592) to this entry (ending 597) leaves four values
	 * without a name.
	 */
	public final static int ga_help_about_activity = 2130968597;
	public final static int ga_help_base_activity = 2130968598;
	public final static int gtm_graph = 2130968599;
	public final static int gtm_graph_activity = 2130968600;
	public final static int gtm_graph_coefficient = 2130968601;
	public final static int gtm_graph_create_helper_dialog = 2130968602;
	public final static int gtm_graph_helper_dialog = 2130968603;
	public final static int gtm_graph_options_dialog = 2130968604;
	public final static int gtm_graph_progress_dialog = 2130968605;
	public final static int gtm_graph_statistics_dialog = 2130968606;
	public final static int gtm_graph_table = 2130968607;
	public final static int gtm_graph_thumbnail = 2130968608;
	public final static int gtm_graph_y_axis_drawer_item = 2130968609;
	public final static int gtm_graph_y_axis_drawer_tab = 2130968610;
	public final static int gtm_gw_calibration = 2130968611;
	public final static int gtm_main_activity = 2130968612;
	public final static int gtm_meter_activity = 2130968613;
	public final static int gtm_meter_text = 2130968614;
	public final static int gtm_table_activity = 2130968615;
	public final static int gtm_table_column_edit = 2130968616;
	public final static int gtm_value = 2130968617;
	public final static int gtm_value_large = 2130968618;
	public final static int gtm_wifi_toggle_dialog = 2130968619;
	public final static int gw_cannot_update_firmware_dlg = 2130968620;
	public final static int gw_drawer_list_item = 2130968621;
	public final static int gw_getting_started = 2130968622;
	public final static int gw_help_about_activity = 2130968623;
	public final static int gw_help_base_activity = 2130968624;
	public final static int gw_units_list_item = 2130968625;
	public final static int gw_update_firmware_dlg = 2130968626;
	public final static int gwt_source_selector_activity = 2130968627;
	public final static int help_network_activity = 2130968628;
	public final static int help_quick_tips = 2130968629;
	public final static int help_tip_activity = 2130968630;
	public final static int keep_dialog = 2130968631;
	public final static int keep_edit_template = 2130968632;
	/**
	 * The step from keep_edit_template (ending 632) skips one value.
	 */
	public final static int nag_view = 2130968634;
	public final static int progress_view = 2130968635;
	public final static int specify_source_activity = 2130968636;
	/**
	 * The step from specify_source_activity (ending 636) skips one value. This entry and
	 * zxinglib_capture then close the list.
	 */
	public final static int start_up_dialog = 2130968638;
	public final static int zxinglib_capture = 2130968639;
}
