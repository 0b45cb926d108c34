/*
 * Drives a firmware upload to a Bluetooth LE device as a state machine in handleCharacteristic,
 * which is fed by GATT callbacks and also calls itself with null to advance without waiting.
 * beginUpgrade picks the image side and enters STATE_STARTING. From there the firmware version
 * decides one of three paths: request the fast mode (two characteristic writes whose replies move
 * the state on), go straight to STATE_READY_TO_UPGRADE, or stop. Once ready, the image is loaded,
 * two timers start, and each block index the device notifies is answered with an 18-byte write.
 * After the transfer, a null callback switches to waiting for the device to be found again;
 * ReconnectReceiver then re-enters the state machine to reconnect.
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

class FirmwareUpgrader2 {
	final GwtTemperatureSource device;
	/**
	 * Index one past the last block the device asked for; StallTimerListener compares it with
	 * lastBlockCount and bloxTotal.
	 */
	private int currentBlock;
	/**
	 * Snapshot of currentBlock taken on each stall-timer tick that saw progress; an unchanged
	 * value on the next tick aborts the upgrade.
	 */
	int lastBlockCount;
	/**
	 * Image offset of the last block written. It lets repeated or older block requests be dropped.
	 */
	private int byteOffset;
	private int progress;
	private byte[] firmwareImage;
	private boolean sideA;
	private String firmwareVersion;
	int bloxTotal;

	public UpgradeState state;

	public boolean paused;
	public boolean finished;
	private String targetVersion;
	/**
	 * Address captured at construction and written back to the device before reconnecting, so the
	 * same device is reconnected after it drops.
	 */
	String savedAddress;
	private final BroadcastReceiver reconnectReceiver;
	RepeatingTimer shortTimer;
	RepeatingTimer longTimer;
	BleScanner scanner;
	
	FirmwareUpgrader2(GwtTemperatureSource sensorTagDev){
		device = sensorTagDev;
		state = UpgradeState.STATE_NOT_UPGRADING;
		savedAddress = device.deviceAddress;
		reconnectReceiver = new ReconnectReceiver(this);
		
	}

	/**
	 * Starts upgrading the device from its current firmware version to the
	 * target version. The image side (A or B) is chosen from the current
	 * firmware version.
	 * 
	 * @param fwVersion firmware version currently on the device
	 * @param targetVersion firmware version to upgrade to
	 */
	final void beginUpgrade(String fwVersion, String targetVersion) {
		// initiate setup first
		if (device.requiresLiveReadout()){
			// fwVersion must have at least two characters after its last dot, or substring throws.
			// Only those two digits are used.
			int idx = fwVersion.lastIndexOf('.');
			boolean isOdd = Integer.valueOf(fwVersion.substring(idx+1, idx+3)) % 2 != 0;
			boolean isSpecialEven = Integer.valueOf(fwVersion.substring(idx+1, idx+3)) == 89; 
			// Odd minor versions pick side A, except 89. For example "1.91" gives side A, while
			// "1.89" and "1.90" give side B.
			setSideA(isOdd && !isSpecialEven);
	
			setFirmwareVersion(fwVersion);
			setTargetVersion(targetVersion);
			state = UpgradeState.STATE_STARTING;
			// Runs the STATE_STARTING step at once, on this thread, instead of waiting for a GATT
			// callback.
			handleCharacteristic(null);
		}
		else{
			// Devices that do not need live readout are never upgraded. abort resets the state and
			// broadcasts a final progress update with true.
			abort();
		}
	}


	private void setCurrentBlock(int b) {
		currentBlock = b;
	}

	final void setLastBlockCount(int c) {
		lastBlockCount = c;
	}

	private void resetState() {
		state = UpgradeState.STATE_NOT_UPGRADING;
		progress = 0;
		setByteOffset(0);
		finished = false;
		paused = false;
		if (shortTimer != null) {
			shortTimer.stop();
		}
		if (longTimer != null) {
			longTimer.stop();
		}
		// A non-null scanner means the upgrade reached the reconnect phase. The scan and the
		// discovery receiver are torn down; otherwise, on live-readout devices, notifications on
		// the two image characteristics are switched off.
		if (scanner != null){
			scanner.stopIfScanning();
			scanner = null;
			LocalBroadcastManager.getInstance(device.context).unregisterReceiver(reconnectReceiver);
		} else {
			if (device.requiresLiveReadout()){
				BluetoothGattService oadService = device.gattClient.getService("F000FFC0-0451-4000-B000-000000000000");
				BluetoothGattCharacteristic oadService_Image_B = oadService.getCharacteristic(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"));
				BluetoothGattCharacteristic oadService_Image_C = oadService.getCharacteristic(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"));
				device.enqueueOperation(oadService_Image_B, null, OperationType.DISABLE);
				device.enqueueOperation(oadService_Image_C, null, OperationType.DISABLE);
			}
		}
	}

	private void requestFastOad() {
		boolean problems = false;
		device.logOad("setting up fast OAD");
		state = UpgradeState.STATE_REQUESTING_FAST_OAD;
		// Only the not-connected branch leaves problems false. In that case there is no fallback,
		// and the state stays at STATE_REQUESTING_FAST_OAD until a callback arrives.
		if (device.gattClient != null && device.gattClient.isConnected()) { // maybe need
																	// to
																	// check
																	// services
																	// discovered
																	// here too?
			BluetoothGattService service = device.gattClient.getService("1a97c2f1-da04-11e2-b53a-00264aa53efc");
			if (service != null) {
				BluetoothGattCharacteristic c = service.getCharacteristic(UUID
						.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"));
				if (c != null) {
					ByteArrayBuffer buf = new ByteArrayBuffer(18);
					buf.clear();
					 	buf.append( new byte[]{(byte) 2}, 1,0);
					c.setValue(buf.buffer());
					device.logOad("requesting fast oad");
					// The reply to this write comes back through handleCharacteristic in
					// STATE_REQUESTING_FAST_OAD, where its first byte decides whether the
					// parameters are set next.
					device.enqueueOperation(c, null, OperationType.WRITE);
				} else {
					device.logOad("unable to get characteristic for VST_FIREFLY_CONNECTION_PARAMETERS_UPDATE_UUID 1a97c309-da04-11e2-b53a-00264aa53efc");
					problems = true;
				}
			} else {
				device.logOad("unable to get service for VST_GW_CONTROL_SERVICE_UUID 1a97c2f1-da04-11e2-b53a-00264aa53efc");
				problems = true;
			}
		} else {
			device.logOad("not connected");
		}
		// A missing service or characteristic falls back to the normal pace: the state jumps to
		// STATE_READY_TO_UPGRADE and the state machine runs straight on.
		if (problems){
			Log.w("OAD", "unable to get service or characteristic for fast OAD (connection_parameters_update_uuid). Upgrade will proceed at 10 minute pace");
			device.firmwareUpgrader.state = UpgradeState.STATE_READY_TO_UPGRADE;
			device.firmwareUpgrader.handleCharacteristic(null);
		}
		// TODO how to know when these actually written ?? for now we'll just write them
		// and hope they stick from here to there
	}

	private void setFastOadValues(){
		state = UpgradeState.STATE_SETTING_FAST_OAD_VALUES;
		if (device.gattClient != null && device.gattClient.isConnected()) { // maybe need
			// to
			// check
			// services
			// discovered
			// here too?
			BluetoothGattService service = device.gattClient.getService("1a97c2f1-da04-11e2-b53a-00264aa53efc");
			if (service != null) {
				BluetoothGattCharacteristic c = service.getCharacteristic(UUID
						.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"));
				if (c != null) {
					
					ByteArrayBuffer buf = new ByteArrayBuffer(18);
					buf.clear();
					buf.append(new byte[]{
							(byte) 0, (byte) 1, (byte) 0, // first word
							(byte) 0, (byte) 0x10, (byte) 0, // second word
							(byte) 25, (byte) 0, (byte) 0, // third word
							(byte) 0, (byte) 1, (byte) 98, // fourth word
							(byte) 0, (byte) 0, (byte) 0, // fifth word
							(byte) 0, (byte) 0, (byte) 0 
					}, 0,0);
					c.setValue(buf.buffer());
					device.logOad("setting fast oad params");
					// Whatever callback follows this write moves the state to
					// STATE_READY_TO_UPGRADE; its contents are not checked.
					device.enqueueOperation(c, null, OperationType.WRITE);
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

	final void abort() {
		resetState();
		device.broadcastUpgradeProgress(true);
    }

	public void reset(){
		resetState();
	}

	public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
		// receive callback
		switch (state){
		case STATE_STARTING:
			if (firmwareVersion != null){
				// Timers are created when the device has no observers or none exist yet. Otherwise
				// the existing ones are reused and only their listeners are replaced.
				if (!device.hasObservers() || shortTimer == null || longTimer == null) {
					shortTimer = new RepeatingTimer(2000L, false);
					longTimer = new RepeatingTimer(60000L, false);
				}
				shortTimer.setListener(new FastOadStartListener(this));
				longTimer.setListener(new StallTimerListener(this));

				int idx = getFirmwareVersion().lastIndexOf('.');
				int oddeven = Integer.valueOf(getFirmwareVersion().substring(idx+1, idx+3));
				// The two digits after the last dot choose the path. Below 90 the upgrade starts
				// without fast OAD, 90 to 93 requests it, and 94 or above needs no upgrade. For
				// example, "1.92" gives 92, so requestFastOad runs.
				if (oddeven < 90){
					state = UpgradeState.STATE_READY_TO_UPGRADE;
					Log.w("OAD", "device with firmware 1."+oddeven+" does not support fast OAD, ready to upgrade");
					handleCharacteristic(null);
				} else if (oddeven < 94 && oddeven > 89){
					requestFastOad();
				} else {
					state = UpgradeState.STATE_NOT_UPGRADING;
					device.logOad("upgrade not required");
				}
			}
			// log the start of the process to debugging displays 
			device.logOad("upgrading to version "+getTargetVersion()+" on the "+(isSideA()?"A":"B")+" side of the device");
	
			break;
		case STATE_REQUESTING_FAST_OAD:
			// Only a first byte of 0x00 moves on. Any other value is just logged, and the state
			// stays put until the next callback.
			if (characteristic.getValue()[0] == (byte)0x00){ // 0x00 == success!
				device.logOad("setting fast oad params");
			    state = UpgradeState.STATE_SETTING_FAST_OAD_VALUES;
			    setFastOadValues();
			}else {
				device.logOad("FAILING To set fast oad params because first byte is not 0");
			}
			break;
		case STATE_SETTING_FAST_OAD_VALUES:
			// we don't check to see that these commands are successful
			state = UpgradeState.STATE_READY_TO_UPGRADE;
			device.logOad("READY TO UPGRADE DEVICE");
			handleCharacteristic(null);
			break;
		case STATE_READY_TO_UPGRADE:
			state = UpgradeState.STATE_UPGRADING;
			// The image has to be in memory before block requests arrive, because the
			// STATE_UPGRADING branch copies from firmwareImage.
			loadImage();
			// start the light pattern timer and the stall timer
			shortTimer.start();
			longTimer.start();
			break;
		case STATE_EXPECTING_DISCONNECT:
		case STATE_UPGRADING:
			// deal with upgrade going through
			if (characteristic == null) { 
				state = UpgradeState.STATE_EXPECTING_RECONNECT;
				if (device.context instanceof DialogHostActivity) {
					scanner = device.createSensorAdapter();
					scanner.scheduleScan(true);
				} 
				LocalBroadcastManager.getInstance(device.context).registerReceiver(reconnectReceiver, new IntentFilter("gwt_device_discovered"));
			} else {  
				if (UUID.fromString("F000FFC2-0451-4000-B000-000000000000").equals(characteristic.getUuid())
						&& characteristic.getValue() != null && characteristic.getValue().length >= 2) {
	                ByteBuffer bb = ByteBuffer.wrap(characteristic.getValue());
	                // the 0xff reads the bytes as unsigned values
	                short ls = (short) (bb.get() & 0xff);
	                short ms = (short) (bb.get() & 0xff);
	                // The block index arrives little-endian in the first two bytes. For example,
	                // ls 0x10 and ms 0x02 give 2*256+16 = 528.
	                int astuteArraysIdx = (ms << 8) + ls; // this rolls together ms and ls
	                	device.logOad("BLOX SO FAR "+ astuteArraysIdx +" ls "+ls+" ms "+ms+" total blocks: "+getBloxTotal()+" current blox "+getCurrentBlock()); 
	                // report how far we are into the process
	                setProgress(astuteArraysIdx*100 / getBloxTotal());
	                setCurrentBlock(Math.max(0, astuteArraysIdx + 1));
	                device.broadcastUpgradeProgress(false);
	                // note that we might be very close to finished
	                if (getProgress() >= 98) { 
	                	state = UpgradeState.STATE_EXPECTING_DISCONNECT;
	                }
	                // Each block is 16 bytes, so the request must fit inside the image. With a
	                // 1024-byte image, blocks 0 to 63 are valid, and block 64 would need bytes up
	                // to 1040.
	                if (firmwareImage == null || astuteArraysIdx * 16 + 16 > firmwareImage.length) {
	                	device.logOad("requested block " + astuteArraysIdx + " is outside the firmware image");
	                } else if (astuteArraysIdx == 0 || astuteArraysIdx * 16 > getByteOffset()) {
	                    setByteOffset(astuteArraysIdx * 16);
	                    // The payload is the two index bytes echoed in their received order,
	                    // followed by the 16 image bytes: 18 bytes in all.
	                    byte[] blockBytes = new byte[18];
	                    // favor little endian for oad protocol
	                    blockBytes[0] = (byte) ls;
	                    blockBytes[1] = (byte) ms;
	                    System.arraycopy(firmwareImage, astuteArraysIdx * 16, blockBytes, 2, 16);
	    				BluetoothGattService oadService = device.gattClient.getService("F000FFC0-0451-4000-B000-000000000000");
	    				BluetoothGattCharacteristic oadService_Image_Identify = oadService.getCharacteristic(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"));
	                    oadService_Image_Identify.setValue(blockBytes);
                		device.enqueueOperation(oadService_Image_Identify, null, OperationType.WRITE);
	                }
	            }
			}
			break;
		case STATE_EXPECTING_RECONNECT:
		// the device has been found again, so reconnect to it
			{
			// Restores the address saved at construction before connecting, so the reconnect
			// targets the device being upgraded.
			device.deviceAddress = savedAddress;
			device.connectToAddress();
			
			}
			break;
		}
			
	}

	public void setFirmwareVersion(String fwVersion) {
		this.firmwareVersion = fwVersion;
		
	}

	public void setSideA(boolean b) {
		sideA = b;
	}
	/**
	 * The side chosen in beginUpgrade picks one of two raw resources; measureImage, loadImage and
	 * readHeader all read from this.
	 */
	InputStream openImageStream(){
		if (isSideA()){
			return device.context.getResources().openRawResource(R.raw.sensortag_a_1_94);
		} else {// file name for side b
			return device.context.getResources().openRawResource(R.raw.sensortag_b_1_95);
		}
	}
	
	public void setBloxTotal(int bloxTotal) {
		device.logOad("TOTAL BLOX = 7935??? "+bloxTotal);
		this.bloxTotal = bloxTotal;
	}

	public void setTargetVersion(String targetVersion) {
		this.targetVersion = targetVersion;
		
	}
	
	/**
	 * Finds the image length by copying the resource to a temporary file in the app's files
	 * directory and taking its size before deleting it. If the file cannot be created, File.length
	 * gives 0, and loadImage gets an empty array.
	 */
	long measureImage(){
		InputStream fwStream = openImageStream();
		File tmp = new File (device.context.getFilesDir(), UUID.randomUUID().toString());
        FileOutputStream fos = null;
		try {
			byte[] buffer = new byte[2048];
			int read;
			fos = new FileOutputStream(tmp);
			while ((read = fwStream.read(buffer)) > -1)	fos.write(buffer, 0, read);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			SensorUtils.closeQuietly(fwStream);
			SensorUtils.closeQuietly(fos);
		}

		long size = tmp.length();
		if (!tmp.delete()){
			Log.w("SMGWT", "couldn't delete temp file");
		}

		return size;
	}

	public void setByteOffset(int i) {
		byteOffset= i;
		
	}

	public void loadImage() {
		int cnt = (int)measureImage();

		// The array is sized by measureImage, so readFully fills it exactly. If the resource were
		// longer, the remaining bytes would stay unread.
		firmwareImage = new byte[cnt];
		InputStream fis = openImageStream();
		DataInputStream imageStream = new DataInputStream(fis);
		try {
			imageStream.readFully(firmwareImage);
			imageStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		BluetoothGattService oadService = device.gattClient.getService("F000FFC0-0451-4000-B000-000000000000");
		BluetoothGattCharacteristic oadService_Image_Block = oadService.getCharacteristic(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"));
		BluetoothGattCharacteristic oadService_Image_Identify = oadService.getCharacteristic(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"));

		// turn on notifications for the F000FFC1 and F000FFC2 characteristics
		if (oadService_Image_Block != null && oadService_Image_Identify != null){
			device.enqueueOperation(oadService_Image_Block, null, OperationType.ENABLE);
			device.enqueueOperation(oadService_Image_Identify, null, OperationType.ENABLE);
		}

	}

	/**
	 * Writes the image header to F000FFC1 and sets the block total from the image.
	 */
	public void readHeader() {

		BluetoothGattService oadService = device.gattClient.getService("F000FFC0-0451-4000-B000-000000000000");
		BluetoothGattCharacteristic oadService_Image_B = oadService.getCharacteristic(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"));


		try {
			InputStream fis = openImageStream();
			DataInputStream imageStream = new DataInputStream(fis);

			if (oadService_Image_B != null && device.gattClient.isConnected()) { // maybe need to check services discovered here too?
				byte[] buffer = new byte[12];
				// Copies image bytes 4 to 11 into the first eight places of the 12-byte header,
				// then appends four fixed bytes.
				imageStream.skip(4);
				int i = 0;
				buffer[i++] = (byte) imageStream.readUnsignedByte();
				buffer[i++] = (byte) imageStream.readUnsignedByte();
				buffer[i++] = (byte) imageStream.readUnsignedByte();
				buffer[i++] = (byte) imageStream.readUnsignedByte();
				buffer[i++] = (byte) imageStream.readUnsignedByte();
				buffer[i++] = (byte) imageStream.readUnsignedByte();
				buffer[i++] = (byte) imageStream.readUnsignedByte();
				buffer[i++] = (byte) imageStream.readUnsignedByte();
				buffer[i++] = (byte) 12;
				buffer[i++] = (byte) 0;
				buffer[i++] = (byte) 15;
				buffer[i++] = (byte) 0;

	            oadService_Image_B.setValue(buffer);
	            device.enqueueOperation(oadService_Image_B, null, OperationType.WRITE);
			}

			imageStream.close();
			// The stream is reopened because the first pass has already consumed the bytes that
			// precede offset 6.
			fis = openImageStream();
			imageStream = new DataInputStream(fis);
			imageStream.skip(6);
			// The unsigned short at image offset 6, times 64, gives the block total. For example,
			// 124 gives 7936.
			setBloxTotal(imageStream
					.readUnsignedShort() * 16 * 4);
			imageStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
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
	public void setProgress(int currentBloxSum) {
		this.progress = currentBloxSum;
	}
	public int getBloxTotal() {
		return bloxTotal;
	}
	public int getByteOffset() {
		return byteOffset;
	}

}
