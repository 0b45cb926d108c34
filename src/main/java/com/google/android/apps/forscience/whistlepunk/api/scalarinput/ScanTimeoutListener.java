/*
 * Ends a scan on each tick of DeviceScanner's timer: it stops the BLE scanner if it is scanning,
 * then sends onScanFinished to each listener. A RemoteException from one listener is printed and
 * the loop goes on to the next.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.os.RemoteException;

import com.bratelix.android.sensor.TickListener;

import java.util.Iterator;

class ScanTimeoutListener implements TickListener {

    final DeviceScanner scanner;

    ScanTimeoutListener(DeviceScanner scanner) {
        this.scanner = scanner;
    }

    @Override public void onTick() {

        synchronized(scanner.scanner) {
            scanner.scanner.stopIfScanning();
            for (Iterator iter = scanner.listeners.iterator(); iter.hasNext(); ) {
                ScanCallback2 listener = (ScanCallback2) iter.next();
                try {
                    listener.onScanFinished();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
