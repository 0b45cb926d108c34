/*
 * Holds one data source for an experiment: its SensorType, network host and port, Bluetooth
 * device, names, label, connection id and a map of channel numbers to SensorIds. Constructors fill
 * it from a Parcel, from an intent extra with a Bluetooth device, from a network service record,
 * or from a label for file sources. The is-methods sort the type into families, and most later
 * members forward to earlier ones under other names. Instances travel as Parcelables, so
 * writeToParcel and the Parcel constructor must keep the same field order; compareTo orders
 * sources for display.
 */
package com.bratelix.android.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Something that has a list of ids associated
 */
public class Sensor2 implements Parcelable, Comparable {

    /**
     * These defaults apply when a constructor does not set a field: name "disconnected", an empty
     * host, label "Experiment" and port 80.
     */
    private String name = "disconnected";
    public String hostAddress = "";
    private String label = "Experiment";
    private int port = 80;
    private String customName = null;
    private boolean manualSet;
    private String manualName;
    public SensorType type;

    private boolean connected;
    private BluetoothDevice device = null;
    private boolean autoConnect = false;
    /**
     * Null until setAutoId or the auto-id constructor sets it.
     */
    private Integer autoId = null;
    public boolean visible;
    private boolean active;

    /**
     * Maps boxed int channel numbers to SensorIds and keeps insertion order.
     */
    private Map sensorIdMap = new LinkedHashMap();

    private RemoteSensorId connection;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a field added to one
     * must be added to the other at the same position.
     */
    protected Sensor2(Parcel in) {
        type = SensorType.valueOf(in.readString());
        hostAddress = in.readString();
        port = in.readInt();
        name = in.readString();
        // The string "null" becomes a real null, so a name literally spelled null also turns into
        // null. writeToParcel writes name and customName as they are.
        if (TextUtils.equals(name, "null")) {
            name = null;
        }
        customName = in.readString();
        if (TextUtils.equals(customName, "null")) {
            customName = null;
        }
        manualSet = in.readInt() == 1;

        label = in.readString();

        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        connected = in.readInt() == 1; // int to bool
        autoConnect = in.readInt() == 1; // int to bool
        manualName = in.readString();
        if (TextUtils.equals(manualName, "null")) {
            manualName = null;
        }
        visible = in.readInt() == 1;
        // A null autoId was written as -1, so it comes back as -1, not null.
        autoId = in.readInt();
        // connection travels as its serial string, and "null" stands for no connection.
        String read = in.readString();
        if ("null".equals(read)) {
            connection = null;
        } else {
            connection = new RemoteSensorId(read);
        }

    }

    public static final Creator CREATOR = new SensorCreator();

    public Sensor2(Context ctx, SensorType type) {
        this.type = type;
        // SensorUtils.uniqueFileName derives the label from the localized experiment word; autoId
        // stays null.
        label = SensorUtils.uniqueFileName(ctx, ctx.getString(ExperimentIds.the_word_experiment));
    }

    public Sensor2(Context ctx, SensorType type, int autoId) {
        this.type = type;
        label = SensorUtils.uniqueFileName(ctx, ctx.getString(ExperimentIds.the_word_experiment));
        this.autoId = autoId;
    }

    /**
     * Fills name, host and port from a platform NsdServiceInfo, a JmDNS ServiceEvent or a plain
     * string; any other object leaves the defaults. The name argument becomes the label, not the
     * name field.
     */
    public Sensor2(Context ctx, Object sensor, SensorType type, String name) {
        this.type = type;
        setLabel(name);
        if (sensor instanceof NsdServiceInfo) {
            NsdServiceInfo csi = (NsdServiceInfo) sensor;
            this.name = csi.getServiceName();
            hostAddress = (csi.getHost() != null) ? csi.getHost().getHostAddress() : null;
            // A port of zero or less is stored as -1. A missing host gives a null hostAddress
            // rather than the empty default.
            port = (csi.getPort() > 0) ? csi.getPort() : -1;
        } else if (sensor instanceof javax.jmdns.ServiceEvent) {
            javax.jmdns.ServiceEvent jsi = (javax.jmdns.ServiceEvent) sensor;
            this.name = jsi.getName();
            // Only the first host address is kept. The port is taken whenever the address array
            // exists, even if that array is empty.
            hostAddress = (jsi.getInfo() != null && jsi.getInfo().getHostAddresses() != null && jsi.getInfo().getHostAddresses().length > 0) ? jsi.getInfo().getHostAddresses()[0] : null;
            port = (jsi.getInfo() != null && jsi.getInfo().getHostAddresses() != null) ? jsi.getInfo().getPort() : -1;
        } else if (sensor instanceof String) {
            this.name = (String) sensor;
        }
    }

    public Sensor2(Context ctx, String name, int port, String label) {
        this.type = SensorType.CONNECTED_SCIENCE;
        this.name = name;
        setLabel(label);
        this.port = port;
    }


    /**
     * Maps the intent extra to a type: for example, PH_MODE_LABEL gives GWEA_PH and "006b" gives
     * HRM. Anything unrecognised becomes DUMB_SENSOR and logs a warning. Every type this chain can
     * pick is device-backed, so the device branch below always runs.
     */
    public Sensor2(Context ctx, String intentExtra, BluetoothDevice dev) {
        SensorType type = SensorType.UNSET;
        if (TextUtils.equals(intentExtra, SensorConstants.PH_MODE_LABEL)) {
            type = SensorType.GWEA_PH;
        } else if (TextUtils.equals(intentExtra, SensorConstants.GW_LINK_NO_SENSOR_LABEL)) {
            type = SensorType.GW_LINK;
        } else if (TextUtils.equals(intentExtra, "GWTEMP")) {
            type = SensorType.GWT;
        } else if (TextUtils.equals(intentExtra, "006b")) {
            type = SensorType.HRM;
        } else if (TextUtils.equals(intentExtra, SensorConstants.MV_MODE_LABEL)) {
            type = SensorType.GWEA_MV;
        } else {
            type = SensorType.DUMB_SENSOR;
            Log.w("VST", "couldnt create sds from intent extra: " + intentExtra);
        }
        this.type = type;
        this.label = SensorUtils.uniqueFileName(ctx, ctx.getString(ExperimentIds.the_word_experiment, ctx.getPackageName()));
        if (isDeviceBacked()) {
            if (dev != null) {
                setDevice(dev);
                // The connection id pairs the device address with the type. getAutoId() is still
                // null here, because nothing in this constructor sets it.
                connection = new RemoteSensorId(device.getAddress(), type, getAutoId());
            } else {
                Log.w("SJ", "airquotes should not ever happen");
            }
        }
    }

    /**
     * Builds file sources: the type stays UNSET and the source starts visible. When manual is
     * true, the label is also kept as manualName.
     */
    public Sensor2(String label, boolean manual) {
        visible = true;
        type = SensorType.UNSET;
        this.label = label;
        manualSet = manual;
        if (manual) {
            manualName = label;
        }
    }

    public boolean isSensorTypeDumb() {
        return SensorType.DUMB_SENSOR == type;
    }

    public boolean isEmptyInterface() {
        return getType().equals(SensorType.EMPTY_INTERFACE);
    }

    public RemoteSensorId getConnection() {
        return connection;
    }

    public void clearSensorIds() {
        sensorIdMap.clear();
    }

    /**
     * Returns a new map, so callers can change it without touching this source; the SensorId
     * objects themselves are shared.
     */
    public Map copySensorIds() {
        return new LinkedHashMap(sensorIdMap);
    }

    public boolean hasSensorIds() {
        if (sensorIdMap == null || sensorIdMap.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Orders built-in sources first, then manual ones, then the rest by name ignoring case, with
     * SPECIFY last. For example, BUILT_IN, "beta", SPECIFY, "Alpha" sorts to BUILT_IN, Alpha,
     * beta, SPECIFY. Two sources of the same special type compare equal.
     */
    public int compareSensors(Sensor2 rhs) {
        if (isBuiltIn()) {
            return rhs.isBuiltIn() ? 0 : -1;
        }
        if (rhs.isBuiltIn()) {
            return 1;
        }

        if (isManual()) {
            return rhs.isManual() ? 0 : -1;
        }

        if (rhs.isManual()) {
            return 1;
        }

        if (isSpecify()) {
            return rhs.isSpecify() ? 0 : 1;
        }

        if (rhs.isSpecify()) {
            return -1;
        }

        return name.compareToIgnoreCase(rhs.name);
    }

    public void setAutoId(int id) {
        autoId = id;
    }

    /**
     * An existing channel number is overwritten, so each channel holds one SensorId.
     */
    public void putSensorId(int sil, SensorId s) {
        sensorIdMap.put(sil, s);
    }

    public void setDevice(BluetoothDevice dev) {
        device = dev;
    }

    /**
     * Only device-backed types take a device, and only from a well-formed address:
     * checkBluetoothAddress requires the upper-case colon form, such as 00:11:22:AA:BB:CC.
     * Otherwise device keeps its old value.
     */
    public void resolveDevice(Context ctx, String deviceAddress) {
        if (isDeviceBacked()) {
            boolean valid = BluetoothAdapter.checkBluetoothAddress(deviceAddress);
            if (valid) {
                BluetoothManager mgr = ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE));
                BluetoothAdapter adapter = mgr.getAdapter();
                BluetoothDevice d = adapter.getRemoteDevice(deviceAddress);
                device = d;
            }
        }
    }

    public void setConnection(RemoteSensorId sensorId) {
        connection = sensorId;
    }

    public void setType(SensorType loqTypeConn) {
        type = loqTypeConn;
    }

    public void setCustomName(String cn) {
        customName = cn;
    }

    /**
     * Replaces the whole map in place; a null argument leaves it empty.
     */
    public void setSensorIds(Map sensorIdMap2) {
        sensorIdMap.clear();
        if (sensorIdMap2 != null) {
            sensorIdMap.putAll(sensorIdMap2);
        }

    }

    public void setConnected(boolean flag) {
        connected = flag;
    }

    /**
     * HRM or device-backed-but-not-HRM, which together covers every device-backed type.
     */
    public boolean usesBluetooth() {
        return isHrm() || isDeviceBackedNotHrm();
    }

    /**
     * Compares as multisets, ignoring order: each list entry must remove one equal SensorId (same
     * autoId and analog flag) from a working copy of the map's values. Both empty gives true. For
     * example, values A, A, B against the list A, B, B: the sizes match, A and B are removed, then
     * the second B finds nothing and the result is false.
     */
    public boolean hasSameSensorIds(List<SensorId> sil) {
        if (!(sil.isEmpty() && sensorIdMap.isEmpty())) {
            if (sil.size() != sensorIdMap.size()) {
                return false;
            } else {

                final ArrayList $me_ids = new ArrayList();
                $me_ids.addAll(sensorIdMap.values());

                for (SensorId sI : sil) {
                    int indexof = $me_ids.indexOf(sI);

                    if (!$me_ids.isEmpty() && (indexof > -1) && (indexof < $me_ids.size())) {
                        $me_ids.remove(indexof);
                    } else {
                        return false;
                    }
                }
                return true;
            }
        }
        return true;
    }

    public void setLabel(String nl) {
        label = nl;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    public boolean isConnected() {
        return connected;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setManual(boolean b) {
        manualSet = b;
    }

    @Override
    public int compareTo(Object other) {
        // The cast throws ClassCastException for an argument that is not a Sensor2.
        Sensor2 s = (Sensor2) other;
        return compareSensors(s);
    }

    /**
     * Uses the custom name of a device-backed, non-HRM source if one is set. Otherwise a connected
     * device-backed source shows the Bluetooth device's name, and anything else shows the stored
     * name. An HRM never uses its custom name.
     */
    public String getDisplayName() {
        return
                (isDeviceBackedNotHrm() && getCustomName() != null) ? customName :
                        (isDeviceBacked() && isConnected()) ? getDevice().getName() : this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAddress() {
        return hostAddress;
    }

    /**
     * Two sources are equal when both label and name match, with null matching null; type, host
     * and device are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof Sensor2)) return false;
        Sensor2 sensor = (Sensor2) obj;
        return TextUtils.equals(sensor.label, this.label) && TextUtils.equals(sensor.name, this.name);
    }

    public int getPort() {
        return port;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isBuiltIn() {
        return SensorType.BUILT_IN_SENSORS == type;
    }

    public boolean isConnectedScience() {
        return SensorType.CONNECTED_SCIENCE == type;
    }

    public boolean isGwt() {
        return SensorType.GWT == type;
    }

    public boolean isHrm() {
        return SensorType.HRM == type;
    }

    public boolean isLqStream() {
        return SensorType.LQSTREAM == type;
    }

    public boolean isManual() {
        return SensorType.MANUAL == type;
    }

    public boolean isGwea() {
        return (SensorType.GWEA_PH == type) || (SensorType.GWEA_MV == type);
    }

    public boolean isGweaMv() {
        return SensorType.GWEA_MV == type;
    }

    /**
     * Holds for GWEA_PH only.
     */
    public boolean isGweaPh() {
        return isGwea() && !isGweaMv();
    }

    public boolean isSpecify() {
        return SensorType.SPECIFY == type;
    }

    public boolean isGwLink() {
        return SensorType.GW_LINK.equals(type);
    }

    public String getCustomName() {
        return customName;
    }

    public String getLabel() {
        return label;
    }

    public SensorType getType() {
        return type;
    }

    public boolean isManualSet() {
        return manualSet;
    }

    public String getManualName() {
        return manualName;
    }

    /**
     * GWT, HRM, both GWEA modes, DUMB_SENSOR and GW_LINK are the device-backed types.
     * resolveDevice and the intent constructor check this before taking a device.
     */
    public boolean isDeviceBacked() {
        return isGwt() || isHrm() || isGwea() || isSensorTypeDumb() || isGwLink();
    }

    public boolean isDeviceBackedNotHrm() {
        return isDeviceBacked() && !isHrm();
    }

    public Integer getAutoId() {
        return autoId;
    }

    // Names the screens and sources use for the members above.

    public String getName() {
        return name;
    }

    public String getTitle() {
        return getLabel();
    }

    public void setTitle(String title) {
        setLabel(title);
    }

    /** The label is the experiment's file name. */
    public String getFileName() {
        return getLabel();
    }

    public void setFileName(String fileName) {
        setLabel(fileName);
    }

    public String getTypeOfDocument() {
        return getLabel();
    }

    public String getHost() {
        return getAddress();
    }

    /** The Bluetooth device's own name, which the sources send with their readouts. */
    public String getHostName() {
        // Falls back to getDisplayName when the source is not device-backed or has no device yet.
        return isDeviceBacked() && getDevice() != null ? getDevice().getName() : getDisplayName();
    }

    public String getDeviceName() {
        return getDisplayName();
    }

    /** A device rename shows as the custom name. */
    public void setColumnName(String name) {
        setCustomName(name);
    }

    public BluetoothDevice getBluetoothDevice() {
        return getDevice();
    }

    public void setBluetoothDevice(BluetoothDevice dev) {
        setDevice(dev);
    }

    public SensorType getSensorType() {
        return getType();
    }

    public void setSensorType(SensorType t) {
        setType(t);
    }

    public void changeSensorObjects(SensorType t) {
        setType(t);
    }

    /** The auto id of the attached sensor. */
    public Integer getSensorId() {
        return getAutoId();
    }

    public Integer getAnalogAutoId() {
        return getAutoId();
    }

    /** Returns the current auto id (callers compare it with a new one). */
    public Integer clear() {
        // Only reads autoId; no field changes.
        return getAutoId();
    }

    public void setSensorId(int id) {
        setAutoId(id);
    }

    public Map getSensorMap() {
        return copySensorIds();
    }

    public void addSensor(int channel, SensorId s) {
        putSensorId(channel, s);
    }

    public void onlyDeleteLiveObjectsAndSync() {
        clearSensorIds();
    }

    public void setConfiguration(Context ctx, Map sensorIds) {
        setSensorIds(sensorIds);
    }

    /** True when the list holds the same sensor ids as this source (see hasSameSensorIds). */
    public boolean setValues(List<SensorId> sil) {
        // Stores nothing; it only compares the list with the current map.
        return hasSameSensorIds(sil);
    }

    public boolean isConfigured() {
        return hasSensorIds();
    }

    public boolean isDisconnected() {
        return !isConnected();
    }

    public void setDisconnected(boolean b) {
        // Inverts the flag: setDisconnected(true) sets connected to false.
        setConnected(!b);
    }

    /** A source waiting for its device to come back is held offline (see visible). */
    public void setReconnectPending(boolean b) {
        // Writes the visible field directly, so true makes the source visible.
        setVisible(b);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean b) {
        active = b;
    }

    /** Files are opened with Sensor2(label, canned), which leaves the type UNSET. */
    public boolean isFile() {
        // Also true for a source whose constructor was given UNSET, or whose type was later set to
        // UNSET.
        return SensorType.UNSET == type;
    }

    public boolean isFileSource() {
        return isFile();
    }

    public boolean isCannedFile() {
        return isManualSet();
    }

    public boolean hasPendingImport() {
        return isManualSet();
    }

    public String getPendingFileName() {
        return getManualName();
    }

    public boolean isTableSource() {
        return SensorType.EVENT == type;
    }

    public boolean isManualEntry() {
        return isManual();
    }

    public boolean isManualSource() {
        return isManual();
    }

    public boolean isInternalSource() {
        return isBuiltIn();
    }

    /** Only built-in sensors (the device's own motion) lock the screen orientation. */
    public boolean isRealTime() {
        return isBuiltIn();
    }

    public boolean shouldLockOrientation() {
        return isBuiltIn();
    }

    /** The network data share keeps collecting on the remote side. */
    public boolean isRemoteSource() {
        return isConnectedScience();
    }

    public boolean isLabQuest() {
        return isLqStream();
    }

    public boolean isLqsSource() {
        return isLqStream();
    }

    public boolean isDirectSource() {
        return isLqStream();
    }

    public boolean isDigital() {
        return isLqStream();
    }

    /** A LabQuest stream chosen before its sensors are known. */
    public boolean isLabQuestPending() {
        return isEmptyInterface();
    }

    public boolean isLqsSensorSource() {
        return isEmptyInterface();
    }

    public boolean isExternalSource() {
        return isEmptyInterface();
    }

    public boolean isBluetooth() {
        return usesBluetooth();
    }

    public boolean isBleSource() {
        return usesBluetooth();
    }

    /** Bluetooth LE sources scan to reconnect. */
    public boolean isCalibrated() {
        return usesBluetooth();
    }

    /** The wireless family with an LED, firmware and units: every device-backed type but HRM. */
    public boolean isBleInterface() {
        return isDeviceBackedNotHrm();
    }

    public boolean isGoWireless() {
        // Covers GWEA_MV, GWEA_PH, GW_LINK and DUMB_SENSOR, that is, the device-backed types other
        // than HRM and GWT.
        return isDeviceBackedNotHrm() && !isGwt();
    }

    public boolean isRemoteSensorSource() {
        return isGwLink() || isSensorTypeDumb();
    }

    public boolean isBleSensor() {
        return isHrm();
    }

    public boolean isGoTemp() {
        return isGwt();
    }

    public boolean isDeviceSource() {
        return isGwt();
    }

    public boolean hasFixedZero() {
        return isGwt() || isHrm();
    }

    /** After a units switch the mV source goes to pH (GtmBaseActivity.maybeSwitchGweaMode). */
    public boolean isPhMode() {
        return isGweaMv();
    }

    /** The electrode amplifier switches between pH and mV. */
    public boolean canChangeUnits() {
        return isGwea();
    }

    public boolean isAnalogInterface() {
        return isGwLink();
    }

    public boolean isAnalog() {
        return isGwLink();
    }

    public boolean isBtaInterface() {
        return isGwLink();
    }

    /** A link whose sensor is not in the sensor map. */
    public boolean isHeadless() {
        return isSensorTypeDumb();
    }

    public boolean isBtaAdapter() {
        return isSensorTypeDumb();
    }

    /** Beat-driven readings have no fixed sample rate. */
    public boolean hasVariableSampling() {
        return isHrm();
    }

    public boolean hasFixedRate() {
        return isGwt() || isGwea();
    }

    public boolean hasDefaultRate() {
        return isSensorTypeDumb();
    }

    public boolean hasSamplingInfo() {
        // True for GW_LINK, GWT, both GWEA modes and DUMB_SENSOR. HRM and every non-device type
        // give false; for example, an HRM fails all three checks.
        return isAnalog() || hasFixedRate() || hasDefaultRate();
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. The type goes as its enum
     * name for valueOf, booleans as 1 or 0, manualName and connection as "null" when absent, and a
     * null autoId as -1. The id map and active are not written, so an unparceled copy starts with
     * an empty map and active false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.toString());
        dest.writeString(hostAddress);
        dest.writeInt(port);
        dest.writeString(name);
        dest.writeString(customName);
        dest.writeInt(manualSet ? 1 : 0);
        dest.writeString(label);
        dest.writeParcelable(device, 0);
        dest.writeInt(connected ? 1 : 0); // bool as int
        dest.writeInt(autoConnect ? 1 : 0); // bool as int
        dest.writeString(manualName != null ? manualName : "null");
        dest.writeInt(visible ? 1 : 0);
        dest.writeInt((autoId != null) ? autoId.intValue() : -1);
        dest.writeString(connection == null ? "null" : connection.toSerialString());
    }
}
