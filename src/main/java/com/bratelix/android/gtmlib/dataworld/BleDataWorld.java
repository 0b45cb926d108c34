/*
 * Acts as a Bluetooth LE data source for a probe that reports pH or millivolt readings. It
 * connects through a GwGattClient and turns raw characteristic bytes into readings, using a stored
 * or default slope and intercept. It lays out the time and value columns, graph and meter in
 * DataWorld, and reports device events as Intents. Every read, write and notification change goes
 * through one FIFO queue; the request at its head is the one in flight, and advanceGattQueue moves
 * it on. The static forwarding methods expose private members to the rest of the package.
 * attachSource must create the client and set the state to DISCONNECTED before connecting, and
 * finishDisconnect resets the state, queue and client when a connection ends.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ble.ConnectionState;
import com.bratelix.android.gtmlib.ble.GattClientCallback;
import com.bratelix.android.gtmlib.ble.GwGattClient;
import com.bratelix.android.gtmlib.graphtablemeter.DrawMode;
import com.bratelix.android.gtmlib.graphtablemeter.GraphSettings;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleDataWorld extends DataSource {
    /**
     * Connection phase that gates connectToAddress and chooses the disconnect status in
     * finishDisconnect. attachSource and resetBoundsIf set it to DISCONNECTED, resetBounds and
     * setSensor set it to CONNECTED, and closeGatt resets it to DISCONNECTED. It is null until one
     * of these runs, and connectToAddress calls equals on it, so it must be set first.
     */
    ConnectionState connectionState;
    /**
     * Ids of the columns this source feeds, kept as [time column, value column] by setUpDataWorld
     * and refreshDataSetIds; clearDataSets walks this list to blank live values.
     */
    final ArrayList dataSetIds;
    /**
     * Fallbacks the constructor sets to -0.0171 and 7.0; computeReading and broadcastCalibration
     * use them whenever slope or intercept is still null.
     */
    private final Double defaultSlope, defaultIntercept;
    /**
     * Set by handleCalibrationUpdate to true when the device's calibration time decodes as 0;
     * while true, buildSensorFlags leaves bit 0 clear.
     */
    boolean unitsFlag;
    /**
     * Returned by isAvailable. It is cleared when a connect starts or when resetBounds runs on a
     * connected source, and stopInternal sets it to the inverse of its own result.
     */
    boolean available;
    /**
     * Cleared and then set again by resetBounds through queueStatusRead, so it ends true after
     * that path.
     */
    boolean statusOnConnect;
    /**
     * Always 0; broadcastCalibration sends it as the time when no time is given.
     */
    private final long zeroTime;
    final OadUpgrader firmwareUpgrader;
    /**
     * Slope and intercept last queued for writing by onSample, recorded only when the write was
     * actually queued; finishDisconnect clears both.
     */
    Double pendingSlope, pendingIntercept ;

    private final String LOG_TAG = "SMGWT";
    private RepeatingTimer connectTimeout;
    final private BroadcastReceiver dataSetAddedReceiver ;
    /**
     * These ids are static, so when refreshDataSetIds reassigns PH_COLUMN_ID or
     * POTENTIAL_COLUMN_ID, the change applies to every instance. MILLIVOLTS_COLUMN_ID is also the
     * column name that setUpDataWorld gives the potential column and that refreshDataSetIds looks
     * up.
     */
    static String TIME_COLUMN_ID = "100";
    static String PH_COLUMN_ID = "101";
    static String POTENTIAL_COLUMN_ID = "201";
    static String MILLIVOLTS_COLUMN_ID = "211";
    String deviceAddress;
    GwGattClient mGwGattClient = null;
    /**
     * Pending GattRequests. The head stays in place while its operation runs and is removed only
     * by advanceGattQueue; closeGatt and finishDisconnect empty it.
     */
    private final Queue gwGattQueue = new LinkedList();
    /**
     * Latch that finishDisconnect sets once it reports ErrorNeverConnected, so later error
     * disconnects keep reporting it; handleDisconnect clears it on its fallback path.
     */
    private boolean neverConnectedErrorSent;

    /**
     * Marks collection as running and the data world as not ready; setSensor is what sets
     * dataWorldReady true again.
     */
    final void beginCollecting() {
        this.collecting = true;
        this.dataWorldReady = false;
    }


    /**
     * Queues a write of 0 to the control characteristic, then disables notifications on the status
     * characteristic. It returns true only if both were queued; otherwise available is left
     * true.
     */
    private boolean stopInternal() {
        boolean freeMode = false;
        boolean isConnected = mGwGattClient != null && mGwGattClient.isConnected();
        if (isConnected) {
            BluetoothGattService controlService = mGwGattClient.getService("1a97c2f2-da04-11e2-b53a-00264aa53efc");

            if (controlService != null) {
                BluetoothGattCharacteristic ctrl = controlService.getCharacteristic(UUID.fromString("1a97c2f9-da04-11e2-b53a-00264aa53efc"));
                if (ctrl != null) {
                    // writeValue only stores the bytes on the characteristic object, and the
                    // queued WRITE later hands that same object to the client, so the value must
                    // be in place before the request reaches the head.
                    writeValue(ctrl, new byte[] {0});
                    enqueueGattOperation(ctrl, null, GattOperationType2.WRITE);
                    BluetoothGattCharacteristic status = controlService.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
                    if (status != null) {
                        enqueueGattOperation(status, null, GattOperationType2.DISABLE);
                        freeMode = true;
                    } else {
                        logLink("stopInternal c1 == null");
                    }
                } else {
                    logLink("stopInternal c2 == null");
                }
            } else {
                logLink("stopInternal ctrl == null");
            }
        } else {
            logLink("stopInternal gwClient && gwClient.isConnected() " + (mGwGattClient != null ? mGwGattClient.isConnected() : null));
        }

        this.available = !freeMode;

        return freeMode;
    }



    /**
     * Builds the 12-byte calibration payload for a nonzero time. Bytes 0-1 hold intercept times
     * 4096 and bytes 2-3 hold slope times 0x1068 (4200), each as the low 16 bits of the truncated
     * int, low byte first. Bytes 4-11 hold the time, low byte first. decodeIntercept, decodeSlope
     * and decodeCalibrationTime read the same positions with the same scales. Example: intercept
     * 1.5 gives 6144 = 0x1800, so byte 0 is 0x00 and byte 1 is 0x18. On this path intercept and
     * slope are unboxed, so they must not be null.
     */
    static public byte[] encodeCalibration(Double intercept, Double slope, Long timeMillis) {
        // A null or zero time selects the fixed reset payload instead of encoding the given
        // values.
        boolean zeroReset = timeMillis == null || 0 == timeMillis;
        byte[] buf;
        if (!zeroReset) {
            buf = new byte[12];
            int encodedIntercept = (int) (intercept * 0x1000);
            buf[0] = (byte) (encodedIntercept & 0xff & 0xff);
            buf[1] = (byte) ((encodedIntercept >> 8) & 0xff);
            // The int cast truncates toward zero: the default slope -0.0171 times 4200 is -71.82,
            // which becomes -71, stored as 0xFFB9, so byte 2 is 0xB9 and byte 3 is 0xFF.
            int encodedSlope = (int) (slope * 0x1068);
            buf[2] = (byte) (encodedSlope & 0xff & 0xff);
            buf[3] = (byte) ((encodedSlope >> 8) & 0xff);

            // Byte i takes bits 8i to 8i+7 of the time, least significant first, which matches the
            // little-endian getLong(4) in decodeCalibrationTime.
            for (int i = 0; i < 8; i++) {
                buf[4 + i] = (byte)(((timeMillis >> (8*i)) & 0xffL));
            }
        } else {
            // Reset message: two fixed marker values followed by a zeroed time.
            ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putChar((char) 0x7000);
            buffer.putChar((char) 0xffb8);
            for (int i = 0; i < 8; ++i) {
                buffer.put((byte) 0);
            }
            buf = buffer.array();
        }

        return buf;
    }
    @Override
    public boolean isCollecting() {
        return this.collecting;
    }
    /**
     * Set true by setSensor and false by beginCollecting.
     */
    boolean dataWorldReady;
    @Override
    public void onPrepare() {
        if (mGwGattClient != null && mGwGattClient.isConnected()) {
            sourceConnected = true;
            BluetoothGattService hardwareService = mGwGattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (hardwareService != null) {

                BluetoothGattCharacteristic deviceFeatures = hardwareService.getCharacteristic(UUID.fromString("1a97c307-da04-11e2-b53a-00264aa53efc"));
                if (deviceFeatures != null) {
                    enqueueGattOperation(deviceFeatures, null, GattOperationType2.READ);
                }
            }

        }
    }
    @Override
    protected GwGattClient getDataSink() {
        return mGwGattClient;
    }
    /**
     * Set by readDeviceStatus whenever the client is connected, even if the service or
     * characteristic lookup then fails.
     */
    boolean deviceStatusPending;
    /**
     * Queues the same c307 read as onPrepare. It logs, rather than queues, when the service or
     * characteristic is missing, and does nothing on a dead link.
     */
    public void readDeviceStatus() {
        if (mGwGattClient != null && mGwGattClient.isConnected()) {
            deviceStatusPending = true;
            BluetoothGattService hardwareService = mGwGattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (hardwareService != null) {
                BluetoothGattCharacteristic deviceFeatures = hardwareService.getCharacteristic(UUID.fromString("1a97c307-da04-11e2-b53a-00264aa53efc"));
                if (deviceFeatures != null) {
                    enqueueGattOperation(deviceFeatures, null, GattOperationType2.READ);
                } else {
                    Log.w("GWEA", "couldn;t get device status char from ctrl service");
                }
            } else {
                Log.w("GWEA", "couldn;t get ctrl service");
            }
        }
    }
    
    /**
     * Connects only from DISCONNECTED with an address set, and mGwGattClient must already exist. A
     * started connect clears available.
     */
    public boolean connectToAddress() {
        boolean status = false;
        if (this.deviceAddress == null) {
            Log.w(LOG_TAG, "address is not set for ble pairing");
        } else if (!this.connectionState.equals(ConnectionState.DISCONNECTED)){
            Log.w(LOG_TAG, "please disconnect and close() the device connection gatt before connecting to a new device");
        } else {

            // mGwGattClient is used here without a null check; attachSource and resetBoundsIf
            // create it before any path reaches this call.
            status = this.mGwGattClient.connect(this.deviceAddress);

            if (status) {
                this.available = false;
            }
        }
        return status;
    }
    /**
     * True after construction and after finishDisconnect; resetBounds and setSensor clear it once
     * the data world has been built.
     */
    boolean needsSetup;
    /**
     * collecting is cleared even when nothing is connected. The stop requests are only queued
     * before disconnect is called.
     */
    public void disconnectGatt() {
        // Checked before anything is queued. stopInternal and the disconnect run only on a live
        // link; otherwise only collecting is cleared.
        boolean disconnectPending = this.mGwGattClient != null && this.mGwGattClient.isConnected();
        this.collecting = false;
        if (disconnectPending) {
            boolean freeMode = this.stopInternal();
            if (!freeMode) {
                logLink("Problem stopping internal data collection");
            }
            this.mGwGattClient.disconnect();
        } else {
            Log.w(LOG_TAG, "gatt client not paired");
        }
    }
    /**
     * Pending requests are discarded and the state is reset to DISCONNECTED whether or not close
     * runs.
     */
    public void closeGatt() {
        // Close runs when a gatt exists and either it is not yet closed or no observers remain.
        // While observers are attached, a client that is already closed is left alone.
        // mGwGattClient must be non-null here.
        if (this.mGwGattClient.hasGatt() && (!this.mGwGattClient.isClosed() || !this.hasObservers())) {
            this.mGwGattClient.close();
        }
        this.gwGattQueue.clear();
        this.connectionState = ConnectionState.DISCONNECTED;
    }

    /**
     * Rebuilds the DataWorld layout for the current source type: one data set holding a time
     * column and a value column, graph 0 plotting value against time, and a meter on the value
     * column. It then reports setup complete.
     */
    final void setUpDataWorld() {
        UUID.randomUUID();
        boolean is_mv = sensor.isGweaMv();
        LogSettings.log(LogCategory.BleedingEdge, null, "is Mv when setting up data orld for Millivolts" + (is_mv + " srcType: " + this.getSourceType().toString()));
        this.boundLeft = 0.0D;
        this.boundRight = 30.0D;
        // In millivolt mode the y range is -500 to 1100; otherwise it is 0 to 14. The x range is 0
        // to 30 either way.
        this.boundBottom = is_mv?-500.0D:0.0D;
        this.boundTop = is_mv?1100.0D:14.0D;
        boolean eventBased = DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT);
        // The pH source appends a new data set after the existing ones; every other source type
        // builds data set index 0.
        if(this.getSourceType().equals(SensorType.GWEA_PH)) {
            // The new set's index is getLastColumnIndex and its name suffix is that count plus
            // one, so a value of 2 yields a name ending in " 3".
            int totalSets = this.getLastColumnIndex();
            DataSet dataSet = DataWorld.createDataSet(this.TIME_COLUMN_ID, this.context.getString(StringResources.data_set_name) + " " + (totalSets + 1), totalSets);
            String col1Name = eventBased?this.context.getString(StringResources.event):this.context.getString(StringResources.time);
            String col1PrecisionString = context.getString(StringResources.time_units);
            SensorType timeSourceType = SensorType.GWT;

            // The time column is named "777" with one decimal place; in event mode its sensor type
            // is EVENT instead of the source type.
            DataWorld.addColumnToDataSet(baseGroupId, "%.1f", "777", col1Name, 0, dataSet.getId(), col1PrecisionString, 0L, System.currentTimeMillis() / 1000L, eventBased?SensorType.EVENT:this.getSourceType(), "");

            String col2 = this.context.getString(StringResources.ph_quantity);
            String col2PrecisionString = "%.2f";
            // The name "111" is what refreshDataSetIds later looks up to recover this column's id,
            // so the two must change together.
            DataWorld.addColumnToDataSet(PH_COLUMN_ID, col2PrecisionString, "111", col2, 1, dataSet.getId(), "", 0L, System.currentTimeMillis() / 1000L, this.getSourceType(), "");
            DataWorld.colorColumns(this.context);

            GraphSettings newSettings = new GraphSettings();
            newSettings.xLabel = "";
            // Time mode draws lines and every other mode draws points.
            newSettings.style = DataWorld.getDataMode().equals(CollectionMode.MODE_TIME)?DrawMode.LINES:DrawMode.POINTS;
            newSettings.xAxis.columnIds = new ArrayList();
            newSettings.xAxis.columnIds.add(baseGroupId);
            newSettings.xAxis.min = this.boundLeft;
            newSettings.xAxis.max = this.boundRight;
            newSettings.yAxis.columnIds = new ArrayList();
            newSettings.yAxis.columnIds.add(this.PH_COLUMN_ID);
            newSettings.yAxis.min = this.boundBottom;
            newSettings.yAxis.max = this.boundTop;
            DataWorld.setGraph(0, newSettings);
            DataWorld.addMeter(PH_COLUMN_ID);
            // dataSetIds is rebuilt to match the two columns just added, which is what
            // clearDataSets relies on.
            this.dataSetIds.clear();
            this.dataSetIds.add(baseGroupId);
            this.dataSetIds.add(PH_COLUMN_ID);
        } else {
            // Always index 0 with suffix " 1", unlike the pH branch, which counts existing sets.
            DataSet dataSet1 = DataWorld.createDataSet(this.TIME_COLUMN_ID, this.context.getString(StringResources.data_set_name) + " 1", 0);
            String col1Name = eventBased?this.context.getString(StringResources.event):this.context.getString(StringResources.time);
            String col1PrecisionString = context.getString(StringResources.time_units);
            SensorType timeSourceType = SensorType.GWT;

            DataWorld.addColumnToDataSet(baseGroupId, "%.1f", "777", col1Name, 0, dataSet1.getId(), col1PrecisionString, 0L, System.currentTimeMillis() / 1000L, eventBased?SensorType.EVENT:this.getSourceType(), "");
                String col2 = this.context.getString(StringResources.potential_energy);
                String col2PrecisionString = context.getString(StringResources.millivolts_units);
                // The potential column is named MILLIVOLTS_COLUMN_ID and shows whole numbers
                // ("%.0f").
                DataWorld.addColumnToDataSet(this.POTENTIAL_COLUMN_ID, "%.0f", this.MILLIVOLTS_COLUMN_ID, col2, 1, dataSet1.getId(), col2PrecisionString,0L, System.currentTimeMillis() / 1000L, this.getSourceType(), "");
                DataWorld.colorColumns(this.context);

            GraphSettings newSettings = new GraphSettings();
            newSettings.xLabel = "";
            newSettings.style = DataWorld.getDataMode().equals(CollectionMode.MODE_TIME)?DrawMode.LINES:DrawMode.POINTS;
            newSettings.xAxis.columnIds.add(baseGroupId);
            newSettings.xAxis.min = this.boundLeft;
            newSettings.xAxis.max = this.boundRight;
            newSettings.yAxis.columnIds = new ArrayList();
            newSettings.yAxis.columnIds.add(this.POTENTIAL_COLUMN_ID);
            newSettings.yAxis.min = this.boundBottom;
            newSettings.yAxis.max = this.boundTop;
            DataWorld.setGraph(0, newSettings);
            DataWorld.addMeter(this.POTENTIAL_COLUMN_ID);
            this.dataSetIds.clear();
            this.dataSetIds.add(baseGroupId);
            this.dataSetIds.add(this.POTENTIAL_COLUMN_ID);
        }

        this.notifySetupComplete();
    }

    /**
     * Bits 1 and 2 are always set, and bit 0 is set only while unitsFlag is false. Through
     * toByteArray this gives 7 (bits 0-2) or 6 (bits 1-2).
     */
    private BitSet buildSensorFlags() {
        BitSet sensorFlags = new BitSet(16);
        sensorFlags.clear();
        sensorFlags.set(2);
        boolean setSecondsForTimeIntervals = !this.unitsFlag;
        if(setSecondsForTimeIntervals) {
            sensorFlags.set(0);
        }

        sensorFlags.set(1);
        return sensorFlags;
    }

    
    /**
     * Created once in the constructor. It is handed to every GwGattClient created here and to
     * clients adopted in onSinkAttached, so all of them report to this instance.
     */
    private final GattClientCallback gattCallback;
    
    /**
     * Sets the calibration defaults and builds the callback handler, firmware upgrader and config
     * receiver, each holding this instance. connectionState and mGwGattClient stay unset until
     * attachSource, resetBoundsIf or onSinkAttached runs.
     */
    public BleDataWorld(Context context1) {
        super(context1);
        dataSetIds = new ArrayList();

        zeroTime = 0;
        gattCallback = new GattCallbackHandler2(this);
        defaultIntercept = 7.0D;
        defaultSlope = -0.0171D;
        firmwareUpgrader = new OadUpgrader(this);
        dataSetAddedReceiver = new ConfigMessageReceiver(this);
        this.collecting = false;
        this.needsSetup = true;
    }
    
    /**
     * On a live link, queues a read of c30b in service c2f3, then three queued steps in service
     * c2f2: a 4-byte write to c2fa, a write of 1 to control c2f9, and enabling notifications on
     * status c2f8. It returns true only when that final enable was queued; the c30b read does not
     * affect the result.
     */
    final boolean startInternalCollection() {
        boolean freeMode = false;
        if (this.mGwGattClient != null && this.mGwGattClient.isConnected()) {
            BluetoothGattService controlService = this.mGwGattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (controlService != null) {
                BluetoothGattCharacteristic c = controlService.getCharacteristic(UUID.fromString("1a97c30b-da04-11e2-b53a-00264aa53efc"));
                if (c != null) {
                    enqueueGattOperation(c, null, GattOperationType2.READ);
                }
            }

            BluetoothGattService bulkControlService = this.mGwGattClient.getService("1a97c2f2-da04-11e2-b53a-00264aa53efc");
            if (bulkControlService != null) {
                BluetoothGattCharacteristic c = bulkControlService.getCharacteristic(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"));
                if (c != null) {
                    byte[] values = new byte[] {
                            (byte) 0xf4, 0x01, 0x00, 0x00
                    };
                    // The queue is FIFO, so the device receives this write before the control
                    // write and the notification enable that follow.
                    writeValue(c, values);
                    enqueueGattOperation(c, null, GattOperationType2.WRITE);

                    BluetoothGattCharacteristic ctrl = bulkControlService.getCharacteristic(UUID.fromString("1a97c2f9-da04-11e2-b53a-00264aa53efc"));
                    if (ctrl != null) {
                        writeValue(ctrl, new byte[] {1});
                        enqueueGattOperation(ctrl, null, GattOperationType2.WRITE);
                        BluetoothGattCharacteristic status = bulkControlService.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
                        if (status != null) {
                            this.enqueueGattOperation(status, null, GattOperationType2.ENABLE);
                            freeMode = true;
                        } else {
                            logLink("Error startInternalCollection null == c 1");
                        }
                    } else {
                        logLink("Error startInternalCollection null == c 2");
                    }
                } else {
                    logLink("Error startInternalCollection null == c 3");
                }
            } else {
                logLink("Error startInternalCollection null == ctrl");
            }
        } else {
            logLink("Error startInternalCollection " + "gwClient && gwClient.isConnected() " + (this.mGwGattClient == null?null:(Boolean) this.mGwGattClient.isConnected()));
        }

        return freeMode;
    }

    /**
     * computeReading chooses the decoder by source type, while decodeMillivolts always decodes as
     * millivolts.
     */
    static double computeReading(BleDataWorld world, byte[] bs, DataColumn2 col) {
        return world.computeReading(bs, col);
    }

    /*
     *   this gives us the characteristic value, whatever it may be.
     */
    private double decodeMillivolts(byte[] value, DataColumn2 mColumn) {
        // The two bytes are swapped into big-endian order, so num is the signed little-endian
        // 16-bit value at offsets 0-1. The array must hold at least two bytes.
        ByteBuffer buffer = ByteBuffer.wrap(value);
        buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] dest = new byte[] {
                (byte) buffer.get(1), (byte) buffer.get(0)
        };
        ByteBuffer wrapped = ByteBuffer.wrap(dest);
        short num = wrapped.getShort();
        // Each count is 2100/32768 mV, so the raw value 0x4000 (16384) gives 1050 mV.
        double ddd = (double) 2100 / 32768;
        double rawMv = ddd * num;

        // A non-null value from getValue is subtracted as an offset, so 1050 mV with an offset of
        // 50 gives 1000.
        if(this.getValue() != null) {
            rawMv -= this.getValue().floatValue();
        }
        return rawMv;
    }
    /**
     * Reads the signed little-endian 16-bit value at bytes 2-3 and divides it by 4200, the same
     * 0x1068 scale encodeCalibration multiplies by. For example, -71 gives about -0.0169. Needs at
     * least four bytes.
     */
    public static Double decodeSlope(byte[] i) {
        int scale = 4200;
        ByteBuffer buffer = ByteBuffer.wrap(i);
        buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The intercept is read only to move the buffer position past bytes 0-1.
        short intercept = (short) buffer.getChar();
        short slope = (short) buffer.getChar();
        return (double) slope / (double) scale;

    }

    static String bytesToString(BleDataWorld world, byte[] bs) {
        return world.bytesToString(bs);
    }

    /**
     * Requests are dropped, not queued, when the client is missing or disconnected.
     */
    void enqueueGattOperation(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, GattOperationType2 type) {
        if (mGwGattClient != null && mGwGattClient.isConnected()) {
            GattRequest request = new GattRequest(this, characteristic, descriptor, type);
            logLink("Adding to queue " + request.toString());
            gwGattQueue.add(request);
            // A size of 1 means nothing was in flight, so processing starts now; otherwise the new
            // request waits until advanceGattQueue reaches it.
            if (1 == gwGattQueue.size()) {
                processGattQueue();
            }
        }
    }

    /**
     * Forwards to broadcastFirmwareVersion, which sends the characteristic's string value under
     * the "firmwareVersion" action.
     */
    static void broadcastSoftwareVersion(BleDataWorld world, BluetoothGattCharacteristic characteristic) {
        world.broadcastFirmwareVersion(characteristic);
    }

    /**
     * Package-level route into enqueueGattOperation, with the same connected-only rule.
     */
    static void access$1100(BleDataWorld world, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, GattOperationType2 type) {
        world.enqueueGattOperation(characteristic, descriptor, type);
    }

    /**
     * Package-level route into writeFirmwareChunk; isControl picks the characteristic the packet
     * is written to.
     */
    static void access$1200(BleDataWorld world, LedPacket packet, boolean isControl) {
        world.writeFirmwareChunk(packet, isControl);
    }

    static void log(BleDataWorld world, Object message) {
        world.logLink(message);
    }

    static void broadcastNameChange(BleDataWorld world, String newName, boolean err) {
        world.broadcastNameChange(newName, err);
    }

    /**
     * Runs finishDisconnect, the full teardown that reports a status and closes the client.
     */
    static void updateConnection(BleDataWorld world, boolean error) {
        world.finishDisconnect(error);
    }

    /**
     * Writes one packet to characteristic c300 when isControl is true, and to c301 otherwise, both
     * in service c2f3; it is skipped on a dead link or a missing service.
     */
    void writeFirmwareChunk(LedPacket packet, boolean isControl) {
        if (mGwGattClient != null && mGwGattClient.isConnected()) {
            BluetoothGattService controlService = mGwGattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (controlService != null) {
                BluetoothGattCharacteristic imageControlChar = null;
                if (!isControl) {
                    imageControlChar = controlService.getCharacteristic(UUID.fromString("1a97c301-da04-11e2-b53a-00264aa53efc"));
                } else {
                    imageControlChar = controlService.getCharacteristic(UUID.fromString("1a97c300-da04-11e2-b53a-00264aa53efc"));
                }
                if (imageControlChar != null) {
                    // The packet bytes go straight onto the characteristic, without the logging
                    // that writeValue adds.
                    imageControlChar.setValue(packet.getPacket());
                    enqueueGattOperation(imageControlChar, null, GattOperationType2.WRITE);
                } else {
                    logLink("Couldn't find characteristic for firmware!");
                }
            }
        }
    }

    void logOad(Object message) {
        LogSettings.log(LogCategory.Oad, "OAD", message.toString());
    }


    /**
     * Set by beginCollecting; cleared by disconnectGatt and finishDisconnect; reported by
     * isCollecting.
     */
    boolean collecting;


    /**
     * Reads bytes 0-1 little-endian and tests bit 2 of the low byte. For example, a first byte of
     * 7 means millivolt mode and a first byte of 3 does not. Needs at least two bytes.
     */
    private boolean isMillivoltsMode(BluetoothGattCharacteristic calibration) {
        ByteBuffer buffer = ByteBuffer.wrap(calibration.getValue()).order(ByteOrder.LITTLE_ENDIAN);
        short mainFlags = (short) buffer.getChar();
        return 4 == (mainFlags & 4 & 0xff);
    }

    
    /**
     * Stores the bytes on the characteristic and logs the result together with the bytes in signed
     * decimal.
     */
    private boolean writeValue(BluetoothGattCharacteristic calibration, byte[] bs) {
        boolean setOK = calibration.setValue(bs);
        logLink("setValue ok= " + setOK + " setting value on " + calibration.getUuid() + " values " + bytesToString(bs));
        return setOK;
    }

    
    /**
     * Drops the head, which is the finished or failed request, and starts the next one. On an
     * empty queue it does nothing, so calling it after closeGatt or finishDisconnect has cleared
     * the queue starts nothing.
     */
    final void advanceGattQueue() {
        if (!gwGattQueue.isEmpty()) {
            GattRequest request = (GattRequest) gwGattQueue.remove();
            logLink("Removing from queue " + request.toString());
            processGattQueue();
        }
    }

    /**
     * Runs the request at the head without removing it. READ, WRITE and descriptor writes stay at
     * the head until advanceGattQueue is called when they complete, or at once when the call
     * fails. ENABLE and DISABLE only change local notification state, so they queue the matching
     * descriptor write and advance at once.
     */
    private void processGattQueue() {
        if (!gwGattQueue.isEmpty()) {
            // element, not remove: the request stays at the head while its operation runs, which
            // is what keeps later requests waiting.
            GattRequest r = (GattRequest) gwGattQueue.element();
            logLink("posting event " + r.toString());
            switch(r.type) {
                case READ:
                    boolean readOk = mGwGattClient.readCharacteristic(r.characteristic);
                    logLink("gatt.readCharacteristic ok= " + readOk);
                    if (!readOk) { advanceGattQueue(); }
                    break;
                case WRITE:
                    boolean writeOk = mGwGattClient.writeCharacteristic(r.characteristic);
                    logLink("gatt.writeCharacteristic ok= " + writeOk);
                    if (!writeOk) { advanceGattQueue(); }
                    break;
                case ENABLE:
                    boolean block = mGwGattClient.setNotification(r.characteristic, true);
                    if (r.characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                        logOad("gatt.setCharacteristicNotification(true) block request ok= " + block);
                    }
                    logLink("gatt.setCharacteristicNotification(true) ok= " + block);

                    BluetoothGattDescriptor desc = r.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    // Appending puts the descriptor write behind anything already queued. Because
                    // the ENABLE request is still at the head, the size check does not start
                    // processing; the advanceGattQueue below removes ENABLE and runs whatever is
                    // next. The append is skipped if the link has dropped.
                    this.enqueueGattOperation(null, desc, GattOperationType2.DESCRIPTOR_ENABLE);
                    advanceGattQueue();
                    break;
                case DISABLE:
                    boolean disOk = this.mGwGattClient.setNotification(r.characteristic, false);
                    logLink("gatt.setCharacteristicNotification(false) ok= " + disOk);
                    enqueueGattOperation(null, r.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")), GattOperationType2.DESCRIPTOR_DISABLE);
                    advanceGattQueue();
                    break;
                case DESCRIPTOR_ENABLE:
                    // The descriptor value must be set before writeDescriptor, which sends what
                    // the descriptor object holds.
                    r.descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean enableOk = this.mGwGattClient.writeDescriptor(r.descriptor);
                    logLink("gatt.writeDescriptor(enable) ok= " + enableOk);
                    if (!enableOk) { advanceGattQueue(); }
                    break;
                case DESCRIPTOR_DISABLE:
                    r.descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    boolean disableOk = this.mGwGattClient.writeDescriptor(r.descriptor);
                    logLink("gatt.writeDescriptor(disable) ok= " + disableOk);
                    if (!disableOk) { advanceGattQueue(); }
            }

            Thread.yield();
        }
    }


    
    /**
     * Rebuilds the id list from the active data set by looking up the value column by name ("111"
     * for pH, otherwise MILLIVOLTS_COLUMN_ID). This requires that column to exist already, and it
     * overwrites the static id for every instance.
     */
    private void refreshDataSetIds() {
        this.dataSetIds.clear();
        this.dataSetIds.add(baseGroupId);

        if(this.getSourceType().equals(SensorType.GWEA_PH)) {
            PH_COLUMN_ID = DataWorld.getActiveDataSet().findColumnByName("111").getUniqueId();
            this.dataSetIds.add(PH_COLUMN_ID);
        } else {
                POTENTIAL_COLUMN_ID = DataWorld.getActiveDataSet().findColumnByName(MILLIVOLTS_COLUMN_ID).getUniqueId();
                this.dataSetIds.add(POTENTIAL_COLUMN_ID);

        }
    }
    
    /**
     * Sets the live value of each listed column to null and skips ids that no longer resolve to a
     * column. It then sends an empty live message for this source.
     */
    final void clearDataSets() {
        for (Object dataSetId : dataSetIds) {
            DataColumn2 col = DataWorld.getColumn((String) dataSetId);
            if (col != null) {
                col.setLiveValue((Double) null);
            }
        }
        notifyLiveMessage((String) this.sourceName, (byte[]) null);
    }


    
    static double decodeMillivolts(BleDataWorld world, byte[] bs, DataColumn2 col) {
        return world.decodeMillivolts(bs, col);
    }

    /*
     *   this gives us the characteristic value, whatever it may be.
     */
    private double computeReading(byte[] value, DataColumn2 mColumn){
        double celsius = 0;
        if(this.getSourceType().equals(SensorType.GWEA_MV)) {
             celsius = this.decodeMillivolts(value, mColumn);
        } else {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            byte[] dest = new byte[] { (byte) buffer.get(1), (byte) buffer.get(0)};
            ByteBuffer wrapped = ByteBuffer.wrap(dest);
            short num = wrapped.getShort();
            double ddd = 1 / (double) 16;
            celsius =  (num*ddd);
            celsius =(slope != null ? slope : defaultSlope)*celsius;

            double offset = 0;

            //    calculate PH
            if(this.getValue() != null) {
                offset = this.getValue().floatValue();
            }

            celsius = Math.max(0, (intercept != null ? intercept : defaultIntercept) + celsius) - offset;
        }

         return celsius;
    }
    /**
     * Reads the signed little-endian 16-bit value at bytes 0-1 and divides it by 4096. For
     * example, bytes 0x00, 0x18 give 6144, which is 1.5, matching what encodeCalibration writes
     * for 1.5.
     */
    public static Double decodeIntercept(final byte[] i) {
        ByteBuffer buffer = ByteBuffer.wrap(i);
        buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
        short intercept = (short) buffer.getChar();
        short slope = (short) buffer.getChar();
        int magicScale = 0x1000;

        return (double) intercept / (double) magicScale;
    }

    /**
     * Flips bit 2 of the characteristic's first byte. The new first byte is the buildSensorFlags
     * value with bit 2 set or cleared, and the second byte is copied from the current value.
     * Example with unitsFlag false: {3, x} becomes {7, x}, and {7, x} becomes {3, x}. The written
     * value is always two bytes long, and the current value must have at least two bytes.
     */
    private void toggleMillivoltsMode(BluetoothGattCharacteristic calibration) {
        if (!this.isMillivoltsMode(calibration)) {
            byte[] sbuf = calibration.getValue();
            BitSet flagbits = this.buildSensorFlags();
            flagbits.set(2);
            byte[] buf1 = this.toByteArray(flagbits);
            ByteBuffer b = ByteBuffer.wrap(buf1).order(ByteOrder.LITTLE_ENDIAN);
            byte[] dest = (byte[]) b.array();
            // toByteArray always returns at least one byte, so this check always passes here.
            if(dest.length > 0) {
                byte proposed = (byte) b.array()[0];
                byte[] target = new byte[] { (byte) proposed, sbuf[1] };
                calibration.setValue(target);
            }

        } else {
            byte[] sbuf = calibration.getValue();
            BitSet flagbits = this.buildSensorFlags();
            flagbits.clear(2);
            byte[] buf1 = this.toByteArray(flagbits);
            ByteBuffer b = ByteBuffer.wrap(buf1).order(ByteOrder.LITTLE_ENDIAN);
            byte[] dest = (byte[]) b.array();
            if(dest.length > 0) {
                byte proposed = (byte) b.array()[0];
                byte[] target = new byte[] { (byte) proposed, sbuf[1] };
                calibration.setValue(target);
            }

        }

        // The write is queued after either branch, and is dropped if the link is down.
        this.enqueueGattOperation(calibration, null, GattOperationType2.WRITE);
    }
    static void broadcastBatteryLevel(BleDataWorld world, BluetoothGattCharacteristic calibration) {
        world.broadcastBatteryLevel(calibration);
    }

    static void logOad(BleDataWorld world, Object b) {
        world.logOad(b);
    }

    private void logLink(Object message) {
        LogSettings.log(LogCategory.Link, "LINK", message.toString());
    }

    /**
     * The calibration last decoded from the device; while these are null, computeReading and
     * broadcastCalibration use the defaults.
     */
    Double intercept;
    Double slope;


    /**
     * Returns the little-endian 64-bit value at bytes 4-11. A shorter array makes getLong throw
     * IndexOutOfBoundsException.
     */
    public static Long decodeCalibrationTime(final byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
        return Long.valueOf(buffer.getLong(4));
    }
    /**
     * Decodes intercept, slope and time from one calibration value, which must be at least 12
     * bytes. A time of 0 sets unitsFlag, so later flag writes omit bit 0. The new pair replaces
     * the stored calibration that computeReading uses and is broadcast.
     */
    private void handleCalibrationUpdate(BluetoothGattCharacteristic calibration) {
        ByteBuffer buffer = ByteBuffer.wrap(calibration.getValue());
        buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
        Double newIntercept = decodeIntercept(calibration.getValue());
        Double newSlope2 = decodeSlope(calibration.getValue());
            Long time = decodeCalibrationTime(calibration.getValue());
            boolean gwJustReset = time == 0L;
            unitsFlag = gwJustReset;

            intercept = newIntercept;
            slope = newSlope2;
            broadcastCalibration(intercept, slope, time);

    }

    /**
     * Sends a local "GwCalib" broadcast. Null arguments are replaced by the default slope and
     * intercept and by zeroTime.
     */
    private void broadcastCalibration(Double intercept, Double slope, Long timeMillis) {
        Double calibIntercept = intercept!=null?intercept:defaultIntercept;
        Double calibSlope = slope!=null?slope:defaultSlope;
        Long calibTime = timeMillis!=null?timeMillis:Long.valueOf(zeroTime);
        Intent intent = new Intent();
        intent.setAction("GwCalib");
        intent.putExtra("GwCalibSlope", calibSlope);
        intent.putExtra("GwCalibIntercept", calibIntercept);
        intent.putExtra("GwCalibTimeMillis", calibTime);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * Inverse of toByteArray: the last byte holds bits 0-7, the byte before it bits 8-15, and so
     * on. For example, {0x01, 0x02} gives bits 1 and 8.
     */
    static BitSet toBitSet(byte[] bytes) {
        BitSet bits = new BitSet();

        for(int i = 0; i < bytes.length * 8; ++i) {
            if((bytes[bytes.length - i / 8 - 1] & 1 << i % 8) > 0) {
                bits.set(i);
            }
        }

        return bits;
    }
    /**
     * Chooses a status from the state as it stood before the drop, reports it, then resets the
     * flags and closes the client. A ready source always reports "GwDeviceStateChanged". A
     * non-error drop of a source that was not ready reports null.
     */
    private void finishDisconnect(boolean error) {
        gwGattQueue.clear();
        pendingIntercept = null;
        pendingSlope = null;
        String status = null;
        this.stopCollection();
        if(this.sourceReady) {
            status = "GwDeviceStateChanged";
        } else if(error) {
            // With an error, CONNECTING or the latch gives "ErrorNeverConnected", while CONNECTED
            // gives "ErrorDisconnected". During a firmware upgrade, CONNECTED becomes
            // "GWFirmwareUpgradeCompleted" if the upgrader is expecting this disconnect, or
            // "ErrorDisconnectedWhileUpgrading" in any other upgrade state.
            if(this.connectionState.equals(ConnectionState.CONNECTING) || neverConnectedErrorSent) {
                neverConnectedErrorSent= true;
                status = "ErrorNeverConnected";
            }

            if(this.connectionState.equals(ConnectionState.CONNECTED)) {
                status = "ErrorDisconnected";
                if (firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT)) {
                    status = "GWFirmwareUpgradeCompleted";

                } else if (!firmwareUpgrader.state.equals(UpgradeState.STATE_NOT_UPGRADING)) {
                    status = "ErrorDisconnectedWhileUpgrading";
                }
            }
        }

        this.notifySourceDisconnected(status);


        // closeGatt below also clears the queue and sets DISCONNECTED, so both steps hold even if
        // the order changes.
        this.connectionState = ConnectionState.DISCONNECTED;
        this.needsSetup = true;
        this.collecting = false;
        this.closeGatt();
        if(this.sourceReady) {
            this.sourceReady = false;
        }
    }

    /**
     * A drop while connecting, or after the source was marked connected, gets the full
     * finishDisconnect teardown. Any other drop clears the latch and only runs disconnectGatt,
     * which stops collection and disconnects the client without reporting a status.
     */
    private void handleDisconnect(boolean error){
        if(this.connectionState.equals(ConnectionState.CONNECTING)) {
            logLink("got disconnect while connecting. error? " + (error?"true":"false") + "  current state:");
            if(this.mGwGattClient != null && this.mGwGattClient.isConnected()) {
                this.mGwGattClient.disconnect();
            }
            this.finishDisconnect(error);
        } else if(this.sourceConnected) {
            logLink("got disconnect  while connecting. error? " + (error?"true":"false") + "  current state:");
            if(this.mGwGattClient != null && this.mGwGattClient.isConnected()) {
                this.mGwGattClient.disconnect();
            }

            this.finishDisconnect(error);
        } else {
            neverConnectedErrorSent = false;
            this.disconnectGatt();
        }

    }

    /**
     * Sends the millivolt units string when bit 2 of the characteristic is set, and the pH
     * quantity string otherwise.
     */
    private void broadcastUnits(BluetoothGattCharacteristic calibration) {
        Intent intent = new Intent();
        intent.setAction("GwUnits");
        if(this.isMillivoltsMode(calibration)) {
            intent.putExtra("message", this.context.getString(StringResources.millivolts_units));
        } else {
            intent.putExtra("message", this.context.getString(StringResources.ph_quantity));
        }

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
    private void broadcastBatteryLevel(BluetoothGattCharacteristic b) {
        // 17 is the platform's unsigned 8-bit format constant, so the level is the first byte read
        // as 0-255.
        int battery = b.getIntValue(17, 0);
        Intent intent = new Intent();
        intent.setAction("batteryLevel");
        intent.putExtra("message", battery);
        this.broadcast(intent);
    }
    
    /**
     * Reports the upgrader's acknowledged block count; the "error" extra is added only when error
     * is true.
     */
    private void broadcastUpgradeProgress(boolean error) {
        Intent intent = new Intent();
        intent.setAction("GWFirmwareUpgradeProgress");
        intent.putExtra("message", this.firmwareUpgrader.getBlocksAcked());
        if(error) {
            intent.putExtra("error", true);
        }

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
    /**
     * Renders each byte as signed decimal preceded by a space, so {1, -12} becomes " 1 -12" and
     * null becomes an empty string.
     */
    private String bytesToString(byte[] payload) {
        StringBuilder payloadBytesBuilder = new StringBuilder();
        if (payload != null) {
            for (int i = 0, p = payload.length; i < p; ++i) {
                byte b = payload[i];
                payloadBytesBuilder.append(" ").append(b);
            }
        }
        return payloadBytesBuilder.toString();
    }
    private void broadcastFirmwareVersion(BluetoothGattCharacteristic fwVersionChar) {
        // The whole value from offset 0 is decoded as a string.
        String version = fwVersionChar.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("firmwareVersion");
        intent.putExtra("message", version);
        this.broadcast(intent);
    }
    
    /**
     * Packs bit i into the byte at index length-1-i/8, as position i%8 within that byte. The array
     * holds bits.length()/8+1 bytes, so bits {0,1,2} give the single byte 7, and an empty set
     * still gives one zero byte.
     */
    public byte[] toByteArray(BitSet bits) {
        byte[] bytes = new byte[bits.length() / 8 + 1];

        for(int i = 0; i < bits.length(); ++i) {
            if(bits.get(i)) {
                bytes[bytes.length - i / 8 - 1] = (byte)(bytes[bytes.length - i / 8 - 1] | (byte)(1 << i % 8));
            }
        }

        return bytes;
    }

    @Override
    public void onDataReady() {
        // Adds the value column's live reading to cachedValue, so live readings of 6.9 and then
        // 7.1 sum to 14.0. The column must exist.
        DataColumn2 col = DataWorld.getColumn(this.getSourceType().equals(SensorType.GWEA_PH)?PH_COLUMN_ID:POTENTIAL_COLUMN_ID);
        if(this.cachedValue != null) {
            this.cachedValue =  col.getLiveValue() + this.cachedValue;
        } else {
            this.cachedValue = col.getLiveValue();
        }
    }

    static void abortLiveStream(BleDataWorld world, boolean disconnected) {
        world.handleDisconnect(disconnected);
    }
    /**
     * Each of these three sends the characteristic's full string value under its own action.
     */
    final void broadcastHardwareVersion(BluetoothGattCharacteristic hwCharacteristic) {
        String version = hwCharacteristic.getStringValue(0);
        Intent intent = new Intent();
        //hardwareVersion
        intent.setAction("hardwareVersion");
        intent.putExtra("message", version);
        this.broadcast(intent);
    }
    final void broadcastModelNumber(BluetoothGattCharacteristic hwCharacteristic) {
        String version = hwCharacteristic.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("modelNumber");
        intent.putExtra("message", version);
        this.broadcast(intent);
    }
    final void broadcastSerialNumber(BluetoothGattCharacteristic hwCharacteristic) {
        String version = hwCharacteristic.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("serialNumber");
        intent.putExtra("message", version);
        this.broadcast(intent);
    }
    
    /**
     * Routes a calibration read into handleCalibrationUpdate.
     */
    static void handleStatusRead(BleDataWorld world, BluetoothGattCharacteristic calibration) {
        world.handleCalibrationUpdate(calibration);
    }
    
    /**
     * Package-level route to toBitSet.
     */
    static BitSet access$2500(byte[] bytes) {
        return toBitSet(bytes);
    }
    
    /**
     * Routes into toggleMillivoltsMode, which queues a write that flips the unit bit.
     */
    static void handleSampleRead(BleDataWorld world, BluetoothGattCharacteristic calibration) {
        world.toggleMillivoltsMode(calibration);
    }

    
    static void access$4000(BleDataWorld world, boolean error) {
        world.broadcastUpgradeProgress(error);
    }

    
    static boolean isMillivoltsMode(BleDataWorld world, BluetoothGattCharacteristic calibration) {
        return world.isMillivoltsMode(calibration);
    }

    
    /**
     * Routes into broadcastUnits.
     */
    static void handleDeviceStatus(BleDataWorld world, BluetoothGattCharacteristic calibration) {
        world.broadcastUnits(calibration);
    }

    @Override
    public UpgradeState getUpgradeState() {
        return this.firmwareUpgrader.state;
    }

    @Override
    public Object getExtra() {
        // Returns the client's device; mGwGattClient must be non-null.
        return this.mGwGattClient.getDevice();
    }

    /**
     * On a live link, queues a read of 2a28 from service 180a.
     */
    @Override
    public void onAttach() {
       if (mGwGattClient != null && mGwGattClient.isConnected()) {
           BluetoothGattService hardwareService = mGwGattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
           if (hardwareService != null) {
               BluetoothGattCharacteristic hwVersionChar = hardwareService.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
               if(hwVersionChar != null) {
                   enqueueGattOperation(hwVersionChar, null, GattOperationType2.READ);
               }
           }
       }
    }

    /**
     * On a live link, queues a read of 2a27 from service 180a.
     */
    @Override
    public void onDetach() {
        if (mGwGattClient != null && mGwGattClient.isConnected()) {
            BluetoothGattService hardwareService = mGwGattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (hardwareService != null) {
                BluetoothGattCharacteristic swVersionChar = hardwareService.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                if(swVersionChar != null) {
                    enqueueGattOperation(swVersionChar, null, GattOperationType2.READ);
                }
            }
        }
    }

    /**
     * On a live link, queues a read of 2a24 from service 180a.
     */
    @Override
    public void onRelease() {
        if (mGwGattClient != null && mGwGattClient.isConnected()) {
            BluetoothGattService hardwareService = mGwGattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (hardwareService != null) {
                BluetoothGattCharacteristic serialNumber = hardwareService.getCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"));
                if(serialNumber != null) {
                    enqueueGattOperation(serialNumber, null, GattOperationType2.READ);
                }
            }

        }
    }

    /**
     * On a live link, queues a read of 2a19 from service 180f.
     */
    @Override
    public void onEnable() {
        if (mGwGattClient != null && mGwGattClient.isConnected()) {
            BluetoothGattService batteryService = mGwGattClient.getService("0000180f-0000-1000-8000-00805f9b34fb");
            if (batteryService != null) {
                BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                if(batteryLevel != null) {
                    enqueueGattOperation(batteryLevel, null, GattOperationType2.READ);
                }
            }
        }
    }

    /**
     * Checks only that a client exists, not that it is connected, but enqueueGattOperation still
     * drops the read while the link is down.
     */
    @Override
    public void onDisable() {
        if (mGwGattClient != null) {
            BluetoothGattService hardwareService = mGwGattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (hardwareService != null) {
                BluetoothGattCharacteristic modelNumber = hardwareService.getCharacteristic(UUID.fromString("1a97c304-da04-11e2-b53a-00264aa53efc"));
                if(modelNumber != null) {
                    enqueueGattOperation(modelNumber, null, GattOperationType2.READ);
                } else {
                    logLink("Couldn't find characteristic for firmware!");
                }
            }
        }
    }

    @Override
    public void onReset() {
        this.readDeviceStatus();
    }

    /**
     * On a live link, queues a read of c30b, the same characteristic that onSample writes.
     */
    @Override
    public void onSuspend() {
        if (mGwGattClient != null && mGwGattClient.isConnected()) {
            BluetoothGattService hardwareService = mGwGattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (hardwareService != null) {
                BluetoothGattCharacteristic imageDetection = hardwareService.getCharacteristic(UUID.fromString("1a97c30b-da04-11e2-b53a-00264aa53efc"));
                if(imageDetection != null) {
                    enqueueGattOperation(imageDetection, null, GattOperationType2.READ);
                }
            }

        }
    }

    @Override
    public void onResumeSource() {
        // Builds a packet from the values 500, 50 and 9 and sends it as a non-control firmware
        // chunk, which goes to c301.
        LedPacket ledPacket = new LedPacket(this, 500, 50, 9);
        writeFirmwareChunk(ledPacket, false);
    }
    /**
     * Runs only when no observers are attached. The timer is created once, with 10000 ms, and
     * reused; each call installs a new DeferredConnectAction listener before starting it.
     */
    private void startConnectTimeout() {
        if (!this.hasObservers()) {
            if (this.connectTimeout == null) {
                this.connectTimeout = new RepeatingTimer(10000L, false);
            }

            this.connectTimeout.setListener(new DeferredConnectAction(this));
            this.connectTimeout.start();
        }

    }
    @Override
    public void onShutdown() {
        // Returns the firmware upgrader to its initial state.
        this.firmwareUpgrader.resetState();
    }

    @Override
    public void onSensorAttached(Sensor2 source) {
        super.onSensorAttached(source);
        this.sourceName = source.getHostName();
        BluetoothDevice b = source.getDevice();
        if(b != null) {
            String address = b.getAddress();
            this.deviceAddress = address;
            firmwareUpgrader.deviceAddress = address;
            this.connectToAddress();
        }
    }

    @Override
    public void addObserver(Sensor2 source, com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorObserver observer) {
        super.addObserver(source, observer);
        this.resetBoundsIf(source, true);
    }
    String sourceName;
    @Override
    public void attachSource(Sensor2 source, DataSource parent) {
        super.attachSource(source,parent);
        BluetoothDevice device = source.getDevice();
        this.deviceAddress = device!=null?device.getAddress(): "";
        this.connectionState = ConnectionState.DISCONNECTED;
        this.boundLeft = 0.0D;
        this.boundRight = 30.0D;
        // These bounds differ from the ones setUpDataWorld applies; they hold until a layout
        // rebuild.
        this.boundBottom = -5.0;
        this.boundTop =45.0;
        LogSettings.log(LogCategory.Reconnect, null, " CREATING NEW GATT CLIENT");
        // The client must exist and connectionState must be DISCONNECTED before onSensorAttached, which
        // calls connectToAddress.
        mGwGattClient = new GwGattClient(this.context, this.gattCallback);
        onSensorAttached(source);
        startConnectTimeout();
        // Recovers the column ids by name, so the active data set must already contain the value
        // column.
        this.refreshDataSetIds();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(dataSetAddedReceiver, new IntentFilter("DataSetAdded"));
    }

    @Override
    public void resetBounds(Sensor2 source, DdsRecord dds) {
        super.resetBounds(source, dds);
        this.listener = dds;
        // With no record and no live connection, the source is enabled.
        if(dds == null && !this.sourceConnected) {
            this.enabled = true;
        }
        BluetoothDevice device = source.getDevice();
        this.deviceAddress = device!=null?device.getAddress(): "";
        this.sourceName = source.getHostName();
        this.connectionState = ConnectionState.CONNECTED;
        this.needsSetup = false;
        this.startConnectTimeout();
        // Only a child source that has not yet connected reattaches; every other case builds a new
        // layout.
        if(this.parentSource != null && !this.sourceConnected) {
            LogSettings.log(LogCategory.Reconnect, null, "RECONNECTING data world");
            this.refreshDataSetIds();
        } else {
            LogSettings.log(LogCategory.Reconnect, null, "setting up data world");
            this.setUpDataWorld();
        }

        // Cleared here, but queueStatusRead sets statusOnConnect true again before the read is
        // queued.
        if(this.sourceConnected) {
            this.statusOnConnect = false;
            this.available = false;
            this.sourceConnected = false;
            queueStatusRead();
        }
        LocalBroadcastManager.getInstance(this.context).registerReceiver(dataSetAddedReceiver, new IntentFilter("DataSetAdded"));
    }

    private void queueStatusRead() {
        statusOnConnect = true;
       this.readDeviceStatus();
    }


    @Override
    public void resetBoundsIf(Sensor2 source, boolean toSeconds) {
        if(this.sourceConnected) {
            this.resetBounds(source, (DdsRecord) null);
        } else {
            super.resetBoundsIf(source, toSeconds);
            BluetoothDevice device = source.getDevice();
            this.deviceAddress = device!=null?device.getAddress(): "";
            boolean is_mv = source.isGweaMv();
            this.boundLeft = 0.0D;
            this.boundRight = 30.0D;
            this.boundBottom = is_mv?-500.0D:0.0D;
            this.boundTop = is_mv?1100.0D:14.0D;
            // A new client is created on every disconnected pass, replacing whatever client was
            // stored.
            this.mGwGattClient = new GwGattClient(this.context, this.gattCallback);
            if (!this.hasObservers()) {
                this.startConnectTimeout();
            }

            this.setUpDataWorld();
            this.connectionState = ConnectionState.DISCONNECTED;
            this.notifySetupComplete();
            LocalBroadcastManager.getInstance(this.context).registerReceiver(dataSetAddedReceiver, new IntentFilter("DataSetAdded"));
        }
    }

    @Override
    protected synchronized void onSinkAttached(GwGattClient client) {
        // Adopts a client created elsewhere and points its callbacks at this instance's handler,
        // so queue completions reach this object.
        this.mGwGattClient = client;
        this.mGwGattClient.setCallbacks(this.context, this.gattCallback);
    }

    @Override
    public void onSample(Double intercept, Double slope, Long time) {
        byte[] calibrationData = encodeCalibration(intercept, slope, time);
        if (mGwGattClient != null && mGwGattClient.isConnected()) {
            BluetoothGattService controlService = mGwGattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (controlService != null) {
                BluetoothGattCharacteristic calibration = controlService.getCharacteristic(UUID.fromString("1a97c30b-da04-11e2-b53a-00264aa53efc"));
                if (calibration != null) {
                    pendingSlope = slope;
                    pendingIntercept = intercept;
                    calibration.setValue(calibrationData);
                    enqueueGattOperation(calibration, null, GattOperationType2.WRITE);
                }
            }
        }
    }

    @Override
    public void onNamedValue(final String oadFileUri, final String fallbackHostname) {
        // Hands the firmware file URI and fallback host name to the upgrader, which runs the
        // upgrade.
        firmwareUpgrader.start(oadFileUri, fallbackHostname);
    }

    @Override
    public void stopListening(boolean fullClose) {
        super.stopListening(fullClose);
        if(!fullClose) {
            if(this.connectionState != ConnectionState.DISCONNECTED) {
                this.handleDisconnect(false);
            }
            if (!this.hasObservers()) {
                this.closeGatt();
            }
        }
        if(this.connectTimeout != null) {
            this.connectTimeout.stop();
        }
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.dataSetAddedReceiver);
    }

    @Override
    public void setSensor(Sensor2 source, DdsRecord dds) {
        super.setSensor(source, dds);
        BluetoothDevice device = source.getDevice();
        this.deviceAddress = device!=null?device.getAddress(): "";
        this.sourceName = source.getHostName();
        this.connectionState = ConnectionState.CONNECTED;
        this.startConnectTimeout();
        // The service is looked up without a null or connection check on the client, so
        // mGwGattClient must already exist.
        BluetoothGattService controlService = mGwGattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
        this.dataWorldReady = true;
        this.setUpDataWorld();
        this.needsSetup = false;
        LocalBroadcastManager.getInstance(this.context).registerReceiver(dataSetAddedReceiver, new IntentFilter("DataSetAdded"));
        if (controlService != null) {
            BluetoothGattCharacteristic calibration = controlService.getCharacteristic(UUID.fromString("1a97c30b-da04-11e2-b53a-00264aa53efc"));
            if (calibration != null) {
                enqueueGattOperation(calibration, null, GattOperationType2.READ);
            }
        }
    }

    @Override
    public void onHostName(final String hostname) {
        if(mGwGattClient != null && mGwGattClient.isConnected()) {
            BluetoothGattService controlService = mGwGattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if(controlService != null) {
                BluetoothGattCharacteristic hostChar = controlService.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                byte[] hostName1 = hostname.getBytes();
                // A missing characteristic or a name longer than 19 bytes ends here silently, with
                // nothing queued and nothing broadcast.
                if(hostChar != null && hostName1.length <= 19) {
                    byte[] hostName2 = new byte[1 + hostName1.length];
                    System.arraycopy(hostName1, 0, hostName2, 0, hostName1.length);
                    hostName2[hostName2.length - 1] = 0;
                    if(hostChar.setValue(hostName2)) {
                        this.enqueueGattOperation(hostChar, null, GattOperationType2.WRITE);
                    } else {
                        this.broadcastNameChange(null, true);
                    }
                }
            } else {
                this.broadcastNameChange((String)null, true);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return this.available;
    }

    @Override
    public boolean requiresLiveReadout() {
        return this.connectionState == ConnectionState.CONNECTED;
    }

    /**
     * Sends "BleNameChange"; the name is attached only when err is false.
     */
    private void broadcastNameChange(String newName, boolean err) {
        Intent intent = new Intent();
        intent.setAction("BleNameChange");
        intent.putExtra("error", err);
        if(!err) {
            intent.putExtra("message", newName);
        }

        this.broadcast(intent);
    }

    @Override
    public void onCollectionFinished() {
        this.handleDisconnect(false);
    }

    @Override
    protected void notifySourceConnected() {
        Intent intent = new Intent();
        intent.setAction("sourceConnected");
        intent.putExtra("extra_ble_device", this.getSensor().getDevice());
        if(this.firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
            intent.putExtra("message", "GWFirmwareUpgradeCompleted");
        }

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
}
