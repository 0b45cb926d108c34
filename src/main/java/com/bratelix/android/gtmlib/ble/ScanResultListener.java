/*
 * Receives results from ModernBleScanner's scan, logs each advertisement and hands it to the
 * owner's parseAdvert. Any intent returned is broadcast on the local broadcast manager of the
 * owner's application context, and batched results take the same path one at a time.
 */
package com.bratelix.android.gtmlib.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

class ScanResultListener extends ScanCallback {
    final ModernBleScanner owner;

    ScanResultListener(ModernBleScanner owner) {
        this.owner = owner;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        Iterator<ScanResult> it = results.iterator();
        while (it.hasNext()) {
            // Each batched result is passed as a first-match callback, so the match-lost check
            // below lets it through.
            onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, it.next());
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The error code is neither logged nor acted on, and the owner's scanning flag is left as
        // it was.
        Log.w("VST", "ble scan failed");
    }

    @Override // API level 21
    public void onScanResult(int callbackType, ScanResult result) {
        if (callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
            ScanRecord scanRecord = result.getScanRecord();
            LogSettings.log(LogCategory.Ble, "advert", ("scanner bytes: " +
                    SensorUtils.hexDump(scanRecord.getBytes())));

            // log devices reporting an out-of-range RSSI
            if (result.getRssi() < -127 || result.getRssi() > 127) {
                // Unlike the legacy listener, an RSSI outside -127 to 127 is only logged, and the
                // result is still parsed.
                LogSettings.log(LogCategory.Ble, null, "found ble device with RSSI out of range value " + result.getRssi());
            }

            LogSettings.log(LogCategory.Ble, "advert", "scanresult has device with name " +
                    result.getDevice().getName() +
                    " address " + result.getDevice().getAddress());

            // An IOException, such as EOFException from manufacturer data too short for
            // parseAdvert's reads, is printed and the result is dropped.
            try {
                Intent i = owner.parseAdvert(result);
                if (null != i) {
                    LogSettings.log(LogCategory.Ble, "advert", "got vst device from scan results");
                    LocalBroadcastManager.getInstance(owner.context).sendBroadcast(i);
                } else {
                    LogSettings.log(LogCategory.Ble, "advert", "got no results from scan record");
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
