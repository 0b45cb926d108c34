package com.bratelix.android.graphicalanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.bratelix.android.gtmlib.dataworld.DataSet;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorConstants;
import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.UUID;

@RunWith(AppTestRunner.class)
public class GwSourceSelectorActivityTest {

    /**
     * A pH electrode heard advertising is listed with its reading after the next scan tick;
     * tapping it opens the graph screen on that device in pH mode.
     */
    @Test
    public void anAdvertisedPhSensorIsListedAndOpens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        GwSourceSelectorActivity activity = Robolectric.buildActivity(GwSourceSelectorActivity.class).setup().get();

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName("GW pH 042");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("gwt_device_discovered")
                .putExtra("ble_device", device)
                .putExtra("go_wireless_device_type", SensorConstants.PH_MODE_LABEL)
                .putExtra("gwt_advert_temp", 7.0f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        TextView title = (TextView) activity.findViewById(R.id.ble_src_title);
        assertEquals("GW pH 042", title.getText().toString());
        assertEquals("pH 7.00", ((TextView) activity.findViewById(R.id.ble_src_row_detail)).getText().toString());

        title.performClick();
        Intent gtm = shadowOf(activity).getNextStartedActivity();
        assertEquals(GtmBaseActivity.class.getName(), gtm.getComponent().getClassName());
        gtm.setExtrasClassLoader(Sensor2.class.getClassLoader());
        Sensor2 source = gtm.getParcelableExtra("selectedDataSource");
        assertTrue(source.isGweaPh());
        assertEquals("00:11:22:AA:BB:CC", source.getDevice().getAddress());
        assertTrue(activity.isFinishing());
    }

    /**
     * With Bluetooth off, a selector paused while the user turns it on (e.g. in Settings) stays
     * open: its 1 s Bluetooth wait does not tick on and finish it.
     */
    @Test
    public void aSelectorPausedWithBluetoothOffStaysOpen() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        GwSourceSelectorActivity activity = Robolectric.buildActivity(GwSourceSelectorActivity.class).setup().pause().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        assertFalse("the paused selector finished", activity.isFinishing());
    }

    /**
     * Tapping a listed temperature sensor opens the graph screen connected to it: the GATT link
     * is opened, sampling is started on connect, a reading shows and the device menu appears.
     */
    @Test
    public void tappingATemperatureSensorConnectsIt() {
        connectTemperatureSensor();
    }

    /** The connected sensor's link and its measurement characteristic. */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;

    private GtmBaseActivity connectTemperatureSensor() {
        GtmBaseActivity gtm = openFromSelector("00:11:22:33:44:01", "GW Temp 101", new Intent("gwt_device_discovered")
                .putExtra("go_wireless_device_type", "GWTEMP").putExtra("gwt_advert_temp", 25.0f));
        BluetoothGattService measurement = gwService("1a97c2f0",
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                "1a97c2f8", "1a97c2f9", "1a97c2fa");
        shadowOf(gatt).addDiscoverableService(measurement);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, measurement.getCharacteristic(UUID.fromString("1a97c2f9-da04-11e2-b53a-00264aa53efc")).getValue()[0]);

        data = measurement.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
        data.setValue(new byte[] {0x20, 0x0B, 100, 0, 0, 0, 0, 0, 0, 0}); // 2848 / 128 = 22.25 C
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GW Temp 101", gtm.getActionBar().getSubtitle());
        // the first data closes the Connecting dialog, so its timeout never drops the working link
        assertNull(gtm.getOpenDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertNull(gtm.getOpenDialog());
        assertEquals("GW Temp 101", gtm.getActionBar().getSubtitle());
        android.view.Menu menu = deviceMenu(gtm);
        assertTrue(menu.findItem(R.id.action_details).isVisible());
        assertTrue(menu.findItem(R.id.action_disconnect).isVisible());
        return gtm;
    }


    /** Rows collected from a temperature sensor are saved when the user leaves with Back. */
    @Test
    public void rowsCollectedFromATemperatureSensorAreSavedOnBack() throws Exception {
        GtmBaseActivity gtm = connectTemperatureSensor();
        gtm.findViewById(R.id.collect_button_group).performClick();
        for (int i = 0; i < 3; i++) {
            data.setValue(new byte[] {0, (byte) (10 + i), (byte) (100 + 50 * i), 0, 0, 0, 0, 0, 0, 0});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        }
        gtm.findViewById(R.id.stop_collection_button_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gtm.onBackPressed();
        gtm.onBackPressed();
        for (int i = 0; i < 50 && shadowOf(gtm).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        DataWorld.clearAll();
        DataWorld.loadFile(gtm, SensorUtils.getDataModelDir(gtm), gtm.getDataSource().getTitle(), null);
        DataSet saved = (DataSet) DataWorld.getDataSets().get(0);
        assertEquals(3, DataWorld.getColumn((String) saved.copyColumnIds().get(1)).getValidSize());
    }

    /**
     * A link tapped after a temperature sensor in the same process opens connected, its columns
     * in the first data set.
     */
    @Test
    public void tappingALinkAfterATemperatureSensorConnectsIt() {
        tappingATemperatureSensorConnectsIt();
        openLink();
        assertEquals("Data Set 1", ((DataSet) DataWorld.getDataSets().get(0)).getName());
    }

    /**
     * A link's first reading keeps its live connection: the subtitle names the link, the reading
     * shows, the device menu stays, and Disconnect closes that link.
     */
    @Test
    public void aLinkStaysConnectedAfterItsFirstReading() {
        GtmBaseActivity gtm = openLink();
        BluetoothGattService measurement = linkComesUp(11);
        linkReadsOnePointFiveVolts(gtm, measurement);
        android.view.Menu menu = deviceMenu(gtm);
        assertTrue(menu.findItem(R.id.action_details).isVisible());
        gtm.onOptionsItemSelected(menu.findItem(R.id.action_disconnect));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, measurement.getCharacteristic(UUID.fromString("1a97c2f9-da04-11e2-b53a-00264aa53efc")).getValue()[0]);
        // the stack reports the link down, as a device's does after disconnect()
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(gatt).isClosed());
    }

    /**
     * A link whose firmware version has one digit after its last dot ("1.0.5") comes up as any
     * other: its reading shows, the link stays live, and its details show that firmware.
     */
    @Test
    public void aLinkWithAShortFirmwareVersionStaysConnected() {
        GtmBaseActivity gtm = openLink();
        BluetoothGattService measurement = linkComesUp(11, "1.0.5");
        linkReadsOnePointFiveVolts(gtm, measurement);
        android.view.Menu menu = deviceMenu(gtm);
        gtm.onOptionsItemSelected(menu.findItem(R.id.action_details));
        shadowOf(Looper.getMainLooper()).idle();
        TextView firmware = (TextView) gtm.getOpenDialog().getDialog().findViewById(R.id.device_firmware_version);
        assertEquals("1.0.5", firmware.getText().toString());
    }

    /**
     * A pH sensor's first reading closes the Connecting dialog, so its timeout never drops the
     * working link: 40 s later the subtitle still names the sensor and its reading shows.
     */
    @Test
    public void aPhSensorStaysConnectedAfterItsFirstReading() {
        GtmBaseActivity gtm = openFromSelector("00:11:22:33:44:03", "GW pH 303", new Intent("gwt_device_discovered")
                .putExtra("go_wireless_device_type", SensorConstants.PH_MODE_LABEL).putExtra("gwt_advert_temp", 7.0f));
        BluetoothGattService measurement = gwService("1a97c2f2", BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                "1a97c2f8", "1a97c2f9", "1a97c2fa");
        shadowOf(gatt).addDiscoverableService(measurement);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGattCharacteristic reading = measurement.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
        reading.setValue(new byte[] {0, 0, 100, 0, 0, 0, 0, 0, 0, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reading);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(gtm.getOpenDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));

        assertNull(gtm.getOpenDialog());
        assertEquals("GW pH 303", gtm.getActionBar().getSubtitle());
        assertEquals(7.0, DataWorld.getColumn("101").getLiveValue(), 0.01);
    }

    /**
     * A pH sensor's details show the date of its user calibration also when the calibration
     * reply comes before the units reply.
     */
    @Test
    public void phDetailsShowTheCalibrationDateWhenCalibrationRepliesFirst() {
        GtmBaseActivity gtm = openFromSelector("00:11:22:33:44:03", "GW pH 303", new Intent("gwt_device_discovered")
                .putExtra("go_wireless_device_type", SensorConstants.PH_MODE_LABEL).putExtra("gwt_advert_temp", 7.0f));
        gtm.onOptionsItemSelected(deviceMenu(gtm).findItem(R.id.action_details));
        shadowOf(Looper.getMainLooper()).idle();
        long calibrated = 1_700_000_000_000L;
        LocalBroadcastManager.getInstance(gtm).sendBroadcast(new Intent("GwCalib").putExtra("GwCalibSlope", -59.0)
                .putExtra("GwCalibIntercept", 7.0).putExtra("GwCalibTimeMillis", calibrated));
        LocalBroadcastManager.getInstance(gtm).sendBroadcast(new Intent("GwUnits").putExtra("message", gtm.getString(R.string.ph_quantity)));
        shadowOf(Looper.getMainLooper()).idle();

        TextView date = (TextView) gtm.getOpenDialog().getDialog().findViewById(R.id.gw_calibration_date);
        assertEquals(new java.util.Date(calibrated).toString(), date.getText().toString());
    }

    /**
     * A link with no sensor closes the Connecting dialog on its first data; a voltage probe
     * plugged in then turns the screen into that link on the same connection, named by the link,
     * showing the probe's reading and still live 40 s later.
     */
    @Test
    public void aSensorPluggedIntoALiveLinkShowsOnThatLink() {
        GtmBaseActivity gtm = openFromSelector("00:11:22:33:44:05", "GW Link 323", new Intent("gwt_device_discovered")
                .putExtra("go_wireless_device_type", SensorConstants.GW_LINK_NO_SENSOR_LABEL)
                .putExtra(SensorConstants.GW_LINK_SENSOR_LABEL, 323));
        BluetoothGattService measurement = linkComesUp(323);
        BluetoothGattCharacteristic reading = measurement.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
        reading.setValue(new byte[] {0, 0, 100, 0, 0, 0, 0, 0, 0, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reading);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(gtm.getOpenDialog());

        BluetoothGattCharacteristic sensorId = measurement.getCharacteristic(UUID.fromString("1a97c30d-da04-11e2-b53a-00264aa53efc"));
        sensorId.setValue(new byte[] {11, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, sensorId);
        shadowOf(Looper.getMainLooper()).idle();
        reading.setValue(new byte[] {0x2F, 0x51, 100, 0, 0, 0, 0, 0, 0, 0}); // 20783 counts: 1.5 V
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reading);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));

        assertTrue(gtm.getDataSource().isGwLink());
        assertEquals("GW Link 323", gtm.getActionBar().getSubtitle());
        assertEquals(1.5, DataWorld.getColumn("101").getLiveValue(), 0.01);
        assertEquals(1, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
    }

    /**
     * The link's first reading (20783 counts, 1.5 V) arrives; 40 s later the subtitle still names
     * the link and the reading shows.
     */
    private void linkReadsOnePointFiveVolts(GtmBaseActivity gtm, BluetoothGattService measurement) {
        BluetoothGattCharacteristic reading = measurement.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
        reading.setValue(new byte[] {0x2F, 0x51, 100, 0, 0, 0, 0, 0, 0, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, reading);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));

        assertEquals("GW Link 202", gtm.getActionBar().getSubtitle());
        assertEquals(1.5, DataWorld.getColumn("101").getLiveValue(), 0.01);
    }

    /** The graph screen's options menu, created and prepared as the action bar does. */
    private static android.view.Menu deviceMenu(GtmBaseActivity gtm) {
        android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(gtm);
        gtm.onCreateOptionsMenu(menu);
        gtm.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * The link comes up with that sensor id on 1a97c30d and firmware 1.0.95, its services
     * discovered; returns its measurement service.
     */
    private BluetoothGattService linkComesUp(int sensorId) {
        return linkComesUp(sensorId, "1.0.95");
    }

    /** As linkComesUp(sensorId), with that firmware version. */
    private BluetoothGattService linkComesUp(int sensorId, String firmwareVersion) {
        BluetoothGattService measurement = gwService("1a97c2f2", BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                "1a97c2f8", "1a97c2f9", "1a97c2fa", "1a97c30d");
        measurement.getCharacteristic(UUID.fromString("1a97c30d-da04-11e2-b53a-00264aa53efc"))
                .setValue(new byte[] {(byte) sensorId, (byte) (sensorId >> 8)});
        shadowOf(gatt).addDiscoverableService(measurement);
        BluetoothGattService info = new BluetoothGattService(
                UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        firmware.setValue(firmwareVersion);
        info.addCharacteristic(firmware);
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        return measurement;
    }

    /** Opens a GW link with a voltage probe (auto id 11) from the selector; gatt is its link. */
    private GtmBaseActivity openLink() {
        return openFromSelector("00:11:22:33:44:02", "GW Link 202", new Intent("gwt_device_discovered")
                .putExtra("go_wireless_device_type", SensorConstants.GW_LINK_NO_SENSOR_LABEL)
                .putExtra(SensorConstants.GW_LINK_SENSOR_LABEL, 11));
    }

    /**
     * A new experiment from the selector: the data and the service start afresh (the process's
     * other state stays), the device is heard advertising, and tapping its row opens the graph
     * screen. gatt is the link that screen opened.
     */
    private GtmBaseActivity openFromSelector(String address, String name, Intent discovered) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        DataWorld.clearAll();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataWorldService.class),
                new LocalBinder(Robolectric.setupService(DataWorldService.class)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        SensorMapLoader.initialize(app); // as the home screen does at launch
        GwSourceSelectorActivity selector = Robolectric.buildActivity(GwSourceSelectorActivity.class).setup().get();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        LocalBroadcastManager.getInstance(selector).sendBroadcast(discovered.putExtra("ble_device", device));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        selector.findViewById(R.id.ble_src_title).performClick();
        GtmBaseActivity gtm = Robolectric.buildActivity(GtmBaseActivity.class,
                shadowOf(selector).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        return gtm;
    }

    /** A service 1a97…-da04 with those characteristics, each with its notification descriptor. */
    private static BluetoothGattService gwService(String serviceId, int properties, String... ids) {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(serviceId + "-da04-11e2-b53a-00264aa53efc"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : ids) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(id + "-da04-11e2-b53a-00264aa53efc"),
                    properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        return service;
    }
}
