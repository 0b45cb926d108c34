/*
 * Reads a DDS record from the connected device over BLE into a 128-byte buffer, then wraps it as a
 * DdsRecord, applies calibration and finishes starting collection if that has not been reported
 * yet. start sends the first block request, and receiveData stores each reply and either asks for
 * another block or ends the record. After one queued request blockIndex is 1, so the next reply
 * ends the record.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

class DdsRecordReader2 {
    final GwtBleSource connection;
    int blockIndex;    // 2 byte unsigned - will be encoded as little endian
    int blockSize;     // 1 byte unsigned - number of bytes in the block
    /**
     * Guards start so that only the first call sends a request.
     */
    boolean started;
    /**
     * Holds every received byte in arrival order. ByteBuffer.put throws BufferOverflowException
     * once more than 128 bytes arrive in total.
     */
    ByteBuffer buffer;

    DdsRecordReader2(GwtBleSource connection) {
        this.connection = connection;
        blockIndex = 0;
        blockSize = 128;
        started = false;
        buffer = ByteBuffer.allocate(128);
    }
    private void requestNextBlock() {
        BluetoothGattService service = connection.gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("1a97c30e-da04-11e2-b53a-00264aa53efc"));
            if (characteristic != null) {
                // The request is four little-endian bytes: the block index in two bytes, the size
                // in one, then a zero pad. The first request is 00 00 80 00.
                ByteBuffer dds = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                dds.putChar((char) blockIndex);

                dds.put((byte) (blockSize & 0x00FF));
                dds.put((byte) 0); // pad byte
                characteristic.setValue(dds.array());
                LogSettings.log(LogCategory.DDSRecord, null, "requesting block " + blockIndex + " of dds record");
                // Incremented only when the write is actually queued, and receiveData tests this
                // count to decide whether the record is complete.
                blockIndex = blockIndex + 1;
                connection.queueOperation(characteristic, null, GattOperationType3.WRITE);
            }
        }
    }
    private void finishRecord() {
        LogSettings.log(LogCategory.DDSRecord, null, "finished reading DDSRecord");
        // The finished record is stored as the connection's listener before calibration is applied
        // to it.
        connection.listener = new DdsRecord(buffer);
        // The second argument is true only when the sensor id is neither in the sensor map nor an
        // unsupported auto id.
        connection.getCalibration().applyCalibration(
                connection.listener, !SensorMapLoader.hasSensor(connection.sensorInfo.channelId, true) && !SensorMapLoader.isUnsupportedAutoId(connection.sensorInfo.channelId, true, true));
        if(!connection.collectionNotified)
            connection.finishStartingCollection();
    }
    void start() {
        if (!started) {
            started = true;
            requestNextBlock();
        }
    }
    void receiveData(byte[] bytes) {
        LogSettings.log(LogCategory.DDSRecord, null, "BYTESNAKE length " + bytes.length + " " + connection.bytesToString(bytes));
        buffer.put(bytes);
        // blockIndex is 1 after the first queued request, so the first reply goes straight to
        // finishRecord.
        if (blockIndex < 1) requestNextBlock();
        else finishRecord();
    }
    void requestRecord() {
        BluetoothGattService service = connection.gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("1a97c30f-da04-11e2-b53a-00264aa53efc"));
            // Queues a read on a different characteristic of the same service. Nothing happens
            // when the service is missing.
            connection.queueOperation(characteristic, null, GattOperationType3.READ);
        }
    }
}
