/*
 * Drives an over-the-air firmware upgrade of a connected sensor as a state machine held in state
 * and stepped by advanceState. start picks the image side from the device's revision. advanceState
 * then moves through an optional connection-parameter exchange into UPGRADING, where the image is
 * loaded and notifications are enabled; each notification naming a block number is answered with
 * that 16-byte slice of the image. Two RepeatingTimers run during the transfer, one sending LED
 * commands and one failing a stalled upgrade. A null characteristic during the transfer starts a
 * reconnect wait, and reset undoes the timers, the scanning and the receiver.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.ble.BleScanner;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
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

class FirmwareUpgrader {
    final BleGattSensor device;
    /**
     * Current step of the upgrade; advanceState branches on it and StallTimerCallback reads it.
     */
    public UpgradeState state;
    /**
     * Address captured at construction; it is copied back to the device before reconnecting in
     * STATE_EXPECTING_RECONNECT.
     */
    String savedAddress;
    /**
     * Non-null only while a reconnect scan started by advanceState exists. reset uses it to choose
     * between stopping the scan and disabling the image characteristics.
     */
    BleScanner upgradeDialog;
    public boolean complete;
    public boolean busy;
    /**
     * The whole firmware image, filled by loadImageAndEnable; blocks are sliced from it 16 bytes
     * at a time.
     */
    private byte[] imageData;
    private String version;
    /**
     * Byte offset of the last block sent. A block request is answered only when its offset lies
     * beyond this, or when it is block 0.
     */
    private int blockOffset;
    private boolean sideA;
    private String versionName;
    /**
     * pollTimer ticks every 2 s with SessionStartCallback, and stallTimer every 60 s with
     * StallTimerCallback. Their listeners are set in STATE_STARTING, and both timers start in
     * STATE_READY_TO_UPGRADE.
     */
    RepeatingTimer stallTimer;
    RepeatingTimer pollTimer;
    /**
     * Holds the progress percentage computed from the latest block number, not a block number.
     */
    private int blockIndex;
    private int totalBlocks;
    /**
     * One past the latest block number the device asked for; the stall timer compares it with
     * lastBlockCount and totalBlocks.
     */
    private int currentBlock;
    /**
     * Value of currentBlock at the previous stall-timer tick that showed progress.
     */
    int lastBlockCount;

    /**
     * Registered for the device-discovered broadcast when the reconnect wait begins, and
     * unregistered in reset.
     */
    private final BroadcastReceiver discoveryReceiver;

    FirmwareUpgrader(BleGattSensor owner_){
        device = owner_;
        state = UpgradeState.STATE_NOT_UPGRADING;
        savedAddress = owner_.deviceAddress;
        pollTimer = new RepeatingTimer(2000L, false);
        stallTimer = new RepeatingTimer(60000L, false);
        discoveryReceiver = new DeviceFoundReceiver(this);
    }

    final void start(String version_, String versionName){
        if (device.requiresLiveReadout()){
            // The two characters after the last dot form the revision number. There must be at
            // least two characters there or substring throws, and they must be digits or valueOf
            // throws. For example, 1.0.17 gives 17, which is odd and not 89, so side A is chosen.
            int dot1 = version_.lastIndexOf('.');
            String firmRev = version_.substring(dot1 +1, dot1+3);
            int rev = Integer.valueOf(firmRev);
            setSideA(rev %2 != 0 && rev != 89);
            setVersion(version_);
            setVersionName(versionName);
            state = UpgradeState.STATE_STARTING;
            advanceState(null);
        }
        else {
            // Devices that do not need live readout are not upgraded; fail resets and reports
            // progress with its flag set.
            fail();
        }
    }

    private void updateCurrentBlock(int block){
        this.currentBlock = block;
    }

    final void setLastBlockCount(int blockCount){
        this.lastBlockCount = blockCount;
    }

    /**
     * Returns to not-upgrading and clears progress. With no reconnect scan running, it queues
     * DISABLE on both image characteristics; otherwise it stops the scan. In both cases it
     * unregisters the discovery receiver.
     */
    private void reset(){
        state = UpgradeState.STATE_NOT_UPGRADING;
        blockIndex = 0;
        setBlockOffset(0);
        complete = false;
        busy = false;
        pollTimer.stop();
        stallTimer.stop();
        if (upgradeDialog == null){
            if (device.requiresLiveReadout()){
                BluetoothGattService service = device.gattClient.getService("F000FFC0-0451-4000-B000-000000000000");
                BluetoothGattCharacteristic identifyBlocks = service.getCharacteristic(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"));
                BluetoothGattCharacteristic loadBlocks = service.getCharacteristic(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"));
                device.enqueue(identifyBlocks, null, GattOperationType.DISABLE);
                device.enqueue(loadBlocks, null, GattOperationType.DISABLE);
            }
        }
        else{
            upgradeDialog.stopIfScanning();
            upgradeDialog = null;
        }
        LocalBroadcastManager.getInstance(device.context).unregisterReceiver(discoveryReceiver);
    }

    private void requestFastOad(){
        device.logLink("setting up fast OAD");
        state = UpgradeState.STATE_REQUESTING_FAST_OAD;
        boolean fail = false;
        // When not connected, only a log line is written; nothing is queued and the state stays
        // REQUESTING_FAST_OAD.
        if (device.gattClient == null || !device.gattClient.isConnected()){
            device.logLink("not connected");
        }
        else{
            BluetoothGattService service = device.gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (service == null){
                device.logLink("unable to get service for VST_GW_CONTROL_SERVICE_UUID 1a97c2f3-da04-11e2-b53a-00264aa53efc");
                fail =  true;
            }
            else{
                BluetoothGattCharacteristic ccdd = service.getCharacteristic(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"));
                if (ccdd == null){
                    device.logLink("unable to get characteristic for VST_FIREFLY_CONNECTION_PARAMETERS_UPDATE_UUID 1a97c309-da04-11e2-b53a-00264aa53efc");
                    fail =  true;
                }
                else{
                    // Writes a fixed 18-byte value. Later, advanceState in
                    // STATE_REQUESTING_FAST_OAD checks the first byte of the characteristic it is
                    // given.
                    ccdd.setValue(new byte[]{0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                    device.logLink("requesting fast oad");
                    device.enqueue(ccdd, null, GattOperationType.WRITE);
                }
            }
        }
        // A missing service or characteristic skips the parameter exchange and goes straight to
        // READY_TO_UPGRADE, which loads the image and starts the timers.
        if (fail){
            Log.w("OAD", "unable to get service or characteristic for fast OAD (connection_parameters_update_uuid). Upgrade will proceed at 10 minute pace");
            device.firmwareUpgrader.state = UpgradeState.STATE_READY_TO_UPGRADE;
            device.firmwareUpgrader.advanceState(null);
        }
        return;
    }

    private void setFastOadValues() {
        // Queues a write to the same connection-parameter characteristic. Any later advanceState
        // call in this state moves on to READY_TO_UPGRADE.
        state = UpgradeState.STATE_SETTING_FAST_OAD_VALUES;
        if (device.gattClient != null && device.gattClient.isConnected() ) {
            BluetoothGattService vst_control_service = device.gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (vst_control_service != null){
                BluetoothGattCharacteristic con_param_charac = vst_control_service.getCharacteristic(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"));
                if (con_param_charac != null){
                    ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(18);
                    byteArrayBuffer.clear();
                    byte[] fastOadValues = new byte[]{0, 1, 0, 0, 16, 0, 25, 0, 0, 0, 88, 2, 0, 0, 0, 0, 0, 0};
                    byteArrayBuffer.append(fastOadValues,0, 0);
                    con_param_charac.setValue(byteArrayBuffer.buffer());
                    device.logLink("setting fast oad params");
                    device.enqueue(con_param_charac, null, GattOperationType.WRITE);
                }
            }
        }
    }

    final int getCurrentBlock(){
        return currentBlock;
    }

    final int getLastBlockCount(){
        return lastBlockCount;
    }

    /**
     * Same as abort, plus a progress broadcast with the flag set to true.
     */
    final void fail(){
        reset();
        device.broadcastUpgradeProgress(true);
    }

    public void abort(){
        reset();
    }

    public void setBlockIndex(int blockIndex){
        this.blockIndex = blockIndex;
    }

    /**
     * Steps the upgrade according to state. characteristic is either null or the characteristic
     * whose value the current step reads; states not listed here are ignored.
     */
    public void advanceState(BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service;
        BluetoothGattCharacteristic loadBlocks;
        switch(state){
            default:
                break;
            case STATE_EXPECTING_DISCONNECT:
            case STATE_UPGRADING:
                // A null characteristic during the transfer starts the reconnect wait. A scan is
                // scheduled only when the context is a DialogHostActivity, and the discovery
                // receiver is registered in either case.
                if(characteristic == null){
                    state = UpgradeState.STATE_EXPECTING_RECONNECT;
                    if ((device.context instanceof DialogHostActivity)){
                        upgradeDialog = device.createSensorAdapter();
                        upgradeDialog.scheduleScan(true);
                    }
                    LocalBroadcastManager.getInstance(device.context).registerReceiver(discoveryReceiver, new IntentFilter("gwt_device_discovered"));
                }
                else if (UUID.fromString("F000FFC2-0451-4000-B000-000000000000").equals(characteristic.getUuid())) {
                    // The notification's first two bytes are the requested block number, low byte
                    // first; for example, bytes 0x2C 0x01 give 300.
                    ByteBuffer byteBuffer1 = ByteBuffer.wrap(characteristic.getValue());
                    short byteLeastSig = (short)(byteBuffer1.get() & 255);
                    short byteMostSig = (short)(byteBuffer1.get() & 255);
                    int blockNumber =(byteMostSig << 8) + byteLeastSig;
                    device.logLink("BLOX SO FAR " + blockNumber + " ls " + byteLeastSig + " ms " + byteMostSig  + " total blocks: " + getTotalBlocks() + " current blox " + getCurrentBlock());
                    // Converts the block number to a percentage: with totalBlocks 7936, block 300
                    // gives 300*100/7936 = 3. totalBlocks must be non-zero, as set by readHeader,
                    // or this divides by zero.
                    this.setBlockIndex(blockNumber * 100 / this.getTotalBlocks());
                    this.updateCurrentBlock(Math.max(0, blockNumber +1));
                    device.broadcastUpgradeProgress(false);
                    // From 98 percent on, the state becomes EXPECTING_DISCONNECT; notifications
                    // are still answered in that state.
                    if (getBlockIndex() >= 98){
                        state = UpgradeState.STATE_EXPECTING_DISCONNECT;
                    }
                    // A block is sent only if it lies past the last sent offset, or is block 0, so
                    // repeated or earlier requests are not answered twice. Block 300 sends bytes
                    // 4800 to 4815 of the image.
                    if (blockNumber == 0 || blockNumber * 16 > this.getBlockOffset()){
                        this.setBlockOffset(blockNumber * 16);
                        byte[] payload = new byte[18];
                        payload[0] = (byte) byteLeastSig;
                        payload[1] = (byte) byteMostSig;
                        // imageData must hold at least blockNumber*16+16 bytes, or arraycopy
                        // throws.
                        System.arraycopy(imageData, blockNumber * 16, payload, 2, 16);
                        service = device.gattClient.getService("F000FFC0-0451-4000-B000-000000000000");
                        loadBlocks = service.getCharacteristic(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"));
                        loadBlocks.setValue(payload);
                        device.enqueue(loadBlocks, null, GattOperationType.WRITE);
                    }
                }
                break;
            case STATE_EXPECTING_RECONNECT:
                // Any call in this state reconnects using the address saved at construction.
                device.deviceAddress = savedAddress;
                device.connect();
                break;
            case STATE_STARTING:
                // With no version set, nothing beyond the log line happens and the state stays
                // STARTING.
                if (this.version != null){
                    pollTimer.setListener(new SessionStartCallback(this));
                    stallTimer.setListener(new StallTimerCallback(this));
                    String firmRev1 = this.getVersion();
                    int dot1 = firmRev1.lastIndexOf('.');
                    String rev = firmRev1.substring(dot1 +1, dot1+3);
                    int revnum = Integer.valueOf(rev);
                    // The revision is parsed as in start. A revision of 19 or lower proceeds with
                    // the fast-OAD request; above that, the upgrade stops here as not needed.
                    if (revnum <= 19){
                        requestFastOad();
                    }
                    else{
                        state = UpgradeState.STATE_NOT_UPGRADING;
                        device.logLink("upgrade not required");
                    }
                }
                device.logLink("upgrading to version " + this.getVersionName() + " on the " + (this.isSideA() ? "A" : "B") + " side of the device");
                break;

            case STATE_REQUESTING_FAST_OAD:
                // A null characteristic here throws. A first byte of 0 proceeds; any other value
                // only logs and leaves the state unchanged, with no timer running.
                if (characteristic.getValue()[0] == 0){
                    device.logLink("setting fast oad params");
                    state = UpgradeState.STATE_SETTING_FAST_OAD_VALUES;
                    setFastOadValues();
                }
                else{
                    device.logLink("FAILING To set fast oad params because first byte is not 0");
                }
                break;

            case STATE_SETTING_FAST_OAD_VALUES:
                // Any call in this state continues straight on through READY_TO_UPGRADE via the
                // recursive call.
                state = UpgradeState.STATE_READY_TO_UPGRADE;
                device.logLink("READY TO UPGRADE DEVICE");
                advanceState(null);
                break;

            case STATE_READY_TO_UPGRADE:
                // The state is set to UPGRADING before the image loads, so notifications that
                // arrive afterwards take the block-serving branch.
                state = UpgradeState.STATE_UPGRADING;
                FirmwareUpgrader upgrader = this;
                upgrader.loadImageAndEnable();
                pollTimer.start();
                stallTimer.start();
                break;
        }
        return;
    }

    public void setVersion(String version_){
        this.version = version_;
    }

    public void setSideA(boolean sideA_){
        this.sideA = sideA_;
    }

    /**
     * Opens a fresh stream on each call, choosing the image by side; callers must close it.
     */
    InputStream openImageStream(){
        return this.isSideA() ? device.context.getResources().openRawResource(R.raw.gwlink120a) : device.context.getResources().openRawResource(R.raw.gwlink121b);
    }

    public void setTotalBlocks(int blocks_){
        device.logLink("TOTAL BLOX = 7935??? " + blocks_);
        this.totalBlocks = blocks_;
    }

    public void setVersionName(String name_){
        this.versionName = name_;
    }

    /**
     * Measures the image by copying the resource into a temporary file named by a random UUID,
     * reading its length and then deleting it. On a read or write error, the length of whatever
     * was copied is returned.
     */
    long getImageSize(){
        InputStream istream = this.openImageStream();
        File temp = new File(device.context.getFilesDir(), UUID.randomUUID().toString());
        FileOutputStream ostream = null;
        try {
            byte[] buf = new byte[2048];
            ostream = new FileOutputStream(temp);
            while (true) {
                int nr = istream.read(buf);
                if (nr <= -1) {
                    break;
                }
                ostream.write(buf, 0, nr);
            }
            ostream.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        finally {
            SensorUtils.closeQuietly(ostream);
            SensorUtils.closeQuietly(istream);
        }
        long length = temp.length();
        if (!temp.delete()){
            Log.w("SMGWT", "couldn't delete temp file");
        }
        return length;
    }

    public void setBlockOffset(int offs){
        this.blockOffset = offs;
    }

    /**
     * Sizes the array from getImageSize, which copies the resource once, before readFully reads it
     * again. An IOException is printed and leaves the array partly filled.
     */
    public void loadImageAndEnable(){
        this.imageData = new byte[(int)this.getImageSize()];
        DataInputStream imageDataStream = new DataInputStream(this.openImageStream());
        try {
            imageDataStream.readFully(imageData);
            imageDataStream.close();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        BluetoothGattService oad_service = device.gattClient.getService("F000FFC0-0451-4000-B000-000000000000");
        BluetoothGattCharacteristic identifyBlocks = oad_service.getCharacteristic(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"));
        BluetoothGattCharacteristic loadBlocks = oad_service.getCharacteristic(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"));
        // Notifications are enabled only when both characteristics exist; advanceState answers the
        // load characteristic's notifications with blocks.
        if (identifyBlocks != null  && loadBlocks != null){
            device.enqueue(identifyBlocks, null, GattOperationType.ENABLE_NOTIFICATION);
            device.enqueue(loadBlocks, null, GattOperationType.ENABLE_NOTIFICATION);
        }
    }

    public void readHeader(){
        BluetoothGattService image_service = device.gattClient.getService("F000FFC0-0451-4000-B000-000000000000");
        BluetoothGattCharacteristic identifyBlocks = image_service.getCharacteristic(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"));
        try{
            DataInputStream firmwareImgStream = new DataInputStream(this.openImageStream());
            // Writes image header bytes 4 through 11, followed by four fixed bytes, to the
            // identify characteristic, but only when that characteristic exists and the link is
            // connected.
            if (identifyBlocks != null && device.gattClient.isConnected()){
                firmwareImgStream.skip(4);
                byte id0 = (byte)firmwareImgStream.readUnsignedByte();
                byte id1 = (byte)firmwareImgStream.readUnsignedByte();

                byte id2 = (byte)firmwareImgStream.readUnsignedByte();
                byte id3 = (byte)firmwareImgStream.readUnsignedByte();
                byte id4 = (byte)firmwareImgStream.readUnsignedByte();
                byte id5 = (byte)firmwareImgStream.readUnsignedByte();
                byte id6 = (byte)firmwareImgStream.readUnsignedByte();
                byte id7 = (byte)firmwareImgStream.readUnsignedByte();
                byte payload[] = new byte[]{id0, id1, id2, id3, id4, id5, id6, id7, (byte)0x0c, 0, (byte)0x0f, 0};
                identifyBlocks.setValue(payload);
                device.enqueue(identifyBlocks, null, GattOperationType.WRITE);
            }
            firmwareImgStream.close();
            DataInputStream idInfoStream = new DataInputStream(this.openImageStream());
            // Offset 6 is read again on a new stream as a big-endian unsigned short, and
            // totalBlocks is set to 64 times it; for example, 124 gives 7936. Any exception is
            // printed and leaves totalBlocks as it was.
            idInfoStream.skip(6);
            int len0 = (int)idInfoStream.readUnsignedShort();
            int blocks = 4 * 16 * len0;
            this.setTotalBlocks(blocks);
            idInfoStream.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getVersion(){
        return this.version;
    }

    public boolean isSideA(){
        return this.sideA;
    }

    public String getVersionName(){
        return this.versionName;
    }

    public int getBlockIndex(){
        return blockIndex;
    }

    public int getTotalBlocks(){
        return totalBlocks;
    }

    public int getBlockOffset(){
        return blockOffset;
    }
}
