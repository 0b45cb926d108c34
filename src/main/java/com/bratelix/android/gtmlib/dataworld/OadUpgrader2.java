/*
 * Drives an over-the-air firmware upload as a state machine in handleCharacteristic. startUpgrade
 * reads the device version, picks the A or B image and enters STATE_STARTING. Devices with a patch
 * number of 19 or less then request new connection parameters, load the image and enable
 * notifications on the identify and block characteristics. Each block notification is answered
 * with the matching 16-byte slice of the image, and progress is broadcast. Near the end the state
 * waits for a disconnect, then a reconnect. Two timers flash the LED and abandon stalled uploads,
 * and resetState returns everything to STATE_NOT_UPGRADING.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.gtmlib.ble.BleScanner;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.SensorUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

class OadUpgrader2 {
    final GwtBleSource connection;
    /**
     * The current step of the upgrade. handleCharacteristic switches on it, and the stall and
     * device-found callbacks read it.
     */
    public UpgradeState state;
    /**
     * Address captured at construction. It is used to recognise the device when it reappears and
     * is restored on the connection before reconnecting.
     */
    String deviceAddress;
    /**
     * Two-second timer whose listener flashes the device LED. It is created in STATE_STARTING and
     * started together with the stall timer.
     */
    RepeatingTimer startTimer;
    /** a repeating timer that checks for stalls in the upgrade process */
    RepeatingTimer stallTimer;
    /** `version` is the full firmware version of the attached device */
    private String version;
    /** `targetVersion` is the full firmware version of the desired target */
    private String targetVersion;
    /** `sideA` indicates whether the device hosting the firmware code is the A side */
    private boolean sideA;
    /** `progress` is the percentage of the upgrade completed */
    private int progress;
    /** `totalBlocks` is the number of blocks in the image being uploaded */
    private int totalBlocks;
    /** `byteOffset` is the position in the firmware data at which the current upload will start */
    private int byteOffset;
    /** `firmwareImage` contains the binary data for the upgrade */
    private byte[] firmwareImage;
    /** `currentBlock` is one past the most recently requested block */
    private int currentBlock;
    /** `lastBlockCount` is used for detecting when upgrade uploads have stalled */
    private int lastBlockCount;
    /**
     * Cleared by resetState; nothing else here sets it.
     */
    public boolean awaitingDisconnect;
    private final BroadcastReceiver deviceFoundReceiver;
    /**
     * Scanner created only during reconnection, and only when the context is a DialogHostActivity.
     * resetState stops it and clears it.
     */
    BleScanner helper;
    public boolean fastOadEnabled;

    OadUpgrader2(GwtBleSource connection) {
        this.connection = connection;
        state = UpgradeState.STATE_NOT_UPGRADING;
        deviceAddress = this.connection.deviceAddress;
        // The receiver is created once here and registered only when the upgrade starts waiting
        // for reconnection.
        deviceFoundReceiver = new OadDeviceReceiver(this);
    }

    /**
     * @param version full firmware version of the attached device
     * @param deviceTarget full firmware version of the desired target
     */
    final void startUpgrade(String version, String deviceTarget) {
        // Without live readout no upgrade starts. handleStall resets state and calls
        // broadcastUpgradeProgress(true).
        if (this.connection.requiresLiveReadout()) {
            // An odd patch number other than 89 marks the A side.
            int dotIndex = version.lastIndexOf('.');
            // Reads the two characters after the last dot. For "1.2.17" the patch is 17, which is
            // odd and not 89, so side A; "1.2.20" gives side B. Fewer than two characters after
            // the dot throw StringIndexOutOfBoundsException.
            int devicePatchNumber = Integer.valueOf(version.substring(dotIndex + 1, dotIndex + 3));
            setSideA(devicePatchNumber % 2 != 0 && devicePatchNumber != 89);
            setVersion(version);
            setTargetVersion(deviceTarget);
            state = UpgradeState.STATE_STARTING;
            // Runs the STATE_STARTING step at once instead of waiting for a GATT callback.
            handleCharacteristic(null);
        } else
            handleStall();
    }
    /** Updated as blocks are requested, checked by the stall timer.
     * @param block new block count
     */
    private void setCurrentBlock(int block) {
        currentBlock = block;
    }
    /** Updated by the stall timer.
     * @param count current block count
     */
    final void setLastBlockCount(int count) {
        lastBlockCount = count;
    }
    /** Resets all state related to the currently running upgrade. */
    private void resetState() {
        state = UpgradeState.STATE_NOT_UPGRADING;
        progress = 0;
        setByteOffset(0);
        awaitingDisconnect = false;
        fastOadEnabled = false;
        // Both timers are created in STATE_STARTING and may not exist yet when this runs.
        if (startTimer != null) startTimer.stop();
        if (stallTimer != null) stallTimer.stop();
        // Without a scanner, the receiver is unregistered and, if live readout is still required,
        // notifications on the identify and block characteristics are disabled. With a scanner,
        // scanning is stopped and the scanner dropped before unregistering.
        if (helper == null) {
            LocalBroadcastManager.getInstance(connection.context).unregisterReceiver(deviceFoundReceiver);
            if (connection.requiresLiveReadout()) {
                BluetoothGattService oadSvc = connection.gattClient.getService("F000FFC0-0451-4000-B000-000000000000");
                BluetoothGattCharacteristic identify = oadSvc.getCharacteristic(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"));
                BluetoothGattCharacteristic block = oadSvc.getCharacteristic(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"));
                connection.queueOperation(identify, null, GattOperationType3.DISABLE);
                connection.queueOperation(block, null, GattOperationType3.DISABLE);
            }
        } else {
            helper.stopIfScanning();
            helper = null;
            LocalBroadcastManager.getInstance(connection.context).unregisterReceiver(deviceFoundReceiver);
        }
    }
    /**
     * Writes a fixed request value to the connection-update characteristic. The next
     * handleCharacteristic call, in STATE_REQUESTING_FAST_OAD, checks the reply.
     */
    private void requestFastOad() {
        connection.logOad("setting up fast OAD");
        state = UpgradeState.STATE_REQUESTING_FAST_OAD;
        boolean fastOadUnavailable = false;
        if (connection.gattClient != null && connection.gattClient.isConnected()) {
            BluetoothGattService oadSvc = connection.gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (oadSvc != null) {
                BluetoothGattCharacteristic connUpdate = oadSvc.getCharacteristic(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"));
                if (connUpdate != null) {
                    byte[] fastOadValue = {0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    connUpdate.setValue(fastOadValue);
                    connection.logOad("requesting fast oad");
                    connection.queueOperation(connUpdate, null, GattOperationType3.WRITE);
                } else {
                    connection.logOad("unable to get characteristic for VST_FIREFLY_CONNECTION_PARAMETERS_UPDATE_UUID 1a97c309-da04-11e2-b53a-00264aa53efc");
                    fastOadUnavailable = true;
                }
            } else {
                connection.logOad("unable to get service for VST_GW_CONTROL_SERVICE_UUID 1a97c2f3-da04-11e2-b53a-00264aa53efc");
                fastOadUnavailable = true;
            }
        } else {
            // When not connected, only this log is written: the state stays
            // STATE_REQUESTING_FAST_OAD and no write is queued.
            connection.logOad("not connected");
        }
        // A missing service or characteristic skips the fast parameters. The upgrade manager goes
        // straight to STATE_READY_TO_UPGRADE and is advanced at once.
        if (fastOadUnavailable) {
            Log.w("OAD", "unable to get service or characteristic for fast OAD (connection_parameters_update_uuid). Upgrade will proceed at 10 minute pace");
            connection.upgradeManager.state = UpgradeState.STATE_READY_TO_UPGRADE;
            connection.upgradeManager.handleCharacteristic(null);
        }
    }
    /**
     * Queues a write of connection parameters to the same characteristic. The next
     * handleCharacteristic call, in STATE_SETTING_FAST_OAD_VALUES, moves on whatever the reply
     * holds. When disconnected or the service is missing, nothing is queued.
     */
    @SuppressWarnings("deprecation")
    private void sendFastOadParams() {
        state = UpgradeState.STATE_SETTING_FAST_OAD_VALUES;
        if (connection.gattClient != null && connection.gattClient.isConnected()) {
            BluetoothGattService oadSvc = connection.gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (oadSvc != null) {
                BluetoothGattCharacteristic connUpdate = oadSvc.getCharacteristic(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"));
                if (connUpdate != null) {
                    ByteArrayBuffer buffer = new ByteArrayBuffer(18);
                    byte[] params =
                            { 0,
                                    1,
                                    0,
                                    0,
                                    0x10, // low byte min interval
                                    0,    // high byte min interval
                                    0x19, // low byte max interval
                                    0,    // high byte max interval
                                    0,    // low byte latency
                                    0,    // high byte latency
                                    0x58, // low byte supervision
                                    0x02, // high byte supervision
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,
                            };
                    buffer.clear();
                    buffer.append(params, 0, 0);
                    connUpdate.setValue(buffer.buffer());
                    connection.logOad("setting fast oad params");
                    connection.queueOperation(connUpdate, null, GattOperationType3.WRITE);
                }
            }
        }
    }
    final int getCurrentBlock() {
        return currentBlock;
    }
    final int getLastBlockCount() {
        return lastBlockCount;
    }
    /**
     * Abandons the current upgrade and reports it through broadcastUpgradeProgress(true).
     */
    final void handleStall() {
        resetState();
        connection.broadcastUpgradeProgress(true);
    }

    /**
     * Public entry to resetState; unlike handleStall, it broadcasts nothing.
     */
    public void reset() {
        resetState();
    }
    public void setProgress(int progress) {
        this.progress = progress;
    }
    /**
     * Advances the upgrade state machine. Called with the characteristic that was read or
     * written, or with null to move on to the next step without one.
     *
     * @param charToRead the characteristic that changed, or null
     */
    public void handleCharacteristic(BluetoothGattCharacteristic charToRead) {
        switch (state) {
            // The timers get fresh listeners here but do not start until STATE_READY_TO_UPGRADE.
            case STATE_STARTING:
                // With no version set, this step only logs.
                if (version != null) {
                    // Timers are created when the connection has no observers or none exist yet.
                    // Otherwise the existing timers just get new listeners.
                    if (!connection.hasObservers() || startTimer == null || stallTimer == null) {
                        startTimer = new RepeatingTimer(2000, false);
                        stallTimer = new RepeatingTimer(60000, false);
                    }
                    startTimer.setListener(new OadStartCallback2(this));
                    stallTimer.setListener(new OadStallCallback2(this));
                    int dotIndex = getVersion().lastIndexOf('.');
                    // Uses the same two-character patch parsing as startUpgrade. "1.2.21" gives
                    // 21, which is above 19, so no upgrade; "1.2.17" gives 17, so fast OAD is
                    // requested.
                    int patchVersion = Integer.valueOf(getVersion().substring(dotIndex + 1, dotIndex + 3));
                    if (patchVersion > 19) {
                        // The timers already have listeners but are not started on this path.
                        state = UpgradeState.STATE_NOT_UPGRADING;
                        connection.logOad("upgrade not required");
                    } else {
                        requestFastOad();
                    }
                }
                connection.logOad("upgrading to version " + getTargetVersion() + " on the " + (isSideA() ? "A" : "B") + " side of the device");
                break;
            case STATE_REQUESTING_FAST_OAD:
                // A reply whose first byte is 0 accepts the request. Any other value only logs and
                // leaves the state unchanged.
                if (charToRead.getValue()[0] == 0){
                    connection.logOad("setting fast oad params");
                    state = UpgradeState.STATE_SETTING_FAST_OAD_VALUES;
                    sendFastOadParams();
                } else {
                    connection.logOad("FAILING To set fast oad params because first byte is not 0");
                }
                break;
            // Any reply to the parameter write advances the state, and the recursive call runs
            // STATE_READY_TO_UPGRADE immediately.
            case STATE_SETTING_FAST_OAD_VALUES:
                state = UpgradeState.STATE_READY_TO_UPGRADE;
                connection.logOad("READY TO UPGRADE DEVICE");
                handleCharacteristic(null);
                break;
            case STATE_READY_TO_UPGRADE:
                state = UpgradeState.STATE_UPGRADING;
                // loadFirmware reads the whole image and queues the notification enables before
                // both timers start.
                loadFirmware();
                startTimer.start();
                stallTimer.start();
                break;
            case STATE_UPGRADING:
            case STATE_EXPECTING_DISCONNECT:
                // A null call in these states moves to waiting for reconnection. A scan is
                // scheduled only when the context is a DialogHostActivity, and the receiver
                // listens for "gwt_device_discovered" broadcasts.
                if (charToRead == null) {
                    state = UpgradeState.STATE_EXPECTING_RECONNECT;
                    if (connection.context instanceof DialogHostActivity) {
                        helper = connection.createSensorAdapter();
                        helper.scheduleScan(true);
                    }
                    LocalBroadcastManager.getInstance(connection.context).registerReceiver(
                            deviceFoundReceiver,
                            new IntentFilter("gwt_device_discovered"));
                } else {
                    UUID iblockUuid = UUID.fromString("F000FFC2-0451-4000-B000-000000000000");
                    byte[] blockValue = charToRead.getValue();
                    // Only block-characteristic notifications with at least two bytes are handled;
                    // any other value is ignored.
                    if (iblockUuid.equals(charToRead.getUuid()) && blockValue != null && blockValue.length >= 2) {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(blockValue);
                        short ls = (short) (byteBuffer.get() & 0xFF);
                        short ms = (short) (byteBuffer.get() & 0xFF);
                        // The block number is little-endian: bytes 05 01 give ls 5, ms 1 and msls
                        // 261.
                        int msls = (ms << 8) + ls;
                        connection.logOad("BLOX SO FAR " + msls + " ls " + ls + " ms " + ms + " total blocks: " + getTotalBlocks() + " current blox " + getCurrentBlock());
                        // Integer percentage: block 261 of 7936 gives 3. totalBlocks must already
                        // be set by sendHeader, since a zero total throws ArithmeticException.
                        setProgress((msls * 100) / getTotalBlocks());
                        // currentBlock becomes one past the reported block, 262 here, which the
                        // stall timer compares between ticks.
                        setCurrentBlock(Math.max(0, msls + 1));
                        connection.broadcastUpgradeProgress(false);
                        // From 98% on, the stall callback treats the upgrade as waiting for the
                        // device to disconnect.
                        if (getProgress() >= 98) {
                            state = UpgradeState.STATE_EXPECTING_DISCONNECT;
                        }
                        // A block is sent only if it lies past the last sent offset (block 0 is
                        // always allowed), the image is loaded, and all 16 bytes fit inside the
                        // image. Block 261 sends image bytes 4176–4191 after its two-byte number,
                        // 18 bytes in all.
                        if ((msls == 0 || (msls * 16) > getByteOffset())
                                && firmwareImage != null
                                && (msls * 16) + 16 <= firmwareImage.length) {
                            setByteOffset(msls * 16);
                            byte[] output = new byte[18];
                            output[0] = (byte) ls;
                            output[1] = (byte) ms;
                            System.arraycopy(firmwareImage, msls * 16, output, 2, 16);
                            BluetoothGattCharacteristic characteristic =
                                    connection.gattClient.getService("F000FFC0-0451-4000-B000-000000000000")
                                            .getCharacteristic(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"));
                            characteristic.setValue(output);
                            connection.queueOperation(characteristic, null, GattOperationType3.WRITE);
                        }
                    }
                }
                break;
            case STATE_EXPECTING_RECONNECT:
                // Restores the address captured at construction, so the reconnect targets the
                // device being upgraded.
                connection.deviceAddress = deviceAddress;
                connection.connectBle();
                break;
            default:
                break;
        }
    }
    public void setVersion(String newVersion) {
        version = newVersion;
    }
    public void setSideA(boolean isSideA) {
        sideA = isSideA;
    }
    /**
     * Each call opens a new stream on the chosen side's raw image, so each caller closes its own
     * stream.
     */
    InputStream openFirmwareStream() {
        return isSideA()
                ? connection.context.getResources().openRawResource(R.raw.gwlink120a)
                : connection.context.getResources().openRawResource(R.raw.gwlink121b);
    }
    public void setTotalBlocks(int i) {
        connection.logOad("TOTAL BLOX = 7935??? " + i);
        totalBlocks = i;
    }
    public void setTargetVersion(String newTargetVersion) {
        targetVersion = newTargetVersion;
    }
    /**
     * Measures the image by copying it to a randomly named file in the app's files directory and
     * reading the file length. After a read or write error, the size reflects only the bytes
     * written. The file is deleted afterwards, with only a warning if that fails.
     */
    long getFirmwareSize() {
        // Copies the raw firmware resource to a temporary file to measure its size.
        InputStream tmpStream = openFirmwareStream();
        File tempFile = new File(connection.context.getFilesDir(), UUID.randomUUID().toString());
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(tempFile);
            int read;
            byte[] bytes = new byte[2048];
            while ((read = tmpStream.read(bytes)) > -1) {
                outputStream.write(bytes, 0, read);
            }
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            SensorUtils.closeQuietly(outputStream);
            SensorUtils.closeQuietly(tmpStream);
        }
        long size = tempFile.length();
        if (!tempFile.delete()) {
            Log.w("SMGWT", "couldn't delete temp file");
        }
        return size;
    }

    /**
     * Loads the firmware image into memory and enables notifications on the OAD
     * identify and block characteristics.
     */
    public void loadFirmware() {
        // The array is sized by getFirmwareSize and filled from a second stream. A shorter stream
        // makes readFully throw EOFException, which is only printed.
        firmwareImage = new byte[(int) getFirmwareSize()];
        DataInputStream rawData = new DataInputStream(openFirmwareStream());
        try {
            rawData.readFully(firmwareImage);
            rawData.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BluetoothGattService oadService = connection.gattClient.getService("F000FFC0-0451-4000-B000-000000000000");
        BluetoothGattCharacteristic identify = oadService.getCharacteristic(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"));
        BluetoothGattCharacteristic block = oadService.getCharacteristic(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"));
        if (identify != null && block != null) {
            connection.queueOperation(identify, null, GattOperationType3.ENABLE_NOTIFICATION);
            connection.queueOperation(block, null, GattOperationType3.ENABLE_NOTIFICATION);
        }
    }
    /**
     * Writes the image header to the identify characteristic and sets totalBlocks from it, reading
     * the image twice from fresh streams.
     */
    public void sendHeader() {
        BluetoothGattCharacteristic identify = connection.gattClient.getService("F000FFC0-0451-4000-B000-000000000000")
                .getCharacteristic(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"));
        try {
            DataInputStream dis = new DataInputStream(openFirmwareStream());
            if (identify != null && connection.gattClient.isConnected()) {
                dis.skip(4);
                // Image bytes 4–11 are sent, followed by four fixed bytes.
                byte[] headerData = new byte[]{
                        (byte) dis.readUnsignedByte(),
                        (byte) dis.readUnsignedByte(),
                        (byte) dis.readUnsignedByte(),
                        (byte) dis.readUnsignedByte(),
                        (byte) dis.readUnsignedByte(),
                        (byte) dis.readUnsignedByte(),
                        (byte) dis.readUnsignedByte(),
                        (byte) dis.readUnsignedByte(),
                        12,
                        0,
                        0x0F,
                        0x00
                };
                identify.setValue(headerData);
                connection.queueOperation(identify, null, GattOperationType3.WRITE);
            }
            dis.close();
            dis = new DataInputStream(openFirmwareStream());
            dis.skip(6);
            // Bytes 6–7 are read big-endian, as DataInputStream does, and multiplied by 64: a
            // value of 124 gives 7936 total blocks.
            int upgradeBlocks = dis.readUnsignedShort();
            setTotalBlocks(upgradeBlocks * 64);
            dis.close();
        } catch (Exception x) {
            // Any failure is only printed, and totalBlocks then keeps its previous value.
            x.printStackTrace();
        }
    }

    public String getVersion() {
        return version;
    }

    public boolean isSideA() {
        return sideA;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotalBlocks() {
        return totalBlocks;
    }

    public int getByteOffset() {
        return byteOffset;
    }

    public void setByteOffset(int i) {
        byteOffset = i;
    }
}
