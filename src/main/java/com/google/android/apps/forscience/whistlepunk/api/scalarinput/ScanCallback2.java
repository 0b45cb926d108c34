/*
 * Callback that DeviceScanner uses to report each new device by id and name, with a PendingIntent
 * that DeviceScanner passes as null, and the end of a scan; as an IInterface its calls may throw
 * RemoteException.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.app.PendingIntent;
import android.os.IInterface;
import android.os.RemoteException;

public interface ScanCallback2 extends IInterface {
    void onDeviceFound(String deviceId, String deviceName, PendingIntent pendingIntent) throws RemoteException;

    void onScanFinished() throws RemoteException;
}
