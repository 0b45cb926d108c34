/*
 * Refreshes each configured channel's live value about every 500 ms while recording is requested,
 * the device is open and bulk polling is off. For each channel with a probe and a column, built-in
 * ports take a single measurement. Other channels read all waiting digital measures and convert
 * them through the sensor's distance computation. The resulting value, less any sampleRate offset,
 * becomes the column's live value, stamped with the current second. After all channels it
 * broadcasts columnLiveReadoutChanged with the device name and reposts itself. When the device is
 * closed but recording is still requested and polling is off, it releases the columns instead and
 * stops reposting.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Intent;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

class LiveReadoutPoller implements Runnable {
    final SensorHandlerThread hub;
    /**
     * Holds 4 bytes, room for exactly one float from a single measurement.
     */
    FloatBuffer floatBuffer;
    IntBuffer intBuffer;
    LongBuffer timeBuffer;

    LiveReadoutPoller(SensorHandlerThread hub) {
        this.hub = hub;
        if (this.hub.ngio.nativeLittleEndian()) {
            this.floatBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            // Holds 1000 bytes each: 250 ints for digital readings and 125 longs for their
            // timestamps.
            this.intBuffer = ByteBuffer.allocateDirect(1000).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
            this.timeBuffer = ByteBuffer.allocateDirect(1000).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
        } else {
            this.floatBuffer = ByteBuffer.allocateDirect(4).asFloatBuffer();
            this.intBuffer = ByteBuffer.allocateDirect(1000).asIntBuffer();
            this.timeBuffer = ByteBuffer.allocateDirect(1000).asLongBuffer();
        }

    }

    @Override
    public void run() {
        synchronized(this.hub) {
            // The whole run holds the hub's lock, so these flags stay fixed while the channels are
            // read.
            if (this.hub.recordRequested == 1 && this.hub.deviceOpen != 0 && this.hub.dataPolling == 0) {
                // One timestamp is taken per round, so every column refreshed in this round gets
                // the same creation second.
                long time = System.currentTimeMillis();
                for (Object o : this.hub.channelConfigs.keySet()) {
                    Integer channel = (Integer) o;
                    ((Buffer) this.floatBuffer).clear();
                    ((Buffer) this.intBuffer).clear();
                    ((Buffer) this.timeBuffer).clear();
                    SensorColumn2 conf = (SensorColumn2) this.hub.channelConfigs.get(channel);
                    float dig;
                    SensorColumn probe = conf.probeType;
                    if (probe != null) {
                        DataColumn2 col = DataWorld.getColumn(conf.units);
                        if (col != null) {
                            if (SensorCalibrations.isBuiltInPort(channel)) {
                                // The !enabled flag and the calibrated flag are passed to the
                                // reader, mirroring the bulk read.
                                if (this.hub.ngio.getSingleMeasurement(channel.byteValue(), !conf.enabled, this.floatBuffer, conf.calibrated)) {
                                    dig = this.floatBuffer.get();
                                    if (conf.units != null) {
                                        if (col != null) {
                                            synchronized (col) {
                                                double v;
                                                // A disabled channel's raw reading goes through
                                                // calibrateReading. The sampleRate offset is then
                                                // subtracted in either case; for example, a reading
                                                // of 10.0 with sampleRate 2.5 gives 7.5.
                                                if (!conf.enabled) {
                                                    v = SensorCalibrations.calibrateReading((BtaSensor) probe, this.hub.listener, dig);
                                                } else {
                                                    v = (double) dig;
                                                }

                                                col.setLiveValue(conf.sampleRate != null ? v - conf.sampleRate : v);
                                                col.setCreationTime(time / (long) 1000);
                                            }
                                        } else {
                                            LogSettings.log(LogCategory.Ichabod, null, "col null for col id " + conf.units + " channel " + channel + " sensor " + probe.name);
                                        }
                                    } else {
                                        LogSettings.log(LogCategory.Ichabod, null, "col id null for channel " + channel + " sensor " + probe.name);
                                    }
                                }
                            } else {
                                // Asks for every waiting measure on the channel and converts them
                                // through computeDistanceObjects; only the first converted sample
                                // becomes the live value.
                                int oneChannel = this.hub.ngio.numMeasuresAvailable(channel);
                                int count = this.hub.ngio.getDigitalMeasurementsWithTime(channel, this.intBuffer, this.timeBuffer, oneChannel);
                                if (count > 0) {
                                    Double[] samples = conf.sensor.computeDistanceObjects(this.intBuffer, count, this.timeBuffer);
                                    if (col != null && samples != null && samples.length > 0) {
                                        synchronized (col) {
                                            if (conf.sampleRate != null) {
                                                col.setLiveValue(samples[0] - conf.sampleRate);
                                            } else {
                                                col.setLiveValue(samples[0]);
                                            }

                                            col.setCreationTime(time / (long) 1000);
                                        }
                                    }
                                } else if (col != null) {
                                    // When no digital data arrived, the creation time is set to -1
                                    // instead of the current second.
                                    col.setCreationTime(-1L);
                                }
                            }
                        }
                    }
                }
                synchronized (this.hub.bluetoothDevice) {
                    Intent intent = new Intent();
                    intent.setAction("columnLiveReadoutChanged");
                    intent.putExtra("hostName", this.hub.bluetoothDevice.getName());
                    android.support.v4.content.LocalBroadcastManager.getInstance(this.hub.context).sendBroadcast(intent);
                }

                // Reposting keeps the live readout going until one of the flags changes.
                this.hub.handler.postDelayed(this, 500L);
            } else if (this.hub.dataPolling == 0 && this.hub.recordRequested == 1) {
                this.hub.releaseColumns();
            }
        }
    }
}
