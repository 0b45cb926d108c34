/*
 * Receives GATT client events for one GwtBleSource and turns them into calls on that owner, which
 * holds the shared state: connection state, the upgrade manager, the internal collector and the
 * data columns. A connect starts service discovery, and discovery either starts internal
 * collection or, on a non-zero status, runs a logged service check and disconnects. Notifications
 * feed measurement packets into DataWorld columns, pass OAD block requests to the upgrade manager
 * and report sensor id changes. The read, write and descriptor-write callbacks dispatch on
 * characteristic UUID, and each ends with owner.dequeueCommand() on success and failure alike.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothDevice;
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class GattCallback implements GattClientCallback {
    final GwtBleSource owner;

    GattCallback(GwtBleSource gwtBleSource) {
        owner = gwtBleSource;
    }


    /**
     * Runs directly from onServicesDiscovered or later from RetryCollectionTask. With status 0 it
     * starts internal collection unless collectionNotified is already set. Any other status runs a
     * diagnostic pass that logs every service, characteristic and descriptor, checks four required
     * services and then disconnects.
     */
    final void handleServicesDiscovered(int status) {
        boolean allServicesFound = true;
        // The lock is on this callback and is held through the one-second sleep below, so
        // concurrent calls run one at a time, each waiting out the other's sleep.
        synchronized (this) {
            // Arc devices wait one second before going on
            if (SensorUtils.isArcDevice(this.owner.context)) {
                Thread.yield();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the wait short: the stack trace is printed and the
                    // handler carries on.
                    e.printStackTrace();
                }
            }

            if (status == 0) {
                this.owner.logLink("internalCollectionRunning " + this.owner.collectionNotified);
                // Short-circuit: startInternalCollection is not called when collectionNotified is
                // true, and the failure is logged only when it is called and returns false.
                if (!this.owner.collectionNotified && !this.owner.startInternalCollection()) {
                    this.owner.logLink("Could not start internal data collection");
                }
            } else {
                // These are the four service UUIDs the check expects, the same four the loop below
                // labels in its log.
                Set<String> requiredServices = new HashSet<>();
                requiredServices.add("1a97c2f3-da04-11e2-b53a-00264aa53efc");
                requiredServices.add("0000180f-0000-1000-8000-00805f9b34fb");
                requiredServices.add("0000180a-0000-1000-8000-00805f9b34fb");
                requiredServices.add("1a97c2f2-da04-11e2-b53a-00264aa53efc");
                Set<String> foundServices = new HashSet<>();
                for (BluetoothGattService service : (List<BluetoothGattService>) this.owner.gattClient.getServices()) {
                    String serviceUuid = service.getUuid().toString();
                    foundServices.add(serviceUuid);
                    Log.w("GATT TEST", " GATT service uuid: " + serviceUuid);
                    if (serviceUuid.equals("1a97c2f3-da04-11e2-b53a-00264aa53efc")) {
                        Log.w("GATT TEST", "VST_GW_CONTROL_SERVICE_UUID");
                    } else if (serviceUuid.equals("0000180f-0000-1000-8000-00805f9b34fb")) {
                        Log.w("GATT TEST", "GATT_STD_BATTERY_LEVEL_SERVICE_UUID");
                    } else if (serviceUuid.equals("0000180a-0000-1000-8000-00805f9b34fb")) {
                        Log.w("GATT TEST", "GATT_STD_DEVICE_INFO_SERVICE_UUID");
                    } else if (serviceUuid.equals("1a97c2f2-da04-11e2-b53a-00264aa53efc")) {
                        Log.w("GATT TEST", "VST GO WIRELESS MEASUREMENT SERVICE");
                    }
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    // Computed once per service, so the inner loop adds the OAD log line only for
                    // characteristics of the control service.
                    boolean isControlService = service.getUuid().toString().equals("1a97c2f3-da04-11e2-b53a-00264aa53efc");
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        String characteristicUuid = characteristic.getUuid().toString();
                        Log.w("GATT TEST", ".     characteristic uuid: " + characteristicUuid);
                        if (isControlService) {
                            LogSettings.log(LogCategory.Oad, "OAD", ".     characteristic found: " + characteristicUuid);
                        }
                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                            Log.w("GATT TEST", ".            descriptor uuid: " + descriptor.getUuid());
                        }
                    }
                }
                // Any required UUID missing from foundServices fails the check, while extra
                // services are ignored. Matching compares lower-case strings as UUID.toString
                // produces them.
                for (String serviceUuid : requiredServices) {
                    if (!foundServices.contains(serviceUuid)) {
                        allServicesFound = false;
                        Log.w("GATT TEST", "Missing required service: " + serviceUuid);
                    }
                }
                Log.w("GATT TEST", "CONNECTION TEST " + (allServicesFound ? "PASSED" : "FAILED"));
                // The disconnect happens whether the check passed or failed; the result is only
                // logged.
                this.owner.handleDisconnect(true);
                Log.w("SMGWT", "onServicesDiscovered received: " + status);
            }
        }
    }

    @Override
    public void onServicesDiscovered(int status) {
        // On Arc devices handling is deferred to a PeriodicTimer built with 1000L that runs
        // RetryCollectionTask, and handleServicesDiscovered then sleeps another second itself, so
        // such devices wait on both. Other devices run the handler on the callback thread.
        if (SensorUtils.isArcDevice(this.owner.context)) {
            PeriodicTimer timer = new PeriodicTimer(1000L, true);
            timer.setSource(new RetryCollectionTask(this, status));
            timer.start();
        } else {

            handleServicesDiscovered(status);
        }
    }

    @Override
    public void onConnectionStateChange(int status, ConnectionState connectionState) {
        // Each state except DISCONNECTED is copied into owner.connectionState here; the
        // DISCONNECTED branch leaves it to handleDisconnect and closeGatt.
        LogSettings.log(LogCategory.Regression, "SJ2", "conn state change " + connectionState + " current state " + this.owner.connectionState);
        this.owner.logLink("conn state changed status " + status + " new state " + connectionState);
        if (ConnectionState.CONNECTED.equals(connectionState)) {
            this.owner.connectionState = ConnectionState.CONNECTED;
            this.owner.logLink("Connected to GATT server.");
            this.owner.notifySourceConnected();
            // Discovery is requested on every connect, and its result arrives in
            // onServicesDiscovered.
            this.owner.gattClient.discoverServices();
            // A connect seen while the upgrade manager expects a reconnect resets the upgrade.
            if (this.owner.upgradeManager.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
                this.owner.upgradeManager.reset();
            }
        } else if (ConnectionState.DISCONNECTED.equals(connectionState)) {
            // The state held before this event decides the flag. A drop seen while not
            // DISCONNECTING passes true, and a disconnect the owner began, already marked
            // DISCONNECTING, passes false. For example, CONNECTED followed by DISCONNECTED gives
            // handleDisconnect(true).
            this.owner.handleDisconnect(!this.owner.connectionState.equals(ConnectionState.DISCONNECTING));
            this.owner.closeGatt();
            if (this.owner.upgradeManager.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT)) {
                // Null is passed because no characteristic comes with a disconnect; it advances an
                // upgrade that was waiting for this disconnect.
                this.owner.upgradeManager.handleCharacteristic(null);
            }
        } else if (ConnectionState.DISCONNECTING.equals(connectionState)) {
            this.owner.connectionState = ConnectionState.DISCONNECTING;
        } else if (ConnectionState.CONNECTING.equals(connectionState)) {
            this.owner.connectionState = ConnectionState.CONNECTING;
        }

    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
        // Notifications are routed by UUID: the OAD block request goes to the upgrade manager,
        // measurement packets fill columns, and the sensor-id characteristic reports a new id. Any
        // other UUID is ignored.
        if (ch.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
            this.owner.upgradeManager.handleCharacteristic(ch);
        } else if (ch.getUuid().equals(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"))) {
            // The first measurement after idle re-attaches the source before the packet is
            // examined, even if its length is then rejected.
            if (this.owner.idle) {
                this.owner.idle = false;
                this.owner.onAttach();
            }

            byte[] bytes = ch.getValue();
            // Only 10-byte packets are used. Any other length is logged as an error and dropped,
            // leaving the columns untouched.
            if (10 == bytes.length) {
                // dataReady is raised only while no auto-id is pending. With one pending, the
                // column only gets creation time 0 below and no value is stored.
                if (this.owner.pendingAutoId == null) this.owner.dataReady = true;
                long timeStampPopulated = System.currentTimeMillis() / 1000L;
                DataColumn2 col0 = DataWorld.getColumn(DataSource.baseGroupId);
                DataColumn2 col1 = DataWorld.getColumn(GwtBleSource.dataSetId);
                DataColumn2 col2;
                // Live mode applies when not collecting or in event mode: the packet only updates
                // the live readout, and nothing is appended to any column.
                if (!this.owner.isCollecting() || DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
                    col2 = col1;
                    Double volts = this.owner.parseVoltage(bytes, col2);
                    double value = this.owner.calibrate(volts);
                    if (this.owner.pendingAutoId == null) {
                        col2.setLiveValue(value);
                        col2.setCreationTime(timeStampPopulated);
                        this.owner.pushValue(this.owner.sensor, value);
                        this.owner.notifyLiveReadout(this.owner.linkId);
                    } else col2.setCreationTime(0L);
                } else {
                    col2 = col1;
                    // In collection mode each byte is widened to an unsigned long. For example,
                    // byte 0xE8 (-24 as a Java byte) & 255 gives 232, so sign extension cannot
                    // corrupt the shifted timestamp.
                    long[] longs = new long[10];

                    for (int i = 0; i < 10; ++i) {
                        longs[i] = (long) (bytes[i] & 255);
                    }

                    // little-endian timestamp in bytes 2..9
                    long timestamp = longs[2] + (longs[3] << 8) + (longs[4] << 16) + (longs[5] << 24) + (longs[6] << 32) + (longs[7] << 40) + (longs[8] << 48) + (longs[9] << 56);
                    // A zero sampleStartTime means no start yet. The first packet's timestamp
                    // becomes the start and both columns are cleared, so the run's time axis
                    // begins at 0. MessageReceiver resets it to 0.
                    if (0L == this.owner.sampleStartTime) {
                        this.owner.sampleStartTime = timestamp;
                        col0.clear();
                        col2.clear();
                    }
                    // Relative time divided by 1000: a start of 5000 and a timestamp of 6500 give
                    // 1.5.
                    double dataTimestamp = (timestamp - this.owner.sampleStartTime) / 1E3D;
                    if (this.owner.pendingAutoId == null) {
                        col0.addValue(dataTimestamp);
                        col0.setValuesTimestamp(timeStampPopulated);
                        col0.setLiveValue(dataTimestamp);
                        col0.setCreationTime(timeStampPopulated);
                        Double volts = this.owner.parseVoltage(bytes, col2);
                        double value = this.owner.calibrate(volts);
                        col2.addValue(value);
                        col2.setValuesTimestamp(timeStampPopulated);
                        col2.setLiveValue(value);
                        col2.setCreationTime(timeStampPopulated);
                        // getValidSize() - 1 is the index of the value just appended, for example
                        // 4 after the fifth sample.
                        this.owner.notifyColumnsChanged(this.owner.dataSetIds, col2.getValidSize() - 1);
                        this.owner.pushValue(this.owner.sensor, value);
                    } else col2.setCreationTime(0L);
                }
                this.owner.logLink("onCharacteristicChanged for " + ch.getUuid() + " bytes " + this.owner.bytesToString(bytes));
            } else {
                Log.e("SMGWT", " onCharacteristicChanged incorrect # of bytes (expecting 10) " + this.owner.bytesToString(bytes));
            }
        } else if (ch.getUuid().equals(UUID.fromString("1a97c30d-da04-11e2-b53a-00264aa53efc"))) {
            // changed sensor id
            byte[] bytes = ch.getValue();
            // getChar reads two bytes as an unsigned 16-bit value, low byte first, so {0x34, 0x12}
            // gives 0x1234 = 4660. This path reports the id without comparing it to the current
            // one.
            int newId = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getChar();
            LogSettings.log(LogCategory.BtaSensor, null, "received sensor id changed " + newId);
            this.owner.notifySensorIdChanged(newId, true);
        }


    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic ch, int status) {
        // Successful reads go to a broadcast or handler by UUID. The firmware-version UUID is
        // tested first and handled by the trailing else with broadcastFirmwareVersion. A failed
        // read is only logged.
        if (status == 0) {
            this.owner.logLink("successfully read characteristic for " + ch.getUuid());
            byte[] bytes;
            if (!ch.getUuid().equals(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"))) {
                if (ch.getUuid().equals(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"))) {
                    this.owner.logLink("successfully read characteristic for battery");
                    this.owner.broadcastBatteryLevel(ch);
                } else if (ch.getUuid().equals(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"))) {
                    this.owner.logLink("successfully read characteristic for hw version");
                    this.owner.broadcastHardwareVersion(ch);
                } else if (ch.getUuid().equals(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"))) {
                    this.owner.logLink("successfully read characteristic for model number");
                    this.owner.broadcastModelNumber(ch);
                } else if (ch.getUuid().equals(UUID.fromString("1a97c304-da04-11e2-b53a-00264aa53efc"))) {
                    this.owner.logLink("successfully read characteristic for serial number");
                    this.owner.broadcastSerialNumber(ch);
                } else if (ch.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
                    this.owner.logOad("**&*&&**&*&*&*&*&*&*&***&*&*&");
                } else if (ch.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                    this.owner.logOad("**&*&&**&*&*&*&*&*&*&***&*&*&2");
                } else if (ch.getUuid().equals(UUID.fromString("1a97c30f-da04-11e2-b53a-00264aa53efc"))) {
                    // appending dds block
                    LogSettings.log(LogCategory.DDSRecord, null, "successfully read dds block, appending block");
                    // Each block read here is handed to internalCollector.receiveData. Together
                    // with onCharacteristicWrite this forms a loop, where a successful write to
                    // the record characteristic calls requestRecord.
                    this.owner.internalCollector.receiveData(ch.getValue());
                } else if (ch.getUuid().equals(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"))) {
                    LogSettings.log(LogCategory.DDSRecord, null, "successfully read sampling period uuid");
                    bytes = ch.getValue();
                    // The period read is only logged; nothing is stored from it.
                    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
                    LogSettings.log(LogCategory.DDSRecord, null, "period returned from read is returned " + SensorUtils.reverseBytes(buffer.getInt()) + " with bytes " + this.owner.bytesToString(ch.getValue()));
                } else if (ch.getUuid().equals(UUID.fromString("1a97c30d-da04-11e2-b53a-00264aa53efc"))) {
                    bytes = ch.getValue();
                    char sensorId = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getChar();
                    LogSettings.log(LogCategory.Regression, "SJ2", "sensor id chged src man: expecting " + this.owner.sensor.getSensorId() + " got " + (int) sensorId);
                    // Only an id that differs from the sensor's current one is reported, so
                    // re-reading an unchanged id sends no notification.
                    if (sensorId != this.owner.sensor.getSensorId().intValue()) {
                        LogSettings.log(LogCategory.Regression, "SJ2", "sensor id chged src man: expecting " + this.owner.sensor.getSensorId() + " got " + (int) sensorId);
                        this.owner.notifySensorIdChanged(Integer.valueOf(sensorId), true);
                    }

                    // During a reconnect the id is read once more through readSensorId, and the
                    // flag is cleared so that this second read does not start a third.
                    if (this.owner.reconnecting) {
                        this.owner.readSensorId(this.owner.linkId);
                        this.owner.reconnecting = false;
                    }
                } else {
                    bytes = ch.getValue();
                    this.owner.logLink("unknown characteristic read callback for " + ch.getUuid() + " values " + this.owner.bytesToString(bytes));
                }
            } else this.owner.broadcastFirmwareVersion(ch);

        } else {
            LogSettings.log(LogCategory.Link, null, "failed to read characteristic " + ch.getUuid());
            if (ch.getUuid().equals(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"))) {
                LogSettings.log(LogCategory.DDSRecord, null, "UNsuccessfully read sampling period uuid");
            }
        }

        // Runs after success and failure alike, so a failed read does not stop the owner's next
        // command from being dequeued.
        this.owner.dequeueCommand();
    }

    /**
     * Image transfer starts only after both notify descriptors, image notify and block request,
     * have been written. They may complete in either order, and the second one to finish triggers
     * sendHeader.
     */
    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        // The two flags record which descriptor has completed: awaitingDisconnect for image notify
        // and fastOadEnabled for block request. Each branch sets its own flag and sends the header
        // only if the other flag is already set.
        if (status == 0) {
            LogSettings.log(LogCategory.HiVoltage, null, "successfully wrote descriptor");
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            if (characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
                this.owner.upgradeManager.awaitingDisconnect = true;
                this.owner.logOad("successfully wrote descriptor for OAD IMAGE NOTIFY");
                if (this.owner.upgradeManager.fastOadEnabled) {
                    this.owner.upgradeManager.sendHeader();
                }
            } else if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                this.owner.upgradeManager.fastOadEnabled = true;
                this.owner.logOad("successfully wrote descriptor for OAD BLOCK REQUEST");
                if (this.owner.upgradeManager.awaitingDisconnect) {
                    this.owner.upgradeManager.sendHeader();
                }
            }

            LogSettings.log(LogCategory.HiVoltage, null, "successfully wrote descriptor for " + descriptor.getUuid() + " for char " + characteristic.getUuid().toString());
            this.owner.logLink("successfully wrote descriptor for " + descriptor.getUuid() + " for char " + characteristic.getUuid().toString());
        } else {
            // A failed write sets neither flag, so this call cannot lead to sendHeader.
            LogSettings.log(LogCategory.HiVoltage, null, "failed to write descriptor with error " + status);
            this.owner.logOad("failed write descriptor for " + descriptor.getUuid() + " status " + status);
            this.owner.logLink("failed write descriptor for " + descriptor.getUuid() + " status " + status);
        }

        this.owner.dequeueCommand();
    }

    @Override
    public boolean isNullListener() {
        return this.owner.hasObservers();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic ch, int status) {
        // Successful writes are followed up by UUID: a name write broadcasts the device's current
        // name, OAD writes advance the upgrade manager, a record write asks the collector for the
        // next record, and a sampling-period write either finishes a disconnect or announces that
        // collection started.
        if (status == 0) {
            this.owner.logLink("successfully wrote characteristic for " + ch.getUuid());
            if (ch.getUuid().equals(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"))) {
                BluetoothDevice device = this.owner.gattClient.getDevice();
                this.owner.broadcastNameChange(device.getName(), false);
            } else if (ch.getUuid().equals(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"))) {
                this.owner.logOad("Successfully reqwuested fast OAD");
                // The same fast-OAD write completes two upgrade steps. While requesting fast OAD
                // the characteristic is passed on, and while setting its values null is passed. In
                // any other state only the log line runs.
                if (this.owner.upgradeManager.state.equals(UpgradeState.STATE_REQUESTING_FAST_OAD)) {
                    this.owner.upgradeManager.handleCharacteristic(ch);
                } else if (this.owner.upgradeManager.state.equals(UpgradeState.STATE_SETTING_FAST_OAD_VALUES)) {
                    this.owner.upgradeManager.handleCharacteristic(null);
                }
            } else if (ch.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
                this.owner.logOad("successfully wrote characteristic for image notify " + ch.getUuid());
                this.owner.upgradeManager.handleCharacteristic(ch);
            } else if (ch.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                this.owner.logOad("successfully wrote characteristic for block request " + ch.getUuid());
                this.owner.upgradeManager.handleCharacteristic(ch);
            } else if (ch.getUuid().equals(UUID.fromString("1a97c30e-da04-11e2-b53a-00264aa53efc"))) {
                // write to dds record
                // start reading block
                LogSettings.log(LogCategory.DDSRecord, null, "successfully wrote to dds record, reading next block");

                this.owner.internalCollector.requestRecord();
            } else if (ch.getUuid().equals(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"))) {
                // A disconnecting owner takes precedence: the GATT is closed and no
                // collection-started broadcast is sent, even while collecting.
                if (this.owner.disconnecting) {
                    LogSettings.log(LogCategory.Regression, "SJ2", "finishing disco current_state " + this.owner.connectionState);
                    this.owner.closeGatt();
                } else if (this.owner.isCollecting()) {
                    this.owner.broadcastCollectionStarted();
                }

            }
        } else {
            if (ch.getUuid().equals(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"))) {

                // A failed name write is reported with a null name and the error flag true; the
                // other failures are only logged.
                this.owner.broadcastNameChange(null, true);
            } else if (ch.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
                this.owner.logOad("OAD IMAGE NOTIFY WRTE FAIELD");
            } else if (ch.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                this.owner.logOad("OAD IMAGE BLOCK REQUEST FAIELD");
            } else if (ch.getUuid().equals(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"))) {
                this.owner.logOad("FAST OAD REQUEST FAIELD");
            } else if (ch.getUuid().equals(UUID.fromString("1a97c30e-da04-11e2-b53a-00264aa53efc"))) {
                LogSettings.log(LogCategory.DDSRecord, null, "failed to write to dds record");
            } else if (ch.getUuid().equals(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"))) {
                LogSettings.log(LogCategory.DDSRecord, null, "unsuccessfully wrote to sampling period uuid");
            }
            this.owner.logLink("failed write characteristic for " + ch.getUuid() + " status " + status);
        }

        // As in the other callbacks, this runs on every outcome.
        this.owner.dequeueCommand();
    }
}
