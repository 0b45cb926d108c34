/*
 * Polls the sensor interface from the hub's handler and copies each channel's newly available
 * measurements into the active data set's columns, reposting itself every 200 ms while polling is
 * on. Each run first counts the measures waiting on every configured channel and reads nothing if
 * any channel has none. Otherwise it reads analog channels as doubles and digital channels through
 * the sensor's distance computation. It then pads shorter channels up to the longest batch, writes
 * the time column from the channel that delivered most, recomputes paired series from the earliest
 * changed index, and broadcasts which columns changed. When a run duration is set and the time
 * column returns a non-null end index, polling is switched off, every column is cut at that index
 * and a stop broadcast is sent.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Intent;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/// DataColumn collection (buffer management/allocation and thread execution)

class ColumnCollector implements Runnable {
    /**
     * Used both as the repost delay and as the amount added to elapsedMs per round that read data.
     */
    long pollIntervalMs;
    /**
     * Grows by pollIntervalMs for each round in which every channel had data; it only appears in
     * log messages.
     */
    long elapsedMs;
    final SensorHandlerThread hub;
    /**
     * Holds one LongBuffer of 40000 bytes (5000 timestamps) for each channel id present in
     * hub.channelConfigs when the collector is built; run looks buffers up by the same keys.
     */
    Map timeBuffers;
    /**
     * Per channel, first holds the number of measures available and is then overwritten with the
     * number of values actually appended, so the padding pass compares real batch lengths.
     */
    Map measureCounts;
    int minSize;
    List columns;
    /**
     * Holds 40000 bytes, which is 5000 doubles; this matches the 5000 cap on each read.
     */
    DoubleBuffer valueBuffer;
    /**
     * The data set's time column, looked up only in MODE_TIME; when it is null, no time values are
     * written.
     */
    DataColumn2 durationTracker;
    /**
     * First timestamp of the current run; it is kept across rounds and set back to null when
     * polling stops.
     */
    Long startTick;
    /**
     * Makes the first polling round start the sensors with hub.typicalDelta before reading.
     */
    boolean started;
    /**
     * Holds 40000 bytes, which is 10000 ints, for raw digital readings.
     */
    IntBuffer digitalBuffer;

    ColumnCollector(SensorHandlerThread hub) {
        this.hub = hub;
        this.timeBuffers = new LinkedHashMap();
        this.measureCounts = new LinkedHashMap();
        this.minSize = 0;
        this.columns = new LinkedList();
        LogSettings.log(LogCategory.CalcColumns, null, "creating collector with testderiver");
        // Direct buffers are ordered little-endian when the native side reports that order;
        // otherwise they keep ByteBuffer's default big-endian order.
        if (this.hub.ngio.nativeLittleEndian()) {
            this.valueBuffer = ByteBuffer.allocateDirect(40000).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer();

            for (Object key : this.hub.channelConfigs.keySet()) {
                Integer channelId = (Integer) key;
                this.timeBuffers.put(channelId, ByteBuffer.allocateDirect(40000).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer());
            }

            this.digitalBuffer = ByteBuffer.allocateDirect(40000).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        } else {
            this.valueBuffer = ByteBuffer.allocateDirect(40000).asDoubleBuffer();
            this.digitalBuffer = ByteBuffer.allocateDirect(40000).asIntBuffer();

            for (Object key : this.hub.channelConfigs.keySet()) {
                Integer channelId = (Integer) key;
                this.timeBuffers.put(channelId, ByteBuffer.allocateDirect(40000).asLongBuffer());
            }
        }

        // The time column is looked up while holding the data set's lock, and only in time mode.
        DataSet dataSet = DataWorld.getActiveDataSet();
        synchronized (dataSet) {
            if (DataWorld.getDataMode().equals(CollectionMode.MODE_TIME)) {
                this.durationTracker = dataSet.findTimeColumn(this.hub.context);
            }
        }
        this.pollIntervalMs = (long) 200;
    }

    /**
     * Builds two parallel arrays in the key order of hub.channelConfigs: the channel ids and each
     * channel's calibrated flag. It enables exactly those channels. The calls run in this order:
     * disable, enable, clear IO, then start measuring at the given interval.
     */
    private void startSensors(float pollInterval) {
        this.hub.ngio.disableSensors(0);
        int[] channelIds = new int[this.hub.channelConfigs.size()];
        boolean[] isCalibrateds = new boolean[this.hub.channelConfigs.size()];
        int idx = 0;
        for (Object o : this.hub.channelConfigs.keySet()) {
            int channelId = (Integer) o;
            SensorColumn2 conf = (SensorColumn2) this.hub.channelConfigs.get(channelId);
            channelIds[idx] = channelId;
            isCalibrateds[idx] = conf.calibrated;
            idx++;
        }
        this.hub.ngio.enableSensorChannels(channelIds, channelIds.length, isCalibrateds);
        this.hub.ngio.clearIO((byte) 0);
        this.hub.ngio.startMeasurements(pollInterval);
    }

    @Override
    public void run() {
        // The whole round holds the hub's lock, so the flags and channel map read here cannot
        // change part way through.
        synchronized (this.hub) {
            // Lowered to the smallest valid size of any column touched before new values are
            // added, and sent as "oldSize". For example, if the columns held 120 and 118 values,
            // oldSize becomes 118 and paired series are recomputed from index 115.
            int oldSize = Integer.MAX_VALUE;
            Intent intent;
            // When polling is off or the device is closed, the else branch resets startTick and
            // restarts the sensors at 0.5 without reposting, so the loop ends.
            if (this.hub.dataPolling.intValue() == 1 && this.hub.deviceOpen.intValue() != 0) {
                if (!this.started) {
                    this.started = true;
                    this.startSensors(this.hub.typicalDelta);
                }

                intent = new Intent();
                intent.setAction("columnDataChanged");
                ArrayList newColumnIds = new ArrayList();
                // oversize tracks the longest batch appended this round and maxChannel tracks the
                // channel that supplies the time values; maxChannel defaults to channel 1.
                int oversize = 0;
                int maxChannel = 1;

                // stays 0 while reading, so the read count is never capped
                int newValueCount = 0;
                DataColumn2 col;

                this.measureCounts.clear();
                boolean droppedEdge = false;
                Integer durationIndex;

                double offset;
                for (Object o : this.hub.channelConfigs.keySet()) {
                    int channelx = (Integer) o;
                    int count1 = this.hub.ngio.numMeasuresAvailable(channelx);
                    this.measureCounts.put(channelx, count1);
                    // A single empty channel skips the whole read for this round, so no channel
                    // gets values that the others lack. The collector still reposts itself
                    // afterwards.
                    if (count1 == 0) {
                        LogSettings.log(LogCategory.HotSwap, null, "skipping this measurement poll because ngio has " + count1 + " measurements on chnnel " + channelx);
                        droppedEdge = true;
                    } else {
                        LogSettings.log(LogCategory.HotSwap, null, "ngio has " + count1 + " measurements on chnnel " + channelx);
                    }
                }
                if (!droppedEdge) {
                    for (Object o : this.hub.channelConfigs.keySet()) {
                        int channelx = (Integer) o;
                        SensorColumn2 channel = (SensorColumn2) this.hub.channelConfigs.get(channelx);
                        int count = (Integer) this.measureCounts.get(channelx);
                        LogSettings.log(LogCategory.Ichabod, null, "available measures: " + count + " for sensor " + channel.probeType.getLabel(this.hub.context) + " in channel " + channelx);
                        // Capped at 5000 because the value and time buffers each hold 5000
                        // entries.
                        if (count > 5000) {
                            count = 5000;
                        }

                        ((Buffer) (LongBuffer) this.timeBuffers.get(channelx)).clear();
                        ((Buffer) this.valueBuffer).clear();
                        ((Buffer) this.digitalBuffer).clear();
                        // The sampleRate value is used as an offset subtracted from every reading,
                        // with null meaning no offset; for example, 2.5 turns a reading of 10.0
                        // into 7.5.
                        if (channel.sampleRate == null) {
                            offset = 0.0D;
                        } else {
                            offset = channel.sampleRate;
                        }

                        // Channels whose units have no column are skipped, and their available
                        // count stays in measureCounts.
                        col = DataWorld.getColumn(channel.units);
                        if (col != null) {
                            synchronized (col) {
                                int numRead;
                                // Built-in ports are read as doubles with timestamps, passing
                                // !enabled and the calibrated flag to the reader.
                                if (SensorCalibrations.isBuiltInPort(channelx)) {
                                    numRead = this.hub.ngio.getMeasurementsWithTime(channelx, !channel.enabled, this.valueBuffer, (LongBuffer) this.timeBuffers.get(channelx), count, channel.calibrated);
                                    if (col != null && numRead > 0) {
                                        if (newValueCount != 0 && newValueCount < numRead) {
                                            numRead = newValueCount + 1;
                                        }

                                        double[] values = new double[numRead];
                                        this.valueBuffer.get(values, 0, numRead);
                                        oldSize = Math.min(oldSize, col.getValidSize());
                                        if (newValueCount != 0) {
                                            oldSize = Math.min(oldSize, newValueCount + 1);
                                        }

                                        // When the channel is not enabled, each raw value is
                                        // converted through calibrateReading with the probe and
                                        // listener before the offset is subtracted. When it is
                                        // enabled, only the offset is applied, and only if
                                        // sampleRate is set.
                                        if (!channel.enabled) {
                                            for (int idx = 0; idx < values.length; ++idx) {
                                                LogSettings.log(LogCategory.HotSwap, null, idx + " " + SensorCalibrations.calibrateReading((BtaSensor) channel.probeType, this.hub.listener, values[idx]) + " - " + offset);
                                                values[idx] = SensorCalibrations.calibrateReading((BtaSensor) channel.probeType, this.hub.listener, values[idx]) - offset;
                                            }
                                        } else if (channel.sampleRate != null) {
                                            for (int idx = 0; idx < values.length; ++idx) {
                                                LogSettings.log(LogCategory.HotSwap, null, idx + " raw " + values[idx] + " - " + offset);
                                                values[idx] = values[idx] - offset;
                                            }
                                        }

                                        this.measureCounts.put(channelx, values.length);
                                        // A strict comparison means that on equal lengths the
                                        // earlier channel stays maxChannel.
                                        if (oversize < values.length) {
                                            oversize = values.length;
                                            maxChannel = channelx;
                                        }

                                        // Appends the batch together with the listener's current
                                        // value.
                                        col.addValues(values, this.hub.listener.getValue());
                                        newColumnIds.add(col.getUniqueId());
                                        // The live value is the last value of the batch.
                                        col.setLiveValue(values[values.length - 1]);
                                        // Creation time is stored in whole seconds.
                                        col.setCreationTime(System.currentTimeMillis() / 1000);
                                    }
                                } else {
                                    // Digital channels are read as ints with timestamps and turned
                                    // into doubles by the sensor's computeDistances, which also
                                    // receives the offset.
                                    numRead = this.hub.ngio.getDigitalMeasurementsWithTime(channelx, this.digitalBuffer, (LongBuffer) this.timeBuffers.get(channelx), count);
                                    if (col != null && numRead > 0) {
                                        if (newValueCount != 0 && newValueCount < numRead) {
                                            numRead = newValueCount + 1;
                                        }

                                        double[] samples = channel.sensor.computeDistances(this.digitalBuffer, numRead, (LongBuffer) this.timeBuffers.get(channelx), offset);
                                        this.measureCounts.put(channelx, samples.length);
                                        // Unlike the analog path, this uses <= and always sets
                                        // maxChannel. For example, an analog batch of 50 followed
                                        // by a digital batch of 30 leaves oversize at 50 but makes
                                        // the digital channel maxChannel.
                                        if (oversize <= samples.length) {
                                            oversize = samples.length;
                                        }

                                        maxChannel = channelx;
                                        oldSize = Math.min(oldSize, col.getValidSize());
                                        if (samples != null) {
                                            LogSettings.log(LogCategory.Ichabod, null, " old size " + oldSize + " new vals " + samples.length);
                                        } else {
                                            LogSettings.log(LogCategory.Ichabod, null, " no new vals!");
                                        }

                                        col.addValues(samples, this.hub.listener.getValue());
                                        newColumnIds.add(col.getUniqueId());
                                        col.setLiveValue(samples[samples.length - 1]);
                                        col.setCreationTime(System.currentTimeMillis() / 1000);
                                    }
                                }

                            }
                        }
                    }

                    // The second pass starts with no end index and with time not yet written.
                    durationIndex = null;
                    newValueCount = 0;
                    for (Object o : this.hub.channelConfigs.keySet()) {
                        int channelx = (Integer) o;
                        SensorColumn2 conf = (SensorColumn2) this.hub.channelConfigs.get(channelx);
                        int count = (Integer) this.measureCounts.get(channelx);
                        col = DataWorld.getColumn(conf.units);
                        // pad channels that got fewer values than the longest one
                        if (count < oversize && (durationIndex == null || durationIndex.intValue() >= oversize)) {
                            double[] padding = new double[oversize - count];
                            boolean padded = false;
                            for (int j = 0; j < oversize - count; ++j) {
                                if (SensorCalibrations.isBuiltInPort(channelx)) {
                                    padded = true;
                                    padding[j] = col.getLiveValue();
                                } else if (col.getValidSize() != 0) {
                                    padded = true;
                                    padding[j] = col.getNumericValueAt(Math.max(0, col.getValidSize() - 1));
                                }
                            }

                            if (padded) {
                                col.addValues(padding, 0.0D);
                            }
                        }

                        // Time values are written only for maxChannel and only in time mode;
                        // newValueCount guards against writing them twice in one round.
                        if (maxChannel == channelx && DataWorld.getDataMode().equals(CollectionMode.MODE_TIME)) {
                            if (newValueCount == 0) {
                                if (this.durationTracker != null) {
                                    synchronized (this.durationTracker) {
                                        // A digital maxChannel writes oversize timestamps; an
                                        // analog one writes its own count.
                                        if (!SensorCalibrations.isBuiltInPort(channelx)) {
                                            count = oversize;
                                        }

                                        long[] timeArray = new long[count];
                                        LogSettings.log(LogCategory.HotSwap, null, "abiout to write " + count + " time elems ");
                                        ((LongBuffer) this.timeBuffers.get(channelx)).get(timeArray, 0, count);
                                        oldSize = Math.min(this.durationTracker.getValidSize(), oldSize);
                                        // The run's first tick is the first analog timestamp, or 0
                                        // when maxChannel is digital.
                                        if (this.startTick == null) {
                                            if (SensorCalibrations.isBuiltInPort(channelx)) {
                                                this.startTick = timeArray[0];
                                            } else {
                                                this.startTick = 0L;
                                            }
                                        }

                                        LogSettings.log(LogCategory.TwistedMazeOfSensorsAllDifferent, null, "maxChannel: " + conf.probeType.getLabel(this.hub.context));
                                        // Analog time goes through addTimes with the measurement
                                        // tick, startTick and duration. Digital time is extended
                                        // linearly by typicalDelta. durationIndex keeps the first
                                        // index returned this round.
                                        if (durationIndex == null && SensorCalibrations.isBuiltInPort(channelx)) {
                                            durationIndex = this.durationTracker.addTimes(timeArray, this.hub.ngio.getMeasurementTick(), this.startTick, this.hub.durationMs);
                                            LogSettings.log(LogCategory.Duration, null, "setting duration index analog to " + (durationIndex != null ? (Object) durationIndex : "null"));
                                        } else if (SensorCalibrations.isBuiltInPort(channelx)) {
                                            LogSettings.log(LogCategory.HotSwap, null, "analog channel non null duratioIndex");
                                            this.durationTracker.addTimes(timeArray, this.hub.ngio.getMeasurementTick(), this.startTick, this.hub.durationMs);
                                        } else if (durationIndex != null) {
                                            LogSettings.log(LogCategory.HotSwap, null, "digital channel non null duratioIndex");
                                            this.durationTracker.appendLinearValues(count, this.hub.typicalDelta, this.hub.durationMs);
                                        } else {
                                            LogSettings.log(LogCategory.Duration, null, "digital channel non null duratioIndex");
                                            durationIndex = this.durationTracker.appendLinearValues(count, this.hub.typicalDelta, this.hub.durationMs);
                                        }

                                        newColumnIds.add(this.durationTracker.getUniqueId());
                                        LogSettings.log(LogCategory.Ichabod, null, "writing " + count + " time elems num time elmes already written before btacol " + col.getColumnName() + " " + newValueCount);
                                        // Records that time has been written this round, with the
                                        // number of elements written.
                                        newValueCount = count;
                                    }
                                }

                                System.currentTimeMillis();
                            }

                            // When the longest batch came from a non-built-in channel, IO is
                            // cleared with -1 after the time is written.
                            if (!SensorCalibrations.isBuiltInPort(maxChannel)) {
                                this.hub.ngio.clearIO((byte) -1);
                            }
                        }
                    }

                    // Paired series are recomputed only for channels whose column holds data, and
                    // only where the secondary column has data. Each starts 3 values before
                    // oldSize, clamped at 0, and runs to the primary column's valid size.
                    for (Object o : this.hub.channelConfigs.values()) {
                        SensorColumn2 conf = (SensorColumn2) o;
                        if (conf.values != null && !conf.values.isEmpty() && DataWorld.getColumn(conf.units).getValidSize() != 0) {
                            for (Object item : conf.values) {
                                PairedSeries series = (PairedSeries) item;
                                LogSettings.log(LogCategory.CalcColumns, null, "calcing column " + series.getColumnName() + " with x = " + series.primary.getColumnName() + " and " + series.primary.getValidSize() + " points");
                                if (series.secondary.getValidSize() != 0) {
                                    series.applyBounds(Math.max(0, oldSize - 3), Math.max(0, series.primary.getValidSize()));
                                    newColumnIds.add(series.getUniqueId());
                                }
                            }
                        }
                    }

                    // Receivers get the earliest changed index and the ids of the changed columns;
                    // an id can appear more than once.
                    intent.putExtra("oldSize", oldSize);
                    intent.putStringArrayListExtra("columnIds", newColumnIds);
                    android.support.v4.content.LocalBroadcastManager.getInstance(this.hub.context).sendBroadcast(intent);
                    // The live readout broadcast carries the device name and is sent while holding
                    // the bluetoothDevice lock.
                    synchronized (this.hub.bluetoothDevice) {
                        Intent readoutIntent = new Intent();
                        readoutIntent.setAction("columnLiveReadoutChanged");
                        readoutIntent.putExtra("hostName", this.hub.bluetoothDevice.getName());
                        android.support.v4.content.LocalBroadcastManager.getInstance(this.hub.context).sendBroadcast(readoutIntent);
                    }
                } else {
                    // A skipped round never ends the run.
                    durationIndex = null;
                }

                // Stopping needs both a set duration and an end index. Polling is set to 0, every
                // channel column and the time column are cut after that index, and
                // collectionStopped is sent. The repost below still happens, and the next round
                // takes the not-polling branch.
                if (this.hub.durationMs != null && durationIndex != null) {
                    this.hub.dataPolling = 0;
                    if (durationIndex != null) {
                        LogSettings.log(LogCategory.Duration, null, "duration index is " + durationIndex + " with val " + this.durationTracker.getNumericValueAt(durationIndex.intValue()));

                        for (Object o : this.hub.channelConfigs.values()) {
                            SensorColumn2 conf = (SensorColumn2) o;
                            DataColumn2 column = DataWorld.getColumn(conf.units);
                            synchronized (column) {
                                column.truncateAfter(durationIndex);
                            }
                        }

                        this.durationTracker.truncateAfter(durationIndex);
                    } else {
                        LogSettings.log(LogCategory.TwistedMazeOfSensorsAllDifferent, null, "duration index is NULL");
                    }

                    Intent stoppedIntent = new Intent();
                    stoppedIntent.setAction("collectionStopped");
                    android.support.v4.content.LocalBroadcastManager.getInstance(this.hub.context).sendBroadcast(stoppedIntent);
                    LogSettings.log(LogCategory.Duration, null, "stopping collection because elapsed time " + this.elapsedMs + " is >= than the duration " + this.hub.durationMs);
                } else {
                    if (durationIndex == null) {
                        LogSettings.log(LogCategory.TwistedMazeOfSensorsAllDifferent, null, "duration index is NULL");
                    }

                    if (this.hub.durationMs == null) {
                        LogSettings.log(LogCategory.TwistedMazeOfSensorsAllDifferent, null, "duration is NULL");
                    }

                    LogSettings.log(LogCategory.TwistedMazeOfSensorsAllDifferent, null, "elaped time is " + this.elapsedMs);
                }

                // Elapsed time counts only rounds that read data.
                if (!droppedEdge) {
                    this.elapsedMs += this.pollIntervalMs;
                } else {
                    LogSettings.log(LogCategory.Duration, null, "skipping this round of collection because some sensor had no data");
                }

                // Reposting itself keeps the loop going until polling is switched off.
                this.hub.handler.postDelayed(this, this.pollIntervalMs);
                LogSettings.log(LogCategory.HotSwap, null, "time's up for this round");
            } else {
                this.startTick = null;
                this.startSensors(0.5F);
            }

        }
    }
}
