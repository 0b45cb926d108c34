/*
 * Handles GATT client events for a GoWirelessHeartRateSource and writes the results back into that
 * source and into DataWorld columns. A change to CONNECTED notifies the source and starts service
 * discovery. Discovery results go to checkRequiredServices, which runs behind a timer on devices
 * where SensorUtils.isArcDevice holds. Heart rate notifications are parsed and appended to the
 * time and heart rate columns while collecting; otherwise they are only shown live. The read,
 * write and descriptor-write callbacks each end with removeCompletedCommand, whatever the status.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.bratelix.android.gtmlib.ble.ConnectionState;
import com.bratelix.android.gtmlib.ble.GattClientCallback;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.PeriodicTimer;
import com.bratelix.android.sensor.SensorUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class GattCallback3 implements GattClientCallback {
    final GoWirelessHeartRateSource sensor;

    GattCallback3(GoWirelessHeartRateSource sensor) {
        this.sensor = sensor;
    }

    /**
     * On success, starts heart rate notifications unless collectionNotified is already set. On any
     * other status, logs every service, characteristic and descriptor found, and checks the found
     * service UUIDs against four required ones. It logs PASSED or FAILED and then disconnects the
     * source whatever the outcome.
     */
    final void checkRequiredServices(int status) {
        // Synchronizing on this callback keeps a timer-driven run and a direct run from executing
        // the check at the same time.
        synchronized (this) {
            // Arc devices also yield and sleep here, on top of any timer delay set up by
            // onServicesDiscovered; an interrupt is only printed and the check goes on.
            if (SensorUtils.isArcDevice(sensor.context)) {
                Thread.yield();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A false return from startHeartRateNotifications is only logged; the connection
                // is left as it is.
                if (!sensor.collectionNotified) {
                    if (!sensor.startHeartRateNotifications()) {
                        Log.w("VST", "Could not start internal data collection");
                    }
                }
            } else {
                // result starts true and is cleared by any missing required service; it only
                // decides the PASSED or FAILED log line.
                boolean result = true;
                Set<String> requiredServiceUUIDs = new HashSet<>();
                // Service for doing firmware updates (OAD)
                requiredServiceUUIDs.add("1a97c2f3-da04-11e2-b53a-00264aa53efc");

                // Standard Bluetooth SIG services.
                // Battery Level and Device Information Services
                requiredServiceUUIDs.add("0000180f-0000-1000-8000-00805f9b34fb");
                requiredServiceUUIDs.add("0000180a-0000-1000-8000-00805f9b34fb");

                // Bratelix measurement service
                requiredServiceUUIDs.add("1a97c2f2-da04-11e2-b53a-00264aa53efc");

                // Holds UUID.toString output, which is lowercase, so it can be compared directly
                // with the lowercase required strings.
                Set<String> foundServiceUUIDs = new HashSet<>();

                for (BluetoothGattService s : sensor.gattClient.getServices()) {
                    String uuid = s.getUuid().toString();
                    foundServiceUUIDs.add(uuid);

                    // TEST CODE
                    Log.w("GATT TEST", " GATT service uuid: " + uuid);
                    if (uuid.equals("1a97c2f3-da04-11e2-b53a-00264aa53efc")) {
                        Log.w("GATT TEST", "VST_GW_CONTROL_SERVICE_UUID");
                    } else if (uuid.equals("0000180f-0000-1000-8000-00805f9b34fb")) {
                        Log.w("GATT TEST", "GATT_STD_BATTERY_LEVEL_SERVICE_UUID");
                    } else if (uuid.equals("0000180a-0000-1000-8000-00805f9b34fb")) {
                        Log.w("GATT TEST", "GATT_STD_DEVICE_INFO_SERVICE_UUID");
                    } else if (uuid.equals("1a97c2f2-da04-11e2-b53a-00264aa53efc")) {
                        Log.w("GATT TEST", "VST GO WIRELESS MEASUREMENT SERVICE");
                    }

                    List<BluetoothGattCharacteristic> chars = s.getCharacteristics();

                    boolean isFwUpdateService = s.getUuid().toString().equals("1a97c2f3-da04-11e2-b53a-00264aa53efc");
                    for (BluetoothGattCharacteristic chara : chars) {
                        String characteristicUuid = chara.getUuid().toString();
                        Log.w("GATT TEST", ".     characteristic uuid: " + characteristicUuid);
                        if (isFwUpdateService) {
                            LogSettings.log(LogCategory.Oad, "OAD",".     characteristic found: " + characteristicUuid);
                        }

                        // TEST CODE
                        List<BluetoothGattDescriptor> descrs = chara.getDescriptors();
                        for (BluetoothGattDescriptor descr : descrs) {
                            Log.w("GATT TEST", ".            descriptor uuid: " + descr.getUuid());
                        }
                    }
                }

                // Every required UUID is checked, so each missing one is logged, not only the
                // first.
                for (String uuid : requiredServiceUUIDs) {
                    if (!foundServiceUUIDs.contains(uuid)) {
                        Log.w("GATT TEST", "Missing required service: " + uuid);
                        result = false;
                    }
                }

                Log.w("GATT TEST", "CONNECTION TEST " + (result ? "PASSED" : "FAILED"));
                sensor.handleDisconnect(true);

                Log.w("SMGWT", "onServicesDiscovered received: " + status);
            }
        }
    }

    @Override
    public void onServicesDiscovered(int status) {
        // Arc devices hand the check to a PeriodicTimer created with 1000 and true, whose
        // DelayedServicesTask carries the status; other devices run it on the calling thread.
        if (SensorUtils.isArcDevice(sensor.context)) {
            PeriodicTimer timer = new PeriodicTimer(1000, true);

            timer.setSource(new DelayedServicesTask(this, status));

            timer.start();
        } else {
            checkRequiredServices(status);
        }
    }

    /**
     * Copies CONNECTED, DISCONNECTING and CONNECTING into sensor.connectionState; this method does
     * not assign it on DISCONNECTED. On CONNECTED the source is notified before service discovery
     * is requested.
     */
    @Override
    public void onConnectionStateChange(int status, ConnectionState newState) {
        sensor.logDebug("conn state changed status " + status + " new state " + newState);
        if (ConnectionState.CONNECTED.equals(newState)) {
            sensor.connectionState = ConnectionState.CONNECTED;
            sensor.logDebug("Connected to GATT server.");
            sensor.notifySourceConnected();
            sensor.gattClient.discoverServices();
        } else if (ConnectionState.DISCONNECTED.equals(newState)) {
            // The argument is false only when the previous state was DISCONNECTING. For example,
            // CONNECTED followed by DISCONNECTED calls handleDisconnect(true). Data sets are reset
            // in both cases.
            sensor.handleDisconnect(!sensor.connectionState.equals(ConnectionState.DISCONNECTING));
            sensor.resetDataSets();
        } else if (ConnectionState.DISCONNECTING.equals(newState)) {
            sensor.connectionState = ConnectionState.DISCONNECTING;
        } else if (ConnectionState.CONNECTING.equals(newState)) {
            sensor.connectionState = ConnectionState.CONNECTING;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Only the characteristic with this fixed UUID is handled; notifications from any other
        // characteristic are ignored.
        if (characteristic.getUuid().equals(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"))) {
            // interpret the bytes:
            byte[] data = characteristic.getValue();
            sensor.sourceConnected = true;
            // creationTime is in whole seconds, while the elapsed time below is worked out from
            // milliseconds.
            long creationTime = System.currentTimeMillis()/1000;
            // Both columns are found through static ids, the time column by DataSource.baseGroupId
            // and the heart rate column by heartRateDataSetId; SensorNameReceiver can replace
            // either id.
            DataColumn2 xColumn = DataWorld.getColumn(DataSource.baseGroupId);

            DataColumn2 dataColumn = DataWorld.getColumn(GoWirelessHeartRateSource.heartRateDataSetId);

            // Ok, below we take the heart rate reading, and add it to the 2 data sets in GTM: time and heart rate.
            // Added to the time data set is "x", that is elapsed time in seconds and milliseconds, unless in event
            // mode, in which case the time dataset is not used.

            if (sensor.isCollecting() && !DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
                // In collecting, non-event mode a parsed reading is appended to both columns; a
                // null parse appends nothing and sends no change notice.
                Double heartRate = sensor.parseHeartRate(data, dataColumn);
                if (heartRate != null) {
                    long currentTime = System.currentTimeMillis();

                    // A sampleStartTime of 0 marks the first sample of a run: the start is set to
                    // now and both columns are emptied, so the first x is 0.
                    if (0 == sensor.sampleStartTime) {
                        sensor.sampleStartTime = currentTime;
                        xColumn.clear();
                        dataColumn.clear();
                    }
                    // x is 'elapsed time'
                    double x = (currentTime - sensor.sampleStartTime)/1000.0;
                    // x is seconds since sampleStartTime; for example, a reading 2500 ms after the
                    // first gives x = 2.5.
                    xColumn.addValue(x);
                    xColumn.setValuesTimestamp(creationTime);
                    xColumn.setLiveValue(Double.valueOf(x));
                    xColumn.setCreationTime(creationTime);

                    // The live value adds the source's getValue() as an offset, while the column
                    // stores the raw reading. With getValue() of 2 and a reading of 70, the column
                    // stores 70 and the live value is 72. A null getValue() gives an offset of 0.
                    float offset = 0;
                    if(sensor.getValue() != null) {
                        offset = sensor.getValue().floatValue();
                    }
                    dataColumn.addValue(heartRate);
                    dataColumn.setValuesTimestamp(creationTime);
                    dataColumn.setLiveValue(Double.valueOf(offset+heartRate));
                    dataColumn.setCreationTime(creationTime);
                    sensor.pushValue(sensor.sensor, heartRate);
                    sensor.notifyColumnsChanged(sensor.dataSetIds, dataColumn.getValidSize() - 1);
                }
            } else {
                // Outside collection, or in event mode, nothing is appended and only the live
                // value and creation time change; the live-readout notice is sent even when
                // parsing returns null.
                Double heartRate = sensor.parseHeartRate(data, dataColumn);
                if (heartRate != null) {
                    dataColumn.setLiveValue(heartRate);
                    dataColumn.setCreationTime(creationTime);
                    sensor.pushValue(sensor.sensor, heartRate);
                }
                sensor.notifyLiveReadout(sensor.sensorName);
            }

            String info = "onCharacteristicChanged for " + characteristic.getUuid() + " bytes " + sensor.bytesToString(data);
            sensor.logDebug(info);
            return;
        }

    }

    /**
     * A successful read is dispatched by characteristic UUID to the matching broadcast or battery
     * handler, and a failed read is only logged. removeCompletedCommand runs after both outcomes.
     */
    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"))) {
                sensor.broadcastFirmwareVersion(characteristic);
            } else if (characteristic.getUuid().equals(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"))) {
                sensor.handleBatteryCharacteristic(characteristic);
            } else if (characteristic.getUuid().equals(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"))) {
                sensor.broadcastHardwareVersion(characteristic);
            } else if (characteristic.getUuid().equals(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"))) {
                sensor.broadcastModelNumber(characteristic);
            } else if (characteristic.getUuid().equals(UUID.fromString("1a97c304-da04-11e2-b53a-00264aa53efc"))) {
                sensor.broadcastSerialNumber(characteristic);
            } else {
                final byte[] data = characteristic.getValue();
            }
        } else {
            String msg = "failed read characteristic for " + characteristic.getUuid() + " status " + status;
            sensor.logDebug(msg);
        }

        sensor.removeCompletedCommand();
    }

    /**
     * Descriptor writes are only logged, whether they succeed or fail, before the completed
     * command is removed.
     */
    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            String msg = "successfully wrote descriptor for " + descriptor.getUuid() + " for char " + characteristic.getUuid().toString();
            sensor.logDebug(msg);
        } else {
            String msg = "failed write descriptor for " + descriptor.getUuid() + " status " + status;
            sensor.logDebug(msg);
        }

        sensor.removeCompletedCommand();
    }

    @Override
    public boolean isNullListener() {
        return sensor.hasObservers();
    }

    /**
     * As with reads and descriptor writes, the command is removed even after a failed status.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            sensor.logDebug("successfully wrote characteristic for " + characteristic.getUuid());
        } else {
            sensor.logDebug("failed write characteristic for " + characteristic.getUuid() + " status " + status);
        }

        sensor.removeCompletedCommand();
    }
}
