/*
 * Runs the wireless troubleshooting screen. onResume binds DataWorldService through
 * DataServiceConnection and registers the connectivity and "sourceConnected" receivers; onPause
 * undoes each of these and shuts down an unfinished BLE cycle. The Bluetooth control copies the
 * device identity into fields and calls startBleConnection, which hands this activity to a new
 * BleReconnector as its callbacks. Through those callbacks, showStartDialog takes the service
 * offline, and a failed reconnect or refreshAfterCollection dismisses the open dialog. The Wi-Fi
 * label is kept in step both by toggleWifi and by ConnectivityReceiver.
 */
package com.bratelix.android.gtmlib.help;

import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.ble.BleReconnector;
import com.bratelix.android.gtmlib.ble.ConnectionCallbacks;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.graphtablemeter.BluetoothDisabledDialog;
import com.bratelix.android.gtmlib.graphtablemeter.BluetoothRestartDialog;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.gtmlib.graphtablemeter.WifiToggleDialogFragment;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

/**
 * Troubleshooting screen for wireless links. It toggles Wi-Fi and cycles the data service's
 * Bluetooth LE connection through BleReconnector callbacks.
 */
public class HelpGwActivity extends DialogHostActivity implements ConnectionCallbacks {
	TextView wifiText;
	/**
	 * connected, deviceAddress and deviceName are package-private so BleCycleListener can write
	 * them from the data service's source device before a cycle starts.
	 */
	boolean connected;
	/**
	 * Replaced by a new reconnector on each cycle start; null until the first tap, which onPause
	 * checks before shutting it down.
	 */
	BleReconnector bleConnection;
	/**
	 * Set and cleared by DataServiceConnection, so it is null before binding completes and after a
	 * disconnect.
	 */
	DataWorldService dataService;
	String deviceAddress;
	String deviceName;
	
	/**
	 * Writes the message to the Recycle log category with the label "recycle".
	 */
	void logEvent(Object message) {
		LogSettings.log(LogCategory.Recycle, "recycle", message);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.gw_help_base_activity);
		
		TextView text = (TextView)this.findViewById(ViewIds.gw_help_ble_bugs);
		text.setMovementMethod(LinkMovementMethod.getInstance());

		wifiText = (TextView) findViewById(ViewIds.gw_turn_off_wifi);
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiText.setOnClickListener(new WifiToggleListener(this));
		// The starting label reflects the current Wi-Fi state; later changes arrive through
		// toggleWifi and the connectivity receiver.
		if (wifiManager.isWifiEnabled()) {
			wifiText.setText(StringResources.turn_off_wifi);
		}
		else {
			wifiText.setText(StringResources.turn_on_wifi);
		}
		View cycleBle = findViewById(ViewIds.gw_cycle_ble);
		cycleBle.setOnClickListener(new BleCycleListener(this));

		enableHomeUp();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	/**
	 * Flips the Wi-Fi state, shows a dialog built with the new state, and sets the label to the
	 * opposite action. For example, enabled Wi-Fi leads to setWifiEnabled(false), a dialog built
	 * with false, and the "turn on" label.
	 */
	final void toggleWifi() {
        WifiManager wifiManager =(WifiManager)getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
        	wifiManager.setWifiEnabled(false);
        	showDialog(WifiToggleDialogFragment.newInstance(false));
        	wifiText.setText(StringResources.turn_on_wifi);
        	
        } else {
        	wifiManager.setWifiEnabled(true);
        	showDialog(WifiToggleDialogFragment.newInstance(true));
        	wifiText.setText(StringResources.turn_off_wifi);
        }

    }
	
	private void enableHomeUp() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * These listeners are created once with the activity and reused, so the same instances are
	 * registered in onResume and unregistered in onPause.
	 */
	private final BroadcastReceiver reconnectReceiver = new ReconnectReceiver(this);
	
	private final ServiceConnection serviceConnection = new DataServiceConnection(this);
	private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
	
	@Override
	protected void onPause() {
		// The binding made in onResume is always released.
		unbindService(serviceConnection);
		unregisterReceiver(connectivityReceiver);
		android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(reconnectReceiver);
		// Only a cycle that exists and has not stopped is shut down, so pausing before any tap or
		// after a stopped cycle skips the shutdown.
		if (bleConnection != null && !bleConnection.cycleStopped) {
			bleConnection.shutdown();
		}
		super.onPause();
	}

	public boolean isBluetoothEnabled() {
		// A device without Bluetooth has a null default adapter, which counts as disabled.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	@Override
	protected void onResume() {
		// BIND_AUTO_CREATE starts the service if needed; dataService stays null until
		// onServiceConnected runs.
		bindService(new Intent(this, DataWorldService.class), serviceConnection, BIND_AUTO_CREATE);
		registerReceiver(connectivityReceiver,
				new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		// The local "sourceConnected" broadcast only produces a log entry through
		// ReconnectReceiver.
		android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(reconnectReceiver,
									 new IntentFilter("sourceConnected"));
		// The disabled dialog is shown again on every resume while Bluetooth is off.
		if (!isBluetoothEnabled()) {
			showDialog(BluetoothDisabledDialog.newInstance());
		}
		super.onResume();
	}
	
	final void startBleConnection() {
		// Each call builds a fresh reconnector over the current data service, replacing any
		// earlier one; this activity is passed in two positions.
		bleConnection = new BleReconnector(dataService, null, null, this, this);
		logEvent("RECYCLING: connected? " + dataService.isOnline());
		// The online state logged above is read before toggleBluetooth runs.
		bleConnection.toggleBluetooth();
	}

	/**
	 * This screen takes no action on the reconnect, collection-stop, pending-dialog or finish-UI
	 * callbacks.
	 */
	@Override
	public void reconnectDevice(BluetoothDevice device) {
	}

	@Override
	public void onBleReconnectFailed(String name, String address) {
		logEvent("onBleReconnectFailed");
		// A failed reconnect only logs and closes whatever dialog is open.
		dismissOpenDialog();
	}

	@Override
	public void onCollectionStop() {
	}

	@Override
	public void showPendingDialog() {
	}

	@Override
	public void onFinishUi() {
	}

	@Override
	public void showStartDialog() {
		// When the Bluetooth cycle starts, the data service is taken offline before the restart
		// dialog appears.
		if (dataService.isOnline()) {
			dataService.goOffline();
		}
		showDialog(BluetoothRestartDialog.newInstance());
	}

	@Override
	public void refreshAfterCollection() {
		// Completion of the cycle closes the open dialog.
		dismissOpenDialog();
	}
}
