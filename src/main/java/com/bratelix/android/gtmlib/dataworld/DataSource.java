/*
 * Base for data sources that feed sensor readings into the data world and report to the rest of
 * the app through LocalBroadcastManager intents. Subclasses override the empty hooks and call the
 * notify helpers. Most of those helpers attach getSensor().getDevice(), so a sensor has to be set
 * first through attachSource, setSensor, resetBounds, resetBoundsIf or onSensorBound. Graph bounds
 * and the time column id are static, so every source shares them and the last writer wins. The
 * collecting flag keeps repeated startCollection and stopCollection calls from broadcasting again.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorObserver;
import com.bratelix.android.gtmlib.ble.BleScanner;
import com.bratelix.android.gtmlib.ble.GwGattClient;
import com.bratelix.android.gtmlib.ble.ModernBleScanner;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DataSource {

    protected Context context;
    protected Sensor2 sensor;

    public boolean enabled;
    protected boolean sourceConnected;
    protected boolean sourceReady;

    public DdsRecord listener;

    /**
     * Set to 0 by startCollection; FastSampleTask treats 0 as the first sample, records the start
     * time in milliseconds and measures elapsed time from it.
     */
    protected long sampleStartTime;

    /**
     * Returned by getValue; null until a subclass sets it, and null again after stopListening.
     */
    protected Double cachedValue = null;

    /**
     * Guards startCollection and stopCollection against repeated calls; collectionActive is set
     * and cleared together with it.
     */
    protected boolean collecting;
    protected long collectionStartMillis;
    protected boolean collectionActive;
    private boolean keepAlive;
    private SensorType sourceType;
    /**
     * Once true, notifyCollectionStarted sends nothing more; notifyLiveReadout and
     * notifyLiveMessage also check it before calling.
     */
    boolean collectionNotified;

    protected DataSource parentSource;

    /**
     * Keyed by the sensor connection's serial string; the LinkedHashMap keeps insertion order.
     */
    protected Map observers = new LinkedHashMap<String, ISensorObserver>();
    /**
     * Registered in the constructor for collectionModeChanged and unregistered by stopListening.
     */
    private final BroadcastReceiver collectionModeReceiver = new SetupReceiver(this);

    // Default graph bounds
    public static Double boundLeft = 0.0;
    /**
     * Static, so one set of bounds is shared by every DataSource; the last subclass to write them
     * decides what getBounds returns.
     */
    public static Double boundRight = 30.0;
    public static Double boundBottom = -5.0;
    public static Double boundTop = 45.0;

    /**
     * Written together with the bounds by resetBounds and resetBoundsIf.
     */
    public static Double resetBottom = -5.0;
    public static Double resetTop = 45.0;
    public static Double resetLeft = -5.0;
    public static Double resetRight = 45.0;

    // Id of the column holding the time (or event) values.
    protected static String baseGroupId = SensorUtils.randomId();

    public DataSource(Context context) {
        this.context = context;
        // Each new source re-announces setup whenever the collection mode changes, until
        // stopListening removes this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(collectionModeReceiver, new IntentFilter("collectionModeChanged"));
    }

    /**
     * RectF's top takes boundTop and its bottom takes boundBottom, the reverse of screen
     * coordinates: with the defaults top is 45 and bottom is -5, so callers read bottom as the y
     * minimum.
     */
    public static RectF getBounds() {
        return new RectF(boundLeft.floatValue(), boundTop.floatValue(), boundRight.floatValue(), boundBottom.floatValue());
    }

    public UpgradeState getUpgradeState() {
        return UpgradeState.STATE_NOT_UPGRADING;
    }

    public Object getExtra() { return null; }

    public void onPrepare() {
    }

    public void onReady() {
    }

    public SensorHandlerThread getConfig() {
        return null;
    }

    public BtaSensor getSpec() {
        return null;
    }

    public BluetoothSocket getSocket() {
        return null;
    }

    public Map getProperties() {
        return null;
    }

    /**
     * Picks ModernBleScanner on API level 21 and newer, and otherwise BleScanner with false as its
     * second argument.
     */
    public BleScanner createSensorAdapter() {
        if (Build.VERSION.SDK_INT >= 21) {
            return new ModernBleScanner(context);
        } else {
            return new BleScanner(context, false);
        }
    }

    protected GwGattClient getDataSink() {
        return null;
    }

    /**
     * Reads the value under the instance lock.
     */
    public Double getValue() {

        synchronized (this) {
            return cachedValue;
        }
    }

    public void onSocketConnected(BluetoothSocket socket) {
    }

    protected void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    public boolean isAvailable() {
        return false;
    }

    public void onSensorAttached(Sensor2 sensor) {
    }

    public void onAttach() {
    }

    public void onSensorDetached(Sensor2 sensor) {
    }

    /**
     * Rebinds this source to a sensor after a swap between GW link and plain BLE sources;
     * subclasses reconnect.
     */
    public void onSensorBound(Sensor2 sensor) {
        this.sensor = sensor;
    }

    /**
     * Called when the activity resumes with a headless or analog-interface source; re-announces
     * the set-up data world.
     */
    public void onRefresh() {
        notifySetup();
    }

    /**
     * Does nothing without observers or without a connection. The observer is looked up by the
     * connection's serial string and receives the value with the current wall-clock time; a
     * RemoteException is printed and swallowed, so a failed delivery doesn't reach the caller.
     */
    protected void pushValue(Sensor2 sensor, double value) {

        if (!observers.isEmpty() && sensor.getConnection() != null) {

            String name = sensor.getConnection().toSerialString();

            ISensorObserver observer = (ISensorObserver) observers.get(name);

            if (observer != null) {

                Bundle bundle = new Bundle();
                bundle.putDouble(name, value);

                try {
                    observer.onNewData(System.currentTimeMillis(), value);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The log line dereferences sensor.getConnection() before the null check, so the sensor needs
     * a connection even when the observer is null. A null observer is not stored, and a second
     * observer for the same serial replaces the first.
     */
    public void addObserver(Sensor2 sensor, ISensorObserver observer) {

        LogSettings.log(LogCategory.WhistlePunk, "KT", "src man init with observer " + observer + " and " + sensor
                .getConnection().toSerialString());

        if (observer != null) {
            observers.put(sensor.getConnection().toSerialString(), observer);
        }

    }

    public boolean hasObservers() {
        return !observers.isEmpty();
    }


    /**
     * Only stores the sensor and parent; subclasses call this first and then do their own setup.
     */
    public void attachSource(Sensor2 sensor, DataSource parentSource) {

        this.sensor = sensor;
        this.parentSource = parentSource;
    }

    /**
     * Always restores the defaults: bounds x 0 to 30 and y -5 to 45, reset values -5 to 45 on both
     * axes. The listener argument is not used.
     */
    public void resetBounds(Sensor2 sensor, DdsRecord listener) {

        this.sensor = sensor;

        boundLeft = 0.0;
        boundRight = 30.0;
        boundBottom = -5.0;
        boundTop = 45.0;

        resetBottom = -5.0;
        resetTop = 45.0;
        resetLeft = -5.0;
        resetRight = 45.0;
    }

    /**
     * Behaves like resetBounds when forceTempco is true; when it is false only the sensor is
     * stored and the shared bounds keep their last values.
     */
    public void resetBoundsIf(Sensor2 sensor, boolean forceTempco) {

        this.sensor = sensor;

        if (forceTempco) {
            boundLeft = 0.0;
            boundRight = 30.0;
            boundBottom = -5.0;
            boundTop = 45.0;

            resetBottom = -5.0;
            resetTop = 45.0;
            resetLeft = -5.0;
            resetRight = 45.0;
        }
    }

    public void setSourceType(SensorType type) {
        sourceType = type;
    }

    public SensorType getSourceType() {
        return sourceType;
    }

    protected void onSinkAttached(GwGattClient gwGattClient) {
    }

    public void onConfig(SensorHandlerThread config) {

    }

    public void onSpec(BtaSensor sensorSpec) {

    }

    public void onSample(Double value, Double duration, Long timestamp) {
    }

    /**
     * Broadcasts sensorIdChanged with the device, the new id and the analog flag; getSensor() must
     * be non-null.
     */
    protected void notifySensorIdChanged(Integer sensorId, boolean analogSensor) {
        LogSettings.log(LogCategory.BtaSensor, null, "received new sensor ID from device: " + sensorId);

        Intent newSensorIntent = new Intent();
        newSensorIntent.setAction("sensorIdChanged");
        newSensorIntent.putExtra("extra_ble_device", getSensor().getDevice());
        newSensorIntent.putExtra("NewSensorId", sensorId);
        newSensorIntent.putExtra("analogSensor", analogSensor);
        LocalBroadcastManager.getInstance(context).sendBroadcast(newSensorIntent);
    }

    /**
     * Every call broadcasts columnLiveReadoutChanged; only the first call, and only for sources
     * that require live readout, also announces collection start.
     */
    protected void notifyLiveReadout(String hostName) {
        Intent readoutIntent = new Intent();
        readoutIntent.setAction("columnLiveReadoutChanged");
        readoutIntent.putExtra("hostName", hostName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(readoutIntent);

        if (!collectionNotified && requiresLiveReadout()) {
            notifyCollectionStarted(hostName);
        }
    }

    public void onNamedValue(String name, String value) {

    }

    /**
     * Unlike notifyLiveReadout, the collection-start announcement here doesn't depend on
     * requiresLiveReadout.
     */
    protected void notifyLiveMessage(String hostName, byte[] message) {
        Intent readoutIntent = new Intent();
        readoutIntent.setAction("columnLiveReadoutChanged");
        readoutIntent.putExtra("hostName", hostName);
        readoutIntent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(readoutIntent);

        if (!collectionNotified) {
            notifyCollectionStarted(hostName);
        }
    }

    /**
     * The ids go out as a string array list extra, so receivers read them as strings.
     */
    protected void notifyColumnsChanged(ArrayList columnIds, int oldSize) {
        Intent recordIntent = new Intent();
        recordIntent.setAction("columnDataChanged");
        recordIntent.putStringArrayListExtra("columnIds", columnIds);
        recordIntent.putExtra("oldSize", oldSize);
        LocalBroadcastManager.getInstance(context).sendBroadcast(recordIntent);
    }

    /**
     * Only logs both maps and changes nothing. Keys must be Integer channel numbers and previous
     * values SensorColumn2, or the casts throw; new values are logged as plain objects.
     */
    public void reconcileConfig(Map prevSensors, Map newSensors) {

        LogSettings.log(LogCategory.Reconnect, null, "reconciling config map");

        Set prevSet = prevSensors.keySet();
        Iterator iterator = prevSet.iterator();

        while (iterator.hasNext()) {
            Integer channelNum = (Integer) iterator.next();
            SensorColumn2 prevColumn = (SensorColumn2) prevSensors.get(channelNum);

            LogSettings.log(LogCategory.Reconnect, null, "Prev sensor " + prevColumn.probeType.getLabel(context) + " pos " + channelNum +
                    " dsPos " + prevColumn.index + " plugged " + prevColumn.valid + " channel " + prevColumn.id);
        }

        Set newSet = newSensors.keySet();
        iterator = newSet.iterator();

        while (iterator.hasNext()) {
            Integer channelNum = (Integer) iterator.next();
            Object sensorName = newSensors.get(channelNum);

            LogSettings.log(LogCategory.Reconnect, null, "new sensor " + sensorName + " channel " + channelNum);
        }
    }

    /**
     * Returns the data set count minus one, never below 0, and a null list also gives 0. Example:
     * 3 data sets give 2, while 1 or 0 give 0.
     */
    protected synchronized int getLastColumnIndex() {

        List dataSets = DataWorld.getDataSets();

        int numDataSets = 0;
        if (dataSets != null)
            numDataSets = Math.max(0, dataSets.size() - 1);
        return numDataSets;
    }

    /**
     * Afterwards getValue returns null and collection-mode changes no longer reach this source;
     * resetCache is not consulted here.
     */
    public void stopListening(boolean resetCache) {

        LocalBroadcastManager.getInstance(context).unregisterReceiver(collectionModeReceiver);

        cachedValue = null;
    }

    public void onDataReady() {
    }

    public boolean isCollecting() {
        return collecting;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void onReset() {

    }

    public void onSuspend() {

    }

    public void onResumeSource() {

    }

    public void onShutdown() {

    }

    public void onRelease() {

    }

    /**
     * Sends BleDeviceInternalCollectionStarted at most once, then sets the flag.
     */
    protected void notifyCollectionStarted(String hostName) {

        if (!collectionNotified) {

            Intent intent = new Intent();
            intent.setAction("BleDeviceInternalCollectionStarted");
            intent.putExtra("hostName", hostName);
            intent.putExtra("extra_ble_device", getSensor().getDevice());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            collectionNotified = true;
        }
    }

    protected void showProgress(String message) {
        Intent intent = new Intent();
        intent.setAction("showProgress");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Resets sampleStartTime to 0 and records the start time before broadcasting
     * collectionStarted; a second call while collecting does nothing.
     */
    public void startCollection() {

        if (!collecting) { // don't do double collections
            collecting = true;
            sampleStartTime = 0;
            collectionStartMillis = System.currentTimeMillis();
            collectionActive = true;

            Intent intent = new Intent();
            intent.setAction("collectionStarted");
            intent.putExtra("extra_ble_device", getSensor().getDevice());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Clears both collection flags and broadcasts collectionStopped; calling it while not
     * collecting does nothing.
     */
    public void stopCollection() {

        if (collecting) {

            collecting = false;
            collectionActive = false;

            Intent intent = new Intent();
            intent.setAction("collectionStopped");
            intent.putExtra("extra_ble_device", getSensor().getDevice());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }



    /**
     * Subclasses can override this to change what the collection-mode receiver and onRefresh send;
     * by default it sends the setup-complete broadcast.
     */
    protected void notifySetup() {
        notifySetupComplete();
    }

    protected void notifyStatusName(String newStatus) {
        Intent intent = new Intent();
        intent.setAction("StatusName");
        intent.putExtra("message", newStatus);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void onHostName(String hostName) {

    }

    public void onCollectionFinished() {
    }

    protected void notifyNewFile() {
        Intent fileNewIntent = new Intent();
        fileNewIntent.setAction("fileNew");
        LocalBroadcastManager.getInstance(context).sendBroadcast(fileNewIntent);
    }


    protected void notifySourceConnected() {
        Intent intent = new Intent();
        intent.setAction("sourceConnected");
        intent.putExtra("extra_ble_device", getSensor().getDevice());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The message extra is added only for a non-null error, so receivers have to handle its
     * absence.
     */
    protected void notifySourceDisconnected(String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("sourceDisconnected");
        if (errorMsg != null) {
            intent.putExtra("message", errorMsg);
        }
        intent.putExtra("extra_ble_device", getSensor().getDevice());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected void notifyUnitsChanged() {
        Thread.yield();
        Intent intent = new Intent();
        intent.setAction("BroadcastUnitsChanged");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcasts dataWorldIsSetup with the sensor's device; getSensor() must be non-null.
     */
    protected void notifySetupComplete() {
        Thread.yield();
        Intent intent = new Intent();
        intent.setAction("dataWorldIsSetup");
        intent.putExtra("extra_ble_device", getSensor().getDevice());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void onDetach() {
    }

    /**
     * Sources that return true here make notifyLiveReadout announce collection start.
     */
    public boolean requiresLiveReadout() {
        return false;
    }

    public Long getLatestTimestamp() {
        return null;
    }

    public Sensor2 getSensor() {
        return sensor;
    }

    /**
     * Stores only the sensor; the listener argument is not used here.
     */
    public void setSensor(Sensor2 sensor, DdsRecord listener) {
        this.sensor = sensor;
    }


}
