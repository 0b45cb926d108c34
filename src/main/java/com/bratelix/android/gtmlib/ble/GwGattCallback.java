/*
 * Receives GATT events for one GwGattClient, updates that client's connection state and forwards
 * each event to the client's listener. The client becomes CONNECTED on the link-up event while it
 * is connecting, or on a characteristic read that completes while it is still connecting. A
 * link-down event resets the client, which stops its timers, clears the device address, closes the
 * GATT handle and reports DISCONNECTED.
 */
package com.bratelix.android.gtmlib.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

class GwGattCallback extends BluetoothGattCallback {
    final GwGattClient client;

    GwGattCallback(GwGattClient client) {
        this.client = client;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.client.listener.onCharacteristicChanged(characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The watchdog is touched only when hasTimers reports every timer present, so a null timer
        // is never dereferenced.
        if (this.client.hasTimers())
            if (this.client.watchdog.isRunning()) this.client.watchdog.stop();

        // A read that completes while still CONNECTING promotes the client to CONNECTED and
        // notifies with status 0 before the read itself is forwarded.
        if (this.client.state.equals(ConnectionState.CONNECTING)) {
            this.client.state = ConnectionState.CONNECTED;
            this.client.listener.onConnectionStateChange(0, this.client.state);
        }

        this.client.listener.onCharacteristicRead(characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Write results arriving in any other state, such as DISCONNECTING, are not forwarded.
        if (this.client.state.equals(ConnectionState.CONNECTED)) {
            this.client.listener.onCharacteristicWrite(characteristic, status);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogSettings.log(LogCategory.WhistlePunk, "SJ2", "onConnectionStateChange for gwclient " + this + " with gatt " + gatt);

        client.log(("connection state change: connected? " + (newState == BluetoothProfile.STATE_CONNECTED)));

        // Only the connected and disconnected states are handled; the status argument is not
        // checked.
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                if (client.isConnecting()) {
                    if (client.hasTimers()) client.connectTimer.stop();
                    // The listener is notified twice, here with the state still CONNECTING and
                    // then by markConnected with CONNECTED.
                    client.notifyStateChanged();
                    client.markConnected();
                }
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                client.log("got DISCO from GATT");
                // resetToDisconnected sets DISCONNECTED again through close and notifies the
                // listener.
                client.state = ConnectionState.DISCONNECTED;
                client.resetToDisconnected();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.client.listener.onDescriptorWrite(descriptor, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        if (this.client.hasTimers())
            if (client.watchdog.isRunning()) client.watchdog.stop();

        this.client.listener.onServicesDiscovered(status);
    }
}
