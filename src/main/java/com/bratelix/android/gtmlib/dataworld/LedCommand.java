/*
 * Packs an LED flash command into a 4-byte payload at construction. The flash period takes two
 * bytes, low byte first, followed by the duty period and the flash count, each cut to one byte.
 * The signed byte values are then logged.
 */
package com.bratelix.android.gtmlib.dataworld;

import java.nio.ByteBuffer;

class LedCommand {
    final BleGattSensor device;
    public int flashPeriod;
    public int dutyPeriod;
    public int numberFlashes;
    byte[] payload;

    public LedCommand(BleGattSensor owner_, int fp_, int dp_, int nf_){
        device = owner_;
        flashPeriod = fp_;
        dutyPeriod = dp_;
        numberFlashes = nf_;
        this.buildPayload();
    }

    public void logBytes(byte[] payload){
        StringBuilder builder = new StringBuilder();
        for(byte b: payload){
            builder.append(b);
            builder.append("-> ");
        }
        device.logLink(builder);
    }

    public byte[] getPayload(){
        return payload;
    }

    public void buildPayload(){
        payload = new byte[4];
        // ByteBuffer is big-endian by default, so the two bytes are swapped: 250 (0x00FA) becomes
        // FA 00.
        byte[] fpPayload = ByteBuffer.allocate(2).putShort((short) flashPeriod).array();
        payload[0] = fpPayload[1];
        payload[1] = fpPayload[0];
        payload[2] = ByteBuffer.allocate(1).put((byte) dutyPeriod).get(0);
        payload[3] = ByteBuffer.allocate(1).put((byte) numberFlashes).get(0);
        this.logBytes(this.payload);
    }

    @Override
    public String toString(){
        return "LED fp "+ flashPeriod + " dp " + dutyPeriod + " nf " + numberFlashes;
    }

}
