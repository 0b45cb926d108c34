package com.bratelix.android.gtmlib.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;

import java.util.List;
import java.util.UUID;

/**
 * <p>Class for communication with a Go Wireless GATT server.</p>
 */
@TargetApi(18)
public class GwGattClient {

    final RepeatingTimer watchdog = null;
    /**
     * Set to false by both connect methods before connecting; close sets it back only when it
     * closes a GATT handle.
     */
    private boolean closed = true;
    /**
     * Stays null when the constructor returns early or the listener is a null listener.
     */
    RepeatingTimer connectTimer = null;
    private RepeatingTimer pollTimer = null;

    /**
     * Must not be null: the constructor, hasTimers and every state change call it directly.
     */
    GattClientCallback listener = null;
    /**
     * Runs DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, then back to DISCONNECTED. Both
     * connect methods go ahead only from DISCONNECTED.
     */
    ConnectionState state = ConnectionState.DISCONNECTED;

    private String deviceAddress = null;

    private BluetoothGatt gatt = null;

    private final BluetoothGattCallback gattCallback = new GwGattCallback(this);

    private Context context = null;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    public GwGattClient(Context context, GattClientCallback listener) {
        // A missing Bluetooth service or adapter leaves bluetoothAdapter null, and every connect
        // call then returns false.
        log("creating a new gwclinet " + this);
        this.context = context;
        this.listener = listener;

        // For API level 18 and above, get a reference to BluetoothAdapter 
        // through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e("SJGWClient", "Unable to initialize BluetoothManager.");
                return;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e("SJGWClient", "Unable to obtain a BluetoothAdapter.");
            return;
        }

        // A null listener gets no timers, so hasTimers() is false and connects run without a
        // timeout.
        if (listener.isNullListener()) return;
        connectTimer = new RepeatingTimer(5000L, true);
        pollTimer = new RepeatingTimer(1000L, true);
        RepeatingTimer connectionTimer = new RepeatingTimer(1000L * 30, true);
        // Each poll tick resets the client unless it is already disconnected.
        pollTimer.setListener(new GattReconnectListener(this));
        connectionTimer.setListener(new ConnTestTimeoutListener(this));
    }

    void log(Object logThis) {
        LogSettings.log(LogCategory.Disco, "SJGWClient", logThis.toString());
        Log.d("VST", "gw client " + logThis.toString());
    }

    /*
        State management routines.
        */
    final void notifyStateChanged() {
        // The listener always receives 0 as the first argument from this method.
        this.listener.onConnectionStateChange(0, this.state);
    }

    /**
     * Synchronized because callers and GATT callbacks on the Bluetooth thread both reach it.
     * Clears the address, then close sets DISCONNECTED and notifies.
     */
    final synchronized void resetToDisconnected() {
        LogSettings.log(LogCategory.Regression, "SJ2", "gwClient Reset to disconnected");
        this.log("reset to disconnected gwclient");
        if (hasTimers()) this.pollTimer.stop();
        if (hasTimers()) this.connectTimer.stop();
        this.deviceAddress = null;
        this.close();
    }

    final void markConnected() {
        this.state = ConnectionState.CONNECTED;
        this.notifyStateChanged();
    }

    /**
     * Every timer use is guarded by this check.
     */
    final boolean hasTimers() {
        return !this.listener.isNullListener()
                && this.watchdog != null
                && this.connectTimer != null
                && this.pollTimer != null;
    }

    /**
     * Later callbacks and connects use the new context and listener.
     */
    public synchronized void setCallbacks(Context context, GattClientCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        return !(gatt == null) && gatt.readCharacteristic(ch);
    }

    public boolean setNotification(BluetoothGattCharacteristic ch, boolean b) {
        LogSettings.log(LogCategory.WhistlePunk, "SJGWClient", "set chara notifiy " + b);
        return !(gatt == null) && gatt.setCharacteristicNotification(ch, b);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor gd) {
        return !(gatt == null) && gatt.writeDescriptor(gd);
    }

    /**
     * <p>Initiates a connection to the GATT server on the Go Wireless Device for which we have an address.</p>
     *
     * @return true if the connection attempt was initiated.
     */
    public boolean connect(String address) {
        // The address is stored before getDevice, which reads it from the field.
        if (this.bluetoothAdapter == null) return false;
        if (this.state.equals(ConnectionState.DISCONNECTED) == false) return false;

        // look through the list of bluetooth devices for the one we want
        // to connect to.
        this.deviceAddress = address;
        // An address that is not a valid Bluetooth address makes getRemoteDevice throw
        // IllegalArgumentException.
        BluetoothDevice device = getDevice();
        if (device == null) return false;

        log("connecting gw client");
        this.closed = false;
        // autoConnect is false, so this is a direct connection attempt; its events arrive on
        // gattCallback.
        gatt = device.connectGatt(context, false, this.gattCallback);
        if (gatt == null || this.state.equals(ConnectionState.CONNECTING)) {
            log("remote device null in connect()");
            return false;
        }

        this.deviceAddress = address;
        this.state = ConnectionState.CONNECTING;
        // The state becomes CONNECTING only after connectGatt returns a handle.
        this.listener.onConnectionStateChange(0, state); // show us as attempting a connection.
        log("connecting to real device");

        // if the connection fails or times out, do resetToDisconnected()
        if (!hasTimers()) return true;
        this.connectTimer.setListener(new IdleCheckListener(this));
        this.connectTimer.start();
        return true;
    }

    /**
     * Same as connect, but the timeout timer is replaced by one of the given length with a retry
     * listener.
     */
    public boolean connectWithTimeout(String address, long timeoutInMilliseconds) {
        if (this.bluetoothAdapter == null) return false;
        if (this.state.equals(ConnectionState.DISCONNECTED) == false) return false;

        // look through the list of bluetooth devices for the one we want
        // to connect to.
        this.deviceAddress = address;
        BluetoothDevice device = getDevice();
        if (device == null) {
            log("remote device null in connect()");
            return false;
        }

        this.closed = false;
        gatt = device.connectGatt(this.context, false, this.gattCallback);
        if (gatt == null) return false;

        this.deviceAddress = address;
        this.state = ConnectionState.CONNECTING;
        this.listener.onConnectionStateChange(0, this.state); // show us as attempting a connection.
        log("connecting to real device");

        // if the connection fails or times out, do resetToDisconnected()
        if (hasTimers()) {

            // The new timer replaces the 5 s one, so its length also applies to later connect
            // calls.
            this.connectTimer = new RepeatingTimer(timeoutInMilliseconds, true);
            this.connectTimer.setListener(new RetryCheckListener(this));
            this.connectTimer.start();
        }

        return true;
    }

    public BluetoothDevice getDevice() {
        if (this.deviceAddress == null || bluetoothAdapter == null) return null;
        return bluetoothAdapter.getRemoteDevice(this.deviceAddress);
    }

    public BluetoothGattService getService(String serviceUuid) {
        if (gatt != null) return this.gatt.getService(UUID.fromString(serviceUuid));
        else log("GATT is null when getting service?");
        return null;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        return this.gatt != null && this.gatt.writeCharacteristic(ch);
    }

    public void discoverServices() {
        if (this.gatt != null) this.gatt.discoverServices();
    }

    public List<BluetoothGattService> getServices() {
        return this.gatt != null ? this.gatt.getServices() : null;
    }

    public void disconnect() {
        // While connecting, the client is reset at once. Otherwise it moves to DISCONNECTING and
        // waits for the GATT disconnect callback to finish the reset.
        if (this.state.equals(ConnectionState.CONNECTING)) {
            if (this.gatt != null) {
                log("gwclient calling disconnect() while connecting");
                this.gatt.disconnect();
            }

            this.resetToDisconnected();
        } else {
            this.state = ConnectionState.DISCONNECTING;
            this.notifyStateChanged();
            if (this.gatt != null) {
                log("gwclient calling disconnect()");
                this.gatt.disconnect();
            }
        }
    }

    /**
     * Always ends in DISCONNECTED with a notification, even when there is no handle to close. gatt
     * is cleared so a closed handle is never reused.
     */
    public void close() {
        if (gatt != null) {
            this.closed = true;
            gatt.close();
            gatt = null;
            log("gwclient calling close()");
        } else {
            log("GATT null when calling close()");
        }

        this.state = ConnectionState.DISCONNECTED;
        this.notifyStateChanged();
    }

    public boolean isConnected() {
        return this.state.equals(ConnectionState.CONNECTED);
    }

    public boolean isDisconnected() {
        return this.state.equals(ConnectionState.DISCONNECTED);
    }

    public boolean isConnecting() {
        return this.state.equals(ConnectionState.CONNECTING);
    }

    public boolean hasGatt() {
        return gatt != null;
    }
}
