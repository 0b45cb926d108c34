/*
 * Stand-in for the driver of the Bluetooth-classic sensor interface (com.bratelix.android.ngio.Ngio),
 * which is not part of these sources and whose wire protocol is unknown. It keeps the calls the
 * app makes and forwards each one over the connected BluetoothSocket: a call number and the
 * call's arguments go out (DataOutputStream), the call's answer comes back (DataInputStream).
 * The numbering and framing are this stand-in's own; a real interface needs the real driver.
 * Measurement reads fill the caller's buffers from index 0 without moving their positions, as a
 * native driver writing into direct buffers does.
 */
package com.bratelix.android.ngio;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class Ngio {
    static final int OPEN = 1;
    static final int CLOSE = 2;
    static final int FIND_SENSORS = 3;
    static final int DISABLE_SENSORS = 4;
    static final int ENABLE_CHANNELS = 5;
    static final int USE_DDS_RECORD = 6;
    static final int CLEAR_IO = 7;
    static final int START_MEASUREMENTS = 8;
    static final int NUM_MEASURES_AVAILABLE = 9;
    static final int GET_MEASUREMENTS = 10;
    static final int GET_DIGITAL_MEASUREMENTS = 11;
    static final int GET_SINGLE_MEASUREMENT = 12;
    static final int GET_MEASUREMENT_TICK = 13;
    static final int GET_BATTERY_LEVEL = 14;

    private static final String TAG = "Ngio";

    final Context context;
    final BluetoothSocket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private boolean open;
    private double measurementTick;

    public Ngio(Context context, BluetoothSocket socket) {
        this.context = context;
        this.socket = socket;
    }

    private DataOutputStream call(int code) throws IOException {
        if (out == null) {
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }
        out.writeByte(code);
        return out;
    }

    private void failed(String what, IOException e) {
        Log.w(TAG, what + " failed", e);
        open = false;
    }

    /** Opens the device on the socket; true when the device answers that it is open. */
    public synchronized boolean deviceOpen(int device) {
        try {
            call(OPEN).writeInt(device);
            out.flush();
            open = in.readBoolean();
        } catch (IOException e) {
            failed("deviceOpen", e);
        }
        return open;
    }

    public synchronized boolean deviceIsOpen() {
        return open;
    }

    /** Closes the device and the connection; true when the device confirmed the close. */
    public synchronized boolean doDeviceClose() {
        boolean closed = false;
        try {
            call(CLOSE).flush();
            closed = in.readBoolean();
        } catch (IOException e) {
            Log.w(TAG, "doDeviceClose failed", e);
        }
        open = false;
        try {
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, "closing the socket failed", e);
        }
        return closed;
    }

    /** Channel to sensor auto-id of each channel with a sensor; null when the device can't be asked. */
    public synchronized Map<Integer, Integer> findConnectedSensors() {
        try {
            call(FIND_SENSORS).flush();
            int n = in.readInt();
            Map<Integer, Integer> sensors = new LinkedHashMap<Integer, Integer>();
            for (int i = 0; i < n; i++) {
                int channel = in.readInt();
                sensors.put(channel, in.readInt());
            }
            return sensors;
        } catch (IOException e) {
            failed("findConnectedSensors", e);
            return null;
        }
    }

    public synchronized void disableSensors(int channels) {
        try {
            call(DISABLE_SENSORS).writeInt(channels);
            out.flush();
        } catch (IOException e) {
            failed("disableSensors", e);
        }
    }

    /** Enables the first n channels, each with its calibrated flag (index-aligned arrays). */
    public synchronized void enableSensorChannels(int[] channels, int n, boolean[] calibrated) {
        try {
            call(ENABLE_CHANNELS).writeInt(n);
            for (int i = 0; i < n; i++) {
                out.writeInt(channels[i]);
                out.writeBoolean(calibrated[i]);
            }
            out.flush();
        } catch (IOException e) {
            failed("enableSensorChannels", e);
        }
    }

    /** Whether the device uses the sensor's own calibration record (DDS) for the channel. */
    public synchronized boolean useDdsRecord(int channel, String probeId) {
        try {
            call(USE_DDS_RECORD).writeInt(channel);
            out.writeUTF(probeId != null ? probeId : "");
            out.flush();
            return in.readBoolean();
        } catch (IOException e) {
            failed("useDdsRecord", e);
            return false;
        }
    }

    public synchronized void clearIO(byte channel) {
        try {
            call(CLEAR_IO).writeByte(channel);
            out.flush();
        } catch (IOException e) {
            failed("clearIO", e);
        }
    }

    /** Starts measuring the enabled channels, one measurement every periodSeconds. */
    public synchronized void startMeasurements(float periodSeconds) {
        try {
            call(START_MEASUREMENTS).writeFloat(periodSeconds);
            out.flush();
        } catch (IOException e) {
            failed("startMeasurements", e);
        }
    }

    public synchronized int numMeasuresAvailable(int channel) {
        try {
            call(NUM_MEASURES_AVAILABLE).writeInt(channel);
            out.flush();
            return in.readInt();
        } catch (IOException e) {
            failed("numMeasuresAvailable", e);
            return 0;
        }
    }

    /** Reads up to max values with their time ticks into values/times; returns how many were read. */
    public synchronized int getMeasurementsWithTime(int channel, boolean raw, DoubleBuffer values,
                                                    LongBuffer times, int max, boolean calibrated) {
        try {
            call(GET_MEASUREMENTS).writeInt(channel);
            out.writeBoolean(raw);
            out.writeInt(max);
            out.writeBoolean(calibrated);
            out.flush();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                values.put(i, in.readDouble());
                times.put(i, in.readLong());
            }
            return n;
        } catch (IOException e) {
            failed("getMeasurementsWithTime", e);
            return 0;
        }
    }

    /** Reads up to max raw digital values with their time ticks; returns how many were read. */
    public synchronized int getDigitalMeasurementsWithTime(int channel, IntBuffer values, LongBuffer times, int max) {
        try {
            call(GET_DIGITAL_MEASUREMENTS).writeInt(channel);
            out.writeInt(max);
            out.flush();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                values.put(i, in.readInt());
                times.put(i, in.readLong());
            }
            return n;
        } catch (IOException e) {
            failed("getDigitalMeasurementsWithTime", e);
            return 0;
        }
    }

    /** Reads the channel's current value into value[0]; false when the device has none. */
    public synchronized boolean getSingleMeasurement(byte channel, boolean raw, FloatBuffer value, boolean calibrated) {
        try {
            call(GET_SINGLE_MEASUREMENT).writeByte(channel);
            out.writeBoolean(raw);
            out.writeBoolean(calibrated);
            out.flush();
            if (!in.readBoolean()) {
                return false;
            }
            value.put(0, in.readFloat());
            return true;
        } catch (IOException e) {
            failed("getSingleMeasurement", e);
            return false;
        }
    }

    /** Seconds per time tick of the measurements; the last value the device gave when it can't be asked. */
    public synchronized double getMeasurementTick() {
        try {
            call(GET_MEASUREMENT_TICK).flush();
            measurementTick = in.readDouble();
        } catch (IOException e) {
            failed("getMeasurementTick", e);
        }
        return measurementTick;
    }

    /** Byte order of the buffers the driver fills: this machine's. */
    public boolean nativeLittleEndian() {
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    }

    public synchronized int getBatteryLevel() {
        try {
            call(GET_BATTERY_LEVEL).flush();
            return in.readInt();
        } catch (IOException e) {
            failed("getBatteryLevel", e);
            return 0;
        }
    }
}
