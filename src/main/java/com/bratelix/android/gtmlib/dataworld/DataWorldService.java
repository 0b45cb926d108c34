/*
 * Bound service that owns one active DataSource and routes collection, streaming and device
 * requests from clients to it. Clients bind through LocalBinder, then call initialize or
 * startSource to create a source that matches the sensor's type. Later, the reinitialize methods
 * and cancelReconnect swap in another source; a swap carries over the sink, parent link and
 * connection flags before the old source stops listening. Most other methods forward one call to
 * activeSource. initialize, startSource and reinitializeWithFlag create nothing while a
 * VSTDiscoverer service is running.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.apps.forscience.whistlepunk.api.scalarinput.VSTDiscoverer;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;

public class DataWorldService extends Service {
    /**
     * Created once per service instance, so every bind returns the same binder and therefore this
     * same service object.
     */
    private final IBinder binder = new LocalBinder(this);

    /**
     * Set by every successful creation or swap of a source; initialize uses it to choose between
     * building a first source and swapping between a GW link and a plain BLE source.
     */
    private boolean initialized;
    /**
     * Null until startSource, initialize or a reinitialize call installs a source; forwarding
     * methods without a null check throw NullPointerException if they are called before that.
     */
    private DataSource activeSource;

    private void startCollecting(){
        if (activeSource != null) {
            LogSettings.log(LogCategory.DataWorldService, null, " dataService startCollecting");
            activeSource.startCollection();
        }
    }

    private void stopCollecting(){
        if (activeSource != null) {
            LogSettings.log(LogCategory.DataWorldService, null, " stopCollecting");
            activeSource.stopCollection();
        }
    }

    /**
     * Re-attaches a sensor to the existing source without creating a new one, updating the global
     * source type before the source is notified.
     */
    public void restart(Sensor2 sensor){
        LogSettings.log(LogCategory.DataWorldService, null, " restart");
        DataWorld.setSourceType(sensor.getType());
        activeSource.onSensorAttached(sensor);
    }

    /**
     * Builds a new source for the sensor's type and makes it active, passing the previous active
     * source to attachSource. Nothing happens when a VSTDiscoverer service is running or the
     * sensor is null.
     */
    public void startSource(Sensor2 sensor, DialogHostActivity host){
        if (!isServiceRunning(VSTDiscoverer.class) ){
            // Cleared first so that types not tied to a device address keep no file name from an
            // earlier sensor.
            DataWorld.setFileName(null);
            DataSource src = null;
            if (sensor != null) {
                if (SensorType.BUILT_IN_SENSORS == sensor.getType()) {
                    src =  new AccelerometerSource(host);
                    src.setSourceType(SensorType.BUILT_IN_SENSORS);
                } else if (SensorType.MANUAL == sensor.getType()) {
                    src = new ManualSensor(host);
                    src.setSourceType(SensorType.MANUAL);
                } else if (SensorType.CONNECTED_SCIENCE == sensor.getType()) {
                    src = new DataSyncController(host);
                    src.setSourceType(SensorType.CONNECTED_SCIENCE);
                } else if (SensorType.GWT == sensor.getType()) {
                    src = new GwtTemperatureSource(host);
                    src.setSourceType(SensorType.GWT);
                    // Device-backed types (GWT, HRM, both GWEA kinds, GW link and the plain BLE
                    // sensor) name the data file after the device address.
                    DataWorld.setFileName(sensor.getDevice().getAddress());
                } else if (SensorType.HRM == sensor.getType()) {
                    src = new GoWirelessHeartRateSource(host);
                    src.setSourceType(SensorType.HRM);
                    DataWorld.setFileName(sensor.getDevice().getAddress());
                } else if (SensorType.GWEA_MV == sensor.getType()) {
                    src = new BleDataWorld(host);
                    src.setSourceType(SensorType.GWEA_MV);
                    DataWorld.setFileName(sensor.getDevice().getAddress());
                } else if (SensorType.GWEA_PH == sensor.getType()) {
                    src = new BleDataWorld(host);
                    src.setSourceType(SensorType.GWEA_PH);
                    DataWorld.setFileName(sensor.getDevice().getAddress());
                } else if (SensorType.GW_LINK == sensor.getType()) {
                    src = new GwtBleSource(host);
                    src.setSourceType(SensorType.GW_LINK);
                    DataWorld.setFileName(sensor.getDevice().getAddress());
                } else if (SensorType.DUMB_SENSOR == sensor.getType() ) {
                    src = new BleGattSensor(host);
                    src.setSourceType(SensorType.DUMB_SENSOR);
                    DataWorld.setFileName(sensor.getDevice().getAddress());
                } else if (sensor.isEmptyInterface()) {
                    src = new BluetoothSensorSource(host);
                } else if (sensor.isLqStream()) {
                    src = new SensorManager2(host);
                }

                // The old source is handed to the new one before the field is replaced, so the new
                // source receives a reference to it while attaching.
                src.attachSource(sensor, activeSource);
                activeSource = src;
                initialized = true;
            }
        }
    }

    public void onSample(Double x, Double y, Long t){
        activeSource.onSample(x,y,t);
    }

    /**
     * The note text reaches the source through onHostName.
     */
    public void setNote(String note){
        activeSource.onHostName(note);
    }

    public void upgradeFirmware(String key, String value){
        activeSource.onNamedValue(key, value);
    }

    /**
     * True starts collection and false stops it; both do nothing while no source exists.
     */
    public void setCollecting(boolean collect){
        if (collect)
            startCollecting();
        else
            stopCollecting();
    }

    /**
     * Reports false rather than throwing when no source has been created.
     */
    public boolean isCollecting(){
        return activeSource != null && activeSource.isCollecting();
    }

    /**
     * Creates the first source for sensorInfo, or later swaps between a GW link and a plain BLE
     * source, and returns true in either case. It returns false only when neither applies:
     * sensorInfo is null, a VSTDiscoverer service is running before initialization, or no source
     * exists after initialization. The swap branch still returns true when the new type needs no
     * swap.
     */
    public boolean initialize(Sensor2 sensorInfo, Context ctx) {
        // Stays true except for a visible built-in sensor, which is attached directly instead of
        // having its bounds reset below.
        boolean needBinding = true;
        if ( !initialized && sensorInfo != null && !isServiceRunning(VSTDiscoverer.class) ) {

            DataWorld.setFileName(null);
            LogSettings.log(LogCategory.DataWorldService, null, " initialize");
            DataSource src = null;
            if (sensorInfo != null) {

                LogSettings.log(LogCategory.DataWorldService, null, "    with dataSource " +
                        sensorInfo.getLabel() + " type " + sensorInfo.getType() + " offline: " + sensorInfo.isVisible());
                // A visible sensor gets either an accelerometer source, which is then marked not
                // visible, or a ResultSensor of unset type. For a sensor that is not visible, the
                // source is chosen by its exact type below.
                if (sensorInfo.isVisible()) {
                    if (SensorType.BUILT_IN_SENSORS == sensorInfo.getType()) {
                        src = new AccelerometerSource(ctx);
                        src.setSourceType(SensorType.BUILT_IN_SENSORS);
                        sensorInfo.setVisible(false);
                        src.attachSource(sensorInfo, null);
                        activeSource = src;
                        needBinding = false;
                    } else {
                        src = new ResultSensor(ctx);
                        src.setSourceType(SensorType.UNSET);
                        activeSource = src;
                    }
                } else {
                    if (SensorType.BUILT_IN_SENSORS == sensorInfo.getType()) {
                        src = new AccelerometerSource(ctx);
                        src.setSourceType(SensorType.BUILT_IN_SENSORS);
                        activeSource = src;
                    } else if (SensorType.MANUAL == sensorInfo.getType()) {
                        src = new ManualSensor(ctx);
                        src.setSourceType(SensorType.MANUAL);
                        activeSource = src;
                    } else if (SensorType.CONNECTED_SCIENCE == sensorInfo.getType()) {
                        src = new DataSyncController(ctx);
                        src.setSourceType(SensorType.CONNECTED_SCIENCE);
                        activeSource = src;
                    } else if (SensorType.GWT == sensorInfo.getType()) {
                        src = new GwtTemperatureSource(ctx);
                        src.setSourceType(SensorType.GWT);
                        DataWorld.setFileName(sensorInfo.getDevice().getAddress());
                        activeSource = src;
                    } else if (SensorType.HRM == sensorInfo.getType()) {
                        src = new GoWirelessHeartRateSource(ctx);
                        src.setSourceType(SensorType.HRM);
                        DataWorld.setFileName(sensorInfo.getDevice().getAddress());
                        activeSource = src;
                    } else if (SensorType.GWEA_MV == sensorInfo.getType()) {
                        src = new BleDataWorld(ctx);
                        src.setSourceType(SensorType.GWEA_MV);
                        DataWorld.setFileName(sensorInfo.getDevice().getAddress());
                        activeSource = src;
                    } else if (SensorType.GWEA_PH == sensorInfo.getType()) {
                        src = new BleDataWorld(ctx);
                        src.setSourceType(SensorType.GWEA_PH);
                        DataWorld.setFileName(sensorInfo.getDevice().getAddress());
                        activeSource = src;
                    } else if (SensorType.GW_LINK == sensorInfo.getType()) {
                        src = new GwtBleSource(ctx);
                        src.setSourceType(SensorType.GW_LINK);
                        DataWorld.setFileName(sensorInfo.getDevice().getAddress());
                        activeSource = src;
                    }
                    else if (SensorType.DUMB_SENSOR == sensorInfo.getType() ) {
                        src = new BleGattSensor(ctx);
                        src.setSourceType(SensorType.DUMB_SENSOR);
                        DataWorld.setFileName(sensorInfo.getDevice().getAddress());
                        activeSource = src;
                    }
                    else if (SensorType.LQSTREAM == sensorInfo.getType() ) {
                        src = new SensorManager2(ctx);
                        src.setSourceType(SensorType.LQSTREAM);
                        DataWorld.setFileName(sensorInfo.getDevice().getAddress());
                        activeSource = src;
                    }
                    else if (SensorType.EMPTY_INTERFACE == sensorInfo.getType() ) {
                        src = new BluetoothSensorSource(ctx);
                        src.setSourceType(SensorType.EMPTY_INTERFACE);
                        DataWorld.setFileName(sensorInfo.getDevice().getAddress());
                        activeSource = src;
                    }
                }
                // Every source except the visible built-in one has its bounds reset for the sensor
                // with the flag true, the same flag reinitializeWithFlag passes as includeRaw.
                if (needBinding) {
                    activeSource.resetBoundsIf(sensorInfo, true);
                } else {
                    activeSource.attachSource(sensorInfo, null);
                }
            }
            // The global type is set after the source exists, even for a visible non-built-in
            // sensor whose own source type is UNSET.
            DataWorld.setSourceType(sensorInfo.getType());

            initialized = true;
        } else if (initialized && sensorInfo != null && activeSource != null){
            // switching between a GW link and a plain BLE sensor keeps the current sink and settings
            DataSource dataSource = null;
            // Only a move into the GW link or plain BLE type, made while one of those two sources
            // is active, builds a replacement. Any other type leaves dataSource null and the
            // current source untouched.
            if ( activeSource instanceof GwtBleSource &&  SensorType.DUMB_SENSOR == sensorInfo.getType()  ||
                    activeSource instanceof BleGattSensor &&  SensorType.DUMB_SENSOR == sensorInfo.getType() ) {
                dataSource = new BleGattSensor(ctx);
            }
            else if ( activeSource instanceof BleGattSensor &&  SensorType.GW_LINK == sensorInfo.getType()  ||
                    activeSource instanceof GwtBleSource &&  SensorType.GW_LINK == sensorInfo.getType() ) {
                dataSource = new GwtBleSource(ctx);
            }
            if (dataSource != null){
                // The new source inherits the old one's sink, parent and listener before the old
                // one stops listening, so the same sink and listener are reused.
                dataSource.onSinkAttached(activeSource.getDataSink());
                dataSource.parentSource = activeSource.parentSource;
                dataSource.listener = activeSource.listener;
                activeSource.stopListening(true);
                activeSource = dataSource;
                DataWorld.setSourceType(sensorInfo.getType());
                activeSource.setSourceType(sensorInfo.type);
                activeSource.onSensorBound(sensorInfo);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Replaces the active source with one chosen by sensorInfo's type checks. It copies the sink,
     * parent link, connection flag, listener and enabled flag from the old source, then stops the
     * old one with stopListening(true). An unrecognised type logs a warning, returns false and
     * leaves the current source active. Unlike reinitializeWithFlag, it runs even while a
     * VSTDiscoverer service is running, and it finishes with setSensor instead of resetBoundsIf.
     */
    public boolean reinitialize(Sensor2 sensorInfo, DdsRecord ddsRecord, DialogHostActivity where) {
        DataSource dataSource = null;
        if ( sensorInfo.isGwLink() ) {
            dataSource = new GwtBleSource(where);
        }
        else if ( sensorInfo.isGwea() || sensorInfo.isGweaMv()) {
            dataSource = new BleDataWorld(where);
        }
        else if ( sensorInfo.isBuiltIn() ) {
            // Only the built-in path tells the outgoing source that collection has finished before
            // the source is replaced.
            activeSource.onCollectionFinished();
            dataSource = new AccelerometerSource(where);
        }
        else if ( sensorInfo.isHrm() ) {
            dataSource = new GoWirelessHeartRateSource(where);
        }
        else if ( sensorInfo.isGwt() ) {
            dataSource = new GwtTemperatureSource(where);
        }
        else if (sensorInfo.isLqStream() || sensorInfo.isEmptyInterface()) {
            // LQ stream and empty-interface sensors reuse the old source's config, spec and open
            // socket instead of reconnecting, and the config's listener is pointed at the new
            // manager.
            SensorManager2 sm2 = new SensorManager2(where);
            sm2.onConfig(activeSource.getConfig());
            sm2.onSpec(activeSource.getSpec());
            sm2.onSocketConnected(activeSource.getSocket());
            sm2.getConfig().setListener(sm2);
            sm2.setKeepAlive(true);
            dataSource = sm2;
        }
        else {
            Log.w("REINITIALIZING","reinitializing source type " + sensorInfo.getType().toString() + " not yet implemented in dataworldservice");
            return false;
        }
        dataSource.onSinkAttached(activeSource.getDataSink());
        dataSource.parentSource = activeSource.parentSource;
        // The new sourceConnected flag takes the old source's sourceReady value.
        dataSource.sourceConnected = activeSource.sourceReady;
        dataSource.listener = activeSource.listener;
        dataSource.enabled = activeSource.enabled;

        activeSource.stopListening(true);
        activeSource = dataSource;
        activeSource.setSourceType(SensorType.valueOf(sensorInfo.type.toString()));
        // The listener passed here is the one just copied from the old source.
        activeSource.setSensor(sensorInfo, dataSource.listener);
        initialized = true;
        return true;
    }

    /**
     * Works like reinitialize, with these differences: it refuses while a VSTDiscoverer service is
     * running, it also handles connected-science sensors, it copies only the sink, parent link and
     * connection flag, and it ends with resetBoundsIf using includeRaw. Returns true only when a
     * replacement was installed.
     */
    public boolean reinitializeWithFlag(Sensor2 sensorInfo, boolean includeRaw, DdsRecord ddsRecord, DialogHostActivity where) {
        // Set when no branch recognises the sensor, so the current source is kept and false is
        // returned.
        boolean bogus = false;
        DataSource activeSourceNew = null;
        if (!isServiceRunning(VSTDiscoverer.class)) {
            if ( sensorInfo.isGwLink() ) {
                activeSourceNew = new GwtBleSource(where);
            }
            else if ( sensorInfo.isEmptyInterface() ) {
                // Empty-interface sensors get a Bluetooth source that reuses the old socket and
                // config and is kept alive.
                BluetoothSensorSource bss = new BluetoothSensorSource(where);
                bss.onSocketConnected(activeSource.getSocket());
                bss.onConfig(activeSource.getConfig());
                bss.setKeepAlive(true);
                activeSourceNew = bss;
            }
            else if ( sensorInfo.isLqStream() ) {
                SensorManager2 sm2 = new SensorManager2(where);
                sm2.onSocketConnected(activeSource.getSocket());
                sm2.onConfig(activeSource.getConfig());
                sm2.setKeepAlive(true);
                // Without raw data, the copied config is reconciled against the old source's
                // properties and the sensor's id list.
                if (!includeRaw)
                    sm2.reconcileConfig(activeSource.getProperties(),sensorInfo.copySensorIds());
                // The sensor id list is published globally whether or not raw data is included.
                DataWorld.setExtraMap(sensorInfo.copySensorIds());

                activeSourceNew = sm2;
            }
            else if ( sensorInfo.isGwea() || sensorInfo.isGweaMv()) {
                activeSourceNew = new BleDataWorld(where);
            }
            else if ( sensorInfo.isConnectedScience() ) {
                activeSourceNew = new DataSyncController(where);
            }
            else if ( sensorInfo.isBuiltIn() ) {
                activeSourceNew = new AccelerometerSource(where);
            }
            else if ( sensorInfo.isHrm() ) {
                activeSourceNew = new GoWirelessHeartRateSource(where);
            }
            else if ( sensorInfo.isGwt() ) {
                activeSourceNew = new GwtTemperatureSource(where);
            }
            else {
                Log.w("REINITIALIZING","reinitializing source type " + sensorInfo.getType().toString() + " not yet implemented in dataworldservice");
                bogus = true;
            }

            if (!bogus) {
                activeSourceNew.onSinkAttached(activeSource.getDataSink());
                activeSourceNew.parentSource = activeSource.parentSource;
                activeSourceNew.sourceConnected = activeSource.sourceReady;
                activeSource.stopListening(true);

                activeSource = activeSourceNew;
                activeSource.setSourceType(sensorInfo.getType());
                DataWorld.setSourceType(sensorInfo.getType());
                // includeRaw is passed through as the bounds-reset flag.
                activeSource.resetBoundsIf(sensorInfo, includeRaw);

                initialized = true;
                return true;
            }
            else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId){

        // START_NOT_STICKY means Android does not recreate the service on its own after killing
        // it; start requests do no other work here.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogSettings.log(LogCategory.DataWorldService, null, " onBind");
        return binder;
    }


    /**
     * Scans the running services that ActivityManager reports and returns true at the first one
     * whose class name equals serviceClass's name, or false if none matches.
     */
    public boolean isServiceRunning( Class serviceClass) {
        boolean found = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Stops the source first and then the service; persistState is forwarded to stopListening.
     */
    public void shutdown( boolean persistState){
        LogSettings.log(LogCategory.DataWorldService, null, " shutdown");
        activeSource.stopListening(persistState);
        stopSelf();
    }

    /**
     * Connected here means the active source requires live readout; false when there is no source.
     */
    public boolean isConnected() {
        return activeSource != null && activeSource.requiresLiveReadout();
    }

    public boolean isOnline() {
        return activeSource != null && activeSource.isAvailable();
    }

    /**
     * Null rather than a time when no source exists.
     */
    public Long getCollectionTime() {
        return activeSource != null ? activeSource.getLatestTimestamp() : null;
    }

    /**
     * This and most forwarding methods below dereference activeSource directly, so they need a
     * source from initialize, startSource or a reinitialize call.
     */
    public void cancelUpgrade() {
        activeSource.onShutdown();
    }

    @Override
    public void onCreate(){
        LogSettings.log(LogCategory.DataWorldService, null, " onCreate ");
    }

    @Override
    public void onDestroy(){
        LogSettings.log(LogCategory.DataWorldService, null, " onDestroy ");
    }

    public void onDisable() {
        activeSource.onDisable();
    }

    public void pauseSource() {
        activeSource.onRelease();
    }

    public void blinkLed() {
        activeSource.onResumeSource();
    }

    public Object getSourceData() {
        return activeSource.getExtra();
    }

    /**
     * Makes the active source's parent the active source again, re-attaching it with the current
     * sensor and the outgoing source, then clears its parent link. A null parent throws
     * NullPointerException.
     */
    public void cancelReconnect() {
        DataSource src = activeSource.parentSource;
        src.attachSource(activeSource.getSensor(), activeSource);
        activeSource = src;
        activeSource.parentSource = null;
        initialized = true;
    }

    public void resetSource(){
       activeSource.onReady();
    }

    public UpgradeState getUpgradeState() {
        return activeSource.getUpgradeState();
    }

    public boolean isGwLinkSource() {
        return activeSource != null && activeSource instanceof GwtBleSource;
    }

    public boolean isDumbSource() {
        return activeSource != null && activeSource instanceof BleGattSensor;
    }


    public boolean isInitialized() {
        return initialized;
    }

    public void resumeSource(){
        activeSource.onEnable();
    }

    /**
     * Makes the same call that the built-in path of reinitialize makes, without replacing the
     * source.
     */
    public void goOffline() {
        LogSettings.log(LogCategory.DataWorldService, null, " goOffline");
        activeSource.onCollectionFinished();
    }

    public void refresh() {
        activeSource.onReset();
    }

    public void initExecutives() {
        activeSource.onSuspend();
    }

    public void onEnable() {
        activeSource.onEnable();
    }

    /**
     * Asks the active source to switch the device's units; it announces the change
     * ("BroadcastUnitsChanged") once the device confirms, and the activity applies it.
     */
    public void applyUnitsChange() {
        activeSource.onPrepare();
    }

    /**
     * Reports the source's enabled flag, which reinitialize copies across swaps.
     */
    public boolean isConnecting() {
        return activeSource.enabled;
    }

    /**
     * Returns the source's listener record, which initialize's swap branch and reinitialize carry
     * across source changes.
     */
    public DdsRecord getSensorInfo() {
        return activeSource.listener;
    }

    /**
     * Does nothing when no source exists.
     */
    public void zeroSensors() {
        if (activeSource != null) {
            activeSource.onDataReady();
        }
    }

    public void startStreaming() {
        activeSource.onAttach();
    }
    public void stopStreaming() {
        activeSource.onDetach();
    }

    public void refreshSensor() {
        activeSource.onRefresh();
    }

    /**
     * False when no source exists; otherwise the calibration flag of the active source's sensor.
     */
    public boolean isSensorSupported() {
        return activeSource != null ? activeSource.getSensor().isCalibrated() : false;
    }
}
