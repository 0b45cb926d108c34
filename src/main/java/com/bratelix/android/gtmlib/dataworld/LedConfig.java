package com.bratelix.android.gtmlib.dataworld;

import java.nio.ByteBuffer;

/**
 * Four-byte LED flash pattern sent to the device through the connection.
 */
class LedConfig {
    final GwtBleSource connection;
    /** LED configuration data */
    //   Bytes 0-1: Period of the flash/indication pattern (1.0ms per unit, ex. 0x01F4=500ms)
    //   Byte  2: Duration of the LED being on (1.0ms per unit, ex. 0x32=50ms)
    //   Byte  3: Number of flashes to perform (0x00 for infinite repeat)
    public int flashPeriod;
    public int dutyPeriod; // on duration within flashPeriod
    public int flashCount;
    byte[] data;

    /**
     * Encodes at construction so getData() is ready. If the fields change later, encode() must be
     * called again.
     */
    public LedConfig(GwtBleSource connection, int period, int duty, int count) {
        this.connection = connection;
        flashPeriod = period;
        dutyPeriod = duty;
        flashCount = count;
        encode();
    }
    public void logBytes(byte[] input) {
        StringBuilder sb = new StringBuilder();
        for(byte b : input)
            sb.append(b).append("-> ");
        connection.logOad(sb);
    }
    public byte[] getData() {
        return data;
    }
    /**
     * The casts keep only the low 16 bits of the period and the low 8 bits of duty and count. For
     * example, period 500 = 0x01F4 gives data[0]=0xF4 and data[1]=0x01. Every call also logs the
     * bytes.
     */
    public void encode() {
        data = new byte[4];
        byte[] bytes = ByteBuffer.allocate(2).putShort( (short) flashPeriod).array();
        // period is written low byte first
        data[0] = bytes[1];
        data[1] = bytes[0];
        byte[] bytes2 = ByteBuffer.allocate(1).put((byte) dutyPeriod).array();
        data[2] = bytes2[0];
        bytes2 = ByteBuffer.allocate(1).put((byte) flashCount).array();
        data[3] = bytes2[0];
        logBytes(data);
    }


    @Override
    public String toString() {
        return "LED fp " + flashPeriod + " dp " + dutyPeriod + " nf " + flashCount;
    }
}
