/*
 * Finishes a reconnection by clearing the pending reconnect. For a connected BLE source it resets
 * the attempt count and closes a connect dialog when the host matches, restores the graph view
 * after a switch, and sets the data position. For LQS sources with no unsaved data it picks a
 * graph view from the graph count. Every path then ends reconnecting, updates the action bar and
 * the collection panel, and refreshes the executives.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static com.bratelix.android.sensor.LogSettings.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;

class ReconnectCompleteReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	ReconnectCompleteReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final GtmBaseActivity act = activity;

		log(LogCategory.Reconnect, null, "ALL CLEAR");

		act.getDataSource().setReconnectPending(false);
		act.bleDetailsEnabled = true;

		if (act.dataSource.isBleSource() && act.getDataSource().isConnected()) {
			if (TextUtils.equals(intent.getStringExtra("hostName"), act.dataSource.getHostName())) {
				act.attemptCount = 0;

				if (activity.getOpenDialog() instanceof SensorConnectDialog) {
					activity.dismissOpenDialog();
				}

			}

			// Any of the three flags sends the graph meter through re-enable and view restore;
			// bleSwitching and pendingFlag are cleared here, and gweaPending is cleared after the
			// view is set.
			if (activity.bleSwitching || activity.pendingFlag || activity.gweaPending) {
				activity.bleSwitching = activity.pendingFlag = false;
				GraphTableMeter graphTableMeter = (GraphTableMeter) activity.findExecutive(DisplayMode.GRAPH_1);
				graphTableMeter.onEnable(true);
				log(LogCategory.BtaSwitch, null,
						"current view state:  " + activity.getViewState());
				log(LogCategory.BtaSwitch, null,
						"prev view state: " + activity.graphViewState);

				// gweaPending, or a previous view of GRAPH_1 or NONE, restores one graph; GRAPH_2
				// restores two; any other saved view is restored as it was.
				if (activity.gweaPending || activity.graphViewState == DisplayMode.GRAPH_1 || activity.graphViewState == DisplayMode.NONE) {
					activity.setViewState(DisplayMode.GRAPH_1, false, true);
					graphTableMeter.spanFor(DisplayMode.GRAPH_1);
				} else if (activity.gweaPending || activity.graphViewState == DisplayMode.GRAPH_2 || activity.graphViewState == DisplayMode.NONE) {
					activity.setViewState(DisplayMode.GRAPH_2, false, true);
					graphTableMeter.spanFor(DisplayMode.GRAPH_2);

				} else {
					activity.setViewState(activity.graphViewState, false, true);
				}
				activity.gweaPending = false;
			}


			// A null auto id gives position -1.
			DataWorld.setPosition(act.dataSource.getAutoId() == null ? -1 : act.dataSource.getAutoId());
			if (act.dataSource.isRemoteSource() || act.dataSource.isRemoteSensorSource()) {
				activity.trySwitchDataViaLabel(act.dataSource.getLabel(), null, true);
			}

		} else if (act.dataSource.isLqsSource() || act.dataSource.isLqsSensorSource()) {
			if (!DataWorld.hasDataToSave(false)) {
				if (act.viewState.equals(DisplayMode.NONE)
						|| act.viewState
								.equals(DisplayMode.GRAPH_1)
						|| act.viewState
								.equals(DisplayMode.GRAPH_2)
						|| act.viewState
								.equals(DisplayMode.GRAPH_3)) {
					// Only an empty or graph view is replaced. A graph count of 3 gives GRAPH_3, 2
					// gives GRAPH_2, and any other count gives GRAPH_1.
					switch (activity.getGraphCount()) {
					case 3:
						act.setViewState(
								DisplayMode.GRAPH_3,
								false, false);
						break;
					case 2:
						act.setViewState(
								DisplayMode.GRAPH_2,
								false, false);
						break;
					default:
						act.setViewState(
								DisplayMode.GRAPH_1,
								false, false);
						break;
					}
				}
			}
		}

		act.reconnecting = false;
		act.updateActionBar();

		if (act.isDataCollectionOptionsVisible()) {
			DataCollectionPanel.setup((ViewGroup) act
					.findViewById(ViewIds.data_collection_options_layout),
					activity);
		}

		act.refreshExecutives();
		System.gc();
	}
}
