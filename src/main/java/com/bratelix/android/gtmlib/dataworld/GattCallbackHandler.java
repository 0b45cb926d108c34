/*
 * Receives BLE GATT client events for a BleGattSensor and turns them into calls on that owner, its
 * firmwareUpgrader and its internalCollector. A CONNECTED state change starts service discovery,
 * and the discovery result goes to checkServices, either directly or through a PeriodicTimer tick
 * when SensorUtils.isArcDevice is true. Notifications, reads and writes are told apart by
 * comparing the characteristic UUID with fixed UUID strings, and each branch calls an owner or
 * upgrader method. The read, write and descriptor-write callbacks all end with
 * owner.dequeueOperation(), on success and failure alike. Flags on the owner and upgrader
 * (collectionNotified, firstConnect, pairingRequested, busy, complete) carry state from one
 * callback to the next.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.PeriodicTimer;
import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.gtmlib.ble.ConnectionState;
import com.bratelix.android.gtmlib.ble.GattClientCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class GattCallbackHandler implements GattClientCallback {

    /**
     * The sensor whose state fields, GATT client and helpers the callbacks read and update.
     */
    final BleGattSensor owner;

    GattCallbackHandler(BleGattSensor owner)
    {
        this.owner = owner;
    }

    /**
     * Runs under this handler's lock, so a timer-driven call and a direct call never overlap; when
     * SensorUtils.isArcDevice is true, it yields and then sleeps 1000 ms while holding the lock,
     * before checking.
     */
    final void checkServices(int status) {
		synchronized (this) {
			if (SensorUtils.isArcDevice(owner.context)) {
				 java.lang.Thread.yield();
				 try {
					 Thread.sleep(1000);
				 } catch (InterruptedException e) {
					 e.printStackTrace();
				 }	
			}
	        // On success, internal collection starts only if the owner has not yet been told
	        // collection is running; a failed start is only logged.
	        if (status == BluetoothGatt.GATT_SUCCESS) {
	        	owner.logLink("internalCollectionRunning " + owner.collectionNotified);
		        if (!owner.collectionNotified) {
		            if (!owner.startInternalCollection())
		            	owner.logLink("Could not start internal data collection");
		        }
	        } else {
	            // Any other status runs a service check: all four of these UUIDs must appear among
	            // the discovered services.
	            Set<String> requiredServices = new HashSet<String>();
	            requiredServices.add("1a97c2f3-da04-11e2-b53a-00264aa53efc");
	            requiredServices.add("0000180f-0000-1000-8000-00805f9b34fb");
	            requiredServices.add("0000180a-0000-1000-8000-00805f9b34fb");
	            requiredServices.add("1a97c2f2-da04-11e2-b53a-00264aa53efc");
	            
	            Set<String> advertisedServices = new HashSet<String>();
	            // UUID.toString gives lowercase hex, so the required strings must stay lowercase
	            // for contains to match.
	            for (BluetoothGattService service : owner.gattClient.getServices()) {
	                String uuid = service.getUuid().toString();
	                advertisedServices.add(uuid);
	                Log.w("GATT TEST", " GATT service uuid: " + uuid);
	                if (uuid.equals("1a97c2f3-da04-11e2-b53a-00264aa53efc"))
	                    Log.w("GATT TEST", "VST_GW_CONTROL_SERVICE_UUID");
	                if (uuid.equals("0000180f-0000-1000-8000-00805f9b34fb"))
	                    Log.w("GATT TEST", "GATT_STD_BATTERY_LEVEL_SERVICE_UUID");//180F
	                if (uuid.equals("0000180a-0000-1000-8000-00805f9b34fb"))
	                    Log.w("GATT TEST", "GATT_STD_DEVICE_INFO_SERVICE_UUID");//180A
	                if (uuid.equals("1a97c2f2-da04-11e2-b53a-00264aa53efc"))
	                    Log.w("GATT TEST", "VST GO WIRELESS MEASUREMENT SERVICE");
	
	                List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
	                // Only the characteristics of this one service also go to the OAD log
	                // category.
	                boolean isVstService = service.getUuid().toString().equals("1a97c2f3-da04-11e2-b53a-00264aa53efc");
	                for (BluetoothGattCharacteristic c : chars) {
	                    Log.w("GATT TEST", ".     characteristic uuid: " + c.getUuid().toString());
	                    if (isVstService)
	                    	LogSettings.log(LogCategory.Oad, "OAD", ".     characteristic found: " + c.getUuid().toString());
	
	                    for (BluetoothGattDescriptor d : c.getDescriptors()) {
	                        Log.w("GATT TEST", ".            descriptor uuid: " + d.getUuid());
	                    }
	                }
	            }
	
	            // valid is only logged; the steps that follow are the same either way.
	            boolean valid = true;
	            for (String requiredService : requiredServices) {
	                if (!advertisedServices.contains(requiredService)) {
	                    valid = false;
	                    Log.w("GATT TEST", "Missing required service: " + requiredService);
	                }
	            }
	            Log.w("GATT TEST", "CONNECTION TEST " + (valid ? "PASSED" : "FAILED"));
	
	            // Whatever the check found, a non-success status ends with handleDisconnect(true).
	            owner.handleDisconnect(true);
	            Log.w("SMGWT", "onServicesDiscovered received: " + status);
			}
		}
	}
	
    @Override
    public void onServicesDiscovered(int status) {
		// When isArcDevice is true, checking is deferred to a PeriodicTimer tick through
		// DiscoveryRetryCallback instead of running here.
		if (SensorUtils.isArcDevice(owner.context)) {
			PeriodicTimer throttle = new PeriodicTimer(1000, true);
			throttle.setSource(new DiscoveryRetryCallback(this, status));
			throttle.start();
		} else {
			checkServices(status);
		}
	}
    
    @Override
    public void onConnectionStateChange(int status, ConnectionState newState) {
    	owner.logLink("conn state changed status " + status + " new state " + newState);
        // After connecting, the source is reported connected before service discovery is
        // requested.
        if (ConnectionState.CONNECTED.equals(newState)) {
            owner.connectionState = ConnectionState.CONNECTED;
            owner.logLink("Connected to GATT server.");

            // Attempts to discover services after successful connection.
            owner.notifySourceConnected();
            owner.gattClient.discoverServices();

            // A reconnect while the upgrader is in STATE_EXPECTING_RECONNECT calls abort on it.
            if (owner.firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT))
                owner.firmwareUpgrader.abort();
        } else if (ConnectionState.DISCONNECTED.equals(newState)) {
            // The argument is true unless the previous state was DISCONNECTING; e.g. CONNECTED
            // then DISCONNECTED gives true, and DISCONNECTING then DISCONNECTED gives false.
            // connectionState is read before handleDisconnect runs.
            owner.handleDisconnect(!owner.connectionState.equals(ConnectionState.DISCONNECTING));
            owner.resetColumnValues();

            // A disconnect the upgrader expects advances it with no characteristic.
            if (owner.firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT))
                owner.firmwareUpgrader.advanceState(null);

        } else if (ConnectionState.DISCONNECTING.equals(newState)) {
            // DISCONNECTING and CONNECTING only record the new state.
            owner.connectionState = ConnectionState.DISCONNECTING;

        } else if (ConnectionState.CONNECTING.equals(newState)) {
            owner.connectionState = ConnectionState.CONNECTING;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // This notification hands the characteristic itself to the upgrader.
        if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
            owner.firmwareUpgrader.advanceState(characteristic);
        } else if (characteristic.getUuid().equals(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"))) {
			// The first notification of this kind while firstConnect is set runs onAttach once;
			// the flag is cleared first.
			if (owner.firstConnect) {
				owner.firstConnect = false;
				owner.onAttach();
			}
        	// Repeats on every such notification for as long as collectionNotified stays false.
        	if (!owner.collectionNotified) {
        		owner.notifyCollectionStarted(owner.sensorName);
        	}
        } else if (characteristic.getUuid().equals(UUID.fromString("1a97c30d-da04-11e2-b53a-00264aa53efc"))) {
			// The first two bytes are read little-endian as an unsigned 16-bit char, e.g. bytes
			// 0x1A 0x00 give id 26; a value shorter than two bytes makes getChar throw
			// BufferUnderflowException.
			ByteBuffer wrapped = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
			char sensorID = wrapped.getChar();
			LogSettings.log(LogCategory.BtaSensor, null, "received sensor id changed " + (int)sensorID);
			owner.notifySensorIdChanged(Integer.valueOf(sensorID), true);
        }
   }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        // Successful reads are routed by characteristic UUID; the first five branches pass the
        // characteristic to a matching owner broadcast method.
        if (status == BluetoothGatt.GATT_SUCCESS) {
        	owner.logLink("successfully read characteristic for " + characteristic.getUuid());
            if (characteristic.getUuid().equals(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"))) {
                owner.broadcastFirmwareVersion(characteristic);
            } else if (characteristic.getUuid().equals(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"))) {
            	owner.logLink("successfully read characteristic for battery");
                owner.broadcastBatteryLevel(characteristic);
            } else if (characteristic.getUuid().equals(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"))) {
            	owner.logLink("successfully read characteristic for hw version");
                owner.broadcastHardwareVersion(characteristic);
            } else if (characteristic.getUuid().equals(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"))) {
            	owner.logLink("successfully read characteristic for model number");
                owner.broadcastModelNumber(characteristic);
            } else if (characteristic.getUuid().equals(UUID.fromString("1a97c304-da04-11e2-b53a-00264aa53efc"))) {
            	owner.logLink("successfully read characteristic for serial number");
                owner.broadcastSerialNumber(characteristic);
            } else if (characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
                owner.logOad("**&*&&**&*&*&*&*&*&*&***&*&*&");

            } else if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                owner.logOad("**&*&&**&*&*&*&*&*&*&***&*&*&2");
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c30f-da04-11e2-b53a-00264aa53efc"))) {
				LogSettings.log(LogCategory.DDSRecord, null, "successfully read dds block, appending block");
				// Each block read goes straight to the internal collector.
				owner.internalCollector.onDataReceived(characteristic.getValue());
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"))) {
				LogSettings.log(LogCategory.DDSRecord, null, "successfully read sampling period uuid");
				// The period is read as a big-endian int and only logged after
				// SensorUtils.reverseBytes; nothing is stored.
				ByteBuffer wrapped = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.BIG_ENDIAN);
				int intPeriod = wrapped.getInt();
				LogSettings.log(LogCategory.DDSRecord, null, "period returned from read is returned " + SensorUtils.reverseBytes(intPeriod) + " with bytes " + owner.formatBytes(characteristic.getValue()));
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c30d-da04-11e2-b53a-00264aa53efc"))) {
				ByteBuffer wrapped = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
				char sensorID = wrapped.getChar();
				LogSettings.log(LogCategory.BtaSensor, null, "received sensor id changed " + (int)sensorID);
				// An id that differs from the sensor's auto id is reported as a change; a matching
				// id completes a pending pairing by resuming sensor reads and then clearing
				// pairingRequested.
				if (Integer.valueOf(sensorID).intValue() != owner.sensor.getAutoId().intValue()) {
					LogSettings.log(LogCategory.BtaSwitch, null, "sensor id changed after priming read expected " + owner.autoIdInfo.channelId + " " + SensorMapLoader.getSensorName(owner.context, owner.autoIdInfo.channelId, true) + " got "
							+ Integer.valueOf(sensorID) + " " + SensorMapLoader.getSensorName(owner.context, Integer.valueOf(sensorID), true));
					owner.notifySensorIdChanged(Integer.valueOf(sensorID), true);
				} else if (owner.pairingRequested) {
					owner.resumeSensorRead(owner.sensorName);
					owner.pairingRequested = false;
				}
			} else {
            	byte[] bytes = characteristic.getValue();
            	owner.logLink("unknown characteristic read callback for " + characteristic.getUuid() + " values " + owner.formatBytes(bytes));
        	}
        } else {
			LogSettings.log(LogCategory.Link, null, "failed to read characteristic " + characteristic.getUuid());
			// A failed read is only logged; no owner state changes.
			if (characteristic.getUuid().equals(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"))) {
				LogSettings.log(LogCategory.DDSRecord, null, "UNsuccessfully read sampling period uuid");
			}
        }

        // Runs once per read callback, whatever the status.
        owner.dequeueOperation();
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        // Only successful descriptor writes touch the upgrader; a failure is logged and nothing
        // else.
        if (status == BluetoothGatt.GATT_SUCCESS) {
			LogSettings.log(LogCategory.HiVoltage, null, "successfully wrote descriptor");
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

            // The two OAD descriptor writes set busy and complete, and readHeader runs on
            // whichever write finds the other flag already set; e.g. an FFC1 write first sets busy
            // with complete false and waits, then the FFC2 write sets complete, sees busy and
            // reads the header.
            if (characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
                owner.firmwareUpgrader.busy = true;
                owner.logOad("successfully wrote descriptor for OAD IMAGE NOTIFY");
                if (owner.firmwareUpgrader.complete)
                    owner.firmwareUpgrader.readHeader();
            }
            else if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                owner.firmwareUpgrader.complete = true;
                owner.logOad("successfully wrote descriptor for OAD BLOCK REQUEST");

                if (owner.firmwareUpgrader.busy) {
                    owner.firmwareUpgrader.readHeader();
                }
            }
			LogSettings.log(LogCategory.HiVoltage, null, "successfully wrote descriptor for " + descriptor.getUuid() + " for char " + characteristic.getUuid().toString());
            owner.logLink("successfully wrote descriptor for " + descriptor.getUuid() + " for char " + characteristic.getUuid().toString());
        } else {
        	owner.logLink("failed write descriptor for " + descriptor.getUuid() + " status " + status);
        }

        // Called for every descriptor write outcome, as in the read and write callbacks.
        owner.dequeueOperation();
    }
    
    @Override
    public boolean isNullListener() {
    	return owner.hasObservers();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
    	
        // Successful writes are routed by UUID; after a name write, the device's current name is
        // broadcast with the failure flag false.
        if (status == BluetoothGatt.GATT_SUCCESS) {
        	owner.logLink("successfully wrote characteristic for " + characteristic.getUuid());
            if (characteristic.getUuid().equals(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"))) {
                BluetoothDevice device = owner.gattClient.getDevice();
                String name = device.getName();
                owner.broadcastNameChange(name, false);
            } else if (characteristic.getUuid().equals(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc"))) {
                owner.logOad("Successfully reqwuested fast OAD");
                // The fast OAD write advances the upgrader with the characteristic while
                // requesting, with null while setting values, and not at all in any other state.
                if (owner.firmwareUpgrader.state.equals(UpgradeState.STATE_REQUESTING_FAST_OAD))
                    owner.firmwareUpgrader.advanceState(characteristic);
                else if (owner.firmwareUpgrader.state.equals(UpgradeState.STATE_SETTING_FAST_OAD_VALUES))
                    owner.firmwareUpgrader.advanceState(null);
            }
            else if (characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000"))) {
                owner.logOad("successfully wrote characteristic for image notify " + characteristic.getUuid());
                owner.firmwareUpgrader.advanceState(characteristic);
            } else if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                owner.logOad("successfully wrote characteristic for block request " + characteristic.getUuid());
                owner.firmwareUpgrader.advanceState(characteristic);
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c30e-da04-11e2-b53a-00264aa53efc"))) {
                LogSettings.log(LogCategory.DDSRecord, null, "successfully wrote to dds record, reading next block");
				owner.internalCollector.requestFirstBlock();
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"))) {
				LogSettings.log(LogCategory.Pyranometer, null, "successfully wrote to sampling period uuid");
			}
        } else {
            // On failure, only a name write is reported to listeners, with a null name and the
            // failure flag set; the other known UUIDs are only logged, and the upgrader is not
            // advanced.
            if (characteristic.getUuid().equals(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb")))
                owner.broadcastNameChange(null, true);
            else if (characteristic.getUuid().equals(UUID.fromString("F000FFC1-0451-4000-B000-000000000000")))
                owner.logOad("OAD IMAGE NOTIFY WRTE FAIELD");
            else if (characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000")))
                owner.logOad("OAD IMAGE BLOCK REQUEST FAIELD");
            else if (characteristic.getUuid().equals(UUID.fromString("1a97c309-da04-11e2-b53a-00264aa53efc")))
                owner.logOad("FAST OAD REQUEST FAIELD");
			else if (characteristic.getUuid().equals(UUID.fromString("1a97c30e-da04-11e2-b53a-00264aa53efc"))) {
                LogSettings.log(LogCategory.DDSRecord, null, "failed to write to dds record");
			} else if (characteristic.getUuid().equals(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"))) {
				LogSettings.log(LogCategory.DDSRecord, null, "unsuccessfully wrote to sampling period uuid");
			}


            owner.logLink("failed write characteristic for " + characteristic.getUuid() + " status " + status);
        }

        // Runs once per write callback, whatever the status.
        owner.dequeueOperation();
    }
}
