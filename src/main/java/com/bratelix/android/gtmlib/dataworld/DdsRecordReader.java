/*
 * Reads a device record over GATT into a 128-byte buffer and, once the data is in, hands it to the
 * owning sensor as a DdsRecord. Block requests are 4-byte writes queued through the owner. Each
 * chunk of received data is appended to the buffer, and the blockIndex counter decides whether
 * another block is requested or the record is finished. Finishing also sets up the sensor's
 * columns and completes the collection start, but only for non-photogate records.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

class DdsRecordReader {
    final BleGattSensor owner;
    /**
     * Number of block requests written so far; onDataReceived finishes the record once this is at
     * least 1.
     */
    int blockIndex;
    int blockSize;
    ByteBuffer recordBuffer;
    /**
     * Guards start so that repeated calls write only one block request.
     */
    boolean started;

    DdsRecordReader(BleGattSensor owner_){
        owner = owner_;
        blockIndex = 0;
        blockSize = 128;
        started = false;
        recordBuffer = ByteBuffer.allocate(blockSize);
    }

    void start(){
        if (!started){
            started = true;
            requestNextBlock();
        }
    }

    private void requestNextBlock(){
        BluetoothGattService service = owner.gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
        if (service != null){
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("1a97c30e-da04-11e2-b53a-00264aa53efc"));
            if (characteristic != null){
                ByteBuffer buffer = ByteBuffer.allocate(4);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Request layout, little-endian: block number in two bytes, the low byte of
                // blockSize, then a zero. For example, block 0 with size 128 gives 00 00 80 00.
                buffer.putChar((char) blockIndex);
                buffer.put((byte) (blockSize & 0xFF));
                buffer.put((byte) 0);
                characteristic.setValue(buffer.array());
                LogSettings.log(LogCategory.DDSRecord, null, "requesting block " + blockIndex + " of dds record");
                this.blockIndex = this.blockIndex + 1;
                this.owner.enqueue(characteristic, null, GattOperationType.WRITE);
            }
        }
    }

    private void finishRecord() {
        LogSettings.log(LogCategory.DDSRecord, null, "finished reading DDSRecord");
        owner.listener = new DdsRecord(this.recordBuffer);
        owner.broadcastDdsOverride();
        // Column setup and the collection start run only for non-photogate records, and only if
        // the owner has not yet notified collection.
        if (!owner.listener.photogate && !owner.collectionNotified){
            if (owner.parentSource != null){
                owner.initColumnIds();
            }
            else {
                owner.addManualColumns();
            }
            owner.finishStartingInternalCollection();
        }
    }

    void onDataReceived(byte[] readData) {
        LogSettings.log(LogCategory.DDSRecord, null, "BYTESNAKE length " + readData.length + " " + owner.formatBytes(readData));
        // put throws BufferOverflowException if the total data received exceeds the 128-byte
        // capacity.
        this.recordBuffer.put(readData);
        // Data that arrives while no block request has been written (blockIndex 0) triggers a
        // request for block 0. Data that arrives after any request finishes the record.
        if (this.blockIndex < 1){
            this.requestNextBlock();
        }
        else {
            this.finishRecord();
        }
    }

    void requestFirstBlock() {
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        service = owner.gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
        if (service != null){
            characteristic = service.getCharacteristic(UUID.fromString("1a97c30f-da04-11e2-b53a-00264aa53efc"));
            // Reads a different characteristic from the one block requests are written to, and
            // leaves blockIndex untouched.
            this.owner.enqueue(characteristic, null, GattOperationType.READ);
        }
    }
}
