/*
 * Routes GATT client callbacks for a BleDataWorld, dispatching on characteristic UUID to
 * firmware-upgrade steps, device-info broadcasts, calibration updates and live sample handling,
 * mostly by reading and writing fields shared with the owner and its firmwareUpgrader.
 * Descriptor-write, characteristic-write and characteristic-read callbacks each end by calling
 * advanceGattQueue. Notifications either record time and value columns while collecting or push
 * live values otherwise. Connection changes update the owner's state and start service discovery;
 * discovery results start internal collection or log diagnostics, with delays on ARC devices.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.bratelix.android.gtmlib.ble.ConnectionState;
import com.bratelix.android.gtmlib.ble.GattClientCallback;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.PeriodicTimer;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class GattCallbackHandler2 implements GattClientCallback {
	final BleDataWorld owner;

	GattCallbackHandler2(final BleDataWorld owner) {
		this.owner = owner;
	}

	@Override
	public boolean isNullListener() {
		return owner.isAvailable();
	}

	@Override
	public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
			if (characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
				owner.firmwareUpgrader.acknowledged = true;
				BleDataWorld.logOad(owner, "successfully wrote descriptor for OAD IMAGE NOTIFY");
				if (owner.firmwareUpgrader.transferring) {
					owner.firmwareUpgrader.readHeader();
				}
			} else if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {

				owner.firmwareUpgrader.transferring = true;
				BleDataWorld.logOad(owner, "successfully wrote descriptor for OAD BLOCK REQUEST");
				if (owner.firmwareUpgrader.acknowledged) {
					owner.firmwareUpgrader.readHeader();
				}
			}

			BleDataWorld.log(owner, "successfully wrote descriptor for " + descriptor.getUuid() + " for char " + characteristic.getUuid().toString());
		} else {
			BleDataWorld.logOad(owner, "failed write descriptor for " + descriptor.getUuid() + " status " + status);
			BleDataWorld.log(owner, "failed write descriptor for " + descriptor.getUuid() + " status " + status);
		}
		// Called after both successful and failed descriptor writes.
		owner.advanceGattQueue();
	}

	@Override
	public void onCharacteristicWrite(final BluetoothGattCharacteristic characteristic, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			BleDataWorld.log(owner, "successfully wrote characteristic for " + characteristic.getUuid());
			// A successful name write broadcasts the device's current name with false; a failed
			// one broadcasts null with true.
			if (characteristic.getUuid().equals(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"))) {
				BluetoothDevice device = owner.mGwGattClient.getDevice();
				BleDataWorld.broadcastNameChange(owner, device.getName(), false);
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"))) {
				BleDataWorld.logOad(owner, "Successfully reqwuested fast OAD");
				// The fast OAD write feeds the upgrader the characteristic while requesting, null
				// while setting values, and nothing in any other state.
				if (owner.firmwareUpgrader.state.equals(UpgradeState.STATE_REQUESTING_FAST_OAD)) {
					owner.firmwareUpgrader.handleCharacteristic(characteristic);
				} else if (owner.firmwareUpgrader.state.equals(UpgradeState.STATE_SETTING_FAST_OAD_VALUES)) {
					owner.firmwareUpgrader.handleCharacteristic(null);
				}
			} else if (characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
				BleDataWorld.logOad(owner, "successfully wrote characteristic for image notify " + characteristic.getUuid());

				owner.firmwareUpgrader.handleCharacteristic(characteristic);
			} else if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
				BleDataWorld.logOad(owner, "successfully wrote characteristic for block request " + characteristic.getUuid());
				owner.firmwareUpgrader.handleCharacteristic(characteristic);
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c307-da04-11e2-b53a-00264aa53efc"))) {
				// A successful write here marks the source ready but not connected and notifies
				// units changed; a failure clears sourceConnected and aborts the live stream.
				owner.sourceReady = true;
				owner.sourceConnected = false;
				owner.notifyUnitsChanged();
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c30b-da04-11e2-b53a-00264aa53efc"))) {
				// Pending calibration values become active only on a successful write; a failed
				// write discards them so the previous intercept and slope stay.
				owner.intercept = owner.pendingIntercept;
				owner.slope = owner.pendingSlope;
			}
		} else {
			if (characteristic.getUuid().equals(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"))) {
				BleDataWorld.broadcastNameChange(owner, null, true);
			} else if (characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
				BleDataWorld.logOad(owner, "OAD IMAGE NOTIFY WRTE FAIELD");
			} else if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
				BleDataWorld.logOad(owner, "OAD IMAGE BLOCK REQUEST FAIELD");
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"))) {
				BleDataWorld.logOad(owner, "FAST OAD REQUEST FAIELD");
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c307-da04-11e2-b53a-00264aa53efc"))) {
				owner.sourceConnected = false;
				BleDataWorld.abortLiveStream(owner, true);
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c30b-da04-11e2-b53a-00264aa53efc"))) {
				owner.pendingIntercept = null;
				owner.pendingSlope = null;
			}

			BleDataWorld.log(owner, "failed write characteristic for " + characteristic.getUuid() + " status " + status);
		}
		owner.advanceGattQueue();
	}

	@Override
	public void onCharacteristicRead(final BluetoothGattCharacteristic characteristic, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			BleDataWorld.log(owner, "successfully read characteristic for " + characteristic.getUuid());
			if (characteristic.getUuid().equals(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"))) {
				BleDataWorld.broadcastSoftwareVersion(owner, characteristic);
			} else if (characteristic.getUuid().equals(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"))) {
				BleDataWorld.log(owner, "successfully read characteristic for battery");
				BleDataWorld.broadcastBatteryLevel(owner, characteristic);
			} else if (characteristic.getUuid().equals(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"))) {
				BleDataWorld.log(owner, "successfully read characteristic for hw version");
				owner.broadcastHardwareVersion(characteristic);
			} else if (characteristic.getUuid().equals(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"))) {
				BleDataWorld.log(owner, "successfully read characteristic for model number");
				owner.broadcastModelNumber(characteristic);
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c304-da04-11e2-b53a-00264aa53efc"))) {
				BleDataWorld.log(owner, "successfully read characteristic for serial number");
				owner.broadcastSerialNumber(characteristic);
			} else if (characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
				// OAD characteristic: nothing to do on read
			} else if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
				// OAD characteristic: nothing to do on read
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c30b-da04-11e2-b53a-00264aa53efc"))) {
				// Collection begins after a status read only if the data world is already ready.
				BleDataWorld.handleStatusRead(owner, characteristic);
				if (owner.dataWorldReady) {
					owner.beginCollecting();
				}
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c307-da04-11e2-b53a-00264aa53efc"))) {

				// A read of this characteristic is treated as a sample while sourceConnected,
				// otherwise as the one-time status read after connecting, guarded by
				// statusOnConnect being cleared.
				if (owner.sourceConnected) {
					BleDataWorld.handleSampleRead(owner, characteristic);
				} else if (owner.statusOnConnect) {
					owner.statusOnConnect = false;

					byte bytes[] = characteristic.getValue();
					// bb.array() returns the wrapped array itself, so toBitSet receives the raw
					// bytes; the byte order set here does not change them.
					ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
					BitSet statusBits = BleDataWorld.toBitSet(bb.array());
					// unitsFlag is true exactly when bit 0 of the BitSet from toBitSet is set.
					BitSet bscInter = new BitSet(1);
					bscInter.set(0);
					if (statusBits.intersects(bscInter)) {
						owner.unitsFlag = true;
					} else {
						owner.unitsFlag = false;
					}
					// now change the source type if needed
					if (owner.getSourceType().equals(SensorType.GWEA_MV)) {
						if (!BleDataWorld.isMillivoltsMode(owner, characteristic)) {
							owner.setSourceType(SensorType.GWEA_PH);
							DataWorld.clearAll();
							owner.setUpDataWorld();
						}
					} else {
						if (BleDataWorld.isMillivoltsMode(owner, characteristic)) {
							owner.setSourceType(SensorType.GWEA_MV);
							DataWorld.clearAll();
							owner.setUpDataWorld();
						}
					}
					BleDataWorld.log(owner, "internalCollectionRunning " + owner.collectionNotified);
					if (!owner.collectionNotified) {
						if (!owner.startInternalCollection()) {
							BleDataWorld.log(owner, "Could not start internal data collection");
						}
					}
				}

				// Device status is handled after either branch above, whenever a status was
				// pending.
				if (owner.deviceStatusPending) {
					owner.deviceStatusPending = false;
					BleDataWorld.handleDeviceStatus(owner, characteristic);
				}
			} else {
				final byte[] data = characteristic.getValue();
				BleDataWorld.log(owner, "." + "   characteristic " + characteristic.getUuid() + " values " + BleDataWorld.bytesToString(owner, data));
			}
		} else {
			BleDataWorld.log(owner, "failed read characteristic for " + characteristic.getUuid() + " status " + status);
			// A failed read of the sample characteristic clears sourceConnected.
			if (characteristic.getUuid().equals(UUID.fromString("1a97c307-da04-11e2-b53a-00264aa53efc"))) {
				owner.sourceConnected = false;
			}
		}

		owner.advanceGattQueue();
	}

	@Override
	public void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic) {
		// Block-request notifications go to the upgrader; all other notifications are processed
		// only while dataWorldReady is false.
		if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
			owner.firmwareUpgrader.handleCharacteristic(characteristic);
		} else if (!owner.dataWorldReady) {
			// needsSetup makes the first such notification call onAttach once.
			if (owner.needsSetup) {
				owner.needsSetup = false;
				owner.onAttach();
			}
			final byte[] data = characteristic.getValue();

			Double newValue = null;
			DataColumn2 timeColumn = DataWorld.getColumn(DataSource.baseGroupId);
			DataColumn2 valueColumn = DataWorld.getColumn(owner.getSourceType().equals(SensorType.GWEA_PH) ? BleDataWorld.PH_COLUMN_ID : BleDataWorld.POTENTIAL_COLUMN_ID);

			// Timestamps use whole seconds, while elapsed sample time below uses milliseconds.
			long time = System.currentTimeMillis() / 1000;
			// Recording path: values are appended while collecting in any mode other than event
			// mode.
			if (owner.isCollecting() && !DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
				if (null != valueColumn) {
					if (owner.getSourceType().equals(SensorType.GWEA_PH)) {
						newValue = BleDataWorld.computeReading(owner, data, valueColumn);
					}
					else {
						newValue = BleDataWorld.decodeMillivolts(owner, data, valueColumn);
					}
					valueColumn.setCreationTime(time);
					valueColumn.setLiveValue(newValue);
				}
				// newValue stays null when the value column is missing, so nothing is recorded; a
				// null decode also skips recording, though the live value was already set.
				if (newValue != null) {
					final long now = System.currentTimeMillis();
					// Zero marks no sample yet: the first value at time T sets sampleStartTime to
					// T and clears both columns, giving delta 0.0, and a value 2500 ms later gives
					// delta 2.5.
					if (0 == owner.sampleStartTime) {
						owner.sampleStartTime = now;
						timeColumn.clear();
						valueColumn.clear();
					}
					double delta = ((double) (now - owner.sampleStartTime) / 1000.0);
					timeColumn.addValue(delta);
					timeColumn.setValuesTimestamp(time);
					timeColumn.setLiveValue(delta);
					timeColumn.setCreationTime(time);
					valueColumn.addValue(newValue);
					valueColumn.setValuesTimestamp(time);
					valueColumn.setLiveValue(newValue);
					valueColumn.setCreationTime(time);

					owner.pushValue(owner.sensor, newValue);
					// Passes the index of the value just added, its valid size minus one.
					owner.notifyColumnsChanged(owner.dataSetIds, (valueColumn.getValidSize() - 1));
				}
			} else {
				// Outside recording only 10-byte payloads are accepted; they set available and
				// push a live value without storing it.
				if (10 == data.length) {
					owner.available = true;

					if (null != valueColumn) {
						if (owner.getSourceType().equals(SensorType.GWEA_PH)) {
							newValue = BleDataWorld.computeReading(owner, data, valueColumn);
						}
						else {
							newValue = BleDataWorld.decodeMillivolts(owner, data, valueColumn);
						}
						valueColumn.setCreationTime(time);
						valueColumn.setLiveValue(newValue);
						owner.pushValue(owner.sensor, newValue);
						owner.notifyLiveMessage(owner.sourceName, data);
					}
				} else {
					Log.e("SMGWT", " onCharacteristicChanged incorrect # of bytes (expecting 10) " + BleDataWorld.bytesToString(owner, data));
				}
			}
		}

		// Every notification except this UUID is logged, including block requests and
		// already-processed samples.
		if (!characteristic.getUuid().equals(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"))) {
			BleDataWorld.logOad(owner, "onCharacteristicChanged for " + characteristic.getUuid());
			BleDataWorld.logOad(owner, "buytes " + Arrays.toString(characteristic.getValue()));
		}
	}

	/**
	 * Runs under a lock on this handler; on ARC devices it sleeps one more second, adding to the
	 * timer delay set up in onServicesDiscovered.
	 */
	final void handleServicesDiscovered(int status) {
		synchronized (this) {
			if (SensorUtils.isArcDevice(owner.context)) {
				Thread.yield();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (status == BluetoothGatt.GATT_SUCCESS) {
				BleDataWorld.log(owner, "internalCollectionRunning " + owner.collectionNotified);
				// Internal collection is started only if it has not already been notified; a
				// failure is only logged.
				if (!owner.collectionNotified) {
					if (!owner.startInternalCollection()) {
						BleDataWorld.log(owner, "Could not start internal data collection");
					}
				}
			} else {
				// for debugging GATT issues
				Set<String> requiredServices = new HashSet<String>();
				requiredServices.add("1a97c2f3-da04-11e2-b53a-00264aa53efc");
				requiredServices.add("0000180f-0000-1000-8000-00805f9b34fb");
				requiredServices.add("0000180a-0000-1000-8000-00805f9b34fb");
				requiredServices.add("1a97c2f2-da04-11e2-b53a-00264aa53efc");

				Set<String> actualServices = new HashSet<String>();
				for (final BluetoothGattService service : owner.mGwGattClient.getServices()) {
					String uuid = service.getUuid().toString();
					actualServices.add(uuid);
					Log.w("GATT TEST", " GATT service uuid: " + uuid);
					if (uuid.equals("1a97c2f3-da04-11e2-b53a-00264aa53efc")) {
						Log.w("GATT TEST", "VST_GW_CONTROL_SERVICE_UUID");
					} else if (uuid.equals("0000180f-0000-1000-8000-00805f9b34fb")) {
						Log.w("GATT TEST", "GATT_STD_BATTERY_LEVEL_SERVICE_UUID");
					} else if (uuid.equals("0000180a-0000-1000-8000-00805f9b34fb")) {
						Log.w("GATT TEST", "GATT_STD_DEVICE_INFO_SERVICE_UUID");
					} else if (uuid.equals("1a97c2f2-da04-11e2-b53a-00264aa53efc")) {
						Log.w("GATT TEST", "VST GO WIRELESS MEASUREMENT SERVICE");
					}

					List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
					boolean dumpThis = service.getUuid().toString().equals("1a97c2f3-da04-11e2-b53a-00264aa53efc");

					// Loops through available Characteristics.
					for (final BluetoothGattCharacteristic characteristic : gattCharacteristics) {
						String characteristicUuid = characteristic.getUuid().toString();
						Log.w("GATT TEST", ".     characteristic uuid: " + characteristicUuid);

						if (dumpThis) {
							LogSettings.log(LogCategory.Oad, "OAD", ".     characteristic found: " + characteristicUuid);
						}

						for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
							Log.w("GATT TEST", ".            descriptor uuid: " + descriptor.getUuid());
						}
					}
				}

				// The pass or fail result only affects the log line; updateConnection below is
				// called with true either way.
				boolean connectionPassed = true;
				for (String required : requiredServices) {
					if (!actualServices.contains(required)) {
						connectionPassed = false;
						Log.w("GATT TEST", "Missing required service: " + required);
					}
				}
				Log.w("GATT TEST", "CONNECTION TEST " + (connectionPassed ? "PASSED" : "FAILED"));
				BleDataWorld.updateConnection(owner, true);
				Log.w("SMGWT", "onServicesDiscovered received: " + status);
			}
		}
	}

	@Override
	public void onServicesDiscovered(final int status) {
		// On ARC devices handling is scheduled through a PeriodicTimer with a 1000 interval and a
		// ServiceDiscoveryRetry carrying the status, instead of running directly.
		if (SensorUtils.isArcDevice(owner.context)) {
			// on ARC devices handle the result after a delay
			PeriodicTimer delayedConnectAction = new PeriodicTimer(1000, true);
			delayedConnectAction.setSource(new ServiceDiscoveryRetry(this, status));
			delayedConnectAction.start();
		} else {
			handleServicesDiscovered(status);
		}
	}

	@Override
	public void onConnectionStateChange(final int status, final ConnectionState newState) {
		BleDataWorld.log(owner, "conn state changed status " + status + " new state " + newState);
		if (ConnectionState.CONNECTED.equals(newState)) {
			owner.connectionState = ConnectionState.CONNECTED;
			BleDataWorld.log(owner, "Connected to GATT server.");

			owner.notifySourceConnected();

			owner.mGwGattClient.discoverServices();

			if (owner.firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
				owner.firmwareUpgrader.resetState();
			}
		} else if (ConnectionState.DISCONNECTED.equals(newState)) {
			// The flag is true unless the last recorded state was DISCONNECTING; connectionState
			// itself is not set to DISCONNECTED here.
			BleDataWorld.updateConnection(owner, !owner.connectionState.equals(ConnectionState.DISCONNECTING));
			owner.clearDataSets();

			if (owner.firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT)) {
				// An upgrader expecting this disconnect is advanced with a null characteristic.
				owner.firmwareUpgrader.handleCharacteristic(null);
			}
		} else if (ConnectionState.DISCONNECTING.equals(newState)) {
			owner.connectionState = ConnectionState.DISCONNECTING;
		} else if (ConnectionState.CONNECTING.equals(newState)) {
			owner.connectionState = ConnectionState.CONNECTING;
		}
	}

}
