/*
 * Holds an LED flash pattern and packs it into four bytes when constructed. The fields are public,
 * so after changing one, encode must run again before getBytes reflects it.
 */
package com.bratelix.android.gtmlib.dataworld;

import java.nio.ByteBuffer;

class LedPattern {
    byte[] bytes;
    final GwtTemperatureSource device;
    public int ledDp; // display period
    public int ledFp; // flash period
    public int ledNf; // # flashes

    public LedPattern(GwtTemperatureSource source, int flpIn, int dpIn, int nfIn) {
        device = source;
        ledFp = flpIn;
        ledDp = dpIn;
        ledNf = nfIn;
        encode();
    }

    public void logBytes(byte[] aByte) {
        StringBuilder theLog = new StringBuilder();
        for (byte eachByte : aByte) {
            theLog.append(eachByte).append("-> ");
        }
        device.logOad(theLog);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void encode() {
        bytes = new byte[4];
        // The flash period is cut to 16 bits and written low byte first, so 500 (0x01F4) gives
        // bytes F4 01.
        byte[] ledFpTwoBytes = ByteBuffer.allocate(2).putShort((short) ledFp).array();
        bytes[0] = ledFpTwoBytes[1];
        bytes[1] = ledFpTwoBytes[0];
        // The display period and the flash count keep only their low 8 bits, so 300 becomes 44.
        bytes[2] = ByteBuffer.allocate(1).put((byte) ledDp).get(0);
        bytes[3] = ByteBuffer.allocate(1).put((byte) ledNf).get(0);
        logBytes(bytes);
    }

    @Override
    public String toString() {
        return "LED " + "fp " + ledFp + " dp " + ledDp + " nf " + ledNf;
    }
}
