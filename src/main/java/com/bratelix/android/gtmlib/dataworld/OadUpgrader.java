/*
 * Runs a firmware upgrade over GATT as a state machine driven by handleCharacteristic. start()
 * chooses the A or B image from the current version and enters STARTING. The state then moves
 * through optional fast-OAD requests to READY_TO_UPGRADE, which loads the image, enqueues ENABLE
 * on the two block characteristics and starts two timers. In UPGRADING, each block-index
 * notification is answered with that 16-byte block until 98 percent switches to
 * EXPECTING_DISCONNECT, and a later null call waits for DeviceFoundReceiver2 to trigger a
 * reconnect. The timer listeners share the block counters and state, and fail() and resetState()
 * tear everything down through reset().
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

class OadUpgrader {

  final BleDataWorld connection;
  /**
   * Block count taken from the image header by readHeader. Block notifications divide by it, so it
   * must be non-zero before they arrive.
   */
  int totalBlocks;
  private String firmwareVersion;
  private boolean sideA;
  /**
   * Progress in percent, not a block count.
   */
  private int blocksAcked;
  public UpgradeState state;
  /**
   * Constructed with 2000 and given OadStartCallback, which writes LED packets on each tick.
   */
  RepeatingTimer stallTimer;
  /**
   * Constructed with 60000 and given OadStallCallback, which fails the upgrade when progress
   * stops.
   */
  RepeatingTimer oadTimer;
  /**
   * The currentBlock value seen by the previous stall check.
   */
  int lastBlockCount;
  /**
   * Image offset of the last block written. A request at or below it, other than block 0, is not
   * answered again.
   */
  private int byteOffset;
  private byte[] image;
  public boolean acknowledged;
  public boolean transferring;
  /**
   * One past the most recently requested block index.
   */
  private int currentBlock;
  private final BroadcastReceiver deviceReceiver;
  /**
   * Copied from the connection at construction and written back into it before reconnecting, so
   * the reconnect targets the device the upgrade began on.
   */
  String deviceAddress;
  private String targetVersion;
  BleScanner scanner;

  OadUpgrader(BleDataWorld connection) {
    this.connection = connection;
    state = UpgradeState.STATE_NOT_UPGRADING;
    deviceAddress = connection.deviceAddress;
    deviceReceiver = new DeviceFoundReceiver2(this);
  }

  final void start(String version, String target) {
    // Devices without live readout fail at once.
    if (connection.requiresLiveReadout()) {
      int dotIndex = version.lastIndexOf('.');
      // The two characters after the last dot choose the image. "1.87" gives 87, which is odd, so
      // side A; "1.89" and "1.90" both give side B. Fewer than two characters after the dot makes
      // substring throw.
      String substring = version.substring(dotIndex + 1, dotIndex + 3);
      Integer postDotValue = Integer.valueOf(substring);
      setSideA(postDotValue % 2 != 0 && postDotValue != 89);
      setFirmwareVersion(version);
      setTargetVersion(target);
      state = UpgradeState.STATE_STARTING;
      // Runs the STARTING branch immediately instead of waiting for a GATT callback.
      handleCharacteristic(null);
    } else {
      fail();
    }
  }

  private void setCurrentBlock(int block) {
    currentBlock = block;
  }

  final void setLastBlockCount(int blox) {
    lastBlockCount = blox;
  }

  /**
   * Timers that were never created are skipped.
   */
  private void reset() {
    // currentBlock, lastBlockCount, totalBlocks and the loaded image keep their values; only the
    // fields below are cleared.
    state = UpgradeState.STATE_NOT_UPGRADING;
    blocksAcked = 0;
    setByteOffset(0);
    acknowledged = false;
    transferring = false;
    if (stallTimer != null) {
      stallTimer.stop();
    }
    if (oadTimer != null) {
      oadTimer.stop();
    }
    // Without a scanner the OAD notifications are disabled over GATT; with one, only the scan is
    // torn down. The receiver is unregistered in both cases.
    if (scanner == null) {
      if (connection.requiresLiveReadout()) {
        // disable the OAD characteristics again
        BluetoothGattService gwService = connection.mGwGattClient.getService(
                "F000FFC0-0451-4000-B000-000000000000");
        BluetoothGattCharacteristic oadIdentify =
                gwService.getCharacteristic(UUID.fromString(
                        "F000FFC1-0451-4000-B000-000000000000"));
        BluetoothGattCharacteristic oadBlock =
                gwService.getCharacteristic(UUID.fromString(
                        "F000FFC2-0451-4000-B000-000000000000"));
        connection.enqueueGattOperation(oadIdentify, null, GattOperationType2.DISABLE);
        connection.enqueueGattOperation(oadBlock, null, GattOperationType2.DISABLE);
      }
    } else {
      scanner.stopIfScanning();
      // Clearing the scanner lets a later reset take the GATT-disable path again.
      scanner = null;
    }
    LocalBroadcastManager.getInstance(connection.context).unregisterReceiver(deviceReceiver);
  }

  private void requestFastOad() {
    // Writes the connection-parameters characteristic and leaves the state at REQUESTING_FAST_OAD.
    // A missing service or characteristic falls back to READY_TO_UPGRADE, while a missing
    // connection only logs, so the state stays at REQUESTING_FAST_OAD.
    boolean fail = false;
    state = UpgradeState.STATE_REQUESTING_FAST_OAD;
    if (connection.mGwGattClient != null && connection.mGwGattClient.isConnected()) {
      BluetoothGattService gws = connection.mGwGattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
      if (gws != null) {
        BluetoothGattCharacteristic fireflyConnectionParametersUpdateUuid = gws.getCharacteristic(
                UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"));
        if (fireflyConnectionParametersUpdateUuid != null) {
          ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(18);
          byteArrayBuffer.clear();
          byteArrayBuffer.append(new byte[]{2}, 1, 0);
          fireflyConnectionParametersUpdateUuid.setValue(byteArrayBuffer.buffer());
          connection.logOad("requesting fast oad");
          connection.enqueueGattOperation(fireflyConnectionParametersUpdateUuid, null,
                  GattOperationType2.WRITE);
        } else {
          connection.logOad("unable to get characteristic for " +
                  "VST_FIREFLY_CONNECTION_PARAMETERS_UPDATE_UUID 1a97c309-da04-11e2-b53a-00264aa53efc");
          fail = true;
        }
      } else {
        connection.logOad(
                "unable to get service for " +
                        "VST_GW_CONTROL_SERVICE_UUID 1a97c2f3-da04-11e2-b53a-00264aa53efc");
        fail = true;
      }
    } else {
      connection.logOad("not connected");
    }
    if (fail) {
      Log.w("OAD", "unable to get service or characteristic for fast OAD " +
              "(connection_parameters_update_uuid). Upgrade will proceed at 10 minute pace");
      // Goes through connection.firmwareUpgrader, so the fallback acts on whichever upgrader the
      // connection currently holds.
      connection.firmwareUpgrader.state = UpgradeState.STATE_READY_TO_UPGRADE;
      connection.firmwareUpgrader.handleCharacteristic(null);
    }
  }

  private void setFastOadParams() {
    // If the client, service or characteristic is missing, nothing is written. The state still
    // stays at SETTING_FAST_OAD_VALUES, so the next handleCharacteristic call advances to
    // READY_TO_UPGRADE regardless of the characteristic it carries.
    state = UpgradeState.STATE_SETTING_FAST_OAD_VALUES;
    if (connection.mGwGattClient != null && connection.mGwGattClient.isConnected()) {
      BluetoothGattService gws = connection.mGwGattClient.getService
              ("1a97c2f3-da04-11e2-b53a-00264aa53efc");
      if (gws != null) {
        BluetoothGattCharacteristic ffc =
                gws.getCharacteristic(UUID.fromString
                        ("1a97c309-da04-11e2-b53a-00264aa53efc"));
        if (ffc != null) {
          ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(18);
          byteArrayBuffer.clear();
          byteArrayBuffer.append(new byte[]
                  {
                          0,
                          1,
                          0,
                          0,

                          16,
                          0,

                          25,
                          0,

                          0,
                          0,

                          1,
                          98,

                          0,
                          0,

                          0,
                          0,

                          0,
                          0
                  }, 0, 0);
          ffc.setValue(byteArrayBuffer.buffer());
          connection.logOad("setting fast oad params");
          connection.enqueueGattOperation(ffc, null, GattOperationType2.WRITE);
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

  final void fail() {
    // Stops the timers and scanning before calling stopListening with true; block notifications
    // call it with false.
    reset();
    connection.stopListening(true);
  }

  public void resetState() {
    reset();
  }

  public void setBlocksAcked(int i) {
    blocksAcked = i;
  }

  public void handleCharacteristic(BluetoothGattCharacteristic chara) {

    // Some branches set the next state and recurse with null to run it at once. NOT_UPGRADING has
    // no branch, so calls in that state do nothing.
    switch (state) {
      case STATE_STARTING:
        if (firmwareVersion != null) {
          // Timers are created when there are no observers or none exist yet; otherwise the
          // existing ones are reused.
          if (!connection.hasObservers() || stallTimer == null || oadTimer == null) {
            stallTimer = new RepeatingTimer(2000, false);
            oadTimer = new RepeatingTimer(60000, false);
          }
          // The 2000 timer gets the LED writer and the 60000 timer gets the progress checker.
          stallTimer.setListener(new OadStartCallback(this));
          oadTimer.setListener(new OadStallCallback(this));
          int index = getFirmwareVersion().lastIndexOf('.');
          String lastDigits = getFirmwareVersion().
                  substring(index + 1, index + 3);
          int version = Integer.valueOf(lastDigits);
          // For example, 87 goes straight to READY_TO_UPGRADE, 88 and 89 request fast OAD first,
          // and 90 or above stops the upgrade.
          if (version < 88) {
            state = UpgradeState.STATE_READY_TO_UPGRADE;
            Log.w("OAD", "device with firmware 1." + version +
                    " does not support fast OAD, ready to upgrade");
            handleCharacteristic(null);
          } else if (version < 90) {
            requestFastOad();
          } else {
            state = UpgradeState.STATE_NOT_UPGRADING;
            connection.logOad("upgrade not required");
          }
        }
        // Logged even when firmwareVersion is null, in which case the state stays at STARTING.
        connection.logOad("upgrading to version " + getTargetVersion() + " on the " + (isSideA() ? "A" : "B") +
                " side of the device");
        break;

      case STATE_REQUESTING_FAST_OAD:
        // chara must be non-null here; any first byte other than 0 leaves the state unchanged.
        if (chara.getValue()[0] == 0) {
          connection.logOad("setting fast oad params");
          state = UpgradeState.STATE_SETTING_FAST_OAD_VALUES;
          setFastOadParams();
        }
        break;

      case STATE_SETTING_FAST_OAD_VALUES:
        state = UpgradeState.STATE_READY_TO_UPGRADE;
        connection.logOad("READY TO UPGRADE DEVICE");
        handleCharacteristic(null);
        break;

      case STATE_READY_TO_UPGRADE:
        // Needs both timers created in STARTING. The image is loaded before they start.
        state = UpgradeState.STATE_UPGRADING;
        loadImage();
        stallTimer.start();
        oadTimer.start();
        break;

      case STATE_EXPECTING_DISCONNECT:
      case STATE_UPGRADING:
        // A scan is scheduled only when the context is a DialogHostActivity, but the discovery
        // receiver is registered in every case.
        if (chara == null) {
          state = UpgradeState.STATE_EXPECTING_RECONNECT;
          if (connection.context instanceof DialogHostActivity) {
            scanner = connection.createSensorAdapter();
            scanner.scheduleScan(true);
          }
          LocalBroadcastManager.getInstance(connection.context).registerReceiver(deviceReceiver,
                  new IntentFilter("gwt_device_discovered"));
        } else {
          // Characteristics with any other UUID are ignored.
          if (UUID.fromString("F000FFC2-0451-4000-B000-000000000000").equals(chara.getUuid())) {
            // the notification carries the acked block index, little endian
            byte[] value = chara.getValue();
            if (value == null || value.length < 2) {
              connection.logOad("ignoring short block notification");
              break;
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(value);
            short ls = (short) (byteBuffer.get() & 0xFF);
            short ms = (short) (byteBuffer.get() & 0xFF);
            // For example, value {5, 1} gives ls 5, ms 1 and blocksSoFar 261, which covers image
            // bytes 4176 to 4191.
            int blocksSoFar = (ms << 8) + ls;
            // This check keeps the copy below inside the image and drops requests that arrive
            // before loadImage.
            if (image == null || blocksSoFar * 16 + 16 > image.length) {
              connection.logOad("ignoring block index out of range " + blocksSoFar);
              break;
            }
            connection.logOad("BLOX SO FAR " + blocksSoFar + " ls " +
                    ls + " ms " + ms
                    + " total blocks: " + getTotalBlocks() + " current blox " + getCurrentBlock());

            // progress in percent
            int ack = blocksSoFar * 100 / getTotalBlocks();
            // ack uses integer division: with 7936 total blocks, block 261 gives 3 percent.
            setBlocksAcked(ack);

            // After the last index, currentBlock equals totalBlocks, which OadStallCallback tests
            // for.
            setCurrentBlock(Math.max(0, blocksSoFar + 1));
            connection.stopListening(false);

            // This same case keeps answering requests in EXPECTING_DISCONNECT; a later null call
            // starts the reconnect.
            if (getBlocksAcked() >= 98) {
              state = UpgradeState.STATE_EXPECTING_DISCONNECT;
            }

            // skip blocks that were already sent; block 0 is always sent
            if (blocksSoFar != 0 && blocksSoFar * 16 <= getByteOffset()) {
              break;
            }
            // For example, after block 261 byteOffset is 4176, so a repeat of 261 or any lower
            // nonzero block is dropped while 262 is sent.
            setByteOffset(blocksSoFar * 16);

            // bytes 0 1: block index, followed by 16 bytes of the image
            byte[] responseBuffer = new byte[18];
            responseBuffer[0] = (byte) ls;
            responseBuffer[1] = (byte) ms;
            System.arraycopy(image, blocksSoFar * 16, responseBuffer, 2, 16);

            connection.logOad("RESP[0] " + responseBuffer[0] + " RESP[1] " + responseBuffer[1]);
            // The answer is written back to the same characteristic that delivered the request.
            BluetoothGattCharacteristic bg = connection.mGwGattClient.getService("F000FFC0-0451-4000-B000-000000000000")
                    .getCharacteristic(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"));
            bg.setValue(responseBuffer);
            connection.enqueueGattOperation(bg, null, GattOperationType2.WRITE);
          }
        }
        break;

      case STATE_EXPECTING_RECONNECT:
        // Restores the saved address before reconnecting.
        connection.deviceAddress = deviceAddress;
        connection.connectToAddress();
        break;
    }
  }

  public void setFirmwareVersion(String version) {
    firmwareVersion = version;
  }

  public void setSideA(boolean isSideA) {
    sideA = isSideA;
  }

  InputStream openFirmwareStream() {
    // Each call opens a new stream on the A-side or B-side raw resource, and callers close it.
    return isSideA() ? connection.context.getResources().
            openRawResource(R.raw.sensortag_a_1_90) :
            connection.context.getResources().
                    openRawResource(R.raw.sensortag_b_1_91);
  }

  public void setTotalBlocks(int totes) {
    connection.logOad("TOTAL BLOX = 7935??? " + totes);
    totalBlocks = totes;
  }

  public void setTargetVersion(String targetVersion) {
    this.targetVersion = targetVersion;
  }

  // determines the image size by copying it to a temporary file
  long imageLength() {
    // Uses a randomly named file under getFilesDir(). If copying throws, the length covers only
    // what was written, and a file never created reports 0.
    InputStream in = openFirmwareStream();
    File file = new File(connection.context.getFilesDir(), UUID.randomUUID().toString());
    FileOutputStream out = null;
    try {
      byte[] buf = new byte[2048];
      out = new FileOutputStream(file);
      int len;
      while ((len = in.read(buf)) > -1) {
        out.write(buf, 0, len);
      }
      out.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      SensorUtils.closeQuietly(out);
      SensorUtils.closeQuietly(in);
    }
    long length = file.length();
    if (!file.delete()) {
      Log.w("SMGWT", "couldn't delete temp file");
    }
    return length;
  }

  public void setByteOffset(int offset) {
    byteOffset = offset;
  }

  public void loadImage() {
    // load the firmware image
    image = new byte[(int) imageLength()];
    DataInputStream in = new DataInputStream(openFirmwareStream());
    try {
      in.readFully(image);
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    BluetoothGattService gw = connection.mGwGattClient.getService("F000FFC0-0451-4000-B000-000000000000");
    BluetoothGattCharacteristic gwch = gw.getCharacteristic(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"));
    BluetoothGattCharacteristic gwch2 = gw.getCharacteristic(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"));
    // Both characteristics must exist, or no ENABLE is queued.
    if (gwch != null && gwch2 != null) {
      connection.enqueueGattOperation(gwch, null, GattOperationType2.ENABLE);
      connection.enqueueGattOperation(gwch2, null, GattOperationType2.ENABLE);
    }
  }

  public void readHeader() {

    // Writes only while connected. totalBlocks is still read afterwards, and any exception is
    // printed and leaves totalBlocks unchanged.
    BluetoothGattService gw = connection.mGwGattClient.getService("F000FFC0-0451-4000-B000-000000000000");
    BluetoothGattCharacteristic gwch = gw.getCharacteristic(
            UUID.fromString("F000FFC1-0451-4000-B000-000000000000"));

    try {
      DataInputStream in = new DataInputStream(openFirmwareStream());
      if (gwch != null && connection.mGwGattClient.isConnected()) {
        // write bytes 4..11 of the image header plus fixed trailing bytes
        in.skip(4);
        gwch.setValue(new byte[]{
                (byte) (in.readUnsignedByte()),
                (byte) (in.readUnsignedByte()),
                (byte) (in.readUnsignedByte()),
                (byte) (in.readUnsignedByte()),
                (byte) (in.readUnsignedByte()),
                (byte) (in.readUnsignedByte()),
                (byte) (in.readUnsignedByte()),
                (byte) (in.readUnsignedByte()),
                12, 0, 15, 0});
        connection.enqueueGattOperation(gwch, null, GattOperationType2.WRITE);
      }
      in.close();

      // store the total number of blocks
      in = new DataInputStream(openFirmwareStream());
      // For example, the value 124 at offset 6, read high byte first, gives 124 * 64 = 7936
      // blocks.
      in.skip(6);
      setTotalBlocks(in.readUnsignedShort() * 64);
      in.close();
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

  public int getBlocksAcked() {
    return blocksAcked;
  }

  public int getTotalBlocks() {
    return totalBlocks;
  }

  public int getByteOffset() {
    return byteOffset;
  }
}
