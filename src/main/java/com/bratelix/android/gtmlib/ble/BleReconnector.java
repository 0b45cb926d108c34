/*
 * Reconnects to a Bluetooth sensor by power-cycling the adapter. toggleBluetooth turns the adapter
 * off, or on if it was off. BluetoothStateReceiver turns it back on at STATE_OFF. At STATE_ON it
 * registers the discovery receivers and starts either a BLE scan or classic discovery, together
 * with the repeating ReconnectTimerTask. Whichever receiver sees the target first calls
 * reconnectDevice and shutdown. The timer task gives up after its retry limit. Fields are
 * package-private so these helper classes can share the cycle's state.
 */
package com.bratelix.android.gtmlib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;

public class BleReconnector {

	/**
	 * Starts as true, becomes false in initialize, and is set back to true by stopCycle. shutdown
	 * checks it so receivers are unregistered only once, because Android's unregisterReceiver
	 * throws for a receiver that is not registered.
	 */
	public boolean cycleStopped = true;
	BleScanner connection;
	RepeatingTimer reconnectTimer;
	/**
	 * restartBluetooth marks a power cycle this object started. It makes STATE_OFF re-enable the
	 * adapter and STATE_ON begin searching, and STATE_ON clears it. receiversRegistered becomes
	 * true at STATE_ON, after the discovery receivers are registered.
	 */
	boolean restartBluetooth, receiversRegistered = false;
	boolean reconnectEnabled;
	String deviceName, deviceAddress;
	BluetoothDevice device;
	private final BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);
	final BroadcastReceiver deviceReceiver = new DeviceDiscoveryReceiver(this);
	final BroadcastReceiver bleReceiver = new BleDeviceReceiver(this);
	final ConnectionCallbacks callbacks;
	DataWorldService handler;
	DialogHostActivity context;
	/**
	 * True when there is an address or device to search for. When it is false, STATE_ON only
	 * refreshes and shuts down.
	 */
	boolean hasTarget;
	
	public BleReconnector(DataWorldService handler, String name, String address, ConnectionCallbacks callbacks, DialogHostActivity context) {
		this.callbacks = callbacks;
		this.context = context;
		this.handler = handler;
		reconnectEnabled = handler.isSensorSupported();
		
		// The target is chosen in order. An online handler supplies its source device. Otherwise a
		// non-null name is used together with its address. Otherwise there is no target. For
		// example, offline with name "X" and a null address gives hasTarget true with no device
		// and no address, so toggleBluetooth fails at once.
		if (handler.isOnline()) {
			device = (BluetoothDevice) handler.getSourceData();
			deviceName = device.getName();
			deviceAddress = device.getAddress();
			hasTarget = true;
		} else if (name != null) {
			hasTarget = true;
			deviceName = name;
			deviceAddress = address;
		} else {
			hasTarget = false;
		}
		
		// Construction registers the state receiver right away, so every instance needs shutdown
		// or stopCycle to unregister it.
		initialize();
	}

	void log(Object obj) {
		LogSettings.log(LogCategory.Recycle, null, obj);
	}

	private void initialize() {
		context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		// The timer is created here but not started. BluetoothStateReceiver starts it at STATE_ON,
		// once searching begins.
		reconnectTimer = new RepeatingTimer(2500, true);
		reconnectTimer.setListener(new ReconnectTimerTask(this));
		cycleStopped = false;
	}

	protected BleScanner createConnection(Context context) {
		// API level 21 and above gets ModernBleScanner. Older devices get BleScanner with false.
		return (Build.VERSION.SDK_INT >= 21 ? new ModernBleScanner(context): new BleScanner(context, false));
	}

	public void stopCycle() {
		reconnectTimer.stop();
		context.unregisterReceiver(stateReceiver);
		// The discovery receivers are unregistered only if STATE_ON registered them. The state
		// receiver is always unregistered, since initialize registered it.
		if (receiversRegistered) {
			context.unregisterReceiver(deviceReceiver);
			LocalBroadcastManager.getInstance(context).unregisterReceiver(bleReceiver);
		}
		
		receiversRegistered = false;
		cycleStopped = true;
	}

	/**
	 * Shuts down the cycle. It can be reached from several receivers and from the timer task, and
	 * calling it again is harmless because the scan stop is null-checked and stopCycle runs only
	 * while cycleStopped is false.
	 */
	public void shutdown() {
		log("STOPPING");
		if (connection != null) {
			connection.stopIfScanning();
		}
		
		// Cancels classic discovery left running by the non-BLE search path.
		if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}
		
		reconnectTimer.stop();
		if (!cycleStopped) {
			stopCycle();
		}
	}
	
	public void toggleBluetooth() {
		// Fails early when a target exists but there is neither a device nor an address to match
		// against.
		if (hasTarget && device == null && deviceAddress == null) {
			log("can't get remote device for " + deviceAddress + " and name " + deviceName + " to reconnect to. bailing out on ble cycle");
			callbacks.onBleReconnectFailed(deviceName, deviceAddress);
			shutdown();
		} else {
			callbacks.showStartDialog();
			
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Set before the adapter changes state, so the resulting broadcast finds the flag
			// already set.
			restartBluetooth = true;
			// An enabled adapter goes off first, and STATE_OFF turns it back on. A disabled
			// adapter is enabled directly and goes straight to STATE_ON.
			if (adapter.isEnabled()) {
				adapter.disable();
			} else {
				adapter.enable();
			}
		}
	}
}
