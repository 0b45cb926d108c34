/*
 * Binder holding the DataWorldService that created it; clients in the same process call getService
 * on it after binding.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.os.Binder;

public class LocalBinder extends Binder {
    final DataWorldService service;

    public LocalBinder(DataWorldService service) {
        super();
        this.service = service;
    }

    public DataWorldService getService() {
        return service;
    }

}
