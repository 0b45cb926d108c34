/*
 * Background HandlerThread that holds one interface's state: the open, polling, recording,
 * scanning and battery flags, the channel-to-column map and the Ngio controller. Public request
 * methods run on caller threads: they set flags under this object's lock and post op-coded
 * messages to handler. SensorHandler then runs the matching worker method on this thread. Pollers
 * such as SensorScanRunnable and BatteryLevelPoller repost themselves while their flag stays set.
 * The constructor starts the thread and queues a debug ping and a scan request; the close path
 * broadcasts "NGIO_DEVICE_CLOSED" and quits the looper.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.bratelix.android.gtmlib.R;
import com.bratelix.android.ngio.Ngio;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Background thread to manage the lifecycle of a probe
 * and its associated data columns. Handles scheduling of polling
 * and sensor setup/teardown/configuration.
 */
public class SensorHandlerThread extends HandlerThread {

    final Context context;

    /**
     * Bundle key under which every queued message carries its op code; SensorHandler reads the
     * same key.
     */
    protected final String messageKey = "op";
    /**
     * SensorHandler switches on these op codes.
     */
    static final int opStartRecording = 911;
    /**
     * These codes must stay distinct, since SensorHandler uses each one as a case label.
     */
    static final int opResetChannels = 999;
    static final int opScanSensors = 667;
    static final int opDebugPing = 666;

    static final int opCloseDevice = 1999;
    static final int opStartPolling = 1492;
    static final int opFindSensors = 1971;

    /**
     * Field initializers run before the constructor body, so this receiver exists when the
     * constructor registers it.
     */
    private final BroadcastReceiver experimentSetupReceiver = new ExperimentTypeReceiver(this);
    static final int opBatteryLevel = 4;
    /**
     * Runs on the handler thread for opStartRecording. A LiveReadoutPoller is posted only when
     * both recordRequested and deviceOpen are 1; otherwise the request is dropped and nothing here
     * retries it.
     */
    public synchronized void startRecordingIfReady()
    {

        if(recordRequested == 1 && deviceOpen == 1)
        {
            LiveReadoutPoller liveReadoutPoller = new LiveReadoutPoller(this);

            handler.post(liveReadoutPoller);
        }
    }

    public Handler handler = null;

    /**
     * State flags; the methods shown set them only to 0 or 1, and SensorHandler and the pollers
     * read them to decide whether to act or keep reposting.
     */
    Integer deviceOpen = 0;
    Integer dataPolling = 0;
    Integer recordRequested = 0;
    Integer scanActive = 0;
    Integer batteryMonitoring = 0;

    /**
     * Maps channel number to its SensorColumn2 in insertion order; the raw type means values are
     * cast at each use.
     */
    Map channelConfigs = new LinkedHashMap<Integer, SensorColumn2>();
    /**
     * Null until ExperimentTypeReceiver sets it; updateConnectedSensors resets it to null on every
     * channel reset.
     */
    Long durationMs = null;
    float typicalDelta;


    /**
     * Sets typicalDelta to the smallest probeType.gain among configured channels; for example,
     * gains 0.2 and 0.05 give 0.05. An empty map leaves typicalDelta unchanged. The 0.1 fallback
     * applies only if every gain equals Float.MAX_VALUE.
     */
    private void updateTypicalDelta() {
        if (!channelConfigs.isEmpty())
        {
            float tempDelta = Float.MAX_VALUE;
            SensorColumn2 sc;
            for(Object sc_ : channelConfigs.values())
            {
                sc = (SensorColumn2)sc_;
                tempDelta = Math.min(tempDelta, sc.probeType.gain);
            }
            if(tempDelta == Float.MAX_VALUE)
                tempDelta = 0.1f;
            typicalDelta = tempDelta;
            LogSettings.log(LogCategory.Ichabod, null, "setting typical delta to " + typicalDelta);
        }
    }

    BluetoothDevice bluetoothDevice;
    final private WeakReference contextRef;

    /**
     * start() must come before the request calls: ensureLooper builds the handler from
     * getLooper(), which waits for a started HandlerThread's looper. The debug ping is queued
     * ahead of the scan request, so it reaches SensorHandler first; while the device is still
     * closed, SensorHandler drops it.
     */
    public SensorHandlerThread(String threadName, Context ctx, Ngio ngioController, Sensor2 sensor, DataSource listener) {
        super(threadName);
        bluetoothDevice = sensor.getDevice();
        this.listener = listener;
        this.ngio = ngioController;
        this.context = ctx;
        this.contextRef = new WeakReference(ctx);
        start();
        sendDebugPing();
        requestSensorScan();

        LocalBroadcastManager.getInstance(ctx).registerReceiver(deviceClosedReceiver, new IntentFilter("NGIO_DEVICE_CLOSED"));
        LocalBroadcastManager.getInstance(ctx).registerReceiver(experimentSetupReceiver, new IntentFilter("experimentalSetup"));
    }

    /**
     * With several unsupported sensors the generic "some not supported" text is shown. With one,
     * it is named with the brand, or a generic unsupported text is used when no name is found. The
     * context must be an Activity, because the toast is posted through runOnUiThread.
     */
    private void toastSensorStatus(boolean hasUnsupported, Integer sid, boolean builtIn)
    {
        synchronized (context) {
            String ss;
            if (hasUnsupported) {
                ss = context.getString(R.string.some_sensors_not_supported);
            } else {
                String brand = context.getString(R.string.lqs_brand_name);
                ss = SensorMapLoader.getSensorName(context, sid, builtIn);
                if (ss != null) {
                    ss = context.getString(R.string.sensor_will_never_be_supported_verbose, ss, brand);
                } else {
                    ss = context.getString(R.string.unsupported_sensor);
                }
            }
            ((Activity) context).runOnUiThread(new ToastRunnable(this, ss));
        }
    }

   /**
    * Sets the flag before the first poll; that poll runs at once on the calling (handler) thread
    * and then reposts itself every ten seconds.
    */
   final void startBatteryMonitor()
    {
        batteryMonitoring = 1;
        BatteryLevelPoller batteryLevelPoller = new BatteryLevelPoller(this);
        batteryLevelPoller.run();
    }

    /**
     * Runs the first scan pass at once while holding this lock; SensorScanRunnable reposts itself
     * every second while its conditions hold.
     */
    final synchronized void startSensorScan() {
        scanActive = 1;
        SensorScanRunnable scanrunner = new SensorScanRunnable(this);
        scanrunner.run();
    }

    /**
     * Runs one ColumnCollector pass synchronously on the handler thread while holding this
     * object's lock.
     */
    final synchronized void startPolling()
    {
        ColumnCollector cc = new ColumnCollector(this);
        cc.run();
    }

    /**
     * Clears deviceOpen first, so SensorHandler drops further ops and the pollers stop at their
     * next run. A failed close is only logged; the broadcast and quit still happen. quitSafely
     * lets messages that are already due run but discards delayed ones, such as pending poller
     * reposts.
     */
    final synchronized void closeDevice() {
        deviceOpen = 0;
        boolean closed = ngio.doDeviceClose();
        if(!closed)
        {
            Log.w("VST", "ngio: couldn't close bratelix-lqs device");
        }

        Intent dc = new Intent();
        dc.setAction("NGIO_DEVICE_CLOSED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(dc);
        this.quitSafely();
    }

    /**
     * The only op SensorHandler accepts while deviceOpen is 0; it runs a DeviceOpener
     * synchronously on the handler thread.
     */
    final synchronized void scanSensors() {
        DeviceOpener opener = new DeviceOpener(this);
        opener.run();
    }

    /**
     * Sets scanActive before queuing, so the scan runner's first pass sees it set.
     */
    final synchronized void requestSensorFind() {
        this.ensureLooper();

        scanActive = 1;
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt(messageKey, opFindSensors);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    Ngio ngio;

    DataSource listener;

    /**
     * Channel count from the previous findConnectedSensors call, kept so the unsupported-sensor
     * toast appears only when the count changes.
     */
    private int lastSensorCount = 0;

    /**
     * Rebuilds the channel setup from ngio's channel-to-sensor-id map. Supported sensors are
     * gathered into pendingSensors, reusing an existing SensorColumn2 when its sensor is
     * unchanged. If a reset is needed, the code disables channels, installs pendingSensors as
     * channelConfigs, re-enables those channels and restarts measurements. It then broadcasts
     * "NGIO_SENSOR_FOUND" with the sensor id and channel lists.
     */
    final synchronized void updateConnectedSensors() {
        Map ngioConfigs = ngio.findConnectedSensors();
        boolean sensorCountChanged = false;
        boolean needsReset = false;
        ArrayList<SensorId> sids = new ArrayList<SensorId>();
        ArrayList<Integer> sci = new ArrayList<Integer>();
        pendingSensors.clear();
        SensorColumn2 sconf;
        if(ngioConfigs != null) {
            Set<Integer> keys = ngioConfigs.keySet();

            if(lastSensorCount != keys.size())
            {
                sensorCountChanged = true;
                lastSensorCount = keys.size();
            }
            // Fewer reported channels than configured ones forces a reset; for example, two
            // configured channels and one reported.
            if (keys.size() < channelConfigs.size()) {
                needsReset = true;
            }
            boolean isOnBoard;
            boolean hasSensor;
            boolean unsupported;
            Integer problemSensor = null;
            boolean hasUnsupported = false;
            boolean problemOnBoard = false;
            for (Iterator<Integer> iter = keys.iterator(); iter.hasNext(); ) {
                Integer channel = iter.next();
                Integer sensorId = (Integer) ngioConfigs.get(channel);

                // Channels reporting sensor id 0 are skipped entirely and appear in neither
                // broadcast list.
                if (sensorId != 0) {
                    isOnBoard = SensorCalibrations.isBuiltInPort(channel);
                    hasSensor = SensorMapLoader.hasSensor(sensorId, isOnBoard);
                    unsupported = SensorMapLoader.isUnsupportedSensor(sensorId, false, SensorCalibrations.isBuiltInPort(channel));

                    if (hasSensor && !unsupported) {
                        // A channel that keeps the same sensor id reuses its config untouched,
                        // keeping its units and name, and does not force a reset. If every channel
                        // is unchanged, nothing is re-enabled.
                        if (channelConfigs.containsKey(channel)) {
                            sconf = (SensorColumn2) channelConfigs.get(channel);
                            // a different sensor is now on this channel: start its config over
                            if (sconf.probeType.channelId != sensorId) {
                                if (!SensorMapLoader.isUnsupportedSensor(sensorId, false, SensorCalibrations.isBuiltInPort(channel))) {
                                    if (SensorCalibrations.isBuiltInPort(channel)) {
                                        sconf.probeType = SensorMapLoader.getAnalogSensor(sensorId, false);
                                    } else {
                                        sconf.probeType = SensorMapLoader.getDigitalSensor(sensorId);
                                    }
                                    sconf.units = null;
                                    sconf.name = null;
                                    sconf.calibrated = false;
                                    sconf.sampleRate = null;
                                    sconf.id = channel;
                                    needsReset = true;
                                }
                            }
                        } else {
                            if (!SensorMapLoader.isUnsupportedSensor(sensorId, false, SensorCalibrations.isBuiltInPort(channel))) {
                                SensorColumn sensorInfo = SensorMapLoader.getSensorInfo(sensorId, false, SensorCalibrations.isBuiltInPort(channel));
                                if (sensorInfo != null) {
                                    // Any newly seen channel forces a reset, so its channel gets
                                    // enabled below.
                                    sconf = new SensorColumn2(channel);
                                    sconf.probeType = sensorInfo;
                                    if (!SensorCalibrations.isBuiltInPort(channel)) {
                                        if (sconf.probeType.channelId == 2) {
                                            sconf.sensor = new NgioEchoDecoder(ngio);
                                        }
                                        LogSettings.log(LogCategory.Ichabod, null, "sensor name " + sensorInfo.getLabel(context) + " versus " +
                                                SensorMapLoader.getSensorName(context, 2, false));
                                    }
                                    needsReset = true;
                                } else {
                                    sconf = null;
                                }
                            } else {
                                sconf = null;
                            }
                        }

                        // Every accepted entry, reused or new, goes into both broadcast lists and
                        // into pendingSensors; the calibrated flag is recomputed from the probe
                        // name on each pass.
                        if (sconf != null && sconf.probeType != null) {
                            sconf.calibrated = sconf.probeType.name.equals("30VP") ||
                                    sconf.probeType.name.equals("VP");

                            sids.add(new SensorId(sconf.probeType.channelId, SensorCalibrations.isBuiltInPort(channel)));
                            sci.add(sconf.id);
                            pendingSensors.put(channel, sconf);
                        }
                    } else if (hasSensor && unsupported) {
                        // known sensor that cannot be used; remember it for the user message
                        if (problemSensor != null) {
                            // A second unsupported sensor sets hasUnsupported, which switches the
                            // toast to the generic text; with exactly one, problemSensor lets the
                            // toast name it.
                            hasUnsupported = true;
                        }
                        problemSensor = sensorId;
                        problemOnBoard = isOnBoard;
                    }
                }
            }

            // Only a change in channel count shows the toast, so repeated one-second scan passes
            // with the same sensors do not show it again.
            if (sensorCountChanged) {
                if (hasUnsupported || problemSensor != null) {
                    toastSensorStatus(hasUnsupported, problemSensor, problemOnBoard);
                }

            }
        }else {
            // A null map resets everything; since pendingSensors is then empty, the block below
            // disables sensors and clears channelConfigs.
            needsReset = true;
            lastSensorCount = 0;

        }

        if(needsReset)
        {
            // After this block channelConfigs is always empty. For example, on first discovery
            // channelConfigs is empty and pendingSensors is not, so the disable call is skipped
            // and the entries are simply added below.
            if(!channelConfigs.isEmpty() || pendingSensors.isEmpty())
            {
                ngio.disableSensors(0);
                channelConfigs.clear();
            }

            if(!pendingSensors.isEmpty()) {
                channelConfigs.putAll(pendingSensors);

                updateTypicalDelta();

                // Both arrays follow pendingSensors' insertion order, so chans[i] and
                // calibrated[i] describe the same channel.
                int[] chans = new int[pendingSensors.size()];
                boolean[] calibrated = new boolean[pendingSensors.size()];
                int ci = 0;
                Integer channel;
                SensorColumn2 ch;
                for(Iterator<Integer> citer = pendingSensors.keySet().iterator(); citer.hasNext();)
                {
                    channel = citer.next();
                    ch = (SensorColumn2 )pendingSensors.get(channel);
                    chans[ci] = channel;
                    calibrated[ci] = ch.calibrated;
                    ci++;
                }
                ngio.enableSensorChannels(chans, chans.length, calibrated);

                boolean use;
                for(Iterator<Integer> citer = pendingSensors.keySet().iterator(); citer.hasNext();)
                {
                    channel = citer.next();
                    ch = (SensorColumn2 )pendingSensors.get(channel);
                    // Each channel's enabled flag is set from ngio's answer for its channel and
                    // sensor id, after the channels are enabled above.
                    use = ngio.useDdsRecord(channel, ch.probeType.sensorInfo.id);
                    LogSettings.log(LogCategory.Ichabod, null, "seeing if we should use the dds record for channel " + channel + ": " +  ch.probeType.getLabel(context) + " " + use);
                    ch.enabled = use;
                }
                LogSettings.log(LogCategory.Duration, null, "setting duration to null");

                durationMs = null;
                // The rate passed is at least 0.5: a typicalDelta of 0.05 gives 0.5, while 0.8
                // stays 0.8.
                ngio.startMeasurements(Math.max(typicalDelta, 0.5f));
            }
        }

        Intent intent = new Intent();
        intent.setAction("NGIO_SENSOR_FOUND");
        intent.putParcelableArrayListExtra("NGIO_CONNECTED_SENSOR_ID_LIST", sids);

        intent.putIntegerArrayListExtra("NGIO_CONNECTED_CHANNELS_LIST", sci);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // pendingSensors is scratch state for one pass; clearing it keeps a later pass from seeing
        // stale entries.
        pendingSensors.clear();
    }

    private final BroadcastReceiver deviceClosedReceiver = new DeviceClosedReceiver(this);
    final synchronized void clearRecordRequest() {
        recordRequested = 0;
    }

    private Map pendingSensors = new LinkedHashMap<Integer, SensorColumn2>();

    /**
     * Each config's units string serves as the column id here; every matching data column has its
     * creation time set to 0 under that column's own lock.
     */
    final synchronized void releaseColumns() {
        SensorColumn2 sconf;
        Integer channel;
        for(Iterator sc_ = channelConfigs.keySet().iterator(); sc_.hasNext();)
        {
            channel = (Integer)sc_.next();
            sconf = (SensorColumn2)channelConfigs.get(channel);
            String colid = sconf.units;
            DataColumn2 col = DataWorld.getColumn(colid);
            if(col != null) {
                synchronized (col) {
                    col.setCreationTime(0L);
                }
            }
        }

    }

    /**
     * Queues opBatteryLevel; SensorHandler drops it while the device is closed, so monitoring
     * starts only after the device is open.
     */
    final void requestBatteryLevel()
    {
        this.ensureLooper();
        Message message = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt(messageKey, opBatteryLevel);
        message.setData(b);
        handler.sendMessage(message);
    }

    public synchronized void sendDebugPing()
    {
        this.ensureLooper();
        Message message = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt(messageKey, opDebugPing);
        message.setData(b);
        handler.sendMessage(message);
    }

    /**
     * Replaces the data source stored at construction.
     */
    public synchronized void setListener(DataSource listener) {
        this.listener = listener;
    }

    /**
     * Copies units, name and index from each valid old entry onto the current config on channel
     * colConfig.id, and writes the matched id back. A NullPointerException from a missing entry or
     * probe type is logged and skipped, so the remaining channels are still processed.
     */
    public synchronized void reconcileSensors(Map oldConfig) {
        for(Iterator oldIter = oldConfig.keySet().iterator(); oldIter.hasNext();)
        {
            try {
                Integer channel = (Integer) oldIter.next();

                SensorColumn2 colConfig = (SensorColumn2) oldConfig.get(channel);
                LogSettings.log(LogCategory.Reconnect, null, "inspecting " + colConfig.probeType.getLabel(context) + " in sm.map");
                if (colConfig.valid) {
                    SensorColumn2 sconf = (SensorColumn2) channelConfigs.get(colConfig.id);
                    if (sconf != null) {
                        LogSettings.log(LogCategory.Reconnect, null, "found sensor config match in handler " + sconf.probeType.getLabel(context) + " on channel " + colConfig.id);
                        LogSettings.log(LogCategory.Reconnect, null, "does it match passed in reconciled map " + ((SensorColumn2) oldConfig.get(colConfig.index)).probeType.getLabel(context) + " ? colid?? " + colConfig.units);
                        sconf.units = colConfig.units;
                        sconf.name = colConfig.name;

                        sconf.index = colConfig.index;
                        colConfig.id = sconf.id;
                    } else {
                        LogSettings.log(LogCategory.Reconnect, null, "null sconf on handler");
                    }
                }
            } catch(NullPointerException npe)
            {
                Log.w("ICHABOD", "Channel has null config in smlqs ");
                npe.printStackTrace();
            }
        }
    }

    public synchronized void requestSensorScan() {
        this.ensureLooper();

        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt(messageKey, opScanSensors);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

     /**
      * For each column name, only the first config whose units equal it (TextUtils.equals also
      * matches two nulls) gets a new LinkedList built from the values. Names with no matching
      * config are ignored.
      */
     public synchronized void applyColumnValues(Map sensorUnits)
    {
        for(Iterator iter = sensorUnits.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            String colName = (String) entry.getKey();
            SensorColumn2 sconf;
            for(Iterator it = channelConfigs.values().iterator(); it.hasNext();)
            {
                sconf = (SensorColumn2)it.next();
                if(TextUtils.equals(sconf.units, colName))
                {
                    sconf.values = new LinkedList((Collection) entry.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Builds the handler on first use; because onLooperPrepared also checks for null, whichever
     * call comes first creates the only SensorHandler.
     */
    public synchronized void ensureLooper() {
        if(handler == null)
        {
            this.onLooperPrepared();
        }
    }

    /**
     * Copies only non-null sampleRate values from the old configs onto the current config with the
     * same channel id; other fields and unmatched entries are left alone.
     */
    public synchronized void mergeUnits(Map oldConfig) {
        for(Iterator keyIter = oldConfig.values().iterator(); keyIter.hasNext();)
        {
            SensorColumn2 sconf;
            SensorColumn2 sconf2;
            sconf = (SensorColumn2) keyIter.next();
                sconf2 = (SensorColumn2)channelConfigs.get(sconf.id);
                if(sconf2 != null && sconf.sampleRate != null)
                {
                    sconf2.sampleRate = sconf.sampleRate;
                }
        }
    }

    /**
     * The flag is set before the message is queued so startRecordingIfReady sees it; if the device
     * is not open by then, SensorHandler drops the message.
     */
    public synchronized void requestRecording() {
        this.ensureLooper();
        recordRequested = 1;

        Message message = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt(messageKey, opStartRecording);
        message.setData(b);
        handler.sendMessage(message);
    }

    /**
     * For each current channel, picks the first old column not yet matched whose probe channelId
     * equals this channel's and whose motion-detector label check differs from the built-in-port
     * check. A motion detector therefore matches only a non-built-in port, and other sensors only
     * built-in ports. Every old column inspected is first marked invalid, and a matched column is
     * removed from the set so it matches once. Matched entries are then looked up by their index,
     * so oldConfig is expected to be keyed by column index.
     */
    public void resetSensorChannels(Map oldConfig)
    {

        LogSettings.log(LogCategory.Reconnect, null, "RESETTING sensor cols num sensors on the wire " + channelConfigs.size() + " old config size " + oldConfig.size());
        Set oldConfigValues = new LinkedHashSet(oldConfig.values());
        for(Iterator cIter = channelConfigs.keySet().iterator(); cIter.hasNext();)
        {
            SensorColumn2 sconfChan;
            Integer k = (Integer)cIter.next();
            sconfChan = (SensorColumn2)channelConfigs.get(k);
            LogSettings.log(LogCategory.Reconnect, null, "considering sensor " + sconfChan.probeType.channelId);
            SensorColumn2 matchedColumn = null;
            for (Iterator newColIter = oldConfigValues.iterator(); newColIter.hasNext(); ) {
                SensorColumn2 wild = (SensorColumn2) newColIter.next();
                int channelId = wild.probeType.channelId;
                wild.valid = false;
                boolean isMotionDetector = wild.probeType.getLabel(context).equals("Motion Detector");
                boolean probeTypeMatched = channelId == sconfChan.probeType.channelId && isMotionDetector != SensorCalibrations.isBuiltInPort(k);

                if (probeTypeMatched) {
                    matchedColumn = wild;
                    LogSettings.log(LogCategory.Reconnect, null, "matched sensor pos " + matchedColumn.index + " with channel " + k);
                    break;
                }
            }

            if(matchedColumn != null) {
                oldConfigValues.remove(matchedColumn);
                ((SensorColumn2)oldConfig.get(matchedColumn.index)).id = k;
                ((SensorColumn2)oldConfig.get(matchedColumn.index)).valid = true;
                sconfChan.units = matchedColumn.units;
                sconfChan.index = matchedColumn.index;

                LogSettings.log(LogCategory.Reconnect, null, "matched sensor pos " + matchedColumn.index + " with channel " + k + " and col id " + sconfChan.units
                + " name " + DataWorld.getColumn(sconfChan.units).getColumnName());

            }
        }

    }

    /**
     * The actual ngio close runs later on the handler thread. Releasing columns, clearing flags
     * and unregistering the receivers happen at once on the caller's thread, so running pollers
     * stop at their next check.
     */
    public synchronized void requestDeviceClose() {
        this.ensureLooper();
        recordRequested = 0;
        Message message = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt(messageKey, opCloseDevice);
        message.setData(b);
        handler.sendMessage(message);

        releaseColumns();

        recordRequested = 0;
        dataPolling = 0;

        scanActive = 0;
        synchronized (context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceClosedReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(experimentSetupReceiver);
        }
    }


    /**
     * Clearing scanActive and setting dataPolling both make SensorScanRunnable stop reposting.
     */
    public synchronized void requestPolling() {
        this.ensureLooper();
        dataPolling = 1;
        scanActive = 0;
        Message startMsg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt(messageKey, opStartPolling);
        startMsg.setData(b);
        handler.sendMessage(startMsg);

    }

    // macro for requesting start of scan and start of recording
    public synchronized void beginRecording()
    {
        // dataPolling 0 and scanActive 1 let the scan runner proceed; the find request is queued
        // before the recording request, so scanning starts before startRecordingIfReady checks the
        // flags.
        dataPolling = 0;
        scanActive = 1;
        requestSensorFind();
        requestRecording();
    }

    /**
     * Called by the framework on this thread once the looper exists, and by ensureLooper from
     * callers; the null check keeps both from creating separate handlers.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onLooperPrepared() {
        if(handler == null) {
            handler = new SensorHandler(this, getLooper());
        }
        super.onLooperPrepared();
    }

    /**
     * Clears every flag so any poller that still runs stops reposting, and unregisters both
     * receivers before quitting; the superclass then discards pending delayed messages.
     */
    @Override
    public synchronized boolean quitSafely() {


        recordRequested = 0;
        dataPolling = 0;
        deviceOpen = 0;
        scanActive = 0;
        batteryMonitoring = 0;

        synchronized (context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceClosedReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(experimentSetupReceiver);
        }

        return super.quitSafely();
    }
}
