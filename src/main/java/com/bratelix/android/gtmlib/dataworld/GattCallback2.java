/*
 * Receives GATT client events for one temperature source and turns them into changes on that
 * source: connection state, service checks, temperature samples, device-information reads and
 * firmware-upgrade steps. A connect records the state, announces the connection and requests
 * service discovery. Discovery leads to checkServices, either at once or, on ARC devices, through
 * a one-second timer and a DelayedServicesCheck. Temperature notifications of ten bytes are
 * decoded into a relative time and a temperature. While collecting, both are appended to the
 * shared DataWorld columns; otherwise the temperature only updates the live readout. The read,
 * descriptor-write and characteristic-write callbacks each end by calling dequeueAndContinue on
 * the source, on success and failure alike. All mutable state lives on the source, and this class
 * keeps only the reference to it.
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class GattCallback2 implements GattClientCallback {
    /**
     * The source whose fields every callback reads and writes; it is set once in the constructor.
     */
    final GwtTemperatureSource device;
    GattCallback2(GwtTemperatureSource source) {
        device = source;
    }
    // Status 0 checks the internal collection; any other status lists the discovered
    // services and verifies that the required ones are present.
    final void checkServices(int i) {
        int passed = 1;
        List<BluetoothGattCharacteristic> characteristics;
        Set<String> requiredServices;

        // The whole check runs under this object's lock, so a timer-driven call and a direct call
        // never interleave.
        synchronized(this) {

            // On ARC devices the check waits one more second here, on top of the one-second timer
            // used by onServicesDiscovered. An interrupt only prints its stack trace, and the
            // check then goes on.
            if ( SensorUtils.isArcDevice(device.context)) {
                int dataPeriod = 1000;
                Thread.yield();
                try {
                    Thread.sleep(dataPeriod);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Any nonzero status runs the connection test and then returns, so the
            // internal-collection start below is skipped.
            if (i != 0) {
                // The four service UUIDs the test expects, written in lowercase to match the form
                // UUID.toString() produces.
                requiredServices = new HashSet<String>();
                requiredServices.add("1a97c2f3-da04-11e2-b53a-00264aa53efc"); // control
                requiredServices.add("0000180f-0000-1000-8000-00805f9b34fb"); // battery
                requiredServices.add("0000180a-0000-1000-8000-00805f9b34fb"); // device info
                requiredServices.add("1a97c2f2-da04-11e2-b53a-00264aa53efc"); // measurement

                Set<String> uuids = new HashSet<String>();

                // Logs each discovered service with its characteristics and their descriptors, and
                // collects the service UUID strings for the comparison below.
                for (BluetoothGattService gattService : device.gattClient.getServices()) {
                    String uuid = gattService.getUuid().toString();
                    uuids.add(uuid);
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
                    characteristics = gattService.getCharacteristics();
                    // Characteristics of the service logged as the control service are also
                    // written to the OAD log category.
                    boolean isBootLoader = gattService.getUuid().toString().equals("1a97c2f3-da04-11e2-b53a-00264aa53efc");
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        String uuid2 = characteristic.getUuid().toString();

                        Log.w("GATT TEST", ".     characteristic uuid: " + uuid2);
                        if (isBootLoader) {
                            LogSettings.log(LogCategory.Oad, "OAD", ".     characteristic found: " + uuid2);
                        }
                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                            Log.w("GATT TEST", ".            descriptor uuid: " + descriptor.getUuid());
                        }
                    }
                }
                // A missing service only sets passed to 0 and logs a line. The handleDisconnect call
                // below still receives true.
                for (String uuid: requiredServices) {
                    if ( !uuids.contains(uuid)) {
                        passed = 0;
                        Log.w("GATT TEST", "Missing required service: " + uuid);
                    }
                }

                // Example: if only the battery service is absent, one "Missing required service"
                // line is logged and the result reads FAILED.
                Log.w("GATT TEST", "CONNECTION TEST " + ((passed != 0) ? "PASSED" : "FAILED"));
                device.handleDisconnect(true);
                Log.w("SMGWT", "onServicesDiscovered received: " + i);


                return;
            }
            // With status 0, internal collection is started only when the source has not yet been
            // notified of collection. A false return from startInternalCollection is logged and
            // nothing else happens.
            device.logDebug("internalCollectionRunning " + device.collectionNotified);
            if (!device.collectionNotified && !device.startInternalCollection()) {
                device.logDebug("Could not start internal data collection");
            }
        }
    }
    /**
     * The discovery status is passed through unchanged, so it decides later whether checkServices
     * runs the connection test or starts collection.
     */
    @Override
    public void onServicesDiscovered(int i) {
        // on ARC devices the services check runs after a delay
        if (SensorUtils.isArcDevice(device.context)) {
            // The timer has a 1000 ms period, and its listener is the DelayedServicesCheck built
            // below, which carries this callback and the status.
            PeriodicTimer timer = new PeriodicTimer(1000L, true);
            DelayedServicesCheck servicesCheck = new DelayedServicesCheck(this, i);
            timer.setSource(servicesCheck);
            timer.start();
            return;
        }
        // Off ARC devices, checkServices runs at once on the callback thread.
        checkServices(i);
    }

    /**
     * Copies the reported state into device.connectionState, except on DISCONNECTED. On
     * DISCONNECTED the previous state is read first to decide what handleDisconnect receives.
     */
    @Override
    public void onConnectionStateChange(int i, ConnectionState connectionState) {
        device.logDebug("conn state changed status " + i + " new state " + connectionState);
        if (ConnectionState.CONNECTED.equals(connectionState)) {
            device.connectionState = ConnectionState.CONNECTED;
            device.logDebug("Connected to GATT server.");
            device.notifySourceConnected();
            // Service discovery is requested on every connect, and its result arrives in
            // onServicesDiscovered.
            device.gattClient.discoverServices();
            // A reconnect that the firmware upgrader was waiting for resets the upgrader.
            if (device.firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
                device.firmwareUpgrader.reset();
            }
        }
        else if (ConnectionState.DISCONNECTED.equals(connectionState)) {
            // handleDisconnect gets false only when DISCONNECTING was recorded first. CONNECTED
            // followed by DISCONNECTED passes true, while DISCONNECTING followed by DISCONNECTED
            // passes false.
            device.handleDisconnect(!device.connectionState.equals(ConnectionState.DISCONNECTING));
            device.resetDataSets();
            // If the upgrader was expecting this disconnect, it is advanced with a null
            // characteristic.
            if (device.firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT)) {
                device.firmwareUpgrader.handleCharacteristic(null);
            }
        }
        else if (ConnectionState.DISCONNECTING.equals(connectionState)) {
            device.connectionState = ConnectionState.DISCONNECTING;
        }
        else if (ConnectionState.CONNECTING.equals(connectionState)) {
            device.connectionState = ConnectionState.CONNECTING;

        }
    }

    /**
     * Notifications on the characteristic that the descriptor callback logs as the OAD block
     * request go to the firmware upgrader. Every other UUID is treated as a temperature packet.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000")))
        {
            device.firmwareUpgrader.handleCharacteristic(characteristic);
        }
        else
        {
            long[] valueBytes;
            DataColumn2 valueTemperatureColumn;
            DataColumn2 relativeTimeColumn;
            double relativeTime;
            Double valueTemperature;
            Long lastUpdateSecs;
            // onAttach runs once per connection, because the flag is cleared before the call.
            if(device.disconnected) {
                device.disconnected = false;
                device.onAttach();
            }

            byte[] buffer = characteristic.getValue();
            // Only packets of exactly ten bytes are used. Any other length is logged as an error
            // and dropped.
            if (10 == buffer.length) {
                device.available = true;

                // Wall-clock time in whole seconds, stamped on both columns as the values
                // timestamp and the creation time.
                lastUpdateSecs = (long)(System.currentTimeMillis() / 1000L);

                // The columns are looked up through the static ids that MessageReceiver2 replaces,
                // so they follow the data set last selected there.
                relativeTimeColumn = DataWorld.getColumn(DataSource.baseGroupId);
                valueTemperatureColumn = DataWorld.getColumn(GwtTemperatureSource.temperatureSetId);
                // Values are appended only while collecting in a mode other than MODE_EVENT;
                // otherwise only the live value changes and nothing is stored.
                if (device.isCollecting() && !DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
                    valueBytes  = new long[10];
                    int i = 0;
                    while (i < 10) {
                        // Masking with 0xff turns each signed byte into 0..255, so the shifts
                        // below combine unsigned values.
                        valueBytes[i] = (long)(buffer[i] & 0xff);
                        i++;
                    }

                    // bytes 2..9 hold a little-endian timestamp in milliseconds
                    long firstRelativeTimeMs = valueBytes[2] + (valueBytes[3] << 8) + (valueBytes[4] << 16) + (valueBytes[5] << 24) + (valueBytes[6] << 32) + (valueBytes[7] << 40) + (valueBytes[8] << 48);
                    // Example: bytes 2..9 of E8 03 followed by six zeros decode to 0x03E8, which
                    // is 1000 ms.
                    firstRelativeTimeMs += (valueBytes[9] << 56);


                    // A sampleStartTime of 0 marks a fresh run, and MessageReceiver2 resets it to
                    // 0. The first packet's timestamp then becomes the origin, and both columns
                    // are emptied before anything is added.
                    if (0 == device.sampleStartTime) {
                        device.sampleStartTime = firstRelativeTimeMs;
                        relativeTimeColumn.clear();
                        valueTemperatureColumn.clear();
                    }
                    // Seconds since the origin: a packet stamped 1500 ms after an origin of 1000
                    // ms gives 0.5.
                    relativeTime = ((double) (firstRelativeTimeMs - device.sampleStartTime)) / 1000.0;
                    relativeTimeColumn.addValue(Double.valueOf(relativeTime));
                    relativeTimeColumn.setValuesTimestamp(lastUpdateSecs);
                    relativeTimeColumn.setLiveValue(Double.valueOf(relativeTime));
                    relativeTimeColumn.setCreationTime(lastUpdateSecs);

                    valueTemperature = device.convertTemperature(buffer, valueTemperatureColumn);
                    valueTemperatureColumn.addValue(valueTemperature);
                    // Each converted value is also pushed to the source's sensor before the
                    // columns are notified.
                    device.pushValue(device.sensor, valueTemperature.doubleValue());
                    valueTemperatureColumn.setValuesTimestamp(lastUpdateSecs);
                    valueTemperatureColumn.setLiveValue(valueTemperature);
                    valueTemperatureColumn.setCreationTime(lastUpdateSecs);
                    // The index passed is that of the value just appended; a column holding five
                    // valid values gives 4.
                    device.notifyColumnsChanged(device.dataSetIds, valueTemperatureColumn.getValidSize() - 1);
                }
                else {
                    valueTemperature = device.convertTemperature(buffer, valueTemperatureColumn);
                    valueTemperatureColumn.setLiveValue(valueTemperature);
                    valueTemperatureColumn.setCreationTime(lastUpdateSecs);
                    device.pushValue(device.sensor, valueTemperature.doubleValue());
                    // Listeners are told by source name that the live readout changed. The
                    // column's stored values are left as they were.
                    device.notifyLiveReadout(device.sourceName);
                }
                device.logDebug("onCharacteristicChanged for " + characteristic.getUuid() + " bytes " + device.formatBytes(buffer));
            }
            else {
                Log.e("SMGWT", " onCharacteristicChanged incorrect # of bytes (expecting 10) " + device.formatBytes(buffer));
            }
        }
        // Notifications from this UUID skip the extra logOad logging.
        if (!characteristic.getUuid().equals(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc")))
        {
            device.logOad("onCharacteristicChanged for " + characteristic.getUuid());
            device.logOad("buytes " + Arrays.toString(characteristic.getValue()));
        }
    }
    /**
     * Status 0 with a non-null characteristic counts as success. The UUID then picks which
     * broadcast on the source reports the value, for firmware version, battery, hardware version,
     * model number or serial number, and unknown UUIDs only log their bytes.
     */
    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int i) {

        if (characteristic != null && i == 0)
        {
            device.logDebug("successfully read characteristic for " + characteristic.getUuid());
            if (characteristic.getUuid().equals(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")))
            {
                device.broadcastFirmwareVersion(characteristic);
            }
            else
            if (characteristic.getUuid().equals(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")))
            {
                device.logDebug("successfully read characteristic for battery");
                device.broadcastBatteryLevel(characteristic);
            }
            else
            if (characteristic.getUuid().equals(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")))
            {
                device.logDebug("successfully read characteristic for hw version");
                device.broadcastHardwareVersion(characteristic);
            }
            else
            if (characteristic.getUuid().equals(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")))
            {
                device.logDebug("successfully read characteristic for model number");
                device.broadcastModelNumber(characteristic);
            }
            else
            if (characteristic.getUuid().equals(UUID.fromString("1a97c304-da04-11e2-b53a-00264aa53efc")))
            {
                device.logDebug("successfully read characteristic for serial number");
                device.broadcastSerialNumber(characteristic);
            }
            else
            {
                // The two OAD characteristics are only marked in the OAD log, and their values are
                // not logged.
                if (characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000")))
                {
                    device.logOad("**&*&&**&*&*&*&*&*&*&***&*&*&");
                } else if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                    device.logOad("**&*&&**&*&*&*&*&*&*&***&*&*&2");
                }
                else {

                    byte[] byteArray = characteristic.getValue();
                    device.logDebug(".   characteristic " + characteristic.getUuid() + " values " + device.formatBytes(byteArray));
                }
            }
        }
        else
        {
            // A null characteristic is logged with a null UUID instead of being dereferenced.
            device.logDebug("failed read characteristic for " + (characteristic != null ? characteristic.getUuid() : null) + " status " + i);
        }
        device.dequeueAndContinue();
    }
    /**
     * The two OAD descriptor writes set the upgrader's paused and finished flags. Whichever write
     * completes second finds the other flag already set and calls readHeader. For example, if the
     * block-request descriptor succeeds first it sets finished, and the image-notify descriptor
     * later sets paused, sees finished and reads the header.
     */
    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int i) {
        if (0 == i) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

            if (characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
                device.firmwareUpgrader.paused = true;
                device.logOad("successfully wrote descriptor for OAD IMAGE NOTIFY");
                if (device.firmwareUpgrader.finished) {
                    device.firmwareUpgrader.readHeader();
                }
            } else if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000")))
            {
                device.firmwareUpgrader.finished = true;
                device.logOad("successfully wrote descriptor for OAD BLOCK REQUEST");
                if (device.firmwareUpgrader.paused) {
                    device.firmwareUpgrader.readHeader();
                }
            }
            device.logDebug("successfully wrote descriptor for " + descriptor.getUuid() + " for char " + characteristic.getUuid().toString());
        } else {
            // A failed write is logged to both the OAD and debug logs, and the upgrader flags are
            // left unchanged.
            device.logOad("failed write descriptor for " + descriptor.getUuid() + " status " + i);
            device.logDebug("failed write descriptor for " + descriptor.getUuid() + " status " + i);
        }
        device.dequeueAndContinue();
    }

    @Override
    public boolean isNullListener() {
        return device.hasObservers();
    }

    /**
     * On success the UUID picks the follow-up. The device-name write broadcasts the name the
     * BluetoothDevice now reports. The fast-OAD request advances the upgrader only in its two
     * fast-OAD states. The image-notify and block-request writes each pass their characteristic to
     * the upgrader.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int i) {
        if (0 == i) {
            device.logDebug("successfully wrote characteristic for " + characteristic.getUuid());
            if ( characteristic.getUuid().equals(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb")) ) {
                // The broadcast name is read back from the BluetoothDevice, not taken from the
                // value that was written.
                BluetoothDevice dev = device.gattClient.getDevice();
                String name = dev.getName();

                device.broadcastNameChange(name, false);

            } else
            if ( characteristic.getUuid().equals(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc")) ) {
                device.logOad("Successfully reqwuested fast OAD");
                // In STATE_REQUESTING_FAST_OAD the written characteristic is handed on, and in
                // STATE_SETTING_FAST_OAD_VALUES the upgrader is advanced with null. In any other
                // state the write is only logged.
                if ( device.firmwareUpgrader.state.equals(UpgradeState.STATE_REQUESTING_FAST_OAD) ) {
                    device.firmwareUpgrader.handleCharacteristic(characteristic);
                } else if ( device.firmwareUpgrader.state.equals(UpgradeState.STATE_SETTING_FAST_OAD_VALUES) ) {
                    device.firmwareUpgrader.handleCharacteristic(null);
                }
            } else if ( characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
                device.logOad("successfully wrote characteristic for image notify " + characteristic.getUuid());
                device.firmwareUpgrader.handleCharacteristic(characteristic);
            } else if ( characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                device.logOad("successfully wrote characteristic for block request " + characteristic.getUuid());
                device.firmwareUpgrader.handleCharacteristic(characteristic);
            }
        }
        else {

            // Failed writes never reach the firmware upgrader, and the OAD and fast-OAD cases are
            // only logged.
            if ( characteristic.getUuid().equals(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb")) ) {
                // On a failed name write broadcastNameChange gets null with the flag true. The success
                // path passes the name with false.
                device.broadcastNameChange(null, true);
            } else if ( characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000")) ) {

                device.logOad("OAD IMAGE NOTIFY WRTE FAIELD");
            } else if ( characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000")) ) {

                device.logOad("OAD IMAGE BLOCK REQUEST FAIELD");
            } else if ( characteristic.getUuid().equals(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc")) ) {

                device.logOad("FAST OAD REQUEST FAIELD");
            }
            device.logDebug("failed write characteristic for " + characteristic.getUuid() + " status " + i);
        }
        device.dequeueAndContinue();
    }
}
