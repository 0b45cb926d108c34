/*
 * Encodes an LED setting of three integers into a 4-byte packet as soon as it is constructed, and
 * logs the bytes through the connection. OadStartCallback builds these and passes them to
 * writeFirmwareChunk.
 */
package com.bratelix.android.gtmlib.dataworld;

import java.nio.ByteBuffer;

class LedPacket {

  final BleDataWorld connection;
  public int ledFp;
  public int ledDp;
  public int ledNf;
  /**
   * Built once by the constructor; changing the public fields afterwards has no effect until
   * buildPacket runs again.
   */
  byte[] packet;

  public LedPacket(BleDataWorld connection, int fp, int dp, int nf) {
    this.connection = connection;
    this.ledFp = fp;
    this.ledDp = dp;
    this.ledNf = nf;
    buildPacket();
  }

  public void logPacket(byte[] packet) {
    StringBuilder builder = new StringBuilder();
    for (byte b : packet) {
      // Bytes are logged as signed decimals, so 250 shows as -6.
      builder.append(b).append("-> ");
    }
    connection.logOad(builder);
  }

  public byte[] getPacket() {
    return packet;
  }

  public void buildPacket() {
    packet = new byte[4];
    // fp is written little endian into the first two bytes
    byte[] fpBuf = ByteBuffer.allocate(2).putShort((short) ledFp).array();
    packet[0] = fpBuf[1];
    packet[1] = fpBuf[0];
    // Only the low byte of dp and nf is kept. For example, new LedPacket(c, 250, 25, 3) yields
    // {-6, 0, 25, 3}.
    packet[2] = ByteBuffer.allocate(1).put((byte) ledDp).get(0);
    packet[3] = ByteBuffer.allocate(1).put((byte) ledNf).get(0);
    logPacket(packet);
  }

  @Override
  public String toString() {
    return "LED fp " + ledFp + " dp " + ledDp + " nf " + ledNf;
  }
}
